/*
 * Retrofit call that fetches a library's combined PDF details from library/pdf.
 */
package com.evmerix.web.services;

import com.evmerix.ds.realm.RLMCombinedPDF;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APIGetCombinedDocumentDetails
{
	@GET("library/pdf")
	Call<RLMCombinedPDF> getDocumentForLibrary(@Query("library") String libraryID);
}
