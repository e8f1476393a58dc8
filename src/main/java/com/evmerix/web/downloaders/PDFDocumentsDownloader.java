/*
 * Downloads one file from the remote path to the local path given at construction, using a new
 * FileDownloader for each load. The FileDownloader's progress, completion and failure are
 * forwarded to the callback. A main-looper Handler also turns error messages into failure
 * callbacks, while header messages are accepted and ignored.
 */
package com.evmerix.web.downloaders;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evmerix.web.repositories.CombinedDocumentsRepository;

public class PDFDocumentsDownloader {
  private String remotePath;
  private String localPath;

  private CombinedDocumentsRepository pdfDocumentRepository;
  private PDFDocumentsDownloaderCallback mCallbackHandler;

  public interface PDFDocumentsDownloaderCallback {
    void onDocumentsDownloadProgress(short progress);

    void onDocumentsDownloadSuccess();

    void onDocumentsDownloadFailure(String errorMessage);


    void onDocumentHeadersReceived(String fileName);
  }

  private Handler mHandler;
  private static final int HEADERS_RECEIVED = 1;
  private static final int ERROR_RECEIVED = 2;

  public PDFDocumentsDownloader(String remote, String local, PDFDocumentsDownloaderCallback callback ) {
    localPath = local;
    remotePath = remote;
    mCallbackHandler = callback;

    pdfDocumentRepository = new CombinedDocumentsRepository();

    setupHandler();
  }

  /**
   * Posts the error to the main thread, where the handler calls onDocumentsDownloadFailure.
   */
  private void sendError(String error){
    mHandler.obtainMessage(ERROR_RECEIVED, error).sendToTarget();
  }
  /**
   * Posts the file name under the header code, which the handler ignores.
   */
  private void sendLocation(String fileName){
    mHandler.obtainMessage(HEADERS_RECEIVED, fileName).sendToTarget();
  }

  private void setupHandler(){
    mHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {

        if (mCallbackHandler == null) return;

        switch (msg.what) {

          // onDocumentHeadersReceived is not called from here.
          case HEADERS_RECEIVED:

              break;

          case ERROR_RECEIVED:

            mCallbackHandler.onDocumentsDownloadFailure((String) msg.obj);

            break;
          default:
            super.handleMessage(msg);
            break;
        }
      }
    };
  }

  /**
   * Progress arrives through FileDownloader's main-looper handler and the result through
   * onPostExecute, so all three forwarded calls run on the main thread.
   */
  private void startDownloadFile(String remotePath, String localPath, PDFDocumentsDownloaderCallback callback){

    FileDownloader fileDownloader = new FileDownloader();

    fileDownloader
            .downloadFile(remotePath, localPath, new FileDownloader.FileDownloaderListener() {
              @Override
              protected void onDownloadComplete() {

                callback.onDocumentsDownloadSuccess();

              }

              @Override
              protected void onDownloadFailed(String error) {

                callback.onDocumentsDownloadFailure(error);

              }

              @Override
              protected void onProgressChanged(short progress) {

                callback.onDocumentsDownloadProgress(progress);

              }
            });

  }

  /**
   * Each call starts a new FileDownloader with the stored paths and callback.
   */
  public void startLoad() {

    startDownloadFile(remotePath, localPath, mCallbackHandler);
  }
}
