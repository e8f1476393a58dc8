/*
 * Runs content searches through a SearchRepository and posts each response to a lazily created
 * LiveData. A search captures the current observable when it starts. cancel replaces the
 * repository and drops the observable, so getDocumentSearchObservable must be called again,
 * yielding a new LiveData, before later results can be seen. A search started while no observable
 * exists posts nothing.
 */
package com.evmerix.viewModels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.SearchItem;
import com.evmerix.web.repositories.SearchRepository;

import java.util.ArrayList;

public class SearchResultViewModel extends AndroidViewModel {

    private MutableLiveData<DataWrapper<ArrayList<SearchItem>>> searchContentObservable;
    private SearchRepository searchRepository;

    public SearchResultViewModel(@NonNull Application application) {
        super(application);
        searchRepository = new SearchRepository();
    }

    /**
     * Observers of the dropped LiveData receive nothing further, and results of searches already
     * started are discarded.
     */
    public void cancel() {
        searchRepository = new SearchRepository();
        searchContentObservable = null;
    }

    public LiveData<DataWrapper<ArrayList<SearchItem>>> getDocumentSearchObservable() {
        if (searchContentObservable == null)
            searchContentObservable = new MutableLiveData<>();
        return searchContentObservable;
    }

    public void searchContentWithQuery(String query) {

        MutableLiveData<DataWrapper<ArrayList<SearchItem>>> observable = searchContentObservable;
        searchRepository.executeSearchContent(query, new SearchRepository.SearchRepositoryCallback<DataWrapper<ArrayList<SearchItem>>>() {
            @Override
            public void onResponse(DataWrapper<ArrayList<SearchItem>> arrayListDataWrapper) {
                AppConstants.longInfo("searchContentWithQuery" + query);
                // Posts only to the observable of the search's start, so a response that lands
                // after cancel is discarded, even once a new observable exists.
                if (observable != null && observable == searchContentObservable)
                    observable.setValue(arrayListDataWrapper);
            }
        });
    }
}
