/*
 * Unwraps archive.@attributes from the settings reply and binds those attributes into Settings
 * with a plain Gson, so any fields outside the attribute object are ignored.
 */
package com.evmerix.web.serializers;

import com.evmerix.ds.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class SettingsSerializer implements JsonDeserializer<Settings> {

    @Override
    public Settings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();

        JsonObject archiveObject = jsonObject.get("archive").getAsJsonObject();
        // Both "archive" and its "@attributes" are required; if either is missing, the chained
        // call throws.
        JsonObject attributesObject = archiveObject.get("@attributes").getAsJsonObject();

        return new Gson().fromJson(attributesObject, Settings.class);

    }
}
