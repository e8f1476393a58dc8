/*
 * SAX content handler that collects publications from an XML publication list. Each publication
 * element with both a publicationid and a publicationname attribute becomes an RLMPublication
 * appended to the public list. The caller parses with this handler and then reads the list. Apart
 * from that, the handler only logs element starts and ends.
 */
package com.evmerix.web.serializers;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMPublication;

import io.realm.RealmList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublicationsListParser extends DefaultHandler {

    private PublicationsListParserListener mListener;

    /**
     * Grows in document order during parsing and is never cleared, so a second parse with the same
     * instance appends to the first result.
     */
    public RealmList<RLMPublication> publications = new RealmList<>();

    public PublicationsListParser(PublicationsListParserListener listener) {
        mListener = listener;
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        AppConstants.longInfo("start localName : " + localName);
        AppConstants.longInfo("start qName : " + qName);
        AppConstants.longInfo("start uri : " + uri);
        AppConstants.longInfo("start attributes : " + attributes);
        AppConstants.longInfo("start getLength : " + attributes.getLength());

        // Matches the qualified name exactly, so a prefixed name such as x:publication is not
        // collected.
        if (qName.equals("publication")) {

            String publicationID = attributes.getValue("publicationid");
            String publicationName = attributes.getValue("publicationname");
            // Elements missing either attribute are skipped silently rather than failing the
            // parse.
            if (publicationID != null && publicationName != null) {
                RLMPublication publication = new RLMPublication();
                publication.setPublicationID(publicationID);
                publication.setPublicationName(publicationName);
                publications.add(publication);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        AppConstants.longInfo("endElement localName : " + localName);
        AppConstants.longInfo("endElement qName : " + qName);

    }

    /**
     * Receives the outcome: the repository calls onSuccess with the list after parse returns, and
     * onFailure with an error message.
     */
    public static abstract class PublicationsListParserListener {
        public abstract void onSuccess(RealmList<RLMPublication> publications);

        public abstract void onFailure(String errorInfo);
    }
}
