/*
 * Parses a page's link data into a map of two RealmLists: "links" holds RLMLink items and "videos"
 * holds RLMVideoLink items. The data may be wrapped in a "links" object or sit at the top level.
 * Either way, both the "link" and "video" arrays must be present, and each element's "@attributes"
 * object is what Gson binds.
 */
package com.evmerix.web.serializers;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.realm.RLMLink;
import com.evmerix.ds.realm.RLMVideoLink;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmList;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PageLinksSerializer implements JsonDeserializer<Map<String, RealmList>> {

    @Override
    public Map<String, RealmList> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();
        // For example, {"links":{"link":[...],"video":[...]}} uses the inner object; otherwise the
        // top-level object must hold both arrays itself.
        if (jsonObject.has("links")) {
            jsonObject = jsonObject.get("links").getAsJsonObject();
        }
        JsonArray linksParent = jsonObject.get("link").getAsJsonArray();
        JsonArray videosParent = jsonObject.get("video").getAsJsonArray();
        RealmList<RLMLink> allLinks = new RealmList<>();
        Gson gson = new Gson();

        for (JsonElement linkElement : linksParent) {

            JsonObject linkJsonObject = linkElement.getAsJsonObject();
            JsonObject attributesObject = linkJsonObject.get("@attributes").getAsJsonObject();

            AppConstants.longInfo("linkJsonObject: " + linkJsonObject);
            RLMLink link = gson.fromJson(attributesObject, RLMLink.class);
            // Elements that bind to null are skipped, so the list can be shorter than the array.
            if (link != null) {
                allLinks.add(link);
            }
        }

        AppConstants.longInfo("allLinksvideos: " + videosParent.size());

        RealmList<RLMVideoLink> allVideos = new RealmList<>();

        for (JsonElement videoElement : videosParent) {
            JsonObject videoJsonObject = videoElement.getAsJsonObject();
            JsonObject attributesObject = videoJsonObject.get("@attributes").getAsJsonObject();
            RLMVideoLink link = gson.fromJson(attributesObject, RLMVideoLink.class);
            // Null bindings are skipped here too, so the video count can fall below the array size
            // logged above.
            if (link != null) {
                allVideos.add(link);
            }
        }

        // The values are raw RealmLists, so callers pick a list by key and cast it to its element
        // type.
        Map<String, RealmList> map = new HashMap<>();
        map.put("videos", allVideos);
        map.put("links", allLinks);
        return map;
    }
}
