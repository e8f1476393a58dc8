/*
 * Shared helpers for the repositories: a Retrofit whose Gson converter carries one custom type
 * adapter, a random token sent with requests, and the current Unix time in seconds.
 */
package com.evmerix.web.repositories;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Random;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseLoadingRepository
{
	public Retrofit getRetrofitInstance(Type cls, Object serializer, String baseURL)
	{
		Converter.Factory converterFactory = createGsonConverter(cls, serializer);
		return new Retrofit.Builder()
				.baseUrl(baseURL)
				.addConverterFactory(converterFactory)
				.build();
	}

	public Converter.Factory createGsonConverter(Type cls, Object serializer)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(cls, serializer);

		return GsonConverterFactory.create(gsonBuilder.create());
	}

	public String randomCacheInvalidateToken()
	{
		Random rand = new Random();
		// nextLong() % 89999999999999 lies strictly between -89999999999999 and 89999999999999, so
		// after the offset each part ranges from -79999999999998 to 99999999999998; a draw of 5
		// gives 10000000000005.
		long token1 = rand.nextLong() % 89999999999999L + 10000000000000L;
		long token2 = rand.nextLong() % 89999999999999L + 10000000000000L;

		return token1 + "." + token2;
	}

	public long defaultTimeStamp()
	{
		return System.currentTimeMillis() / 1000L;
	}
}
