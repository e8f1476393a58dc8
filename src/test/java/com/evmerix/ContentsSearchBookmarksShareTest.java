/*
 * Robolectric tests that drive the viewer's toolbar against a stub server: contents, search,
 * bookmarks and the share popup. Each test opens the viewer with read() or viewerOf(), then builds
 * each child screen from the intent the viewer recorded, through open or bookmarks. giveBack
 * returns the child's result the way the phone would. Waits go through Host.waitFor, whose result
 * is asserted, and StubServer.FAIL names the endpoints the stub server should fail.
 */
package com.evmerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evmerix.activities.BookmarksActivity;
import com.evmerix.activities.DocumentViewerActivity;
import com.evmerix.activities.HomeActivity;
import com.evmerix.activities.SearchActivity;
import com.evmerix.activities.SplashScreenActivity;
import com.evmerix.activities.TOCActivity;
import com.evmerix.core.AppContext;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.stubserver.StubServer;
import com.evmerix.viewModels.HomeViewModel;

import io.realm.Realm;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Contents, search, bookmarks and sharing in the viewer, reached as the app does:
 * splash, home loaded from the stub server, Read; each screen the viewer starts is built from the
 * viewer's own intent and its result handed back as the phone does.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsSearchBookmarksShareTest
{
	/**
	 * Title of D1001 as served; each bookmark row shows it under the note.
	 */
	private static final String TITLE = "Acoustic Ceilings 2024";

	/**
	 * Full-image URL of D1001's first page, which the share items are expected to carry.
	 */
	private static final String PAGE1 = "https://cdn.publisher.example/docs/D1001/p1_share.jpg";

	private HomeActivity home;

	private ActivityController<DocumentViewerActivity> viewer;

	/**
	 * The viewer's last startActivityForResult request, kept by open so giveBack can answer with
	 * the same intent.
	 */
	private ShadowActivity.IntentForResult request;

	/**
	 * Last child screen opened, kept so a test can recreate it.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		// Home is built from the intent splash started, so it runs as it does after launch.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		home = Robolectric.buildActivity(HomeActivity.class, started(splash).intent).setup().get();
		// A decoded cover image shows the document list has arrived from the stub server.
		assertTrue(Host.waitFor(() -> ((ImageView) home.findViewById(R.id.documentImageView)).getDrawable() != null));
	}

	/** The viewer's window stays with the phone's window manager after a test unless the viewer is closed. */
	@After
	public void closeViewer()
	{
		// Set by both read and viewerOf; tests that never open a viewer skip this.
		if (viewer != null)
			viewer.pause().stop().destroy();
	}

	/** Home's Read (the first document, D1001): details fetched and saved, the viewer opened with home's intent. */
	private DocumentViewerActivity read() throws Exception
	{
		home.findViewById(R.id.readButton).performClick();
		// Home starts the viewer only after its fetch, so the test waits for the start to be
		// recorded.
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
		viewer = Robolectric.buildActivity(DocumentViewerActivity.class, started(home).intent).setup();
		return viewer.get();
	}

	private static int item(DocumentViewerActivity viewer)
	{
		return ((ViewPager) viewer.findViewById(R.id.id_view_pager)).getCurrentItem();
	}

	private static List<String> texts(View v)
	{
		List<String> out = new ArrayList<>();
		Host.texts(v, out);
		return out;
	}

	/** The activity that the screen started last (the phone's record holds each start in two lists), or null. */
	private static ShadowActivity.IntentForResult started(Activity screen)
	{
		// Popping the plain list as well keeps both lists in step, so a later call does not see
		// this start again.
		shadowOf(screen).getNextStartedActivity();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Starts the activity the viewer asked for with startActivityForResult, keeping the request and the screen. */
	private <T extends Activity> T open(DocumentViewerActivity viewer, Class<T> type)
	{
		request = started(viewer);
		// Fails early if the viewer started a different screen from the one expected.
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		ActivityController<T> opened = Robolectric.buildActivity(type, request.intent).setup();
		screen = opened;
		return opened.get();
	}

	/** Hands the finished activity's result back to the viewer, as the phone does. */
	private void giveBack(DocumentViewerActivity viewer, Activity done) throws Exception
	{
		assertTrue(done.isFinishing());
		// receiveResult matches the original request intent to find the request code for the
		// viewer's onActivityResult.
		shadowOf(viewer).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Host.waitFor(() -> true);
	}

	@Test
	public void contentsScreenJumpsFromParentAndChild() throws Exception
	{
		DocumentViewerActivity viewer = read();
		viewer.findViewById(R.id.iv_toc).performClick();
		TOCActivity toc = open(viewer, TOCActivity.class);
		RecyclerView list = toc.findViewById(R.id.recyclerView);
		// Three top-level entries. Parents show label and page; the children of Ceiling Panels
		// show labels only.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 3));
		assertEquals(Arrays.asList("Introduction", "Page 0", "Ceiling Panels", "Page 1", "Mineral Fibre Tiles", "Metal Ceilings", "Installation", "Page 3"), texts(list));
		View panels = list.getChildAt(1);
		ImageView icon = panels.findViewById(R.id.collapse_image);
		// The first tap collapses the expanded parent and swaps in the expand icon; the second tap
		// opens it again.
		panels.performClick();
		assertEquals(View.GONE, panels.findViewById(R.id.ll_child_items).getVisibility());
		assertEquals(R.drawable.toc_expand_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		panels.performClick();
		assertEquals(View.VISIBLE, panels.findViewById(R.id.ll_child_items).getVisibility());
		((ViewGroup) panels.findViewById(R.id.ll_child_items)).getChildAt(1).performClick(); // Metal Ceilings, page 2 of 0..
		giveBack(viewer, toc);
		// In portrait each item is one page, so page 2 is item 2.
		assertEquals(2, item(viewer));

		viewer.findViewById(R.id.iv_toc).performClick();
		toc = open(viewer, TOCActivity.class);
		RecyclerView reopenedList = toc.findViewById(R.id.recyclerView);
		assertTrue(Host.waitFor(() -> reopenedList.getChildCount() == 3));
		// Tapping the Installation parent itself jumps to its page 3.
		reopenedList.getChildAt(2).performClick();
		giveBack(viewer, toc);
		assertEquals(3, item(viewer));
	}

	/** The viewer on a document whose details Home's model fetched and saved, as Read does. */
	private DocumentViewerActivity viewerOf(String docID) throws Exception
	{
		HomeViewModel model = new ViewModelProvider(home).get(HomeViewModel.class);
		// A one-element array lets the observer lambda set the flag.
		boolean[] saved = new boolean[1];
		model.getDocumentDetailsObservable(model.getDocumentByID(docID).getCatalogName(), docID).observe(home, details -> {
			model.saveDocumentDetails(details.getData(), docID);
			saved[0] = true;
		});
		assertTrue(Host.waitFor(() -> saved[0]));
		// selectedPage 0 opens the first page, so later pager moves are easy to read.
		Intent intent = new Intent(home, DocumentViewerActivity.class).putExtra("document_id", docID).putExtra("selectedPage", 0);
		return (viewer = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup()).get();
	}

	@Test
	public void contentsPageJumpOrNoContents() throws Exception
	{
		DocumentViewerActivity screen = viewerOf("D1002");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_toc).getVisibility());
		screen.findViewById(R.id.iv_toc).performClick();
		// For D1002 the contents button moves the pager to item 1 straight away and starts no
		// screen.
		assertEquals(1, item(screen));
		assertNull(started(screen));
		// Closes the first viewer before opening the second.
		closeViewer();

		assertEquals(View.GONE, viewerOf("D1003").findViewById(R.id.iv_toc).getVisibility());
	}

	/** The decoded thumbnail that the result row shows, or null. */
	private static Bitmap thumb(ListView list, int row)
	{
		return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.id_search_thumb_imageview)).getDrawable()).getBitmap();
	}

	@Test
	public void searchOpensResultPage() throws Exception
	{
		DocumentViewerActivity viewer = read();
		viewer.findViewById(R.id.iv_search).performClick();
		SearchActivity search = open(viewer, SearchActivity.class);
		((SearchView) search.findViewById(R.id.id_search_view)).setQuery("ceiling tiles", true);
		ListView list = search.findViewById(R.id.id_search_listview);
		// Waits for both rows and for their decoded thumbnails.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2 && thumb(list, 0) != null && thumb(list, 1) != null));
		assertEquals(Arrays.asList("2", "Mineral fibre ceiling tiles absorb sound and resist humidity.", "4", "Installation guide: suspension grid, ceiling tiles and trims."), texts(list));
		// The thumbnail is written to the app folder as well as shown.
		assertTrue(new File(AppContext.mFolderPath + "D1001_4_p4_thumb.jpg").exists());
		list.performItemClick(list.getChildAt(1), 1, 0);
		giveBack(viewer, search);
		// Result page 4 counts from 1, so the viewer lands on item 3.
		assertEquals(3, item(viewer));

		viewer.findViewById(R.id.iv_search).performClick();
		search = open(viewer, SearchActivity.class);
		// Backing out of search returns no page, so the viewer stays on item 3.
		search.onBackPressed();
		giveBack(viewer, search);
		assertEquals(3, item(viewer));
	}

	@Test
	public void searchWithoutResultsFailingOrOffline() throws Exception
	{
		DocumentViewerActivity viewer = read();
		viewer.findViewById(R.id.iv_search).performClick();
		SearchActivity search = open(viewer, SearchActivity.class);
		SearchView query = search.findViewById(R.id.id_search_view);
		ListView list = search.findViewById(R.id.id_search_listview);
		query.setQuery("ceiling", true);
		// "ceiling" gives four hits and "zebra" none. An empty result is not treated as an error,
		// so no dialog shows.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4));
		query.setQuery("zebra", true);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 0));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Marks the search endpoint to fail on the stub server.
		StubServer.FAIL.add("search");
		query.setQuery("ceiling", true);
		// Waits until the progress dialog has been replaced by the error dialog.
		assertTrue(Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals("Failed to get response from server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The connection drops before the failure arrives.
		query.setQuery("ceiling", true);
		// The failure arrives with no network. The screen must report No Connectivity rather than
		// the server error, and leave no progress showing.
		Host.network(false);
		assertTrue(Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals("No Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(Host.progressShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Offline, a new search reports No Connectivity at once, with no wait.
		query.setQuery("ceiling", true);
		assertEquals("No Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Offline, the viewer's search button starts no screen and shows the same dialog.
		viewer.findViewById(R.id.iv_search).performClick();
		assertNull(started(viewer));
		assertEquals("No Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Rotated after the searches ended, the screen shows no search as running.
		screen.recreate();
		assertFalse(Host.progressShowing());
	}

	private static BookmarksActivity bookmarks(DocumentViewerActivity viewer) throws Exception
	{
		viewer.findViewById(R.id.iv_bookmarks).performClick();
		// The screen's class is checked on the viewer's last start.
		Intent intent = started(viewer).intent;
		assertEquals(BookmarksActivity.class.getName(), intent.getComponent().getClassName());
		BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();
		Host.waitFor(() -> true);
		return screen;
	}

	private static void add(BookmarksActivity screen, String text) throws Exception
	{
		((EditText) screen.findViewById(R.id.bookmark_text)).setText(text);
		// Saves the typed note as a bookmark for the viewer's current page.
		screen.findViewById(R.id.add_bookmark).performClick();
		Host.waitFor(() -> true);
	}

	@Test
	public void bookmarksAddListDeleteOpen() throws Exception
	{
		DocumentViewerActivity viewer = read();
		BookmarksActivity screen = bookmarks(viewer);
		add(screen, "Cover");
		// Each screen is finished and a new one opened, so the list later is read back from what
		// was saved.
		screen.finish();
		((ViewPager) viewer.findViewById(R.id.id_view_pager)).setCurrentItem(2);
		// Item 2 is bookmarked as Page: 3, since rows count pages from 1.
		screen = bookmarks(viewer);
		add(screen, "Metal");
		screen.finish();

		screen = bookmarks(viewer);
		ListView list = screen.findViewById(R.id.bookmarks_list);
		// Rows keep the order they were added in.
		assertEquals(Arrays.asList("Cover", TITLE, "Page: 1", "Metal", TITLE, "Page: 3"), texts(list));
		// The row's cancel button deletes that bookmark and the list refreshes.
		list.getChildAt(0).findViewById(R.id.cancel_button_row).performClick();
		Host.waitFor(() -> true);
		assertEquals(Arrays.asList("Metal", TITLE, "Page: 3"), texts(list));
		((ViewPager) viewer.findViewById(R.id.id_view_pager)).setCurrentItem(0);
		// The viewer was moved to item 0 first, so the jump to item 2 can come only from the
		// bookmark.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Opening a bookmark finishes the screen before the viewer moves.
		assertTrue(screen.isFinishing());
		assertTrue(Host.waitFor(() -> item(viewer) == 2));
	}

	@Test
	@Config(qualifiers = "land")
	public void bookmarkInLandscapeKeepsThePairsLeftPage() throws Exception
	{
		DocumentViewerActivity viewer = read();
		((ViewPager) viewer.findViewById(R.id.id_view_pager)).setCurrentItem(1);
		// In landscape item 1 shows pages 2 and 3 counted from 1, and the bookmark records the
		// left one.
		BookmarksActivity screen = bookmarks(viewer);
		add(screen, "Panels");
		ListView list = screen.findViewById(R.id.bookmarks_list);
		assertEquals(Arrays.asList("Panels", TITLE, "Page: 2"), texts(list));
		((ViewPager) viewer.findViewById(R.id.id_view_pager)).setCurrentItem(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Page 2 maps back to item 1, the pair that holds it.
		assertTrue(Host.waitFor(() -> item(viewer) == 1));
	}

	@Test
	public void sharePopupShowsAgainAfterRotation() throws Exception
	{
		read();
		sharePopup(viewer.get());
		// Switches to landscape and passes the new configuration to the application and the
		// viewer, as a rotation would.
		RuntimeEnvironment.setQualifiers("+land");
		RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		viewer.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// Idles a second so work the viewer posts after the change can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Rotation must start no screen.
		assertNull(started(viewer.get()));
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The newest window must be the share popup again, with all five items.
		ListView list = windows.get(windows.size() - 1).findViewById(R.id.listView_context_menu);
		assertEquals(Arrays.asList("Email", "Facebook", "Twitter", "Pinterest", "Print"), texts(list));
	}

	/** The share popup's list, from the windows the phone shows. */
	private static ListView sharePopup(DocumentViewerActivity viewer) throws Exception
	{
		viewer.findViewById(R.id.iv_share).performClick();
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// The popup is its own window, so it is found through the window manager, not the
		// activity's views.
		ListView list = windows.get(windows.size() - 1).findViewById(R.id.listView_context_menu);
		// Waits until all five rows are laid out.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 5));
		return list;
	}

	private static Intent share(DocumentViewerActivity viewer, int item) throws Exception
	{
		ListView list = sharePopup(viewer);
		// performItemClick runs the row's click listener, as a tap would.
		list.performItemClick(list.getChildAt(item), item, 0);
		Host.waitFor(() -> true);
		ShadowActivity.IntentForResult next = started(viewer);
		// Null when the item starts no activity, as Print does.
		return next == null ? null : next.intent;
	}

	/** The phone's print service: the job it is handed (PrintHelper hands none without a decoded page). */
	@Implements(PrintManager.class)
	public static class PrintService
	{
		/**
		 * Static, so shareItems clears it before use.
		 */
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes)
		{
			// Records the job name and returns no job, so nothing is printed.
			job = name;
			return null;
		}
	}

	@Test
	@Config(shadows = PrintService.class)
	public void shareItems() throws Exception
	{
		PrintService.job = null;
		DocumentViewerActivity viewer = read();
		Realm realm = Realm.getDefaultInstance();
		// Print needs the decoded first page, so the share items are tried only once its full
		// image is on disk.
		String full = realm.where(RLMDocument.class).equalTo("mDocID", "D1001").findFirst().getDetails().getPages().get(0).getFullImagePath();
		realm.close();
		assertTrue(Host.waitFor(() -> new File(full).exists()));
		assertEquals(Arrays.asList("Email", "Facebook", "Twitter", "Pinterest", "Print"), texts(sharePopup(viewer)));

		Intent email = share(viewer, 0);
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		// Email goes through a chooser that wraps an rfc822 send intent.
		assertEquals("message/rfc822", ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Intent facebook = share(viewer, 1);
		// Robolectric does not check activities by default, so the Facebook app intent starts
		// without the web fallback.
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals(PAGE1, facebook.getStringExtra(Intent.EXTRA_TEXT));
		Intent twitter = share(viewer, 2);
		// With no Twitter app declared, the web intent is used: text first, page URL last.
		assertTrue(twitter.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		assertTrue(twitter.getDataString().endsWith("&url=" + PAGE1));
		Intent pin = share(viewer, 3);
		assertEquals(PAGE1, pin.getData().getQueryParameter("media"));
		// Pinterest also confirms with a dialog.
		assertEquals("Shared to Pinterest!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Print starts no activity and only reaches PrintManager with the job name.
		assertNull(share(viewer, 4));
		assertEquals("test print", PrintService.job);
	}

	@Test
	public void shareWithoutFacebookAppButWithTwitterApp() throws Exception
	{
		DocumentViewerActivity viewer = read();
		// From here a start throws ActivityNotFoundException when no declared activity matches, so
		// FacebookUtils falls back to the sharer page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager apps = shadowOf(viewer.getPackageManager());
		// A browser for https VIEW intents gives the sharer page somewhere to open.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		apps.addActivityIfNotPresent(browser);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("https");
		apps.addIntentFilterForActivity(browser, links);
		// A Twitter app that accepts text and JPEG sends is declared, so the app is used with the
		// page image instead of the web intent.
		ComponentName tweeter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		apps.addActivityIfNotPresent(tweeter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/jpeg");
		apps.addIntentFilterForActivity(tweeter, send);

		Intent facebook = share(viewer, 1);
		// The page link is URL-encoded into the sharer query.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(PAGE1), facebook.getDataString());
		Intent twitter = share(viewer, 2);
		assertEquals(tweeter, twitter.getComponent());
		assertEquals("image/jpeg", twitter.getType());
		// The shared stream points to a JPEG file.
		assertTrue(twitter.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));
	}
}
