/*
 * Builds an RLMDocumentDetails from a JSON reply whose "issue" object holds the document's
 * attributes plus optional "TOC" and "page" arrays. The attributes become the details object. The
 * TOC array becomes items with one level of attached children. Each page's attributes become an
 * RLMPage stamped with the document id. The page step reads that id from the details already
 * built, so the attributes must be bound first.
 */
package com.evmerix.web.serializers;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMDocumentDetails;
import com.evmerix.ds.realm.RLMPage;
import com.evmerix.ds.realm.RLMTOCItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmList;

import java.lang.reflect.Type;

public class DocumentDetailsSerializer implements JsonDeserializer<RLMDocumentDetails> {

    private RealmList<RLMPage> parsePagesFromJsonArray(JsonArray pagesjsonArray, String docid) {

        RealmList<RLMPage> pagesList = new RealmList<>();
        Gson gson = new Gson();

        for (JsonElement pageJsonElement : pagesjsonArray) {

            JsonObject jsonObject = pageJsonElement.getAsJsonObject();
            JsonObject pageObject = jsonObject.get("@attributes").getAsJsonObject();
            RLMPage page = gson.fromJson(pageObject, RLMPage.class);
            page.initLocalPaths();
            // Every page carries the owning document's id, taken from the details parsed earlier.
            page.setDocID(docid);
            pagesList.add(page);
        }
        return pagesList;
    }

    private RealmList<RLMTOCItem> parseTOCItemsFromJsonArray(JsonArray tocJsonArray) {

        RealmList<RLMTOCItem> tocItemsList = new RealmList<>();
        Gson gson = new Gson();

        for (JsonElement tocJsonElement : tocJsonArray) {

            AppConstants.longInfo("tocItem: " + tocJsonElement);
            final JsonObject jsonObject = tocJsonElement.getAsJsonObject();
            final RLMTOCItem tocItem = gson.fromJson(jsonObject, RLMTOCItem.class);

            final RealmList<RLMTOCItem> childItems = new RealmList<>();

            // Entries without a "children" key skip setChildren entirely.
            if (jsonObject.keySet().contains("children")) {

                // A "children" value that is not a JSON array makes getAsJsonArray throw, which
                // aborts the whole deserialization.
                final JsonArray childrenJsonArray = jsonObject.get("children").getAsJsonArray();

                if (childrenJsonArray != null) {
                    for (JsonElement jsonElement : childrenJsonArray) {

                        RLMTOCItem childTOCItem = gson.fromJson(jsonElement.getAsJsonObject(), RLMTOCItem.class);
                        childItems.add(childTOCItem);
                    }
                }

                tocItem.setChildren(childItems);
            }

            tocItemsList.add(tocItem);

        }
        return tocItemsList;
    }

    @Override
    public RLMDocumentDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        RLMDocumentDetails documentDetails = null;

        JsonObject jsonObject = json.getAsJsonObject();
        // The reply must have an "issue" object containing an "@attributes" object; a missing key
        // throws here rather than returning null.
        JsonObject issueObject = jsonObject.get("issue").getAsJsonObject();
        JsonObject documentAttributesObject = issueObject.get("@attributes").getAsJsonObject();

        AppConstants.longInfo("attributes: " + documentAttributesObject);

        if (documentAttributesObject != null) {
            final Gson gson = new Gson();
            documentDetails = gson.fromJson(documentAttributesObject, RLMDocumentDetails.class);

            AppConstants.longInfo("documentDetails: " + documentDetails);

            // Each optional section is checked by key first, so a reply lacking "TOC" or "page"
            // still yields details.
            if (issueObject.keySet().contains("TOC")) {

                JsonArray tocJsonArray = issueObject.get("TOC").getAsJsonArray();
                if (tocJsonArray != null) {
                    RealmList<RLMTOCItem> tocItemsFromJsonArray = parseTOCItemsFromJsonArray(tocJsonArray);
                    documentDetails.setTOCItems(tocItemsFromJsonArray);
                }
            }

            AppConstants.longInfo("documentDetails.toItems: " + documentDetails.getTOCItems());

            if (issueObject.keySet().contains("page")) {

                JsonArray pagesJsonArray = issueObject.get("page").getAsJsonArray();
                if (pagesJsonArray != null) {
                    // Pages take the document id bound from the attributes above, so this step
                    // must follow the Gson binding.
                    RealmList<RLMPage> pagesFromPageJsonArray = parsePagesFromJsonArray(pagesJsonArray, documentDetails.getDocumentID());
                    documentDetails.setPages(pagesFromPageJsonArray);
                    AppConstants.longInfo("documentDetails.pages: " + documentDetails.getPages().size());
                }
            }
        }
        return documentDetails;
    }
}
