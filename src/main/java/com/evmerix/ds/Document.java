/*
 * A Document carries one row of the document table plus in-memory download state, and its methods
 * work on AppContext.mSharedDB directly. readAllDocuments and readAllDownloadedDocuments build
 * Documents from rows and attach each one's pages, read through Page. insertDocument writes a new
 * row from the current fields, and updateDownloadStatus rewrites one column by _id. deleteDocument
 * clears pages and image files through Page. Two keys are in play: the numeric _id links a
 * document to its pages, while the doc_id string selects the row to delete.
 */
package com.evmerix.ds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * One edition of the local library, stored in the "document" table. Its pages are rows of the
 * "page" table whose document_id is this row's ID. The thumbnail status, progress and the three
 * per-page counts live in memory only.
 */
public class Document {
	/**
	 * Row _id. It stays 0 until setID, because insertDocument returns the new ID without storing
	 * it here; updateDownloadStatus and page lookups key on this value.
	 */
	private long mID;
	/**
	 * Feed document ID, kept in doc_id; the table does not make it unique.
	 */
	private String mDocID;
	private String mTitle;
	private int mPageCount;
	private String mBaseURL;
	private String mThumpURL;
	private String mPageURL;
	private String mPageHighResURL;
	private String mThumbImagePath;
	private String mFullImagePath;
	private String mPublishDate;
	/**
	 * Stored in download_status; a Document built with new starts as not_downloaded.
	 */
	private DownloadStatus mDownloadStatus = DownloadStatus.not_downloaded;
	private DownloadStatus mThumbStatus = DownloadStatus.not_downloaded;
	private short mDownloadProgress;
	private short mThumbCount;
	private short mFullCount;
	private short mLinkCount;
	private String mDefaultLinkColor;
	private double mDefaultLinkOpacity;
	/**
	 * Filled by readDocuments and emptied by deleteDocument; getPages hands out this same list.
	 */
	private ArrayList<Page> mPages = new ArrayList<Page>();

	/**
	 * Removes the document's pages, their links and their image files. The document row itself is
	 * removed only when deleteRecord is true.
	 */
	public void deleteDocument(long id, String docID, boolean deleteRecord) {
		// A fresh Page serves only as a handle for the page table queries.
		Page page = new Page();
		// Files go first because their paths are read from the page rows that are deleted next.
		for (Page storedPage : page.readPagesForDocumentID(id)) {
			new File(storedPage.getThumbImagePath()).delete();
			new File(storedPage.getFullImagePath()).delete();
		}
		page.deletePagesForDocument(id);
		mPages.clear();
		if (deleteRecord) {
			// Removes every document row with this doc_id, not only the row whose _id is id.
			AppContext.mSharedDB.delete("document", "doc_id=?", new String[] { docID });
		}
	}

