/*
 * Downloads a list of stored documents one at a time through the shared DocumentDownloader and
 * reports overall progress to one callback. Each success saves the document's status, reports the
 * percentage of finished documents, and schedules the next position 8 seconds later through a
 * Handler. A failure reports the error but schedules nothing, so the queue stops at that document.
 * The whole list counts as done only when every position has finished.
 */
package com.evmerix.web.downloaders;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evmerix.core.AppConstants;
import com.evmerix.core.Enum.DownloadStatus;
import com.evmerix.ds.realm.RLMDocument;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class DocumentQueueDownload implements DocumentDownloader.DocumentDownloadCallback {

  private Realm mDb;

  /**
   * Holds the singleton returned by getInstance, so each entry is the same object.
   */
  private ArrayList<DocumentDownloader> downloaders = new ArrayList<>();

  /**
   * Increased by both successes and failures; the success check compares it with totalCount.
   */
  private int downloadedCount = 0;
  private int totalCount = 0;

  @Override
  public void onDocumentDownloadSuccess(RLMDocument doc) {

    downloadedCount++;
    // doc is the downloader's document field, which is the item taken from downloadItems, so its
    // index gives the next position; a doc at index 2 schedules position 3.
    int position = downloadItems.indexOf(doc);

    // For example, 3 finished out of 4 gives 75.0, which is reported as 75.
    float calculatedProgress = downloadedCount * 100F / totalCount;

    AppConstants.longInfo("calculatedProgress()" + calculatedProgress);

    if (mCallbackHandler != null) mCallbackHandler.onDocumentsDownloadProgress((short) calculatedProgress);

    saveDownloadStatus(doc, DownloadStatus.downloaded, (short) 0);

    if (downloadedCount == totalCount && mCallbackHandler != null) {
      mCallbackHandler.onDocumentsDownloadSuccess();
    }

    // Message.what carries the next position; a position past the end is ignored in
    // startDownloadNext.
    nextHandler.sendEmptyMessageDelayed(position + 1, 8000);
  }

  /**
   * A completed download also copies the last-modified date into the saved publish date, and all
   * fields are written in one transaction.
   */
  public void saveDownloadStatus(RLMDocument doc, DownloadStatus dt, short progress) {

    mDb.executeTransaction(realm -> {

      doc.setDownloadStatus(dt);
      doc.setDownloadProgress(progress);

      if (dt == DownloadStatus.downloaded) {
        doc.setSavedPublishDate(doc.getLastModifiedDate());
      }
    });
  }

  @Override
  public void onDocumentDownloadProgress(RLMDocument document, short downloadProgress) {

    // Runs on the main thread because DocumentDownloader delivers progress through its main-looper
    // handler.
    mDb.executeTransaction(realm -> document.setDownloadProgress(downloadProgress));
  }

  @Override
  public void onDocumentDownloadFailure(String errorMessage, RLMDocument document) {

    downloadedCount++;

    if (mCallbackHandler == null) return;

    mCallbackHandler.onDocumentsDownloadFailure(errorMessage);
  }

  public interface DocumentQueueDownloadCallback {

    void onDocumentsDownloadProgress(short progress);
    void onDocumentsDownloadSuccess();
    void onDocumentsDownloadFailure(String errorMessage);

  }

  private DocumentQueueDownloadCallback mCallbackHandler;

  private RealmResults<RLMDocument> downloadItems;

  public DocumentQueueDownload(RealmResults<RLMDocument> items) {

    this.downloadItems = items;
    this.totalCount = items.size();

    Log.d("ContentValues", "Documents to download" + items.size());
    mDb = Realm.getDefaultInstance();
  }

  private void startDownloadNext(int position) {

    // Ends the queue once the position passes the last item.
    if (downloadItems.size() <= position) return;

    RLMDocument document = downloadItems.get(position);
    DocumentDownloader loader = DocumentDownloader.getInstance();
    // Replacing the listener on the shared instance sends every later event to this queue.
    loader.setListener(this);

    downloaders.add(loader);
    loader.downloadDocument(document);

  }

  /**
   * Created without a looper argument, so it uses the looper of the thread that constructs this
   * object.
   */
  Handler nextHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {

      startDownloadNext(message.what);

      return true;
    }
  });

  public void setListener(DocumentQueueDownloadCallback callbacks) {
    mCallbackHandler = callbacks;
  }

  /**
   * Starts at position 0; the rest of the queue is driven by success callbacks.
   */
  public void startRollDownload() {

    startDownloadNext(0);
  }
}
