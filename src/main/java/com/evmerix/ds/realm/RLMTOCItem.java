/*
 * One node of a document's table of contents, which Gson reads from JSON (label, page) and Realm
 * stores. Each node holds a list of nodes of the same type, so the tree can nest to any depth.
 */
package com.evmerix.ds.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RLMTOCItem extends RealmObject {
	@SerializedName("label")
	private String mLabel;
	@SerializedName("page")
	private int mPageNumber;
	private RealmList<RLMTOCItem> mChildren;

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	public RealmList<RLMTOCItem> getChildren() {
		return mChildren;
	}

	public void setChildren(RealmList<RLMTOCItem> children) {
		mChildren = children;
	}
}
