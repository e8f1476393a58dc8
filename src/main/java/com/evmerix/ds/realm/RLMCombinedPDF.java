/*
 * Realm record of a library's combined PDF, keyed by the feed's libraryid; its download status is
 * kept as a short and converted to DownloadStatus on read.
 */
package com.evmerix.ds.realm;

import com.evmerix.core.Enum.DownloadStatus;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMCombinedPDF extends RealmObject {
	@PrimaryKey
	@SerializedName("libraryid")
	private String mLibraryID;
	private short mDownloadStatus = DownloadStatus.not_downloaded.toShort();

	public DownloadStatus getDownloadStatus() {
		return DownloadStatus.fromShort(mDownloadStatus);
	}
}
