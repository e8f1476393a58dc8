/*
 * Publication stored in Realm and keyed by its ID. PublicationsListParser sets both fields from
 * XML attributes; only the ID has a getter.
 */
package com.evmerix.ds.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMPublication extends RealmObject {
	@PrimaryKey
	private String mPublicationID;
	private String mPublicationname;

	public String getPublicationID() {
		return mPublicationID;
	}

	public void setPublicationID(String publicationID) {
		mPublicationID = publicationID;
	}

	public void setPublicationName(String publicationName) {
		mPublicationname = publicationName;
	}
}
