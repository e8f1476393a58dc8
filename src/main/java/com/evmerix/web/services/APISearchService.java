/*
 * Retrofit content search. Query, result page, app id and timestamp are sent as query parameters,
 * and the caller supplies the Accept header.
 */
package com.evmerix.web.services;

import com.evmerix.ds.SearchItem;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface APISearchService
{
	@GET("search")
	Call<ArrayList<SearchItem>> searchDocumentsWithContent(@Header("Accept") String accept, @Query("app_id") String appID, @Query("q") String query, @Query("page") int page, @Query("ts") String timeStamp);
}
