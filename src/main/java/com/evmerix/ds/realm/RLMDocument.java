/*
 * Realm record of one feed document. The annotated fields come from the feed JSON through Gson,
 * and the rest hold local state. initLocalPaths must run after mDocID and mThumpURL are set, since
 * it builds the thumbnail file path from them; deleteFiles later removes that file and any page
 * images listed in details. isDocumentUpdated compares the feed's last-modified value with
 * savedPublishDate to tell when a downloaded copy is stale. Download status is stored as a short
 * and crosses to the enum through DownloadStatus.
 */
package com.evmerix.ds.realm;

import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;

public class RLMDocument extends RealmObject {
	/**
	 * As the primary key, a docid can belong to only one document in Realm; BookmarksActivity
	 * queries by this field name, mDocID.
	 */
	@PrimaryKey
	@SerializedName("docid")
	private String mDocID;
	@SerializedName("title")
	private String title;
	@SerializedName("catalog")
	private String mCatalogName;
	@SerializedName("publishdate")
	private String mPublishDate;
	@SerializedName("lastmodified")
	private String mLastModifiedDate;
	@SerializedName("pdf")
	private String mPDFFileName;
	@SerializedName("baseurl")
	private String mBaseURL;
	@SerializedName("pagecount")
	private int mPageCount;
	@SerializedName("thumb")
	private String mThumpURL;
	@SerializedName("pageurl")
	private String mPageURL;

	private String mPublisherID;
	private String mThumbImagePath;
	private short mDownloadStatus = DownloadStatus.not_downloaded.toShort();
	private short mDownloadProgress;
	private short mThumbCount;
	private short mFullCount;
	private short mLinkCount;
	/**
	 * Set locally, not from the feed; isDocumentUpdated treats null as never saved.
	 */
	public String savedPublishDate;
	public RLMDocumentDetails details;

	public void initLocalPaths() {
		// With mFolderPath "/files/", mDocID "42" and a thumb URL ending in "img/t.jpg", the path
		// becomes "/files/42_t.jpg"; the doc ID prefix keeps equal file names from different
		// documents apart.
		String[] parts = mThumpURL.split("/");
		mThumbImagePath = AppContext.mFolderPath + mDocID + "_" + parts[parts.length - 1];
	}

	public void deleteFiles() {
		// Page files are visited only when details and its page list are both present.
		new File(mThumbImagePath).delete();
		if (details != null && details.getPages() != null) {
			for (RLMPage page : details.getPages()) {
				new File(page.getThumbImagePath()).delete();
				new File(page.getFullImagePath()).delete();
			}
		}
	}

	public boolean isDocumentUpdated() {
		// Only downloaded documents count: a saved value "a" against a last-modified value "b"
		// gives true, while equal values or a null saved value give false.
		return getDownloadStatus() == DownloadStatus.downloaded && savedPublishDate != null
				&& !savedPublishDate.equals(mLastModifiedDate);
	}

	public void setDetails(RLMDocumentDetails details) {
		this.details = details;
	}

	public void setSavedPublishDate(String savedPublishDate) {
		this.savedPublishDate = savedPublishDate;
	}

	public RLMDocumentDetails getDetails() {
		return details;
	}

	public String getDocID() {
		return mDocID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCatalogName() {
		return mCatalogName;
	}

	public String getPublishDate() {
		return mPublishDate;
	}

	public void setPublishDate(String publishDate) {
		mPublishDate = publishDate;
	}

	public String getLastModifiedDate() {
		return mLastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		mLastModifiedDate = lastModifiedDate;
	}

	public String getPDFFileName() {
		return mPDFFileName;
	}

	public void setPDFFileName(String pdfFileName) {
		mPDFFileName = pdfFileName;
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	public void setBaseURL(String baseURL) {
		mBaseURL = baseURL;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}

	public String getThumpURL() {
		return mThumpURL;
	}

	public void setThumpURL(String thumpURL) {
		mThumpURL = thumpURL;
	}

	public String getPageURL() {
		return mPageURL;
	}

	public void setPageURL(String pageURL) {
		mPageURL = pageURL;
	}

	public void setPublisherID(String publisherID) {
		mPublisherID = publisherID;
	}

	public String getThumbImagePath() {
		return mThumbImagePath;
	}

	public DownloadStatus getDownloadStatus() {
		return DownloadStatus.fromShort(mDownloadStatus);
	}

	public void setDownloadStatus(DownloadStatus status) {
		mDownloadStatus = status.toShort();
	}

	public short getDownloadProgress() {
		return mDownloadProgress;
	}

	public void setDownloadProgress(short downloadProgress) {
		mDownloadProgress = downloadProgress;
	}

	public short getThumbCount() {
		return mThumbCount;
	}

	public void setThumbCount(short thumbCount) {
		mThumbCount = thumbCount;
	}

	public short getFullCount() {
		return mFullCount;
	}

	public void setFullCount(short fullCount) {
		mFullCount = fullCount;
	}

	public short getLinkCount() {
		return mLinkCount;
	}

	public void setLinkCount(short linkCount) {
		mLinkCount = linkCount;
	}
}
