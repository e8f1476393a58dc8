/*
 * Robolectric tests that drive the app from its launcher into the home screen against the stub
 * publisher server. They check startup state, online and offline loading, failure of each list
 * request, and downloading and reading the first document. Every test begins with Host.start,
 * which restarts the stub server and clears the broadcast manager singleton; home() then builds
 * HomeActivity from the intent the splash screen starts. Tests make server paths fail through
 * StubServer.FAIL and switch the network with Host.network, then run the main looper with
 * Host.waitFor until the expected screen or stored state appears. Stored documents are read back
 * from the default Realm by document ID.
 */
package com.evmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evmerix.activities.DocumentViewerActivity;
import com.evmerix.activities.HomeActivity;
import com.evmerix.activities.SplashScreenActivity;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.stubserver.StubServer;

import io.realm.Realm;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start, home online and offline, download and read the first document from home. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	/**
	 * Runs before every test so each one starts with the stub server reset and no broadcast
	 * manager instance left from an earlier test.
	 */
	@Before
	public void setUp() throws Exception
	{
		Host.start();
	}

	/** The launcher hands over to home with the intent it starts. */
	private static HomeActivity home()
	{
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Home is built from the exact intent the splash screen started, so it gets whatever
		// extras the splash passes on.
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	private static HomeActivity loadedHome() throws Exception
	{
		HomeActivity home = home();
		// The cover only gets a drawable once the document list and the cover image have both
		// loaded; waitFor gives up after 1000 rounds of 20 ms, and this assertion then fails.
		assertTrue(Host.waitFor(() -> cover(home).getDrawable() != null));
		return home;
	}

	private static ImageView cover(HomeActivity home)
	{
		return home.findViewById(R.id.documentImageView);
	}

	private static Button button(HomeActivity home, int id)
	{
		return home.findViewById(id);
	}

	private static RLMDocument stored(String docID)
	{
		// Returns null when no document with that mDocID is stored; the download helper fetches
		// the object before clicking and reads its status afterwards, so later writes to the row
		// must show through it.
		return Realm.getDefaultInstance().where(RLMDocument.class).equalTo("mDocID", docID).findFirst();
	}

	/** The alert on top, while it shows (not the progress dialog). */
	private static AlertDialog alert()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded by hand; a dismissed
		// latest dialog also gives null, which lets tests assert that no alert is up.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private static String message()
	{
		// Fails with a NullPointerException when no alert shows, so callers first wait until
		// alert() is not null.
		return shadowOf(alert()).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Idling after the click lets the dialog's handler, and anything it posts such as a new
		// alert or a reload, run before the test looks again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home's Download (or Download Again) on the first document, run until the downloader reports. */
	private static RLMDocument download(HomeActivity home, int button, Runnable started) throws Exception
	{
		RLMDocument doc = stored("D1001");
		button(home, button).performClick();
		// These checks run before the looper idles, so the click handler must change the button to
		// Downloading and disable it at once.
		assertEquals("Downloading", button(home, R.id.downloadButton).getText().toString());
		assertFalse(button(home, R.id.downloadButton).isEnabled());
		// Runs while the download is still going, so a caller can check in-between state, for
		// example that Download Again has already removed the old full image.
		started.run();
		// The button is enabled again once the downloader reports, on success and on failure
		// alike.
		assertTrue(Host.waitFor(() -> button(home, R.id.downloadButton).isEnabled()));
		return doc;
	}

	@Test
	public void startOpensHome() throws Exception
	{
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash hands over to home and finishes itself.
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication(), AppContext.mcontext);
		// The folder path is the app's files directory plus a trailing separator, so callers can
		// append file names such as D1001_cover.jpg directly.
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator, AppContext.mFolderPath);
		assertTrue(AppContext.mThumbSize.getWidth() > 0);
		assertTrue(AppContext.mIsPortrait);
		// Counts how many of the four table names exist; 4 means the shared SQLite database has
		// all of them.
		try (Cursor c = AppContext.mSharedDB.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('document', 'page', 'link', 'bookmark')", null)) {
			c.moveToFirst();
			assertEquals(4, c.getInt(0));
		}
		assertNotNull(Realm.getDefaultInstance());
	}

	@Test
	public void homeOnlineShowsFirstDocument() throws Exception
	{
		HomeActivity home = loadedHome();
		RLMDocument first = stored("D1001");
		assertEquals("Acoustic Ceilings 2024", first.getTitle());
		// The cover is saved in the app folder under the document ID plus "_cover.jpg".
		assertEquals(AppContext.mFolderPath + "D1001_cover.jpg", first.getThumbImagePath());
		assertTrue(new File(first.getThumbImagePath()).exists());
		assertNotNull(stored("D1002"));
		assertEquals("Download", button(home, R.id.downloadButton).getText().toString());
		// Download Again stays hidden for a document that was never downloaded.
		assertEquals(View.GONE, button(home, R.id.downloadAgain).getVisibility());
		assertFalse(Host.progressShowing());
		assertNull(alert());
	}

	@Test
	public void offlineAlertRechecksAndWorkOfflineShowsCachedDocuments() throws Exception
	{
		Host.network(false);
		HomeActivity home = home();
		AlertDialog offline = alert();
		assertEquals("No Connectivity", shadowOf(offline).getTitle().toString());
		// The positive button checks the network again; still offline, it raises a new alert
		// object, hence the inequality check.
		click(offline, AlertDialog.BUTTON_POSITIVE);
		AlertDialog again = alert();
		assertNotNull(again);
		assertNotEquals(offline, again);
		assertNull(cover(home).getDrawable());

		Host.network(true);
		click(again, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> cover(home).getDrawable() != null));

		// A second home built offline shows no documents until the negative button chooses to work
		// offline; it then shows the documents cached by the first load.
		Host.network(false);
		HomeActivity offlineHome = home();
		assertNull(cover(offlineHome).getDrawable());
		click(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(cover(offlineHome).getDrawable());
		assertEquals("Download", button(offlineHome, R.id.downloadButton).getText().toString());
	}

	@Test
	public void failedSettingsPublicationListOrDocumentsShowTheError() throws Exception
	{
		StubServer.FAIL.add("/settings");
		home();
		// After the settings request fails, the alert shows and the progress dialog is gone.
		assertTrue(Host.waitFor(() -> alert() != null));
		assertFalse(Host.progressShowing());

		click(alert(), AlertDialog.BUTTON_POSITIVE);
		StubServer.FAIL.clear();
		StubServer.FAIL.add("get_publication_list");
		home();
		assertTrue(Host.waitFor(() -> alert() != null));
		// The alert shows the request's error message as the stub server produces it.
		assertEquals("api.publisher-service.example:80 failed to respond", message());
		assertFalse(Host.progressShowing());

		click(alert(), AlertDialog.BUTTON_POSITIVE);
		StubServer.FAIL.clear();
		StubServer.FAIL.add("/documents");
		HomeActivity home = home();
		assertTrue(Host.waitFor(() -> alert() != null));
		// The message is passed as the assertion text, so a mismatch prints the real message.
		assertTrue(message(), message().startsWith("unexpected end of stream on http://api_v1.dcatalog.com/"));
		assertFalse(Host.progressShowing());
		assertNull(cover(home).getDrawable());

		// Restarted with the publication stored and no documents yet, home stays empty.
		click(alert(), AlertDialog.BUTTON_POSITIVE);
		assertNull(cover(home()).getDrawable());
	}

	@Test
	public void downloadFetchesEveryPage() throws Exception
	{
		HomeActivity home = loadedHome();
		RLMDocument doc = download(home, R.id.downloadButton, () -> {});

		assertEquals(DownloadStatus.downloaded, doc.getDownloadStatus());
		// After a download, savedPublishDate equals the server's last modified date;
		// isDocumentUpdated turns true when the two differ, as the Download Again test shows.
		assertEquals(doc.getLastModifiedDate(), doc.savedPublishDate);
		assertEquals("Downloaded", button(home, R.id.downloadButton).getText().toString());
		ProgressBar bar = home.findViewById(R.id.documentProgressBar);
		// The bar reaches 100 and is then hidden.
		assertEquals(100, bar.getProgress());
		assertEquals(View.GONE, bar.getVisibility());
		// Each of the four pages has both its thumbnail and its full image on disk.
		assertEquals(4, doc.getDetails().getPages().size());
		for (RLMPage page : doc.getDetails().getPages()) {
			assertTrue(new File(page.getThumbImagePath()).exists());
			assertTrue(new File(page.getFullImagePath()).exists());
		}
		assertEquals("https://www.publisher.example/products/ceiling-panels", doc.getDetails().getPages().get(0).getLinks().get(0).getURL());
		assertEquals(1, doc.getDetails().getPages().get(2).getVideos().size());
		assertNull(alert());

		// A downloaded document's Download opens it.
		button(home, R.id.downloadButton).performClick();
		// Peeking leaves the started intent in the queue, unlike getNextStartedActivity.
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
	}

	@Test
	public void downloadAgainShowsAfterTheServerDateChangesAndFetchesAFreshCopy() throws Exception
	{
		RLMDocument doc = download(loadedHome(), R.id.downloadButton, () -> {});
		// touch changes the server's date for D1001 and returns the new value.
		String touched = StubServer.touch("D1001");
		// A fresh home reloads the list, and the new date shows up on the same stored document.
		HomeActivity home = loadedHome();
		assertTrue(Host.waitFor(() -> touched.equals(doc.getLastModifiedDate())));
		assertTrue(doc.isDocumentUpdated());
		assertEquals(View.VISIBLE, button(home, R.id.downloadAgain).getVisibility());

		File full = new File(doc.getDetails().getPages().get(0).getFullImagePath());
		// Offline, Download Again keeps the files and opens the downloaded copy.
		Host.network(false);
		button(home, R.id.downloadAgain).performClick();
		assertTrue(full.exists());
		// Offline, the click opens the viewer and does not download anything.
		assertEquals(DocumentViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		Host.network(true);
		// Going by the callback, the old full image is gone while the fresh copy downloads, and it
		// exists again afterwards.
		download(home, R.id.downloadAgain, () -> assertFalse(full.exists()));
		assertEquals(DownloadStatus.downloaded, doc.getDownloadStatus());
		assertTrue(full.exists());
		assertEquals(touched, doc.savedPublishDate);
		assertFalse(doc.isDocumentUpdated());
	}

	@Test
	public void downloadFinishesWhenTheLastPageImageFails() throws Exception
	{
		HomeActivity home = loadedHome();
		// Only the last page's full image fails; the download still ends as downloaded, and that
		// one file is missing.
		StubServer.FAIL.add("/docs/D1001/p4.jpg");
		RLMDocument doc = download(home, R.id.downloadButton, () -> {});
		assertEquals(DownloadStatus.downloaded, doc.getDownloadStatus());
		assertFalse(new File(doc.getDetails().getPages().get(3).getFullImagePath()).exists());
	}

	@Test
	public void failedDownloadResetsTheDocument() throws Exception
	{
		HomeActivity home = loadedHome();
		StubServer.FAIL.add("/document");
		RLMDocument doc = download(home, R.id.downloadButton, () -> {});
		assertTrue(Host.waitFor(() -> alert() != null));
		assertTrue(message(), message().startsWith("unexpected end of stream on https://dc-docs.dcatalog.com/"));
		// A failed download resets the status to not_downloaded, the progress to 0 and the button
		// to an enabled Download, and hides the progress bar.
		assertEquals(DownloadStatus.not_downloaded, doc.getDownloadStatus());
		assertEquals(0, doc.getDownloadProgress());
		assertEquals("Download", button(home, R.id.downloadButton).getText().toString());
		assertTrue(button(home, R.id.downloadButton).isEnabled());
		assertEquals(View.GONE, home.findViewById(R.id.documentProgressBar).getVisibility());
	}

	@Test
	public void readSavesDetailsAndOpensTheViewer() throws Exception
	{
		HomeActivity home = loadedHome();
		button(home, R.id.readButton).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent viewer = shadowOf(home).getNextStartedActivity();
		assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the document ID and starts at page index 0.
		assertEquals("D1001", viewer.getStringExtra("document_id"));
		assertEquals(0, viewer.getIntExtra("selectedPage", -1));
		// Read stores the document's details, with all four pages, before it opens the viewer.
		assertEquals(4, stored("D1001").getDetails().getPages().size());
		assertFalse(Host.progressShowing());
	}

	@Test
	public void failedReadShowsTheAlert() throws Exception
	{
		HomeActivity home = loadedHome();
		StubServer.FAIL.add("/document");
		button(home, R.id.readButton).performClick();
		assertTrue(Host.waitFor(() -> alert() != null));
		assertTrue(message(), message().startsWith("unexpected end of stream on https://dc-docs.dcatalog.com/"));
		assertNull(shadowOf(home).peekNextStartedActivity());
		// A failed read stores no details and starts no viewer.
		assertNull(stored("D1001").getDetails());
		assertFalse(Host.progressShowing());
	}
}
