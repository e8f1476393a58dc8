/*
 * Retrofit call to the OAuth2 userinfo endpoint; the caller passes the whole Authorization header
 * value.
 */
package com.evmerix.web.services;

import com.evmerix.ds.realm.RLMUserInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface APIOktaUserInfoService
{
	@GET("oauth2/v1/userinfo")
	Call<RLMUserInfo> getUserInfoWithToken(@Header("Authorization") String authorization);
}
