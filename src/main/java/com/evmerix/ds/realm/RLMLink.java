/*
 * Realm record of one link region on a page, filled from the feed JSON through Gson; it offers
 * getters only, with no setters.
 */
package com.evmerix.ds.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMLink extends RealmObject {
	/**
	 * The feed's id string is the primary key, so Realm keeps at most one link per ID.
	 */
	@PrimaryKey
	@SerializedName("id")
	private String mID;
	@SerializedName("x")
	private int mStartX;
	@SerializedName("y")
	private int mStartY;
	@SerializedName("width")
	private int mWidth;
	@SerializedName("height")
	private int mHeight;
	@SerializedName("url")
	private String mURL;
	@SerializedName("linktype")
	private int mLinkType;
	@SerializedName("color")
	private String mColor;
	@SerializedName("opacity")
	private double mOpacity;

	public String getID() {
		return mID;
	}

	public int getStartX() {
		return mStartX;
	}

	public int getStartY() {
		return mStartY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getURL() {
		return mURL;
	}

	public String getColor() {
		return mColor;
	}

	public double getOpacity() {
		return mOpacity;
	}
}
