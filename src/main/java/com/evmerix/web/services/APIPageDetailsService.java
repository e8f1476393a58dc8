/*
 * Retrofit call for one page's links and videos. The caller supplies the Accept header, and the
 * response is a map of untyped RealmLists.
 */
package com.evmerix.web.services;

import io.realm.RealmList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface APIPageDetailsService
{
	@GET("page/links")
	Call<Map<String, RealmList>> getPageLinks(@Header("Accept") String accept, @Query("library") String libraryCode, @Query("doc") String docID, @Query("page") Integer page, @Query("version") String version);
}
