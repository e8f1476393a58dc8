/*
 * Copies a remote URL to a local file on an AsyncTask background thread in 2048-byte chunks.
 * Percentage updates go through a main-looper Handler to the listener. The task's result string,
 * null for success or an error message otherwise, chooses between the listener's complete and
 * failed calls. A first connection is used only to read the content length, and a second stream
 * opened on the same URL supplies the data.
 */
package com.evmerix.web.downloaders;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    private String mRemotePath;
    private String mLocalPath;

    /**
     * Message code for a percentage update, the only code the handler acts on.
     */
    private static final int DOWNLOAD_PROGRESS = 1;

    private Handler mHandler;
    private FileDownloaderListener mListener;
    private short downloadProgress;

    public static abstract class FileDownloaderListener {
        protected abstract void onDownloadComplete();
        protected abstract void onDownloadFailed(String error);
        protected abstract void onProgressChanged(short progress);
    }

    private void setupHandler(){
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (mListener == null) return;

                switch (msg.what) {

                    case DOWNLOAD_PROGRESS:
                        mListener.onProgressChanged(downloadProgress);

                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    /**
     * Paths and listener are stored in fields, so each instance runs one download at a time. The
     * handler is rebuilt on every call before the task starts.
     */
    public void downloadFile(String remotePath, String localPath, FileDownloaderListener listener) {
        this.mListener = listener;

        mRemotePath = remotePath;
        mLocalPath = localPath;

        setupHandler();

        DownloadFileTask downloadFileTask = new DownloadFileTask();
        downloadFileTask.execute();
    }

    /**
     * The String result is null on success and an error message otherwise.
     */
    private class DownloadFileTask extends AsyncTask<Void, Pair<Integer, Long>, String> {

        protected String doInBackground(Void... voids) {

            InputStream input = null;
            FileOutputStream output = null;

            URL url = null;

            try {
                url = new URL(mRemotePath);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            }

            URLConnection connection = null;
            try {
                connection = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            }
            // A connect failure is only printed, and the method goes on to read the length.
            try {
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // getContentLength returns -1 when the server sends no length; no percentage is
            // reported then.
            long lengthOfFile = connection.getContentLength();

            try {

                // The data are read from a new stream on the URL, not from the connection used for
                // the length.
                URL docURL = new URL(mRemotePath);
                input = new BufferedInputStream(docURL.openStream());

                output = new FileOutputStream(mLocalPath);
                byte data[] = new byte[2048];
                int total = 0;
                int count;
                while ((count = input.read(data, 0, 2048)) != -1) {
                    output.write(data, 0, count);
                    total += count;

                    Pair<Integer, Long> progressItem = new Pair<>(total, lengthOfFile);

                    // A percentage is posted after every chunk only when the length is known.
                    if (lengthOfFile > 0) {
                        handleProgress(progressItem);
                    }
                }

                // Success is signalled by null. If closing a stream fails, the return in finally
                // replaces this null with the close error.
                return null;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return  e.getLocalizedMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return  e.getLocalizedMessage();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.getLocalizedMessage();
                }
            }
        }

        /**
         * Runs on the main thread, so the listener's complete or failed call arrives there.
         */
        protected void onPostExecute(String error) {

            if (error == null){
                mListener.onDownloadComplete();

            } else {
                mListener.onDownloadFailed(error);

            }
        }
    }
    /**
     * Called on the background thread. For example, 1024 of 4096 bytes gives 25.0, stored as 25.
     * The handler reads the field at delivery time, so a later chunk may replace the value before
     * it is shown.
     */
    public void handleProgress(Pair<Integer, Long> progressItem){

        downloadProgress = (short) (progressItem.first * 100F / progressItem.second);
        mHandler.obtainMessage(DOWNLOAD_PROGRESS, downloadProgress).sendToTarget();

    }
}
