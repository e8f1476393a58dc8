/*
 * User identity returned by the userinfo call. Gson fills the ID from the "sub" claim, which is
 * also the Realm primary key; the ID token is set separately.
 */
package com.evmerix.ds.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RLMUserInfo extends RealmObject {
	@PrimaryKey
	@SerializedName("sub")
	private String mUserID;
	private String mIdToken;

	public String getUserID() {
		return mUserID;
	}

	public String getIdToken() {
		return mIdToken;
	}

	public void setIdToken(String idToken) {
		mIdToken = idToken;
	}
}
