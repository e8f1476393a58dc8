package com.evmerix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evmerix.core.AppContext;

/**
 * Shared screen helpers: title bar, network check, progress dialog, alerts and opening links.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    /**
     * Receives the tap on an alert's OK button.
     */
    public interface Callback {
        void onAlertDialogAction();
    }

    /**
     * AppContext.mIsPortrait follows the screen being created, not the configuration change: a
     * rotated screen saves its state (mapped by the old orientation) before it is re-created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppContext.mIsPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        super.onCreate(savedInstanceState);
    }

    /**
     * The screens draw their own title bar, so the action bar is hidden.
     */
    public void setTitleView() {
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().hide();
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void showAlert(String title, String message, final Callback callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onAlertDialogAction();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * An alert with only OK; when finishOnDismiss is true, OK also closes the screen.
     */
    public void showDismissiveAlerts(String message, final boolean finishOnDismiss) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishOnDismiss) {
                    finish();
                }
            }
        });
        alertDialog.show();
    }

    public void gotoLink(String url) {
        Intent intent = new Intent(this, AppWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
