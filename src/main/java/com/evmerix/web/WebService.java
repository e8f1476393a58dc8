/*
 * Performs an HTTP GET on the stored URL with Apache HttpClient and delivers the body or an error
 * text to a WebResultsHandler. webGet encodes its outcome in one string: the first character is
 * '1' for success or '0' for failure, followed by the body or the message. getRequest runs webGet
 * without credentials on an AsyncTask, and onPostExecute splits off that prefix for
 * sendWebserviceResult. The handler lives in a field that both the setter and getRequest assign.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService {
	private WebResultsHandler mWebResultsHandler;
	private String mURL;

	public WebService(String URL) {
		mURL = URL;
	}

	public WebService() {
	}

	public void setWebResultsHandler(WebResultsHandler webResultsHandler) {
		this.mWebResultsHandler = webResultsHandler;
	}


	/**
	 * Blocks on the network, which is why getRequest calls it from a background task; every return
	 * path carries the one-character status prefix.
	 */
	public String webGet(String username, String password) {
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// Credentials are registered only when both values are present, scoped to any host and
		// port.
		if (username != null && password != null) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
					username, password);
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					creds);
		}

		org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(mURL);

		HttpResponse response = null;
		try {
			response = httpclient.execute(httpget);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return "0"+ e1.getLocalizedMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return "0"+ e1.getLocalizedMessage();
		}

		try {
			String body = EntityUtils.toString(response.getEntity());
			// The body is read before the status check; a status of 300 or more, such as 404,
			// returns "0" plus the status line and discards the body.
			if (response.getStatusLine().getStatusCode() >= 300)
				return "0" + response.getStatusLine();

			return "1" + body;
		} catch (ParseException e) {
			e.printStackTrace();
			return "0"+ e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "0"+ e.getLocalizedMessage();
		} finally {
			// Runs after the response is handled on every path, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
	}


	public void getRequest(WebResultsHandler webResultsHandler) {
		mWebResultsHandler = webResultsHandler;
		GetTask getTask = new GetTask();
		getTask.execute();
	}

	private class GetTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return webGet(null, null);
		}

		protected void onPostExecute(String result) {
			// webGet always prefixes one status character, so result is never empty and charAt(0)
			// is safe here.
			sendWebserviceResult(result.charAt(0), result.substring(1));
		}



	}

	private void sendWebserviceResult(char status, String result) {

		// Without a handler the result is dropped.
		if (mWebResultsHandler == null)
			return;

		if (status == '0') {
			mWebResultsHandler.onFailure(result);
		} else {
			mWebResultsHandler.onSuccess(result);
		}
	}

	/**
	 * Non-static inner class, so handlers are created through a WebService instance.
	 */
	abstract public class WebResultsHandler {
		abstract protected void onSuccess(String results);
		abstract protected void onFailure(String results);
	}
}
