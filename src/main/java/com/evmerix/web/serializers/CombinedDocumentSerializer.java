/*
 * Turns a JSON reply into an RLMCombinedPDF by unwrapping its "library" object and binding that
 * object's fields with a plain Gson.
 */
package com.evmerix.web.serializers;

import com.evmerix.ds.realm.RLMCombinedPDF;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class CombinedDocumentSerializer implements JsonDeserializer<RLMCombinedPDF> {

    @Override
    public RLMCombinedPDF deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();
        // A reply without a "library" key gives null here, and the chained call throws.
        JsonObject combinedPDFObject = jsonObject.get("library").getAsJsonObject();
        return new Gson().fromJson(combinedPDFObject, RLMCombinedPDF.class);
    }
}
