package com.evmerix.ds;

import java.util.ArrayList;

/**
 * One node of the table of contents.
 */
public class TOCItem {
	private String mLabel;
	private String mImage;
	private int mPageNumber;
	/**
	 * Nested entries under this node. Stays null until setChildren is called, so callers must
	 * allow for a missing list.
	 */
	ArrayList<TOCItem> children;

	/**
	 * @return the children
	 */
	public ArrayList<TOCItem> getChildren() {
		return this.children;
	}

	/**
	 * @return the mImage
	 */
	public String getImage() {
		return this.mImage;
	}

	/**
	 * @return the mLabel
	 */
	public String getLabel() {
		return this.mLabel;
	}

	/**
	 * @return the mPageNumber
	 */
	public int getPageNumber() {
		return this.mPageNumber;
	}

	/**
	 * @param children
	 *            the children to set
	 */
	public void setChildren(ArrayList<TOCItem> children) {
		this.children = children;
	}

	/**
	 * @param image
	 *            the mImage to set
	 */
	public void setImage(String image) {
		this.mImage = image;
	}

	/**
	 * @param label
	 *            the mLabel to set
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}

	/**
	 * @param pageNumber
	 *            the mPageNumber to set
	 */
	public void setPageNumber(int pageNumber) {
		this.mPageNumber = pageNumber;
	}
}
