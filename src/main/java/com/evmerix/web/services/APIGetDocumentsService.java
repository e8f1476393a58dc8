/*
 * Retrofit calls for a library's document list, for one document's details, and for a document id
 * looked up by key. The r parameter carries a cache token on the first two calls.
 */
package com.evmerix.web.services;

import com.evmerix.ds.realm.RLMDocument;
import com.evmerix.ds.realm.RLMDocumentDetails;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIGetDocumentsService
{
	@GET("documents")
	Call<ArrayList<RLMDocument>> getDocuments(@Query("library") String libraryCode, @Query("r") String cacheToken);

	@GET("document")
	Call<RLMDocumentDetails> getDocumentDetails(@Query("library") String libraryCode, @Query("doc") String docID, @Query("r") String cacheToken);

	@GET("document/id")
	Call<String> getDocumentIdBy(@Query("library") String library, @Query("key") String key);
}
