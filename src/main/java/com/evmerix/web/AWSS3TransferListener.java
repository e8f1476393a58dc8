/*
 * Connects transfer events to an AWSS3Downloader's rolling loop. A completed or failed transfer
 * advances the downloader's index, reports progress and starts the next step. In between, it only
 * logs byte progress. The downloader field must be assigned before any callback arrives.
 */
package com.evmerix.web;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

class AWSS3TransferListener implements TransferListener {

    AWSS3Downloader downloader;

    @Override
    public void onStateChanged(int id, TransferState state) {
        // Only COMPLETED advances the loop; every other state is ignored here.
        if (TransferState.COMPLETED == state) {
            Log.d("AWSThumbDownloader", "Downlopad completed");

            this.downloader.index++;
            this.downloader.listener.onProgress(downloader.index);
            this.downloader.startRollingDownload();
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // bytesCurrent over bytesTotal, scaled to 0–100 and truncated; for example, 512 of 2048
        // bytes gives 25. The value is only logged.
        int percentDone = (int) (((float) bytesCurrent / (float) bytesTotal) * 100);

        Log.d("AWSThumbDownloader", "   ID:" + id + "   bytesCurrent: " + bytesCurrent
                + "   bytesTotal: " + bytesTotal + " " + percentDone + "%");
    }

    @Override
    public void onError(int id, Exception ex) {
        Log.d("AWSThumbDownloader", "   error:" + ex);
        // An error advances exactly like completion, so the failed item is skipped.
        this.downloader.index++;
        this.downloader.listener.onProgress(downloader.index);
        this.downloader.startRollingDownload();
    }
};
