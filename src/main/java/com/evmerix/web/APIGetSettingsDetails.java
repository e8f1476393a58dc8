/*
 * Parses a settings XML reply into a fresh Settings object and reports it to the listener.
 * executeAPI only records the listener; a ParseTask must be executed with the reply text. Its
 * doInBackground calls the listener directly, so onSettingsLoaded and onError run on the
 * background thread, and onPostExecute does nothing.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.Settings;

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

public class APIGetSettingsDetails {

	private GetSettingsListener mListener;

	public void executeAPI(
			GetSettingsListener listener) {
		mListener = listener;

	}

	class ParseTask extends AsyncTask<String, Void, String> {
		private Settings settings;

		/**
		 * Each task fills its own Settings, so results from separate runs never mix.
		 */
		public ParseTask() {
			settings = new Settings();
        }
		@Override
		protected String doInBackground(String... params) {
			String response = params[0];
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				SettingsParser settingsParser = new SettingsParser(
                        settings
						);
				xmlReader.setContentHandler(settingsParser);
				xmlReader.parse(new InputSource(new StringReader(response)));
				// Reached only after the whole reply has parsed without an exception.
				mListener.onSettingsLoaded(settings);
				return null;
			} catch (BreakParsingException e) {

				// A stop exception is reported here as an error, with its message.
				mListener.onError(e.getMessage());
				return null;
			}
			catch (ParserConfigurationException e1) {
				mListener.onError(e1.getMessage());

				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (SAXException e1) {
				mListener.onError(e1.getMessage());

				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (IOException e1) {

				mListener.onError(e1.getMessage());
				e1.printStackTrace();
				return e1.getLocalizedMessage();
			}

		}

		/**
		 * Left empty because every outcome is already reported from doInBackground.
		 */
		@Override
		protected void onPostExecute(String result) {

		}

	}

	private class SettingsParser extends DefaultHandler {
		private Settings mSettings;

		public SettingsParser(Settings settings) {
			mSettings = settings;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// appname is taken from any element that carries it, so a later element overrides an
			// earlier one.
			if (attributes.getValue("appname") != null) {
				mSettings.setAppName(attributes.getValue("appname"));
			}
			// The publication ID and the link defaults come only from the publication element.
			if (name.equals("publication")) {
				if (attributes.getValue("publicationid") != null) {
					mSettings.setPublicationId(attributes
							.getValue("publicationid"));
				}
				if (attributes.getValue("publicationid") != null) {
					mSettings.setPublicationId(attributes
							.getValue("publicationid"));
				}
				if (attributes.getValue("defaultlinkcolor") != null) {

					// 0x336699 becomes #336699, the same conversion used for link colors.
					String colorStr = attributes.getValue("defaultlinkcolor")
							.replace("0x", "");
					colorStr = "#" + colorStr;
					mSettings.setDefaultLinkColor(colorStr);
				}
				if (attributes.getValue("defaultlinkopacity") != null) {
					mSettings.setDefaultLinkOpacity(Double
							.parseDouble(attributes
									.getValue("defaultlinkopacity")));
				}
				
			}

		}

	}

    public abstract class GetSettingsListener {
		protected abstract void onSettingsLoaded(Settings settings);

		protected abstract void onError(String errorMsg);
	}

	public GetSettingsListener getListener() {
		return mListener;
	}
}
