/*
 * Exercises DocumentViewerActivity end to end against the stub server. In setUp, each test waits
 * until Home has drawn its document image. read() then clicks Read and captures the intent Home
 * starts, and open() builds the viewer from it, keeping the controller, activity and pager. The
 * frame, drawn and spot helpers dig into DocumentFragment views by pager item and page, while
 * page() reads the stored pages of document D1001 from Realm.
 */
package com.evmerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evmerix.activities.AppWebViewActivity;
import com.evmerix.adapter.DocumentPagerAdapter;
import com.evmerix.activities.DocumentViewerActivity;
import com.evmerix.activities.FullScreenYoutubePlayer;
import com.evmerix.activities.HomeActivity;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.fragments.DocumentFragment;
import com.evmerix.stubserver.StubServer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.realm.Realm;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pages, strip and rotation, links and videos, and the video player. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	private HomeActivity home;
	/**
	 * Kept so that rotate can push configuration changes through the same activity lifecycle.
	 */
	private ActivityController<DocumentViewerActivity> controller;
	private DocumentViewerActivity viewer;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waiting for Home's document image means the document list has loaded before any test
		// clicks Read or Download.
		assertTrue(Host.waitFor(() -> ((ImageView) home.findViewById(R.id.documentImageView)).getDrawable() != null));
	}

	/** Home's Read: details fetched and saved, then the viewer opens with the intent Home built. */
	private Intent read()
	{
		home.findViewById(R.id.readButton).performClick();
		// A one-slot array lets the polling lambda store the intent it finds, since a lambda
		// cannot assign a local variable.
		Intent[] next = new Intent[1];
		assertTrue(wait(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));
		return next[0];
	}

	private void open(Intent intent)
	{
		controller = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup();
		viewer = controller.get();
		pager = viewer.findViewById(R.id.id_view_pager);
	}

	/**
	 * Turns Host.waitFor's InterruptedException into an AssertionError, so the helper fits inside
	 * assertions and lambdas without a throws clause.
	 */
	private static boolean wait(java.util.function.BooleanSupplier condition)
	{
		try {
			return Host.waitFor(condition);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** About a second of the main looper and background work. */
	private static void settle()
	{
		// The condition turns true only on its 51st check, so this just lets Host.waitFor poll
		// that many times; the result is ignored.
		int[] n = { 0 };
		wait(() -> ++n[0] > 50);
	}

	/** The frame (page image, then its hot spots) of one page of a pager item, or null. */
	private ViewGroup frame(int item, int page)
	{
		// Fragments are matched by their position argument rather than by pager index, and only
		// once their view exists. Child page of that view is the frame, or null when the view has
		// no such child.
		for (Fragment f : viewer.getSupportFragmentManager().getFragments())
			if (f instanceof DocumentFragment && f.getArguments().getInt("position") == item && f.getView() != null)
				return ((ViewGroup) f.getView()).getChildCount() > page ? (ViewGroup) ((ViewGroup) f.getView()).getChildAt(page) : null;
		return null;
	}

	private boolean drawn(int item, int page)
	{
		ViewGroup frame = frame(item, page);
		return frame != null && ((ImageView) frame.getChildAt(0)).getDrawable() != null;
	}

	private View spot(int item, int page)
	{
		ViewGroup frame = frame(item, page);
		// Child 1 is present only when a hot spot was added over the page image.
		return frame != null && frame.getChildCount() > 1 ? frame.getChildAt(1) : null;
	}

	private static RLMPage page(int index)
	{
		// Details and pages are stored when Read fetches them, so this only works after read().
		return Realm.getDefaultInstance().where(RLMDocument.class).equalTo("mDocID", "D1001").findFirst().getDetails().getPages().get(index);
	}

	private void rotate(String qualifiers)
	{
		RuntimeEnvironment.setQualifiers(qualifiers);
		Application app = RuntimeEnvironment.getApplication();
		app.onConfigurationChanged(app.getResources().getConfiguration());
		// The application hears of the change first, then the controller applies it.
		// configurationChange may recreate the activity, so viewer and pager are fetched again
		// from the controller afterwards.
		controller.configurationChange(app.getResources().getConfiguration());
		controller.visible();
		viewer = controller.get();
		pager = viewer.findViewById(R.id.id_view_pager);
	}

	@Test
	public void readsNotDownloadedDocumentFetchingFullImages()
	{
		Intent intent = read();
		// Before opening, the first page's full image is not on disk, so the viewer has to fetch
		// it.
		assertFalse(new File(page(0).getFullImagePath()).exists());
		open(intent);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(wait(() -> new File(page(0).getFullImagePath()).exists() && drawn(0, 0)));
		pager.setCurrentItem(1);
		assertTrue(wait(() -> new File(page(1).getFullImagePath()).exists() && drawn(1, 0)));
		Fragment shown = ((DocumentPagerAdapter) pager.getAdapter()).getCurrentItem();
		assertTrue("the shown page is marked visible", shown.getUserVisibleHint() && shown.isMenuVisible());

		viewer.findViewById(R.id.iv_back).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void downloadedDocumentOpensAtTheIntentPageFromDisk()
	{
		home.findViewById(R.id.downloadButton).performClick();
		Button button = home.findViewById(R.id.downloadButton);
		// Waits until the download button shows the downloaded title; page index 2's full image
		// must then be on disk.
		assertTrue(wait(() -> button.getText().toString().equals(home.getString(R.string.home_document_downloaded_title))));
		assertTrue(new File(page(2).getFullImagePath()).exists());
		// Blocking p3.jpg means that page can only come from the file already saved.
		StubServer.FAIL.add("/docs/D1001/p3.jpg");

		Intent intent = read();
		// selectedPage 3 lands on pager item 2, so the extra counts pages from one. drawn(2, 0)
		// while p3.jpg fails proves the image came from disk.
		intent.putExtra("selectedPage", 3);
		open(intent);
		settle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(drawn(2, 0));
	}

	@Test
	public void thumbnailStripShowsHidesAndJumps()
	{
		open(read());
		HListView strip = viewer.findViewById(R.id.id_thumb_listview);
		View tile = viewer.findViewById(R.id.iv_pdfView);
		assertEquals(View.GONE, strip.getVisibility());
		// A snapshot of the tile before selection, compared after the click to show that the
		// selected state is drawn.
		android.graphics.Bitmap unselected = Host.look(tile);
		tile.performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertFalse("the selected tile looks different", Host.look(tile).sameAs(unselected));
		assertEquals(4, strip.getChildCount());
		// Missing thumbnails are fetched and their rows reloaded.
		assertTrue(wait(() -> {
			for (int i = 0; i < 4; i++)
				if (strip.getChildAt(i).findViewById(R.id.id_page_thumb_progress).getVisibility() != View.GONE
						|| ((ImageView) strip.getChildAt(i).findViewById(R.id.id_thumb_page_imageview)).getDrawable() == null)
					return false;
			return true;
		}));
		// The last page's thumbnail file exists afterwards, so fetched thumbnails are also saved
		// to disk.
		assertTrue(new File(page(3).getThumbImagePath()).exists());

		strip.getChildAt(3).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(View.GONE, strip.getVisibility());
		assertFalse(tile.isSelected());
	}

	private void assertToolbarOnScreen()
	{
		// Each icon is checked with its resource name as the message, so a failure names the icon
		// that is off screen.
		for (int id : new int[] { R.id.iv_back, R.id.iv_toc, R.id.iv_search, R.id.iv_bookmarks, R.id.iv_pdfView, R.id.iv_share })
			assertTrue(viewer.getResources().getResourceEntryName(id), Host.onScreen(viewer.findViewById(id)));
	}

	@Test
	public void rotationPairsPagesAndKeepsThePage()
	{
		open(read());
		assertToolbarOnScreen();
		pager.setCurrentItem(3);
		assertTrue(wait(() -> drawn(3, 0)));

		// In landscape the four pages fold into three items, and portrait item 3 becomes item 2;
		// rotating back restores four items and item 3.
		rotate("+land");
		assertFalse(AppContext.mIsPortrait);
		assertToolbarOnScreen();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		// Item 1 holds pages 2 and 3 side by side, with their hot spots scaled to the half width.
		assertTrue(wait(() -> drawn(2, 0) && drawn(1, 1) && spot(1, 0) != null && spot(1, 1) != null));
		// The spot's width is the link width scaled by frame width over 600, within one pixel; for
		// example, a 200-wide link in a 300-pixel frame gives 100.
		assertEquals(page(1).getLinks().get(0).getWidth() * frame(1, 0).getWidth() / 600, spot(1, 0).getWidth(), 1);
		for (Fragment f : viewer.getSupportFragmentManager().getFragments())
			if (f instanceof DocumentFragment)
				assertTrue("no fragment past the pager's items", f.getArguments().getInt("position") < 3);

		rotate("+port");
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void pageLinksOpenWebPageImageAndVideo()
	{
		open(read());
		assertTrue(wait(() -> spot(0, 0) != null));
		// The link status turns downloaded once the page's links have been fetched and stored.
		assertEquals(DownloadStatus.downloaded, page(0).getLinkStatus());
		View web = spot(0, 0);
		// The web-link spot is a translucent red overlay whose left edge uses the same scaling: 60
		// * frame width / 600, so 30 pixels in a 300-pixel frame.
		assertEquals(0.3f, web.getAlpha(), 0.001);
		assertEquals(0xFFCC0000, ((ColorDrawable) web.getBackground()).getColor());
		assertEquals(60 * frame(0, 0).getWidth() / 600, web.getLeft(), 1);
		web.performClick();
		Intent webIntent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(AppWebViewActivity.class.getName(), webIntent.getComponent().getClassName());
		AppWebViewActivity webView = Robolectric.buildActivity(AppWebViewActivity.class, webIntent).setup().get();
		assertEquals("https://www.publisher.example/products/ceiling-panels", shadowOf((android.webkit.WebView) webView.findViewById(R.id.web_view)).getLastLoadedUrl());

		pager.setCurrentItem(1);
		assertTrue(wait(() -> spot(1, 0) != null));
		spot(1, 0).performClick();
		// An image link shows a popup instead of starting an activity, and the popup's image view
		// fills in once the picture arrives.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(wait(() -> ((ImageView) popup.getContentView().findViewById(R.id.imageView)).getDrawable() != null));
		assertNull(shadowOf(viewer).getNextStartedActivity());

		pager.setCurrentItem(2);
		assertTrue(wait(() -> spot(2, 0) != null));
		spot(2, 0).performClick();
		// A video link starts the full-screen player, passing the video ID as the videoID extra.
		Intent video = shadowOf(viewer).getNextStartedActivity();
		assertEquals(FullScreenYoutubePlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("M7lc1UVf-VE", video.getStringExtra("videoID"));
	}

	@Test
	public void failedLinksAndImageLeaveThePageWithoutHotSpots()
	{
		// With the links request and p1.jpg failing, the viewer must stay open and keep the page
		// frame. It must add no hot spot and leave both the link status and the image file unset.
		StubServer.FAIL.add("/page/links");
		StubServer.FAIL.add("/docs/D1001/p1.jpg");
		open(read());
		// The strip's thumbnail fetch is the last call to answer; then the page has settled.
		assertTrue(wait(() -> new File(page(3).getThumbImagePath()).exists()));
		settle();
		assertFalse(viewer.isFinishing());
		assertNotNull(frame(0, 0));
		assertNull(spot(0, 0));
		assertEquals(DownloadStatus.not_downloaded, page(0).getLinkStatus());
		assertFalse(new File(page(0).getFullImagePath()).exists());
	}

	@Test
	public void videoPlayerFullScreenButtonReleasesAndFinishes()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenYoutubePlayer.class).putExtra("videoID", "M7lc1UVf-VE");
		FullScreenYoutubePlayer player = Robolectric.buildActivity(FullScreenYoutubePlayer.class, intent).setup().get();
		YouTubePlayerView view = player.findViewById(R.id.youtube_player_view);
		assertTrue(view.isShown());
		assertFalse(player.isFinishing());
		// What the library's full-screen button does: its full-screen listeners hear of it.
		view.toggleFullScreen();
		// Toggling full screen on the player view is enough to make the activity finish.
		assertTrue(player.isFinishing());
	}
}
