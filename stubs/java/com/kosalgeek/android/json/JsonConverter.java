// Stand-in for the kosalgeek JsonConverter library, which no registry serves: hands on to Gson,
// which maps the JSON keys onto the public fields of the class.
package com.kosalgeek.android.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class JsonConverter<T> {

    public ArrayList<T> toArrayList(String jsonArray, Class<T> cls) {
        return new Gson().fromJson(jsonArray, TypeToken.getParameterized(ArrayList.class, cls).getType());
    }
}
