/*
 * Each Bookmark is a fixed copy of one row. The static methods read and write the bookmark table
 * through AppContext.mSharedDB, which must already be open. BookmarksActivity adds, lists and
 * deletes bookmarks through them.
 */
package com.evmerix.ds;

import android.content.ContentValues;
import android.database.Cursor;

import com.evmerix.core.AppContext;

import java.util.ArrayList;

/**
 * A saved page of a document with the user's text, stored in the "bookmark" table.
 */
public class Bookmark {
	private long mID;
	private String mDocID;
	private String mDocTitle;
	private int mDocPage;
	private String mText;

	public Bookmark(long id, String docID, String docTitle, int docPage, String text) {
		this.mID = id;
		this.mDocID = docID;
		this.mDocTitle = docTitle;
		this.mDocPage = docPage;
		this.mText = text;
	}

	/**
	 * Returns the stored bookmark with its new row ID.
	 */
	public static Bookmark addBookmark(String docID, String docTitle, int docPage, String text) {
		ContentValues values = new ContentValues();
		values.put("document_id", docID);
		values.put("document_title", docTitle);
		values.put("page", docPage);
		values.put("text", text);
		// SQLiteDatabase.insert returns -1 instead of throwing when the row can't be written, and
		// that value then becomes the returned bookmark's ID.
		long id = AppContext.mSharedDB.insert("bookmark", null, values);
		return new Bookmark(id, docID, docTitle, docPage, text);
	}

	/**
	 * The document's bookmarks in the order they were added.
	 */
	public static ArrayList<Bookmark> readBookmarksForDocument(String docID) {
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// ORDER BY _id gives insertion order because _id is AUTOINCREMENT; docID is bound as an
		// argument, not spliced into the SQL.
		Cursor cursor = AppContext.mSharedDB.rawQuery(
				"SELECT _id, document_id, document_title, page, text FROM bookmark WHERE document_id=? ORDER BY _id",
				new String[] { docID });
		while (cursor.moveToNext()) {
			// The column indexes follow this SELECT list, not the table's column order.
			bookmarks.add(new Bookmark(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
					cursor.getInt(3), cursor.getString(4)));
		}
		cursor.close();
		return bookmarks;
	}

	public static void deleteBookmark(long id) {
		// An ID with no matching row deletes nothing and raises no error.
		AppContext.mSharedDB.delete("bookmark", "_id=?", new String[] { String.valueOf(id) });
	}

	public long getID() {
		return this.mID;
	}

	public String getDocID() {
		return this.mDocID;
	}

	public String getDocTitle() {
		return this.mDocTitle;
	}

	public int getDocPage() {
		return this.mDocPage;
	}

	public String getText() {
		return this.mText;
	}
}
