/*
 * Registers a push token with the web service and reports only success or failure. executeAPI puts
 * the token in the request URL. A successful request is parsed by ParseTask with
 * DefaultResponseParser into a new DefaultAPIResponse, and then the listener is told the outcome
 * from the background thread. Neither listener method carries the message or the error code.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.core.AppConstants;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class APIRegisterPushToken {

	private GetRegisterPushTokenListener mListener;

	public void executeAPI(String token, GetRegisterPushTokenListener listener) {
		mListener = listener;
		WebService webService = new WebService("http://api_v1.publisher.example/?method=register_push_token&token="
				+ token);
		webService.getRequest(webService.new WebResultsHandler() {
			@Override
			protected void onFailure(String errorMsg) {
				// The request's error message is not passed on to the listener.
				mListener.onFailure();
			}

			@Override
			protected void onSuccess(String payload) {
				new ParseTask(new DefaultAPIResponse()).execute(payload);
			}
		});
	}

	class ParseTask extends AsyncTask<String, Void, String> {
		private DefaultAPIResponse mResponseObject;

		public ParseTask(DefaultAPIResponse responseObject) {
			mResponseObject = responseObject;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = params[0];
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				DefaultResponseParser responseParser = new DefaultResponseParser(
						mResponseObject);
				xmlReader.setContentHandler(responseParser);
				xmlReader.parse(new InputSource(new StringReader(response)));
				// Success means the reply parsed as XML; the message and error code read into
				// mResponseObject are not checked.
				mListener.onSuccess();
				return null;
			} catch (BreakParsingException e) {
				// Unlike the document parsers, a stop exception counts as failure here.
				mListener.onFailure();
				return null;
			}
			catch (ParserConfigurationException e1) {
				mListener.onFailure();
				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (SAXException e1) {
				mListener.onFailure();
				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (IOException e1) {
				mListener.onFailure();
				e1.printStackTrace();
				return e1.getLocalizedMessage();
			}

		}

		@Override
		protected void onPostExecute(String result) {

		}

	}

	private class DefaultResponseParser extends DefaultHandler {
		private DefaultAPIResponse mResponseObject;

		public DefaultResponseParser(DefaultAPIResponse responseObject) {
			mResponseObject = responseObject;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// Logs the local and qualified name of every start tag; the checks below match on the
			// qualified name.
			AppConstants.longInfo("localName " + localName);
			AppConstants.longInfo("qName " + name);
			if (name.equals("message")) {
				// Both fields are read from an attribute named message, one on the message element
				// and the other on the errorcode element.
				mResponseObject.message = attributes.getValue("message");
			}
			if (name.equals("errorcode")) {
				mResponseObject.errorCode = attributes.getValue("message");
			}
		}

	}

	public abstract class GetRegisterPushTokenListener {
		protected abstract void onSuccess();

		protected abstract void onFailure();
	}

	public GetRegisterPushTokenListener getListener() {
		return mListener;
	}
}
