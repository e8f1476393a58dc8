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
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseURL)
				.addConverterFactory(converterFactory)
				.build();

		return retrofit;
	}

	public Converter.Factory createGsonConverter(Type cls, Object serializer)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(cls, serializer);

		Converter.Factory factory = GsonConverterFactory.create(gsonBuilder.create());
		return factory;
	}

	public String randomCacheInvalidateToken()
	{
		Random rand = new Random();
		long token1 = rand.nextLong() % 89999999999999L + 10000000000000L;
		long token2 = rand.nextLong() % 89999999999999L + 10000000000000L;

		String result = token1 + "." + token2;

		return result;
	}

	public long defaultTimeStamp()
	{
		long timeStamp = System.currentTimeMillis() / 1000L;
		return timeStamp;
	}
}
