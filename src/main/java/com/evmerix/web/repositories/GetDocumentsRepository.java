/*
 * Loads document lists, document details and document ids from the catalog API. The constructor
 * builds one Retrofit service with Gson's default mapping, and the three list methods share it.
 * The details and id lookups each build a fresh Retrofit with their own type adapter. Each request
 * is asynchronous, and results come back in a DataWrapper through an optional callback; every
 * method except the id lookup also returns them through LiveData. List and details requests send a
 * fresh random token.
 */
package com.evmerix.web.repositories;

import static android.content.ContentValues.TAG;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMDocumentDetails;
import com.evmerix.viewModels.DataWrapper;
import com.evmerix.web.serializers.DocumentDetailsSerializer;
import com.evmerix.web.serializers.DocumentIdSerializer;
import com.evmerix.web.services.APIGetDocumentsService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GetDocumentsRepository extends BaseLoadingRepository
{
	/**
	 * Created once in the constructor and reused by every list request on this instance.
	 */
	private APIGetDocumentsService getDocumentsServise;
	private Retrofit retrofit;

	public GetDocumentsRepository()
	{
		retrofit = new Retrofit.Builder()
				.baseUrl("http://api_v1.dcatalog.com/")
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		getDocumentsServise = retrofit.create(APIGetDocumentsService.class);
	}

	public interface DocumentsCallback<T>
	{
		void onResponse(T data);
	}

	public interface DocumentDetailsCallback<T>
	{
		void onResponse(T data);
	}

	/**
	 * The returned LiveData stays empty until the request completes, then receives exactly one
	 * value, either success or failure.
	 */
	public LiveData<DataWrapper<RLMDocumentDetails>> executeDocumentDetails(String libraryCode, String docID, final DocumentsCallback<DataWrapper<RLMDocumentDetails>> callback)
	{
		AppConstants.longInfo("requestDocument details: " + docID);
		final MutableLiveData<DataWrapper<RLMDocumentDetails>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<RLMDocumentDetails> wrapper = new DataWrapper<>();

		// A new Retrofit is built for each call so DocumentDetailsSerializer can parse
		// RLMDocumentDetails; the shared instance has no such adapter.
		Retrofit retrofit =
				getRetrofitInstance(
						RLMDocumentDetails.class,
						new DocumentDetailsSerializer(),
						"https://dc-docs.dcatalog.com/"
				);

		APIGetDocumentsService apiInit = retrofit.create(APIGetDocumentsService.class);

		// randomCacheInvalidateToken yields a new random value on every call, so no two requests
		// carry the same token.
		Call<RLMDocumentDetails> call = apiInit.getDocumentDetails(libraryCode, docID, randomCacheInvalidateToken());

		call.enqueue(new Callback<RLMDocumentDetails>()
		{
			@Override
			public void onResponse(Call<RLMDocumentDetails> call, Response<RLMDocumentDetails> response)
			{
				// A non-2xx response is routed into onFailure with an HttpException, so callers
				// see a throwable instead of a null body.
				if (!response.isSuccessful()) {
					onFailure(call, new HttpException(response));
					return;
				}
				RLMDocumentDetails details = response.body();
				AppConstants.longInfo("details: "+details);
				wrapper.setData(details);
				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);
			}

			@Override
			public void onFailure(Call<RLMDocumentDetails> call, Throwable t)
			{
				wrapper.setThrowable(t);

				mutableLiveData.setValue(wrapper);

				AppConstants.longInfo("details load failed: " + t.getMessage());
				if(callback != null)
					callback.onResponse(wrapper);
			}
		});

		return mutableLiveData;
	}

	/**
	 * Fetches every document of a library and prepares local file paths on each one before
	 * publishing the list.
	 */
	public LiveData<DataWrapper<ArrayList<RLMDocument>>> executeGetDocumentsAPI(String libraryCode, final DocumentsCallback<DataWrapper<ArrayList<RLMDocument>>> callback)
	{
		final MutableLiveData<DataWrapper<ArrayList<RLMDocument>>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<ArrayList<RLMDocument>> wrapper = new DataWrapper<>();

		// The shared service from the constructor is used, so no custom adapter applies and Gson
		// maps the JSON to RLMDocument directly.
		Call<ArrayList<RLMDocument>> call = getDocumentsServise.getDocuments(libraryCode, randomCacheInvalidateToken());

		call.enqueue(new Callback<ArrayList<RLMDocument>>() {
			@Override
			public void onResponse(Call<ArrayList<RLMDocument>> call, Response<ArrayList<RLMDocument>> response) {
				// A non-2xx response is not routed to onFailure: body() is null, and the wrapper
				// is published with null data and no throwable.
				ArrayList<RLMDocument> documents = response.body();

				if(documents != null)
				{
					for (RLMDocument document : documents)
					{
						// initLocalPaths runs before the list is published, so observers only
						// receive documents whose local paths are already set.
						document.initLocalPaths();
					}
				}

				wrapper.setData(documents);
				mutableLiveData.setValue(wrapper);

				if (callback != null)
					callback.onResponse(wrapper);

				Log.d(TAG, "Number of documents received: " + (documents != null ? documents.size() : 0));
			}

			@Override
			public void onFailure(Call<ArrayList<RLMDocument>> call, Throwable t) {
				Log.e(TAG, t.toString());
				wrapper.setThrowable(t);

				mutableLiveData.setValue(wrapper);

				if (callback != null)
					callback.onResponse(wrapper);

				AppConstants.longInfo("failed to load documents " + t.getMessage());
			}
		});

		return mutableLiveData;
	}

	/**
	 * Makes the same request with the same handling as executeGetDocumentsAPI, sending the
	 * publication code where the library code goes; only the raw DataWrapper callback type
	 * differs.
	 */
	public LiveData<DataWrapper<ArrayList<RLMDocument>>> getDocumentsForPublication(String pubCode, final DocumentsCallback<DataWrapper> callback)
	{
		final MutableLiveData<DataWrapper<ArrayList<RLMDocument>>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<ArrayList<RLMDocument>> wrapper = new DataWrapper<>();
		Call<ArrayList<RLMDocument>> call = getDocumentsServise.getDocuments(pubCode, randomCacheInvalidateToken());

		call.enqueue(new Callback<ArrayList<RLMDocument>>()
		{
			@Override
			public void onResponse(Call<ArrayList<RLMDocument>> call, Response<ArrayList<RLMDocument>> response)
			{
				ArrayList<RLMDocument> documents = response.body();

				if(documents != null)
				{
					for (RLMDocument document : documents)
					{
						document.initLocalPaths();
					}
				}

				wrapper.setData(documents);
				mutableLiveData.setValue(wrapper);

				if(callback != null)
					callback.onResponse(wrapper);

				Log.d(TAG, "Number of documents received: " + (documents != null ? documents.size() : 0));
			}

			@Override
			public void onFailure(Call<ArrayList<RLMDocument>> call, Throwable t)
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

	/**
	 * This is again the same getDocuments request, here keyed by a brochures id.
	 */
	public LiveData<DataWrapper<ArrayList<RLMDocument>>> executeExplainedBrochuresAPI(String brochuresID, final DocumentsCallback<DataWrapper> callback)
	{
		final MutableLiveData<DataWrapper<ArrayList<RLMDocument>>> mutableLiveData = new MutableLiveData<>();
		final DataWrapper<ArrayList<RLMDocument>> wrapper = new DataWrapper<>();

		Call<ArrayList<RLMDocument>> call = getDocumentsServise.getDocuments(brochuresID, randomCacheInvalidateToken());
		call.enqueue(new Callback<ArrayList<RLMDocument>>() {
			@Override
			public void onResponse(Call<ArrayList<RLMDocument>> call, Response<ArrayList<RLMDocument>> response) {
				ArrayList<RLMDocument> documents = response.body();

				if(documents != null)
				{
					for (RLMDocument document : documents)
					{
						document.initLocalPaths();
					}
				}

				wrapper.setData(documents);
				mutableLiveData.setValue(wrapper);

				if (callback != null)
					callback.onResponse(wrapper);

				Log.d(TAG, "Number of documents received: " + (documents != null ? documents.size() : 0));
			}

			@Override
			public void onFailure(Call<ArrayList<RLMDocument>> call, Throwable t) {
				Log.e(TAG, t.toString());
				wrapper.setThrowable(t);

				mutableLiveData.setValue(wrapper);

				if (callback != null)
					callback.onResponse(wrapper);

				AppConstants.longInfo("failed to load documents " + t.getMessage());
			}
		});

		return mutableLiveData;
	}



	/**
	 * Looks up a document id and delivers the result only through the callback, since no LiveData
	 * is created; with a null callback the result is lost.
	 */
	public void getDocumentIDBy(String library, String key, final DocumentsCallback<DataWrapper> callback)
	{

		Retrofit retrofit =
				getRetrofitInstance(
						String.class,
						new DocumentIdSerializer(),
						"http://api_v1.dcatalog.com/"
				);

		APIGetDocumentsService apiInit = retrofit.create(APIGetDocumentsService.class);

		Call<String> call = apiInit.getDocumentIdBy(library, key);

		final DataWrapper<String> wrapper = new DataWrapper<>();

		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {

				Log.d(TAG, "Number of documents received: " + response);
				Log.d(TAG, "Number of documents received: " + response.body());

				// body() is null on a non-2xx response, so the callback then receives null data
				// without a throwable.
				String documentId = response.body();

				wrapper.setData(documentId);

				if (callback != null)
					callback.onResponse(wrapper);


			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Log.d(TAG, "Number of documents received: " + call);
				wrapper.setThrowable(t);

				if (callback != null)
					callback.onResponse(wrapper);
			}
		});

	}

}
