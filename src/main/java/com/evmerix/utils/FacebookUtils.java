package com.evmerix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a link on Facebook through the phone: the Facebook app when it is installed, else the
 * sharer web page.
 */
public class FacebookUtils {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private Activity mActivity;

    public FacebookUtils(Activity activity) {
        mActivity = activity;
    }

    public void shareToFacebook(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setPackage(FACEBOOK_PACKAGE);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link));
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
