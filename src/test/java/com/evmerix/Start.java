/*
 * Walks the app's launch path once and prints what it shows. The splash activity is set up, and
 * the intent it starts is replayed into HomeActivity. Once the document image loads, the screen's
 * texts, the first stored document and the state of the download controls are printed, and then a
 * screenshot is written.
 */
package com.evmerix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evmerix.activities.HomeActivity;
import com.evmerix.activities.SplashScreenActivity;
import com.evmerix.ds.realm.RLMDocument;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn -B test -Dtest=Start): the launcher activity hands over to the
 * home screen, which loads from the stub server; its texts and the first document's state are printed
 * and its picture saved.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host.start();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashScreenActivity started " + next.getComponent().getShortClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// The wait's result is not checked, so the run prints whatever has loaded even if the
		// image never arrives.
		Host.waitFor(() -> ((ImageView) home.findViewById(R.id.documentImageView)).getDrawable() != null);
		View root = home.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		Host.texts(root, texts);
		System.out.println("HomeActivity shows: " + texts);
		// Sorting by title makes first the alphabetically first document in the store that Home
		// filled.
		RLMDocument first = Realm.getDefaultInstance().where(RLMDocument.class).sort("title").findFirst();
		System.out.println("First document: \"" + first.getTitle() + "\", " + first.getDownloadStatus() + ", download button \""
				+ ((Button) home.findViewById(R.id.downloadButton)).getText() + "\", Download Again "
				+ (home.findViewById(R.id.downloadAgain).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		Host.screenshot(root, "target/home.png");
		System.out.println("Screenshot: target/home.png");
	}
}
