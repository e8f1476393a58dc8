/*
 * Realm record of one document page. Gson fills the annotated fields from the feed, and the other
 * fields track local files, per-image download status, and the page's links and videos.
 * initLocalPaths must run after mPageID and the image names are set, since both local paths are
 * built from them; RLMDocument.deleteFiles later removes those files. Statuses are stored as
 * shorts and converted through DownloadStatus.
 */
package com.evmerix.ds.realm;

import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMPage extends RealmObject {
	@PrimaryKey
	@SerializedName("id")
	private String mPageID;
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
	@SerializedName("version")
	private String mVersion;

	private String mDocID;
	private String mThumbImagePath;
	private String mFullImagePath;
	private short mThumbStatus = DownloadStatus.not_downloaded.toShort();
	private short mFullStatus = DownloadStatus.not_downloaded.toShort();
	private short mLinkStatus = DownloadStatus.not_downloaded.toShort();
	/**
	 * These lists start empty on a newly built page, so getLinks and getVideos return a list until
	 * setLinks or setVideos replace it.
	 */
	private RealmList<RLMLink> mLinks = new RealmList<>();
	private RealmList<RLMVideoLink> mVideos = new RealmList<>();

	public void initLocalPaths() {
		// With mFolderPath "/files/", page ID "p7" and thumb "t.jpg", the path becomes
		// "/files/p7_t.jpg"; the page ID prefix keeps equal names from different pages apart. The
		// full path uses the hi-res name, so the normal image name plays no part in either path.
		mThumbImagePath = AppContext.mFolderPath + mPageID + "_" + mThumbImageName;
		mFullImagePath = AppContext.mFolderPath + mPageID + "_" + mHiResImageName;
	}

	public RealmList<RLMLink> getLinks() {
		return mLinks;
	}

	public RealmList<RLMVideoLink> getVideos() {
		return mVideos;
	}

	public String getPageID() {
		return mPageID;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public String getThumbImageName() {
		return mThumbImageName;
	}

	public String getNormalImageName() {
		return mNormalImageName;
	}

	public String getHiResImageName() {
		return mHiResImageName;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getDocID() {
		return mDocID;
	}

	public void setDocID(String docID) {
		mDocID = docID;
	}

	public String getThumbImagePath() {
		return mThumbImagePath;
	}

	public String getFullImagePath() {
		return mFullImagePath;
	}

	public void setThumbStatus(DownloadStatus status) {
		mThumbStatus = status.toShort();
	}

	public void setFullStatus(DownloadStatus status) {
		mFullStatus = status.toShort();
	}

	public DownloadStatus getLinkStatus() {
		return DownloadStatus.fromShort(mLinkStatus);
	}

	public void setLinkStatus(DownloadStatus status) {
		mLinkStatus = status.toShort();
	}

	public void setLinks(RealmList<RLMLink> links) {
		mLinks = links;
	}

	public void setVideos(RealmList<RLMVideoLink> videos) {
		mVideos = videos;
	}
}
