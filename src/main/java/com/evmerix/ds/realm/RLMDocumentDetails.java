/*
 * Realm record of a document's detail feed, keyed by the same docid as RLMDocument. It holds the
 * table-of-contents settings and the ordered lists of TOC items and pages. The two lists carry no
 * SerializedName and are assigned through their setters.
 */
package com.evmerix.ds.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMDocumentDetails extends RealmObject {
	@PrimaryKey
	@SerializedName("docid")
	private String mDocID;
	@SerializedName("toctype")
	private int mTocType;
	@SerializedName("tocpage")
	private int mTocPage;
	private RealmList<RLMTOCItem> mTOCItems;
	private RealmList<RLMPage> mPages;

	public String getDocumentID() {
		return mDocID;
	}

	public int getTocType() {
		return mTocType;
	}

	public int getTocPage() {
		return mTocPage;
	}

	public RealmList<RLMTOCItem> getTOCItems() {
		return mTOCItems;
	}

	public void setTOCItems(RealmList<RLMTOCItem> tocItems) {
		mTOCItems = tocItems;
	}

	public RealmList<RLMPage> getPages() {
		return mPages;
	}

	public void setPages(RealmList<RLMPage> pages) {
		mPages = pages;
	}
}
