/*
 * Retrofit call for a publisher's settings, with a long timestamp sent as ts.
 */
package com.evmerix.web.services;

import com.evmerix.ds.Settings;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIGetSettingsService
{
	@GET("settings")
	Call<Settings> getSettings(@Query("publisher") String publisherID, @Query("ts") long timeStamp);
}
