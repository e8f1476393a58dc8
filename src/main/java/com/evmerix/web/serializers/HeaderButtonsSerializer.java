/*
 * Reads a local JSON file and groups header button definitions by locale. Each key under
 * buttons.locales maps to the list of HeaderButtonModel objects bound from that key's array. The
 * file is read whole into a string and parsed with JsonParser, and the resulting map is wrapped in
 * a HeaderModel.
 */
package com.evmerix.web.serializers;

import android.util.JsonReader;

import com.evmerix.ds.HeaderButtonModel;
import com.evmerix.ds.HeaderModel;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HeaderButtonsSerializer {

    /**
     * Returns null when opening or reading the file fails with an IOException; a missing "buttons"
     * or "locales" key, or a locale value that is not an array, throws instead.
     */
    public HeaderModel getModelFrom(String filePath) {
        Gson gson = new Gson();
        JsonReader reader = null;
        try {
            // Opening the file here makes a missing file throw FileNotFoundException, which the
            // catch turns into a null result; the reader is closed straight away.
            reader = new JsonReader(new FileReader(filePath));
            reader.close();

            HashMap<String, ArrayList<HeaderButtonModel>> map = new HashMap<>();

            JsonObject obj = JsonParser.parseString(loadJSONFromLocalPath(filePath)).getAsJsonObject();
            JsonObject buttons = obj.get("buttons").getAsJsonObject();
            JsonObject locales = buttons.get("locales").getAsJsonObject();

            Set<Map.Entry<String, JsonElement>> entrySet = locales.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();
                System.out.println(entry.getKey());
                System.out.println(entry.getValue());

                JsonArray val = entry.getValue().getAsJsonArray();
                ArrayList<HeaderButtonModel> values = new ArrayList<>();
                for (JsonElement je : val) {

                    HeaderButtonModel m = gson.fromJson(je, HeaderButtonModel.class);
                    // Null elements bind to null and are left out, so a locale's list can be
                    // shorter than its array.
                    if (m != null) {
                        values.add(m);
                    }
                }
                // A locale keeps its entry even when its array is empty.
                map.put(key, values);
            }
            HeaderModel model = new HeaderModel();
            model.buttonsByLocale = map;
            return model;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the file as UTF-8 into a string, or returns null on an IOException; the buffer is
     * sized from available() and filled by a single read call.
     */
    public String loadJSONFromLocalPath(String filePath) {
        String json;

        try {
            InputStream is = new FileInputStream(filePath);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
