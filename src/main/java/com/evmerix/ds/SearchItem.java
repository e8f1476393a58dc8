package com.evmerix.ds;

import static app.util.extras.GeneralHelpersKt.*;

import com.evmerix.core.AppContext;
import com.evmerix.core.Enum.DownloadStatus;
import com.google.gson.annotations.SerializedName;

/**
 * One search hit parsed from JSON, plus where its thumbnail lives on disk and its download state.
 */
public class SearchItem {
	@SerializedName("pagenum")
	private int mPageNumber;
	@SerializedName("documentid")
	private String mDocID;
	@SerializedName("title")
	private String mTitle;
	@SerializedName("thumbnail")
	private String mThumbURL;
	@SerializedName("resulttext")
	private String mResultText;
	private String mThumbFullPath;
	private DownloadStatus mThumbStatus = DownloadStatus.not_downloaded;

	/**
	 * @return the mDocID
	 */
	public String getDocID() {
		return this.mDocID;
	}

	/**
	 * @return the mPageNumber
	 */
	public int getPageNumber() {
		return this.mPageNumber;
	}

	/**
	 * @return the mResultText
	 */
	public String getResultText() {
		return this.mResultText;
	}

	/**
	 * @return the mThumbFullPath
	 */
	public String getThumbFullPath() {
		return this.mThumbFullPath;
	}

	/**
	 * @return the mThumbStatus
	 */
	public DownloadStatus getThumbStatus() {
		return this.mThumbStatus;
	}

	/**
	 * @return the mThumbURL
	 */
	public String getThumbURL() {
		return this.mThumbURL;
	}

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return this.mTitle;
	}

	/**
	 * getThumbURL() must be non-null. The document ID and page number come before the URL's last
	 * segment in the name, so same-named thumbnails from different hits do not collide. For
	 * example, "a/b/t.jpg" with doc "12" and page 3 becomes the folder path followed by
	 * "12_3_t.jpg".
	 */
	public void initLocalPaths() {
		// split drops trailing empty strings, so "a/t.jpg/" still gives "t.jpg". A URL made only
		// of slashes gives an empty array, and the index below then throws.
		String[] imageURLParsedArray = getThumbURL().split("/");
		String imageNameOnDisk = newStringBuilder(AppContext.mFolderPath + getDocID() + "_" + getPageNumber() + "_")
				.append(imageURLParsedArray[imageURLParsedArray.length - 1]).toString();
		setThumbFullPath(imageNameOnDisk);
	}

	/**
	 * @param docID
	 *            the mDocID to set
	 */
	public void setDocID(String docID) {
		this.mDocID = docID;
	}

	/**
	 * @param pageNumber
	 *            the mPageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.mPageNumber = pageNumber;
	}

	/**
	 * @param resultText
	 *            the mResultText to set
	 */
	public void setResultText(String resultText) {
		this.mResultText = resultText;
	}

	/**
	 * @param thumbFullPath
	 *            the mThumbFullPath to set
	 */
	public void setThumbFullPath(String thumbFullPath) {
		this.mThumbFullPath = thumbFullPath;
	}

	/**
	 * @param thumbStatus
	 *            the mThumbStatus to set
	 */
	public void setThumbStatus(DownloadStatus thumbStatus) {
		this.mThumbStatus = thumbStatus;
	}

	/**
	 * @param thumbURL
	 *            the mThumbURL to set
	 */
	public void setThumbURL(String thumbURL) {
		this.mThumbURL = thumbURL;
	}

	/**
	 * @param title
	 *            the mTitle to set
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}
}
