/*
 * A Link holds one hot spot's geometry, style and target, set field by field. insertLinkForPage
 * writes it as a row of the link table, keyed to a page's row ID. The Link keeps no reference to
 * its page, so that page's ID must be set before inserting.
 */
package com.evmerix.ds;

import android.content.ContentValues;
import android.database.SQLException;

import com.evmerix.core.AppContext;

/**
 * One hot spot of a page, stored in the "link" table under the page's row ID.
 */
public class Link {
	private long mID;
	private int mStartX;
	private int mStartY;
	private int mWidth;
	private int mHeight;
	private String mColor;
	private short mLinkType;
	private String mURL;
	private double mOpacity;

	/**
	 * Returns the new row ID, or 0 if the insert failed.
	 */
	public long insertLinkForPage(Page page) {
		ContentValues values = new ContentValues();
		// page_id holds the page's numeric row ID, just as the page table's document_id holds the
		// document's _id.
		values.put("page_id", page.getID());
		values.put("start_x", mStartX);
		values.put("start_y", mStartY);
		values.put("width", mWidth);
		values.put("height", mHeight);
		values.put("color", mColor);
		values.put("link_type", mLinkType);
		values.put("url", mURL);
		values.put("opacity", mOpacity);
		// 0 marks failure: the SQLException from insertOrThrow is caught and logged instead of
		// rethrown.
		long rowID = 0;
		try {
			rowID = AppContext.mSharedDB.insertOrThrow("link", null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rowID;
	}

	public void setID(long id) {
		this.mID = id;
	}

	public void setStartX(int startX) {
		this.mStartX = startX;
	}

	public void setStartY(int startY) {
		this.mStartY = startY;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public void setColor(String color) {
		this.mColor = color;
	}

	public void setLinkType(short linkType) {
		this.mLinkType = linkType;
	}

	public void setURL(String url) {
		this.mURL = url;
	}

	public void setOpacity(double opacity) {
		this.mOpacity = opacity;
	}
}
