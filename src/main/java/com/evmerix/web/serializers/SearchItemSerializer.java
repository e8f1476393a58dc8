/*
 * Turns a search reply into a list of SearchItem by walking document.searchresults.item and
 * binding each element with Gson. A JSON null in place of searchresults gives an empty list
 * instead of failing.
 */
package com.evmerix.web.serializers;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.SearchItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SearchItemSerializer implements JsonDeserializer<ArrayList<SearchItem>> {

    @Override
    public ArrayList<SearchItem> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        final ArrayList<SearchItem> list = new ArrayList<>();

        JsonObject jsonObject = json.getAsJsonObject();
        AppConstants.longInfo("jsonObject" + jsonObject);

        JsonObject document = jsonObject.get("document").getAsJsonObject();
        AppConstants.longInfo("document" + document);
        // Only an explicit JSON null is handled here; if the key is absent, get returns null and
        // this call throws.
        if (document.get("searchresults").isJsonNull()) {
            return list;
        }
        JsonObject searchresults = document.get("searchresults").getAsJsonObject();
        AppConstants.longInfo("searchresults" + searchresults);

        // "item" must be an array; a single object in its place makes getAsJsonArray throw.
        JsonArray itemJsonArray = searchresults.get("item").getAsJsonArray();
        SearchItem searchItem;
        Gson gson = new Gson();

        for (JsonElement jsonElement : itemJsonArray) {

            searchItem = gson.fromJson(jsonElement.getAsJsonObject(), SearchItem.class);
            // Null elements are skipped, so the list keeps only the items Gson could bind.
            if (searchItem != null) {
                list.add(searchItem);
            }

        }
        return list;
    }
}
