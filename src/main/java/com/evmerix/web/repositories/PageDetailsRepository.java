/*
 * Fetches the links of one document page and publishes them through LiveData and an optional
 * callback. A per-call Retrofit registers PageLinksSerializer for RealmList, and the request
 * passes the JSON content type, library, document, page number and version.
 */
package com.evmerix.web.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.serializers.PageLinksSerializer;
import com.evmerix.web.services.APIPageDetailsService;

import io.realm.RealmList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PageDetailsRepository extends BaseLoadingRepository
{

	public interface PageDetailsRepositoryCallback<T>
	{
		void onResponse(T data);
	}

	public LiveData<DataWrapper<Map<String, RealmList>>> executePageLinks(String libraryCode, String docID, Integer page, String version, final PageDetailsRepositoryCallback<DataWrapper<Map<String, RealmList>>> callback)
	{

		final MutableLiveData<DataWrapper<Map<String, RealmList>>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<Map<String, RealmList>> wrapper = new DataWrapper<>();

		Retrofit retrofit =
				getRetrofitInstance(
						RealmList.class,
						new PageLinksSerializer(),
						"https://dc-docs.dcatalog.com/"
				);

		APIPageDetailsService apiInit = retrofit.create(APIPageDetailsService.class);

		Call<Map<String, RealmList>> call = apiInit.getPageLinks("application/json", libraryCode, docID, page, version);

		call.enqueue(new Callback<Map<String, RealmList>>()
		{
			@Override
			public void onResponse(Call<Map<String, RealmList>> call, Response<Map<String, RealmList>> response)
			{
				// Non-2xx responses go to onFailure with an HttpException, so the wrapper carries
				// a throwable rather than null data.
				if (!response.isSuccessful()) {
					onFailure(call, new HttpException(response));
					return;
				}
				Map body = response.body();
				// Only the map under the "links" key is kept and the rest of the body is
				// discarded; a missing key gives null data without a throwable.
				Map links = (Map) body.get("links");
				wrapper.setData(links);

				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);
			}

			@Override
			public void onFailure(Call<Map<String, RealmList>> call, Throwable t)
			{
				// A failure publishes the same wrapper with its throwable set, so observers must
				// check the throwable before reading data.
				wrapper.setThrowable(t);

				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);
			}
		});

		return mutableLiveData;
	}

}
