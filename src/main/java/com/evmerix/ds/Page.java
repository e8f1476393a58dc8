/*
 * Represents one page of a document. Its fields come from two places: Gson fills the annotated
 * fields from JSON, and the rest (row id, download statuses, local image paths, link flag) are set
 * locally. The class also reads and writes rows of the "page" table through the shared
 * AppContext.mSharedDB. insertPageForDocumentID stores a page under a document's row id.
 * readPagesForDocumentID and readPageForPageIndex rebuild Page objects from table rows by column
 * position. updateLinkState rewrites only the link flag of the row given by mID, and
 * deletePagesForDocument removes a document's link rows and then its page rows.
 */
package com.evmerix.ds;

import static app.util.extras.GeneralHelpersKt.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Page {

	/*
	 * Local members for the page
	 */

	private long mID;
	/**
	 * The three download statuses start as not_downloaded and are held only in memory, because
	 * insertPageForDocumentID does not store them and the read methods do not restore them.
	 */
	private DownloadStatus mThumbStatus = DownloadStatus.not_downloaded;
	private DownloadStatus mFullStatus = DownloadStatus.not_downloaded;
	private DownloadStatus mLinkStatus = DownloadStatus.not_downloaded;
	/**
	 * Local file paths, stored in the thumb_image_path and full_image_path columns.
	 */
	private String mThumbImagePath;
	private String mFullImagePath;
	/**
	 * In-memory flag only; none of the database methods read or write it.
	 */
	private boolean lowresThumbShown;
	/*
	 * members returned by json
	 */
	@SerializedName("id")
	private String mPageID;
	/**
	 * Gson fills each annotated field from the JSON key named in its annotation.
	 */
	@SerializedName("sequence")
	private int mPageIndex;
	@SerializedName("thumb")
	private String mThumbImageName;
	@SerializedName("iphoneImage")
	private String mNormalImageName;
	@SerializedName("svgimg")
	private String mHiResImageName;
	@SerializedName("width")
	private int mWidth;
	@SerializedName("height")
	private int mHeight;
	/**
	 * insertPageForDocumentID does not write this value, while both read methods set it from
	 * column 12.
	 */
	@SerializedName("version")
	private int mVersion;

	/**
	 * Not part of the JSON; stored in the has_links column as 1 or 0.
	 */
	private boolean hasLinks;

	/**
	 * Uses no instance state. Link rows are deleted first, because their page ids are found by
	 * querying the page table, and that query would find nothing once the page rows were gone. If
	 * the document has no pages, the loop is skipped and the final delete changes nothing.
	 */
	public void deletePagesForDocument(long documentID) {
		/*
		 * Delete links
		 */
		String pageQueryString = concatStringLong("SELECT _id FROM page WHERE document_id=", documentID);

		Cursor pageQueryCursor = AppContext.mSharedDB.rawQuery(pageQueryString, null);
		if (pageQueryCursor.moveToFirst()) {
			do {
				long pageID = pageQueryCursor.getLong(0);
				String deleteLinkQuery = concatStringLong("DELETE FROM link WHERE page_id=", pageID);
				AppContext.mSharedDB.execSQL(deleteLinkQuery);
			} while (pageQueryCursor.moveToNext());
		}
		// Closes the cursor before the page rows it was reading are deleted.
		if (!pageQueryCursor.isClosed()) {
			pageQueryCursor.close();
		}
		String deleteQuery = concatStringLong("DELETE FROM page WHERE document_id=", documentID);
		AppContext.mSharedDB.execSQL(deleteQuery);
	}

	/**
	 * @return the mFullImagePath
	 */
	public String getFullImagePath() {
		return this.mFullImagePath;
	}

	/**
	 * @return the mFullStatus
	 */
	public DownloadStatus getFullStatus() {
		return this.mFullStatus;
	}

	public boolean getHasLinks() {
		return this.hasLinks;
	}

	/**
	 * @return the mHeight
	 */
	public int getHeight() {
		return this.mHeight;
	}

	/**
	 * @return the mHiResImageName
	 */
	public String getHiResImageName() {
		return this.mHiResImageName;
	}

	/**
	 * @return the mID
	 */
	public long getID() {
		return this.mID;
	}

	/**
	 * @return the mLinkStatus
	 */
	public DownloadStatus getLinkStatus() {
		return this.mLinkStatus;
	}

	/**
	 * @return the mNormalImageName
	 */
	public String getNormalImageName() {
		return this.mNormalImageName;
	}

	/**
	 * @return the mPageID
	 */
	public String getPageID() {
		return this.mPageID;
	}

	/**
	 * @return the mPageIndex
	 */
	public int getPageIndex() {
		return this.mPageIndex;
	}

	/**
	 * @return the mThumbImageName
	 */
	public String getThumbImageName() {
		return this.mThumbImageName;
	}

	/**
	 * @return the mThumbImagePath
	 */
	public String getThumbImagePath() {
		return this.mThumbImagePath;
	}

	public boolean getThumbShown() {
		return this.lowresThumbShown;
	}

	/**
	 * @return the mThumbStatus
	 */
	public DownloadStatus getThumbStatus() {
		return this.mThumbStatus;
	}

	/**
	 * @return the mVersion
	 */
	public int getVersion() {
		return this.mVersion;
	}

	/**
	 * @return the mWidth
	 */
	public int getWidth() {
		return this.mWidth;
	}

	/**
	 * Copies this page's stored fields into ContentValues and inserts them as a row linked to
	 * documentID. Returns the new row id, or 0 if insertOrThrow throws an SQLException (the
	 * exception is only printed). It does not set mID on this object, so a caller that later calls
	 * updateLinkState must call setID with the returned id first.
	 */
	public long insertPageForDocumentID(long documentID) {
		ContentValues values = new ContentValues();

		values.put("page_id", getPageID());
		values.put("page_index", getPageIndex());
		values.put("thumb_image_name", getThumbImageName());
		values.put("normal_image_name", getNormalImageName());
		values.put("hires_image_name", getHiResImageName());
		values.put("thumb_image_path", getThumbImagePath());
		values.put("full_image_path", getFullImagePath());
		values.put("width", getWidth());
		values.put("height", getHeight());

		// The boolean is stored as the integer 1 or 0, matching the == 1 test in the read methods.
		if (getHasLinks()) {
			values.put("has_links", 1);
		} else {
			values.put("has_links", 0);
		}

		values.put("document_id", documentID);
		// Remains 0 if the insert throws, so 0 is the failure result.
		long rowID = 0;
		try {
			rowID = AppContext.mSharedDB.insertOrThrow("page", null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rowID;
	}

	/**
	 * The query filters only by page_index, not by document. Each matching row overwrites
	 * currentPage, so the last row in cursor order is returned. For example, if two documents both
	 * have page_index 3, only one of those pages comes back. Returns null when no row matches.
	 */
	public Page readPageForPageIndex(int pageIndex) {
		String queryString = concatStringInt("SELECT * FROM page where page_index=", pageIndex);
		Page currentPage = null;
		Cursor pageCursor = AppContext.mSharedDB.rawQuery(queryString, null);
		if (pageCursor.moveToFirst()) {
			do {
				currentPage = new Page();
				// Columns are read by position from SELECT *, so reordering the table's columns
				// would break this mapping. Position 3 is skipped.
				currentPage.setID(pageCursor.getLong(0));
				currentPage.setPageID(pageCursor.getString(1));
				// page_index is read with getShort, so only values within the short range come
				// back unchanged.
				currentPage.setPageIndex(pageCursor.getShort(2));
				currentPage.setThumbImageName(pageCursor.getString(4));
				currentPage.setNormalImageName(pageCursor.getString(5));
				currentPage.setHiResImageName(pageCursor.getString(6));
				currentPage.setThumbImagePath(pageCursor.getString(7));
				currentPage.setFullImagePath(pageCursor.getString(8));
				currentPage.setWidth(pageCursor.getInt(9));
				currentPage.setHeight(pageCursor.getInt(10));

				// Only a stored 1 counts as having links; any other value gives false.
				if (pageCursor.getShort(11) == 1) {
					currentPage.setHasLinks(true);
				} else {
					currentPage.setHasLinks(false);
				}
				currentPage.setVersion(pageCursor.getInt(12));

			} while (pageCursor.moveToNext());
		}
		if (!pageCursor.isClosed()) {
			pageCursor.close();
		}
		return currentPage;
	}

	/**
	 * Returns an empty list, not null, when the document has no pages. Rows are added in cursor
	 * order, and because the query has no ORDER BY, the list is not guaranteed to be sorted by
	 * page index.
	 */
	public ArrayList<Page> readPagesForDocumentID(long dbDocumentID) {
		String queryString = concatStringLong("SELECT * FROM page where document_id=", dbDocumentID);
		Cursor pageCursor = AppContext.mSharedDB.rawQuery(queryString, null);
		ArrayList<Page> pageArray = new ArrayList<Page>();
		if (pageCursor.moveToFirst()) {
			Page currentPage;

			do {
				currentPage = new Page();
				currentPage.setID(pageCursor.getLong(0));
				currentPage.setPageID(pageCursor.getString(1));
				currentPage.setPageIndex(pageCursor.getShort(2));
				currentPage.setThumbImageName(pageCursor.getString(4));
				currentPage.setNormalImageName(pageCursor.getString(5));
				currentPage.setHiResImageName(pageCursor.getString(6));
				currentPage.setThumbImagePath(pageCursor.getString(7));
				currentPage.setFullImagePath(pageCursor.getString(8));
				currentPage.setWidth(pageCursor.getInt(9));
				currentPage.setHeight(pageCursor.getInt(10));
				if (pageCursor.getShort(11) == 1) {
					currentPage.setHasLinks(true);
				} else {
					currentPage.setHasLinks(false);
				}
				currentPage.setVersion(pageCursor.getInt(12));
				// Unlike readPageForPageIndex, each row becomes its own object that is kept in the
				// list.
				pageArray.add(currentPage);
			} while (pageCursor.moveToNext());
		}
		if (!pageCursor.isClosed()) {
			pageCursor.close();
		}
		return pageArray;
	}

	public void setFullImagePath(String fullImagePath) {
		this.mFullImagePath = fullImagePath;
	}

	/**
	 * @param fullStatus
	 *            the mFullStatus to set
	 */
	public void setFullStatus(DownloadStatus fullStatus) {
		this.mFullStatus = fullStatus;
	}

	public void setHasLinks(boolean b) {
		this.hasLinks = b;
	}

	/**
	 * @param height
	 *            the mHeight to set
	 */
	public void setHeight(int height) {
		this.mHeight = height;
	}

	/**
	 * @param hiResImageName
	 *            the mHiResImageName to set
	 */
	public void setHiResImageName(String hiResImageName) {
		this.mHiResImageName = hiResImageName;
	}

	public void setID(long id) {
		this.mID = id;
	}

	/**
	 * @param linkStatus
	 *            the mLinkStatus to set
	 */
	public void setLinkStatus(DownloadStatus linkStatus) {
		this.mLinkStatus = linkStatus;
	}

	/**
	 * @param normalImageName
	 *            the mNormalImageName to set
	 */
	public void setNormalImageName(String normalImageName) {
		this.mNormalImageName = normalImageName;
	}

	/**
	 * @param pageID
	 *            the mPageID to set
	 */
	public void setPageID(String pageID) {
		this.mPageID = pageID;
	}

	/**
	 * @param pageIndex
	 *            the mPageIndex to set
	 */
	public void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	/**
	 * @param thumbImageName
	 *            the mThumbImageName to set
	 */
	public void setThumbImageName(String thumbImageName) {
		this.mThumbImageName = thumbImageName;
	}

	public void setThumbImagePath(String path) {
		this.mThumbImagePath = path;
	}

	public void setThumbShown(boolean isShown) {
		this.lowresThumbShown = isShown;
	}

	/**
	 * @param thumbStatus
	 *            the mThumbStatus to set
	 */
	public void setThumbStatus(DownloadStatus thumbStatus) {
		this.mThumbStatus = thumbStatus;
	}

	/**
	 * @param version
	 *            the mVersion to set
	 */
	public void setVersion(int version) {
		this.mVersion = version;
	}

	/**
	 * @param width
	 *            the mWidth to set
	 */
	public void setWidth(int width) {
		this.mWidth = width;
	}

	/**
	 * Writes only has_links, to the row whose _id equals mID. mID must already be set, either by a
	 * read method or by setID after an insert. A failing update is printed and not rethrown.
	 */
	public void updateLinkState() {
		ContentValues values = new ContentValues();
		values.put("has_links", getHasLinks() ? 1 : 0);

		try {
			AppContext.mSharedDB.update("page", values, "_id=" + getID(), null);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
