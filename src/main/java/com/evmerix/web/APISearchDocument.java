/*
 * Runs a text search over one document through a web API and turns the XML reply into SearchItem
 * objects for a caller-supplied listener. executeAPI URL-encodes the query, builds the request
 * from the document ID and sends it through WebService. A successful response body goes to a
 * ParseTask, which parses it in a background step with a SAX handler that fills a shared item
 * list. The outcome reaches the listener as showResults with that list when parsing threw nothing,
 * or as showError with the exception message. mListener is instance state, so a later executeAPI
 * call changes the listener that pending parses report to.
 */
package com.evmerix.web;

import android.os.AsyncTask;

import com.evmerix.core.AppContext;
import com.evmerix.ds.Document;
import com.evmerix.ds.Page;
import com.evmerix.ds.SearchItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class APISearchDocument {

    /**
     * Set on each executeAPI call and read when a request fails or a parse finishes, so results go
     * to the most recently set listener.
     */
    private SearchResultListener mListener;

    public void executeAPI(Document document, SearchResultListener listener, String query) {
        mListener = listener;

        try {
            // Encoding keeps reserved characters in the query from breaking the request's
            // parameters; for example "a&b c" becomes "a%26b+c".
            query = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure is reported through the listener, and no request is sent.
            mListener.showError("Invalid search criteria");
            return;
        }

        String url = "http://api_v1.docs.example/?method=search&doc_id=" + document.getDocID() + "&query=" + query + "&search=0";
        WebService service = new WebService(url);
        service.getRequest(service.new WebResultsHandler() {

            @Override
            protected void onSuccess(String response) {
                // The XML is parsed in ParseTask's background step, and its result comes back
                // through onPostExecute.
                new ParseTask(document).execute(response);
            }

            @Override
            protected void onFailure(String message) {
                mListener.showError(message);
            }
        });

    }

    /**
     * Parses one XML response in doInBackground, then reports from onPostExecute; the String
     * result is an error message, and null means the parse succeeded.
     */
    class ParseTask extends AsyncTask<String, Void, String> {

        /**
         * SearchParser fills this list during parsing, and the whole list is handed to the
         * listener once parsing ends.
         */
        private ArrayList<SearchItem> mItems = new ArrayList<>();
        private Document mDocument;

        public ParseTask(Document document) {
            mDocument = document;
        }

        @Override
        protected String doInBackground(String... params) {
            String xml = params[0];

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = null;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // External entities are never fetched; they resolve to empty input
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                // The handler writes into mItems, the same list that onPostExecute later passes to
                // showResults.
                xr.setContentHandler(new SearchParser(mItems, mDocument));
                xr.parse(new InputSource(new StringReader(xml)));
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (SAXException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return e.getLocalizedMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                mListener.showResults(mItems);
            } else {
                mListener.showError(result);
            }
        }
    }

    /**
     * SAX handler that builds one SearchItem per item element. Text between tags accumulates in
     * text, and each start tag clears it. Each end tag copies that text into the current item's
     * field named by the tag.
     */
    private class SearchParser extends DefaultHandler {

        ArrayList<SearchItem> items;
        SearchItem currentItem;
        StringBuilder text;
        Document document;

        public SearchParser(ArrayList<SearchItem> items, Document document) {
            this.items = items;
            this.document = document;
            text = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            // SAX may deliver one element's text in several chunks, so each chunk is appended
            // rather than assigned.
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Tags are matched on localName; thumbnail, pagenum and resulttext are expected inside
            // an item, after its start tag has created currentItem.
            if (localName.equals("thumbnail")) {
                currentItem.setThumbURL(text.toString());
            } else if (localName.equals("pagenum")) {
                currentItem.setPageNumber(Integer.parseInt(text.toString()));
            } else if (localName.equals("resulttext")) {
                currentItem.setResultText(text.toString());
            } else if (localName.equals("item")) {

                Page page = new Page();
                page.readPageForPageIndex(currentItem.getPageNumber());

                // The file name is the last path segment of the thumbnail URL; for example
                // "a/b/p3.jpg" gives "p3.jpg".
                String[] components = currentItem.getThumbURL().split("/");
                String filename = components[components.length - 1];

                // The parts are joined with underscores and no separator is added after
                // mFolderPath. For example, document ID "42", page 3 and "p3.jpg" give mFolderPath
                // + "42_3_p3.jpg".
                String thmbFullPathName = AppContext.mFolderPath +
                        document.getDocID() + "_" + currentItem.getPageNumber() + "_" + filename;

                currentItem.setThumbFullPath(thmbFullPathName);

                items.add(currentItem);

                // Clearing currentItem ends this item, and the next item start tag creates a fresh
                // one.
                currentItem = null;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Clearing on every start tag keeps an element's text from including text seen before
            // it began.
            text.setLength(0);

            if (localName.equals("item")) {
                currentItem = new SearchItem();
            }
        }
    }

    /**
     * Returns the listener from the most recent executeAPI call, or null before the first call.
     */
    public SearchResultListener getListener() {

        return mListener;
    }

    /**
     * Inner (non-static) class, so it is created from an instance, as in search.new
     * SearchResultListener(); it receives either the parsed items or an error message.
     */
    public abstract class SearchResultListener {

        protected abstract void showResults(ArrayList<SearchItem> items);

        protected abstract void showError(String message);

    }

}