	/**
	 * Returns the new row ID, or 0 if the insert failed.
	 */
	public long insertDocument() {
		ContentValues values = new ContentValues();
		values.put("doc_id", mDocID);
		values.put("title", mTitle);
		values.put("page_count", mPageCount);
		values.put("base_url", mBaseURL);
		values.put("thumb_url", mThumpURL);
		values.put("page_url", mPageURL);
		values.put("page_hires_url", mPageHighResURL);
		values.put("thumb_image_path", mThumbImagePath);
		values.put("full_image_path", mFullImagePath);
		values.put("publish_date", mPublishDate);
		values.put("download_status", mDownloadStatus.getValue());
		// 0 is never an AUTOINCREMENT _id, so callers can treat it as failure.
		long rowID = 0;
		try {
			// insertOrThrow raises SQLException on a failed insert; it is caught and logged here,
			// and 0 is returned.
			rowID = AppContext.mSharedDB.insertOrThrow("document", null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rowID;
	}

	public ArrayList<Document> readAllDocuments() {
		// Ordered by _id, so documents come back in insertion order.
		return readDocuments("SELECT * FROM document ORDER BY _id", null);
	}

	public ArrayList<Document> readAllDownloadedDocuments() {
		// The status is compared as its stored integer, which must match what getValue wrote in
		// insertDocument.
		return readDocuments("SELECT * FROM document WHERE download_status=? ORDER BY _id",
				new String[] { String.valueOf(DownloadStatus.downloaded.getValue()) });
	}

	/**
	 * Reads by the table's column order, and loads each document's stored pages.
	 */
	private ArrayList<Document> readDocuments(String query, String[] args) {
		ArrayList<Document> documents = new ArrayList<Document>();
		// args is null for a query without placeholders.
		Cursor cursor = AppContext.mSharedDB.rawQuery(query, args);
		while (cursor.moveToNext()) {
			Document document = new Document();
			// SELECT * returns columns in CREATE TABLE order, so indexes 0 to 11 follow the schema
			// in AppContext; reordering that schema breaks these reads.
			document.setID(cursor.getLong(0));
			document.setDocID(cursor.getString(1));
			document.setTitle(cursor.getString(2));
			document.setPageCount(cursor.getInt(3));
			document.setBaseURL(cursor.getString(4));
			document.setThumpURL(cursor.getString(5));
			document.setPageURL(cursor.getString(6));
			document.setPageHighResURL(cursor.getString(7));
			document.setThumbImagePath(cursor.getString(8));
			document.setFullImagePath(cursor.getString(9));
			document.setPublishDate(cursor.getString(10));
			// Read as a short because DownloadStatus.fromShort takes one.
			document.setDownloadStatus(DownloadStatus.fromShort(cursor.getShort(11)));
			// Costs one extra page query per document row.
			document.getPages().addAll(new Page().readPagesForDocumentID(document.getID()));
			documents.add(document);
		}
		cursor.close();
		return documents;
	}

	/**
	 * Writes only download_status, to the row whose _id equals getID().
	 */
	public void updateDownloadStatus() {
		ContentValues values = new ContentValues();
		values.put("download_status", mDownloadStatus.getValue());
		// With mID still 0 no row matches, and nothing changes.
		AppContext.mSharedDB.update("document", values, "_id=?", new String[] { String.valueOf(mID) });
	}

	public long getID() {
		return this.mID;
	}

	public void setID(long id) {
		this.mID = id;
	}

	public String getDocID() {
		return this.mDocID;
	}

	public void setDocID(String docID) {
		this.mDocID = docID;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getPageCount() {
		return this.mPageCount;
	}

	public void setPageCount(int pageCount) {
		this.mPageCount = pageCount;
	}

	public String getBaseURL() {
		return this.mBaseURL;
	}

	public void setBaseURL(String baseURL) {
		this.mBaseURL = baseURL;
	}

	public String getThumpURL() {
		return this.mThumpURL;
	}

	public void setThumpURL(String thumpURL) {
		this.mThumpURL = thumpURL;
	}

	public void setPageURL(String pageURL) {
		this.mPageURL = pageURL;
	}

	public String getPageHighResURL() {
		return this.mPageHighResURL;
	}

	public void setPageHighResURL(String pageHighResURL) {
		this.mPageHighResURL = pageHighResURL;
	}

	public String getThumbImagePath() {
		return this.mThumbImagePath;
	}

	public void setThumbImagePath(String thumbImagePath) {
		this.mThumbImagePath = thumbImagePath;
	}

	public void setFullImagePath(String fullImagePath) {
		this.mFullImagePath = fullImagePath;
	}

	public void setPublishDate(String publishDate) {
		this.mPublishDate = publishDate;
	}

	public DownloadStatus getDownloadStatus() {
		return this.mDownloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.mDownloadStatus = downloadStatus;
	}

	public DownloadStatus getThumbStatus() {
		return this.mThumbStatus;
	}

	public void setThumbStatus(DownloadStatus thumbStatus) {
		this.mThumbStatus = thumbStatus;
	}

	public short getDownloadProgress() {
		return this.mDownloadProgress;
	}

	public void setDownloadProgress(short downloadProgress) {
		this.mDownloadProgress = downloadProgress;
	}

	public short getThumbCount() {
		return this.mThumbCount;
	}

	public void setThumbCount(short thumbCount) {
		this.mThumbCount = thumbCount;
	}

	public short getFullCount() {
		return this.mFullCount;
	}

	public void setFullCount(short fullCount) {
		this.mFullCount = fullCount;
	}

	public short getLinkCount() {
		return this.mLinkCount;
	}

	public void setLinkCount(short linkCount) {
		this.mLinkCount = linkCount;
	}

	/**
	 * The color of a link whose feed entry gives none; null until the document has one.
	 */
	public String getDefaultLinkColor() {
		return this.mDefaultLinkColor;
	}

	public double getDefaultLinkOpacity() {
		return this.mDefaultLinkOpacity;
	}

	public ArrayList<Page> getPages() {
		return this.mPages;
	}
}
