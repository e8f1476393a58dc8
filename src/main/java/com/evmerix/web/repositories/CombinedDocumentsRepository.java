/*
 * Offers two ways to reach a library's combined document. getDocumentForLibrary fetches its
 * details asynchronously through Retrofit with CombinedDocumentSerializer and reports them through
 * both LiveData and an optional callback. executeCombinedDocument makes a blocking OkHttp request
 * and hands back the redirect target taken from the Location header. Both deliver a DataWrapper
 * that holds either data or a throwable.
 */
package com.evmerix.web.repositories;

import static android.content.ContentValues.TAG;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMCombinedPDF;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.serializers.CombinedDocumentSerializer;
import com.evmerix.web.services.APIGetCombinedDocumentDetails;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class CombinedDocumentsRepository extends BaseLoadingRepository
{

	public interface CombinedDocumentsRepositoryCallback<T>
	{
		void onResponse(T data);
	}

	public LiveData<DataWrapper<RLMCombinedPDF>> getDocumentForLibrary(String libraryID, final CombinedDocumentsRepositoryCallback<DataWrapper<RLMCombinedPDF>> callback)
	{
		final MutableLiveData<DataWrapper<RLMCombinedPDF>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<RLMCombinedPDF> wrapper = new DataWrapper<>();

		Retrofit retrofit =
				getRetrofitInstance(
						RLMCombinedPDF.class,
						new CombinedDocumentSerializer(),
						"http://api_v1.dcatalog.com/"
				);

		APIGetCombinedDocumentDetails apiInit = retrofit.create(APIGetCombinedDocumentDetails.class);

		Call<RLMCombinedPDF> call = apiInit.getDocumentForLibrary(libraryID);

		// Retrofit on Android runs these callbacks on the main thread, which setValue requires. A
		// non-2xx response is not treated as a failure here: body() is null, so the wrapper
		// carries null data and no throwable.
		call.enqueue(new Callback<RLMCombinedPDF>()
		{
			@Override
			public void onResponse(Call<RLMCombinedPDF> call, retrofit2.Response<RLMCombinedPDF> response)
			{
				RLMCombinedPDF details = response.body();
				wrapper.setData(details);

				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);
			}

			@Override
			public void onFailure(Call<RLMCombinedPDF> call, Throwable t)
			{
				Log.e(TAG, t.toString());
				wrapper.setThrowable(t);

				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);

				AppConstants.longInfo("failed to load documents " + t.getMessage());
			}
		});

		return mutableLiveData;
	}

	public void executeCombinedDocument(String libraryId, final CombinedDocumentsRepositoryCallback<DataWrapper<String>> callback)
	{
		final DataWrapper<String> wrapper = new DataWrapper<>();

		// Redirects are not followed so that the target is read from the Location header
		OkHttpClient.Builder b = new OkHttpClient.Builder();
		b.followRedirects(false);
		OkHttpClient client = b.build();

		Request request = new Request.
				Builder().
				url("https://api.epaperflip.com?method=download_all&LibraryId=" + libraryId).
				get().build();

		Response response = null;
		try {
			// execute() blocks the calling thread until the server answers, so this method must
			// run off the main thread; the callback also runs on that thread and must not be null.
			response = client.newCall(request).execute();
		} catch (IOException e) {
			e.printStackTrace();
			wrapper.setThrowable(e);
		}

		if (response == null)
		{
			callback.onResponse(wrapper);
			return;
		}

		try {
			// A redirect status counts as success because redirects are not followed. Any other
			// non-2xx status records an IOException but still falls through, so the wrapper may
			// then hold both that throwable and a null Location.
			if (!response.isSuccessful() && !response.isRedirect())
			{
				throw new IOException("Unexpected code " + response);
			}

		} catch (IOException e) {
			e.printStackTrace();
			wrapper.setThrowable(e);
		}

		wrapper.setData(response.headers().get("Location"));
		response.close();
		callback.onResponse(wrapper);

	}
}
