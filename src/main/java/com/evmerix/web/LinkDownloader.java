/*
 * Fetches the link and video lists for each page of a document, one page at a time, and stores
 * them in Realm while reporting progress to a listener. The document constructor copies each
 * page's version and ID into arrays. startRollingDownload runs rollingDownload on a new AsyncTask,
 * which asks PageDetailsRepository for page mIndex+1. Its callback advances mIndex, replaces that
 * page's links and videos in one transaction, reports progress and schedules the next step. mIndex
 * is the shared cursor. The chain ends with onFinished when mIndex reaches pagesCount, and no
 * further step is scheduled after stop().
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMLink;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.repositories.PageDetailsRepository;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Map;

public class LinkDownloader {

    private LinkDownloaderListener mListener;

    /**
     * As a non-static inner class, a listener instance must be created through an existing
     * LinkDownloader.
     */
    abstract public class LinkDownloaderListener {
        // Methods to be implemented by anyone using LinkDownloader
        abstract protected void onProgress(short progress);

        abstract protected void onFinished();
    }


    // Callback to LinkDownloaderListener
    public void setListener(LinkDownloaderListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Index of the next page to request; after each callback it equals the number of pages
     * handled.
     */
    private int mIndex = 0;

    private String[] versions;
    private String[] pageIDs;
    private String documentID;
    private RLMDocument mDocument;
    private Integer pagesCount;
    private RealmList<RLMPage> mPages;
    private String version;
    private String catalogName;


    /**
     * Read only in startRollingDownload, so stop() blocks the next step but not a request already
     * in flight.
     */
    private boolean mShouldStop;

    /**
     * Only the document constructor fills the page arrays and pagesCount that rollingDownload
     * reads.
     */
    public LinkDownloader() {
        mIndex = 0;
    }


    /**
     * Takes plain strings from the pages up front, so the background steps read arrays rather than
     * the page objects.
     */
    public LinkDownloader(RLMDocument doc) {
        this.mDocument = doc;
        this.mPages = doc.getDetails().getPages();
        this.documentID = mDocument.getDocID();
        this.pagesCount = doc.getDetails().getPages().size();
        this.catalogName = doc.getCatalogName();
        RealmList<RLMPage> pages = doc.getDetails().getPages();
        versions = new String[pages.size()];
        pageIDs = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            versions[i] = pages.get(i).getVersion();
            pageIDs[i] = pages.get(i).getPageID();
        }
    }

    private void rollingDownload() {

        // With 3 pages, after indices 0, 1 and 2 are handled mIndex is 3, so onFinished fires and
        // no further task starts.
        if (mIndex >= pagesCount) {
            mListener.onFinished();
            return;
        }
        // Captured before the request so the callback looks up this page's ID even after mIndex
        // has moved on.
        final String version = versions[mIndex];
        final String pageID = pageIDs[mIndex];

        PageDetailsRepository pageDetailsRepository = new PageDetailsRepository();

        // Page numbers sent to the repository are one-based: index 0 requests page 1.
        pageDetailsRepository.executePageLinks(catalogName, documentID, mIndex + 1, version, new PageDetailsRepository.PageDetailsRepositoryCallback<DataWrapper<Map<String, RealmList>>>() {
            @Override
            public void onResponse(DataWrapper<Map<String, RealmList>> repositoryResponse) {

                // Incremented before the null check, so a null response still moves on to the next
                // page instead of retrying this one.
                mIndex++;

                if (repositoryResponse != null) {
                    // All changes to the page happen inside this one transaction, which is
                    // committed and closed before progress is reported.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    Map<String, RealmList> map = repositoryResponse.getData();
                    if (map != null) {

                        RealmList<RLMLink> linksResponse = map.get("links");
                        RealmList videosResponse = map.get("videos");

                        RLMPage page = realm.where(RLMPage.class).equalTo("mPageID", pageID).findFirst();
                        if (page != null) {
                            // Old link objects are deleted from Realm, not merely detached, before
                            // the new ones are stored and attached to a fresh list.
                            page.getLinks().deleteAllFromRealm();
                            realm.copyToRealmOrUpdate(linksResponse);

                            page.setLinks(new RealmList<RLMLink>());
                            if (linksResponse != null) {
                                page.getLinks().addAll(linksResponse);
                            }
                            // Videos are replaced the same way as links: delete the old objects,
                            // store the new ones, then attach a fresh list.
                            page.getVideos().deleteAllFromRealm();
                            realm.copyToRealmOrUpdate(videosResponse);

                            page.setVideos(new RealmList<>());
                            if (videosResponse != null) {
                                page.getVideos().addAll(videosResponse);
                            }
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }
                // Progress is the count of pages handled so far, narrowed to short.
                mListener.onProgress((short) mIndex);
                // Each page schedules the next through a new AsyncTask rather than a loop.
                startRollingDownload();
            }
        });

    }


    public void startRollingDownload() {
        if (!mShouldStop) {
            LinkDownloaderTask asyncTask = new LinkDownloaderTask();
            asyncTask.execute();
        }
    }

    public void stop() {
        mShouldStop = true;
    }

    private class LinkDownloaderTask
            extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... options) {
            rollingDownload();
            return null;
        }


    }

}
