/*
 * Robolectric tests of the My Editions screen, which lists editions from the app's SQLite library
 * and downloads, redownloads, deletes and opens them. store writes a Document row through
 * insertDocument and keeps the returned row ID; assertDownloaded uses that ID to read the pages
 * back. stored reads an edition's status by scanning all rows. Each test stores its rows, builds
 * MyEditionActivity, and inspects grid rows by child index and view ID. It waits with Host.waitFor
 * while the stub server serves covers and page images, and sets failures and offline state through
 * StubServer.FAIL and Host.network.
 */
package com.evmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.evmerix.activities.MyEditionActivity;
import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.Document;
import com.evmerix.ds.Page;
import com.evmerix.stubserver.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * My Editions. Nothing in the app fills the SQLite library (its only writer, APIGetDocuments,
 * is never run), so the tests store editions through Document.insertDocument() as the library's
 * owner would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyEditionTest
{
	@Before
	public void setUp() throws Exception
	{
		// Each test starts with a reset stub server and fresh app singletons.
		Host.start();
	}

	private static Document store(String docID, String title, DownloadStatus status)
	{
		// The cover URL is the base plus "/cover.jpg", so a FAIL entry such as
		// "/docs/D1002/cover.jpg" targets one edition's cover.
		String base = "https://cdn.publisher.example/docs/" + docID;
		Document document = new Document();
		document.setDocID(docID);
		document.setTitle(title);
		document.setPageCount(4);
		document.setBaseURL(base);
		document.setThumpURL(base + "/cover.jpg");
		document.setThumbImagePath(AppContext.mFolderPath + docID + "_cover.jpg");
		document.setDownloadStatus(status);
		// insertDocument returns the new row's ID; it is set back on the object because the page
		// queries are keyed by that ID.
		document.setID(document.insertDocument());
		return document;
	}

	private static DownloadStatus stored(String docID)
	{
		// Scans every stored document and returns null when none matches, so callers compare with
		// DownloadStatus.downloaded.equals(...) to stay null-safe.
		for (Document document : new Document().readAllDocuments())
			if (document.getDocID().equals(docID))
				return document.getDownloadStatus();
		return null;
	}

	private static List<String> titles(Activity activity)
	{
		List<String> out = new ArrayList<>();
		// Collects the nonempty texts of visible views only, so filtered-out or hidden rows drop
		// out of the list.
		Host.texts(activity.findViewById(R.id.id_my_edition_grid_view), out);
		return out;
	}

	private static View row(Activity activity, int i, int id)
	{
		// GridView.getChildAt counts only laid-out children, so i is a position among the rows
		// currently shown.
		return ((GridView) activity.findViewById(R.id.id_my_edition_grid_view)).getChildAt(i).findViewById(id);
	}

	/** The first row's thumbnail shows a decoded picture. */
	private static boolean thumbShown(Activity activity)
	{
		android.graphics.drawable.Drawable drawable = ((ImageView) row(activity, 0, R.id.id_my_editionthumb_imageview)).getDrawable();
		// A cover that failed or has not loaded leaves no bitmap, so this stays false.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	/** Read now, download, download again and delete of a downloaded edition's row lie whole on screen. */
	private static void assertControlsOnScreen(Activity activity, int i)
	{
		// The resource entry name is the assertion text, so a failure names the control that is
		// off screen.
		for (int id : new int[] { R.id.id_my_edition_read_now_button, R.id.id_my_edition_download_button, R.id.id_my_edition_download_again, R.id.id_my_edition_delete })
			assertTrue(activity.getResources().getResourceEntryName(id), Host.onScreen(row(activity, i, id)));
	}

	/** Every page's thumbnail and full image on disk, and the page rows with their link state. */
	private static void assertDownloaded(String docID, long id)
	{
		assertEquals(DownloadStatus.downloaded, stored(docID));
		ArrayList<Page> pages = new Page().readPagesForDocumentID(id);
		assertEquals(4, pages.size());
		for (Page page : pages) {
			assertTrue(new File(page.getThumbImagePath()).length() > 0);
			assertTrue(new File(page.getFullImagePath()).length() > 0);
			// The full image's file name must end with an underscore plus the page's normal image
			// name.
			assertTrue("a phone names the full image after the normal one", page.getFullImagePath().endsWith("_" + page.getNormalImageName()));
			assertTrue(page.getHasLinks());
		}
	}

	@Test
	public void listFilterDownloadAndRead() throws Exception
	{
		Document d1 = store("D1001", "Acoustic Ceilings 2024", DownloadStatus.not_downloaded);
		store("D1002", "Wall Systems 2024", DownloadStatus.not_downloaded);
		// D1002's cover fails, so only D1001's row can ever show a thumbnail; after filtering to
		// D1002 the row must not reuse D1001's picture.
		StubServer.FAIL.add("/docs/D1002/cover.jpg");
		MyEditionActivity activity = Robolectric.buildActivity(MyEditionActivity.class).setup().get();
		assertTrue(Host.waitFor(() -> thumbShown(activity)));
		assertEquals(List.of("Acoustic Ceilings 2024", "Wall Systems 2024"), titles(activity));
		assertTrue(new File(d1.getThumbImagePath()).exists());

		SearchView searchView = activity.findViewById(R.id.searchView);
		activity.findViewById(R.id.searchButton).performClick();
		assertFalse(searchView.isIconified());
		// "WALL" matches "Wall Systems 2024", so the filter must ignore case.
		searchView.setQuery("WALL", false);
		// The wait's result is not checked here; the assertion on the next line catches a filter
		// that never applied.
		Host.waitFor(() -> titles(activity).size() == 1);
		assertEquals(List.of("Wall Systems 2024"), titles(activity));
		assertFalse("no other edition's thumbnail", thumbShown(activity));
		searchView.setQuery("", false);
		Host.waitFor(() -> titles(activity).size() == 2);

		// A one-element array lets the lambda keep the highest progress seen across polls, proving
		// the slider moved above 0 before the download finished.
		int[] shown = { 0 };
		row(activity, 0, R.id.id_my_edition_download_button).performClick();
		assertTrue(Host.waitFor(() -> {
			shown[0] = Math.max(shown[0], ((ProgressBar) row(activity, 0, R.id.id_my_edition_download_slider)).getProgress());
			// A selected download button marks the edition as downloaded.
			return row(activity, 0, R.id.id_my_edition_download_button).isSelected();
		}));
		assertTrue(shown[0] > 0);
		assertDownloaded("D1001", d1.getID());
		// D1001's pages store two links in total.
		assertEquals(2, DatabaseUtils.queryNumEntries(AppContext.mSharedDB, "link"));
		assertEquals(View.VISIBLE, row(activity, 0, R.id.id_my_edition_delete).getVisibility());
		assertControlsOnScreen(activity, 0);
		// The two rows' download buttons are compared as rendered bitmaps, so the selected state
		// must change how the button looks.
		assertFalse("the selected download button looks different", Host.look(row(activity, 0, R.id.id_my_edition_download_button))
				.sameAs(Host.look(row(activity, 1, R.id.id_my_edition_download_button))));

		// On a downloaded edition, the download button returns RESULT_OK with the row index as
		// document_index and finishes the screen.
		row(activity, 0, R.id.id_my_edition_download_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("document_index", -1));
	}

	@Test
	public void redownloadDeleteAndOffline() throws Exception
	{
		Document d1 = store("D1001", "Acoustic Ceilings 2024", DownloadStatus.downloaded);
		store("D1002", "Wall Systems 2024", DownloadStatus.not_downloaded);
		Host.network(false);
		MyEditionActivity offline = Robolectric.buildActivity(MyEditionActivity.class).setup().get();
		// Offline, only the downloaded edition is listed, and Download Again shows a no-network
		// alert.
		Host.waitFor(() -> titles(offline).size() == 1);
		assertEquals(List.of("Acoustic Ceilings 2024"), titles(offline));
		row(offline, 0, R.id.id_my_edition_download_again).performClick();
		assertEquals("No network connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Host.network(true);
		// "+land" switches to landscape for activities built afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		MyEditionActivity activity = Robolectric.buildActivity(MyEditionActivity.class).setup().get();
		Host.waitFor(() -> titles(activity).size() == 2);
		assertControlsOnScreen(activity, 0);
		// Both editions share the one row of the landscape grid, with no empty rows below.
		GridView grid = activity.findViewById(R.id.id_my_edition_grid_view);
		// The space below the second row is less than one row's height, so the grid shrinks to its
		// content.
		assertTrue(grid.getHeight() - grid.getChildAt(1).getBottom() < grid.getChildAt(1).getHeight());
		row(activity, 0, R.id.id_my_edition_download_again).performClick();
		// Waits until the status is downloaded and all four page rows are stored.
		assertTrue(Host.waitFor(() -> DownloadStatus.downloaded.equals(stored("D1001")) && new Page().readPagesForDocumentID(d1.getID()).size() == 4));
		assertDownloaded("D1001", d1.getID());
		// The page paths are kept so the files can be checked after the delete.
		ArrayList<Page> pages = new Page().readPagesForDocumentID(d1.getID());

		row(activity, 0, R.id.id_my_edition_delete).performClick();
		assertEquals(DownloadStatus.not_downloaded, stored("D1001"));
		// Both tables end up empty because only D1001 had pages and links stored.
		assertEquals(0, DatabaseUtils.queryNumEntries(AppContext.mSharedDB, "page"));
		assertEquals(0, DatabaseUtils.queryNumEntries(AppContext.mSharedDB, "link"));
		for (Page page : pages)
			assertFalse(new File(page.getFullImagePath()).exists() || new File(page.getThumbImagePath()).exists());
	}

	@Test
	public void failedPageListResetsStatus() throws Exception
	{
		store("D1002", "Wall Systems 2024", DownloadStatus.not_downloaded);
		// The page-list request fails, so the download cannot start fetching pages.
		StubServer.FAIL.add("get_document");
		MyEditionActivity activity = Robolectric.buildActivity(MyEditionActivity.class).setup().get();
		Host.waitFor(() -> titles(activity).size() == 1);
		row(activity, 0, R.id.id_my_edition_download_button).performClick();
		// The click sets the status to downloading at once, before the looper runs.
		assertEquals(DownloadStatus.downloading, stored("D1002"));
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// The alert names the edition's title.
		assertEquals("Failed to download document Wall Systems 2024", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(DownloadStatus.not_downloaded, stored("D1002"));
		assertFalse(row(activity, 0, R.id.id_my_edition_download_slider).getVisibility() == View.VISIBLE);
	}

	@Test
	public void interruptedDownloadRestartsOnOpen() throws Exception
	{
		// A row left as downloading, with no download running, is restarted when the screen opens
		// and runs through to downloaded.
		Document d2 = store("D1002", "Wall Systems 2024", DownloadStatus.downloading);
		MyEditionActivity activity = Robolectric.buildActivity(MyEditionActivity.class).setup().get();
		assertTrue(Host.waitFor(() -> DownloadStatus.downloaded.equals(stored("D1002"))));
		assertDownloaded("D1002", d2.getID());
		// The wait's result is not checked; the next line asserts the selected state itself.
		Host.waitFor(() -> row(activity, 0, R.id.id_my_edition_download_button).isSelected());
		assertTrue(row(activity, 0, R.id.id_my_edition_download_button).isSelected());
	}
}
