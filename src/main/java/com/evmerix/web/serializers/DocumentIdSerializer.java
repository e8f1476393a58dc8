/*
 * Extracts only the "docid" string from a JSON object reply and discards every other field; a
 * reply lacking "docid" throws, because get returns null.
 */
package com.evmerix.web.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DocumentIdSerializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();

        return jsonObject.get("docid").getAsString();
    }
}
