/*
 * Loads the links of one page of a document and stores them in the database. executeAPI requests
 * the page by number. On success, ParseTask parses the reply off the main thread with
 * PageDetailsParser. That parser builds a Link for each link element, taking the document's
 * default color and opacity when those attributes are missing. At the closing links element it
 * marks the page as having links and stops. Every listener call is skipped while mListener is
 * null.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.ds.Document;
import com.evmerix.ds.Link;
import com.evmerix.ds.Page;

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

public class APIGetPageDetails {
	private PageDetailsListener mListener;

	/**
	 * pageNo is 1-based and must index a page already in document.getPages(), such as the list
	 * APIDocumentDetails fills.
	 */
	public void executeAPI(Document document, int pageNo, PageDetailsListener listener) {
		mListener = listener;
		WebService webService = new WebService("http://api_v1.publisher.example/?method=get_page&doc_id="
				+ document.getDocID() + "&page_num=" + pageNo);
		webService.getRequest(webService.new WebResultsHandler() {
			@Override
			protected void onFailure(String errorMsg) {
				if(mListener != null) {
					mListener.onError(errorMsg);
				}

			}

			@Override
			protected void onSuccess(String payload) {
				new ParseTask(document, pageNo).execute(payload);

			}
		});

	}

	class ParseTask extends AsyncTask<String, Void, String> {
		private Document mDocument;
		private int mPageNo;

		public ParseTask(Document document, int pageNo) {
			mDocument = document;
			mPageNo = pageNo;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = params[0];
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				PageDetailsParser pageDetailsParser = new PageDetailsParser(
						mDocument,mDocument.getPages().get(mPageNo-1));
				xmlReader.setContentHandler(pageDetailsParser);
				xmlReader.parse(new InputSource(new StringReader(response)));
				// Reached when the reply has no closing links element; the page is then never
				// marked as having links.
				return null;
			} catch (BreakParsingException  e) {
				// Parsing was stopped on purpose after the link list
				return null;
			} 
			catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (SAXException e1) {

				e1.printStackTrace();
				return e1.getLocalizedMessage();
			} catch (IOException e1) {

				e1.printStackTrace();
				return e1.getLocalizedMessage();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if(mListener != null) {
				if(result == null) {
					mListener.onPageLoaded();
				} else {
					mListener.onError(result);
				}
			}


		}

	}

	private class PageDetailsParser extends DefaultHandler {
		private Page mPage;
		Document document;

		public PageDetailsParser(Document document,Page page) {
			mPage = page;
			this.document = document;
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			// This is the only place the page is marked as having links; updateLinkState runs
			// before the stop exception ends the parse.
			if (localName.equals("links")) {
				mPage.setHasLinks(true);
				mPage.updateLinkState();
				throw new BreakParsingException();
		
			}

		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (localName.equals("link")) {

				Link link = new Link();
				String area = attributes.getValue("loc");

				// Setting Link Area
				if (area != null) {
					// Every '.' is removed, then the text is split on single spaces. '12 34 56 78'
					// gives x 12, y 34, width 56 and height 78; any other part count leaves the
					// bounds unset.
					area = area.replace(".", "");
					String[] areaValue = area.split(" ");
					if (areaValue.length == 4) {
						int startX = Integer.parseInt(areaValue[0]);
						int startY = Integer.parseInt(areaValue[1]);
						int width = Integer.parseInt(areaValue[2]);
						int height = Integer.parseInt(areaValue[3]);
						link.setStartX(startX);
						link.setStartY(startY);
						link.setWidth(width);
						link.setHeight(height);
					}
				}

				// Setting color

				if (attributes.getValue("color") != null) {
					// A value like 0xFF8800 becomes #FF8800; without a color attribute, the
					// document default is used.
					String colorStr = attributes.getValue("color").replace(
							"0x", "");
					colorStr = "#" + colorStr;
					link.setColor(colorStr);
				} else {
					link.setColor(document.getDefaultLinkColor());
				}

				// Setting Link Type
				if (attributes.getValue("linktype") != null) {
					short linkType = Short.parseShort(attributes
							.getValue("linktype"));
					link.setLinkType(linkType);
				}
				// Setting URL
				if (attributes.getValue("url") != null) {
					link.setURL(attributes.getValue("url"));
				}

				if (attributes.getValue("opacity") != null) {
					double opacity = Double.parseDouble(attributes
							.getValue("opacity"));
					link.setOpacity(opacity);
				}else{
						link.setOpacity(document.getDefaultLinkOpacity());
						}
				// Each link is inserted as soon as its start tag is read. A non-positive ID is not
				// set on the Link, and the Link object itself is not kept by the parser.
				long linkId = link.insertLinkForPage(mPage);
				if(linkId > 0) {
					link.setID(linkId);
				}

			}

		}

	}

	public abstract class PageDetailsListener {
		protected abstract void onPageLoaded();
		protected abstract void onError(String errorMsg);
	}
}
