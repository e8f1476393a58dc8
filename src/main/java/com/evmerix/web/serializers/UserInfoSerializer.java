/*
 * Binds the whole reply object straight into RLMUserInfo, with no unwrapping. A fresh Gson is used
 * because context.deserialize for this same type would route back into this deserializer.
 */
package com.evmerix.web.serializers;

import com.evmerix.ds.realm.RLMUserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class UserInfoSerializer implements JsonDeserializer<RLMUserInfo> {

    @Override
    public RLMUserInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject jsonObject = json.getAsJsonObject();
        return new Gson().fromJson(jsonObject, RLMUserInfo.class);
    }

}
