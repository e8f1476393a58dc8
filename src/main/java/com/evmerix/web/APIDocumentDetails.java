/*
 * Fetches one document's page list from the web service and rebuilds the document's pages from the
 * XML reply. executeAPI sends the request. On success, a ParseTask parses the payload off the main
 * thread with DocumentDetailsParser. That parser clears the Document's page list, builds one Page
 * for each non-intro page element, stores each page in the database and stops at the closing pages
 * element. The task's result string carries the outcome: null hands the filled page list to the
 * listener, and any other value goes to onError as the message.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.ds.Document;
import com.evmerix.ds.Page;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class APIDocumentDetails {
	private DocumentDetailsListener mListener;

	public void executeAPI(Document document, DocumentDetailsListener listener) {
		mListener = listener;
		WebService webService = new WebService("http://api_v1.publisher.example/?method=get_document&doc_id="
				+ document.getDocID());
		webService.getRequest(webService.new WebResultsHandler() {
			@Override
			protected void onFailure(String errorMsg) {
				mListener.onError(errorMsg);
			}

			@Override
			protected void onSuccess(String payload) {

				AppConstants.longInfo("response : " + payload);

				// The same Document object is handed to the task, which empties and refills its
				// page list while parsing.
				new ParseTask(document).execute(payload);

			}
		});

	}

	class ParseTask extends AsyncTask<String, Void, String> {
		private Document mDocument;

		public ParseTask(Document document) {
			mDocument = document;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = params[0];
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				DocumentDetailsParser documentDetailsParser = new DocumentDetailsParser(
						mDocument);
				xmlReader.setContentHandler(documentDetailsParser);
				xmlReader.parse(new InputSource(new StringReader(response)));
				// A reply with no closing pages element also ends here and counts as success, with
				// whatever pages were added before the end.
				return null;
			} catch (BreakParsingException  e) {
				// Parsing was stopped on purpose after the page list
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
			// Null means the parse ran to the end or was stopped at the pages element; text from
			// the catch clauses goes to onError.
			if(result == null) {
				mListener.onPagesLoaded(mDocument.getPages());
			} else {
				mListener.onError(result);
			}

		}

	}

	private class DocumentDetailsParser extends DefaultHandler {
		private Page mPage;
		private Document mDocument;
		/**
		 * These hold the sizes from the current page's normal and hiimage elements. They are reset
		 * to 0 at each page start, so a page lacking one of those elements gets 0 rather than the
		 * previous page's size.
		 */
		private int mNormalWidth = 0, mNormalHeight = 0;
		private int mHiWidth = 0, mHiHeight = 0;

		public DocumentDetailsParser(Document document) {
			mDocument = document;
			// Clearing here makes each parse replace the page list instead of adding to it.
			mDocument.getPages().clear();
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (mPage != null && localName.equals("page")) {
				// Local files are named docID_pageID_imageName. For example, doc D7, page p3 and
				// thumb t.jpg give the folder path plus D7_p3_t.jpg.
				String prefix = mDocument.getDocID() + "_" + mPage.getPageID() + "_";
				mPage.setThumbImagePath(fileInFolder(prefix + mPage.getThumbImageName()));
				// Only a tablet with a hiimage element uses the hi-res name and size. Every other
				// case uses the normal ones.
				if (AppContext.mIsTablet
						&& mPage.getHiResImageName() != null) {
					mPage.setFullImagePath(fileInFolder(prefix + mPage.getHiResImageName()));
					mPage.setWidth(mHiWidth);
					mPage.setHeight(mHiHeight);
				} else 
				{
					mPage.setFullImagePath(fileInFolder(prefix + mPage.getNormalImageName()));
					mPage.setWidth(mNormalWidth);
					mPage.setHeight(mNormalHeight);
				}
				if(mPage.getHiResImageName() ==null)
				{
					mPage.setHiResImageName(mPage.getNormalImageName());
				}
				mDocument.getPages().add(mPage);
				// The page is added to the list before its database insert; a non-positive insert
				// result leaves its ID unset.
				long pageId = mPage.insertPageForDocumentID(mDocument.getID());
				if (pageId > 0) {
					mPage.setID(pageId);
				}
				mPage = null;
			} else if (localName.equals("pages")) {
				// Ends the parse once the page list closes; ParseTask treats this as success.
				throw new BreakParsingException();
				
			}

		}

		/**
		 * Accepts only a single path component. 'a/b.jpg' (whose getName is 'b.jpg'), '.' and '..'
		 * throw, and the task then reports the message through onError.
		 */
		private String fileInFolder(String fileName) throws SAXException {
			if (!new File(fileName).getName().equals(fileName)
					|| fileName.equals("..") || fileName.equals(".")) {
				throw new SAXException("Invalid file name: " + fileName);
			}
			return AppContext.mFolderPath + fileName;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (localName.equals("page")) {
				if (attributes.getValue("intro") != null) {
					// Intro pages are skipped and not counted
					if (Integer.parseInt(attributes.getValue("intro")) == 1) {
						mDocument.setPageCount(mDocument.getPageCount() - 1);
						// mPage is still null from the last page end, so this page's thumbnail,
						// normal and hiimage elements and its closing tag are ignored.
						return;
					} else {
						mPage = new Page();
					}
				} else {
					mPage = new Page();
				}

				mPage.setPageID(attributes.getValue("id"));
				mPage.setPageIndex(Integer.parseInt(attributes
						.getValue("num")));
				mNormalHeight = 0;
				mNormalWidth = 0;
				mHiHeight = 0;
				mHiWidth = 0;
			} else if (name.equals("thumbnail")) {
				if (mPage != null) {
					mPage.setThumbImageName(AppConstants
							.swfToJpg(attributes.getValue("file")));
				}

			} else if (name.equals("normal")) {
				if (mPage != null) {
					mNormalWidth = Integer.parseInt(attributes
							.getValue("width"));
					mNormalHeight = Integer.parseInt(attributes
							.getValue("height"));
					mPage.setNormalImageName(AppConstants.swfToJpg(attributes
							.getValue("file")));
				}

			} else if (name.equals("hiimage")) {
				if (mPage != null) {
					mHiWidth = Integer.parseInt(attributes.getValue("width"));
					mHiHeight = Integer
							.parseInt(attributes.getValue("height"));
					mPage.setHiResImageName(AppConstants.swfToJpg(attributes
							.getValue("file")));
				}

			}

		}

	}

	public abstract class DocumentDetailsListener {

		protected abstract void onPagesLoaded(ArrayList<Page> pages);

		protected abstract void onError(String errorMsg);
	}

	public DocumentDetailsListener getListener() {
		return mListener;
	}
}
