package com.evmerix.okta;

import android.content.Context;
import android.content.SharedPreferences;

import com.okta.oidc.storage.SharedPreferenceStorage;

/**
 * The Okta client's shared-preference storage, with its preferences open to the caller.
 */
public class CustomSharedPreferenceStorage extends SharedPreferenceStorage {

    public CustomSharedPreferenceStorage(Context context, String prefName) {
        super(context, prefName);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }
}
