// A small stand-in for the Pinterest PinIt SDK (com.pinterest.pinit), which Maven Central does not serve; not the library itself.
package com.pinterest.pinit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds a pin of an image, its description and a link, and opens the pin-create web page with it. */
public class PinIt {

    private String mImageUrl;
    private String mDescription;
    private String mUrl;
    private PinItListener mListener;

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(PinItListener listener) {
        mListener = listener;
    }

    public void doPinIt(Context context) {
        mListener.onStart();
        try {
            Uri uri = Uri.parse("https://www.pinterest.com/pin/create/button/?url=" + encode(mUrl)
                    + "&media=" + encode(mImageUrl) + "&description=" + encode(mDescription));
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            mListener.onComplete(true);
        } catch (Exception e) {
            mListener.onException(e);
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
