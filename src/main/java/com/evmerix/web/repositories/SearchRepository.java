/*
 * Runs a full-text document search and publishes the results through LiveData and an optional
 * completion callback. A per-call Retrofit registers SearchItemSerializer for ArrayList, so the
 * custom adapter builds the SearchItem list from the response.
 */
package com.evmerix.web.repositories;

import static android.content.ContentValues.TAG;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.SearchItem;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.serializers.SearchItemSerializer;
import com.evmerix.web.services.APISearchService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SearchRepository extends BaseLoadingRepository
{
	public interface SearchRepositoryCallback<T>
	{
		void onResponse(T data);
	}

	public LiveData<DataWrapper<ArrayList<SearchItem>>> executeSearchContent(String query, SearchRepositoryCallback<DataWrapper<ArrayList<SearchItem>>> completion)
	{
		final MutableLiveData<DataWrapper<ArrayList<SearchItem>>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<ArrayList<SearchItem>> wrapper = new DataWrapper<>();

		Retrofit retrofit =
				getRetrofitInstance(
						ArrayList.class,
						new SearchItemSerializer(),
						"http://api_v1.dcatalog.com/"
				);

		APISearchService apiInit = retrofit.create(APISearchService.class);

		// The current Unix time in seconds is passed as a string, so a search repeated one second
		// later sends a different value.
		Call<ArrayList<SearchItem>> call = apiInit.searchDocumentsWithContent("application/json", "YOUR_SEARCH_APP_ID", query, 1, Long.toString(defaultTimeStamp()));

		call.enqueue(new Callback<ArrayList<SearchItem>>()
		{
			@Override
			public void onResponse(Call<ArrayList<SearchItem>> call, Response<ArrayList<SearchItem>> response)
			{
				// Non-2xx responses go to onFailure as an HttpException, so a failed search
				// publishes a throwable rather than an empty list.
				if (!response.isSuccessful()) {
					onFailure(call, new HttpException(response));
					return;
				}
				ArrayList<SearchItem> searchedItems = response.body();

				for(SearchItem item : searchedItems)
				{
					// Local paths are set on each item before the list is published, so observers
					// never receive items without them.
					item.initLocalPaths();
				}

				wrapper.setData(searchedItems);
				mutableLiveData.setValue(wrapper);

				if (completion != null)
					completion.onResponse(wrapper);

				Log.d(TAG, "Number of documents received: " + searchedItems.size());
			}

			@Override
			public void onFailure(Call<ArrayList<SearchItem>> call, Throwable t)
			{
				Log.d(TAG, "Failed search: " + t.toString());
				AppConstants.longInfo("Failed search" + t.toString());
				wrapper.setThrowable(t);
				// setValue requires the main thread, and Retrofit delivers these callbacks there
				// on Android.
				mutableLiveData.setValue(wrapper);
				if (completion != null)
					completion.onResponse(wrapper);
			}
		});

		return mutableLiveData;
	}
}
