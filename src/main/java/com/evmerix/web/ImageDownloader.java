/*
 * Downloads the bytes at a URL into a local file on an AsyncTask background thread and reports the
 * outcome to an ImageListener. downloadImage stores the path, URL and listener in instance fields
 * and then starts a DownloadTask, which reads those fields. doInBackground returns null on success
 * or an error message on failure, and onPostExecute picks onSuccess or onFailure from that value.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader {

    String filePath, url;
    ImageListener listener;

    public ImageDownloader() {
    }

    public void downloadImage(String filePath, String url, ImageListener listener) {
        this.listener = listener;
        this.filePath = filePath;
        this.url = url;

        DownloadTask downloadTask = new DownloadTask();
        downloadTask.execute();
    }

    class DownloadTask extends AsyncTask<Void, Void, String> {

        /**
         * Copies the stream into filePath in 2048-byte chunks and returns null once every byte is
         * written and both streams are closed; any exception yields its localized message instead.
         */
        protected String doInBackground(Void... v) {
            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fos = null;
            try {
                URL aURL = new URL(url);

                bufferedInputStream = new BufferedInputStream(aURL.openStream());
                fos = new FileOutputStream(filePath);
                byte data[] = new byte[2048];
                int count;

                // read returns -1 only at end of stream and may return fewer than 2048 bytes, so
                // only count bytes are written on each pass.
                while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    fos.write(data, 0, count);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (IOException e) {
                e.printStackTrace();
                // A read that breaks off leaves no partial file, which downloaders would take as done.
                if (fos != null) {
                    new File(filePath).delete();
                }
                return e.getLocalizedMessage();
            } finally {

                // A return inside finally overrides the try's result, so a failed close reports
                // failure even after a complete copy.
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.getLocalizedMessage();
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; null is the only success value.
         */
        protected void onPostExecute(String result) {
            if (result == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(result);
            }
        }
    }

    public interface ImageListener {

        public void onSuccess();

        public void onFailure(String errorMessage);
    }
}
