/*
 * Gson-mapped application settings: publisher id, a mobile preview flag, and the default link
 * color and opacity. mAppName has no JSON key, so it is set only through setAppName. The preview
 * flag arrives as an int and has no setter.
 */
package com.evmerix.ds;

import com.google.gson.annotations.SerializedName;

public class Settings {
	private String mAppName;
	@SerializedName("publisherid")
	private String mPublicationId;
	@SerializedName("showpreviewmobile")
	private int mShowpreviewmobile;
	@SerializedName("html5_links_default_color")
	private String mDefaultlinkcolor;
	@SerializedName("html5_links_default_opacity")
	private double defaultlinkopacity;

	public String getAppName() {
		return this.mAppName;
	}

	public String getDefaultLinkColor() {
		return this.mDefaultlinkcolor;
	}

	public double getDefaultLinkOpacity() {
		return this.defaultlinkopacity;
	}

	public String getPublicationId() {
		return this.mPublicationId;
	}

	/**
	 * Maps the stored int to a Boolean: only 1 gives true, and 0 or any other value gives false.
	 */
	public Boolean getShowPreviewMobile() {
		return this.mShowpreviewmobile == 1 ? true : false;
	}

	public void setAppName(String appName) {
		this.mAppName = appName;
	}

	public void setDefaultLinkColor(String colorString) {
		this.mDefaultlinkcolor = colorString;
	}

	public void setDefaultLinkOpacity(double opacity) {
		this.defaultlinkopacity = opacity;
	}

	public void setPublicationId(String publicationId) {
		this.mPublicationId = publicationId;
	}
}
