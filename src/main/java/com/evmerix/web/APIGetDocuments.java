/*
 * Parses a document archive listing into Document objects. Each document is stored in the database
 * as its doc element starts, and the whole list goes to the stored listener when the archive
 * element closes. executeAPI only records the listener, and the parser reads it through the outer
 * instance field.
 */
package com.evmerix.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmerix.core.AppConstants;
import com.evmerix.core.AppContext;
import com.evmerix.ds.Document;

import java.io.File;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class APIGetDocuments {
	

	private GetDocumentListener mListener;
	public void executeAPI( GetDocumentListener listener) {
		mListener = listener;
	}
	
	private class GetDocumentParser extends DefaultHandler {
		/**
		 * Collects every doc in document order; this same list instance is what the listener
		 * receives.
		 */
		private ArrayList<Document> mDocuments = new ArrayList<Document>();
		public GetDocumentParser() {
		}
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if(localName.equals("archive"))
			{
				// Called from inside the parse callback, on whichever thread drives the parser.
				mListener.onDocumentsLoaded(mDocuments);
			}
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (name.equals("doc")) {
				Document document = new Document();
				document.setDocID(attributes.getValue("docid"));
				document.setTitle(attributes.getValue("title"));
				// An empty NumberOfPages gives 0, and '12' gives 12.
				document.setPageCount(attributes.getValue("NumberOfPages")
						.length() > 0 ? Integer.parseInt(attributes
						.getValue("NumberOfPages")) : 0);
				document.setBaseURL(attributes.getValue("baseUrl"));
				document.setThumpURL(attributes.getValue("thumbUrl"));
				document.setPageURL(attributes.getValue("pageUrl"));
				document.setPageHighResURL(attributes.getValue("pageHiResUrl"));
				// Paths are the doc ID, an underscore and the name getFileNameFromURL takes from
				// the thumb or hi-res page URL. fileInFolder throws for any result that is not a
				// single path component.
				document.setThumbImagePath(fileInFolder(document.getDocID()
						+ "_"
						+ AppConstants.getFileNameFromURL(document
								.getThumpURL())));
				document.setFullImagePath(fileInFolder(document.getDocID()
						+ "_"
						+ AppConstants.getFileNameFromURL(document
								.getPageHighResURL())));
				document.setPublishDate(attributes.getValue("publishdate"));
				// The same two keys are overwritten for each doc, so after parsing they hold the
				// last doc's ID and publish date.
				SharedPreferences prefs = AppContext.mcontext.getSharedPreferences("ShapePreferences", Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor =prefs.edit();
				editor.putString("documentId", document.getDocID());
				editor.putString("publicationDate", attributes.getValue("publishdate"));
				editor.commit();
				// A non-positive insert result leaves the document's ID unset, but the document is
				// still listed.
				long docId = document.insertDocument();
				if(docId > 0){
					document.setID(docId);
				}
				mDocuments.add(document);
			}
			
		}

		/**
		 * The same rule as in APIDocumentDetails applies: only a single path component other than
		 * '.' and '..' is accepted.
		 */
		private String fileInFolder(String fileName) throws SAXException {
			if (!new File(fileName).getName().equals(fileName)
					|| fileName.equals("..") || fileName.equals(".")) {
				throw new SAXException("Invalid file name: " + fileName);
			}
			return AppContext.mFolderPath + fileName;
		}
	
	}
	
	public abstract class GetDocumentListener
    {
        protected abstract void onDocumentsLoaded(ArrayList<Document> documents);
    }
	public GetDocumentListener getListener() {
		return mListener;
	}
}
