/*
 * Stores and reads string values in a private preferences file whose name the caller supplies, and
 * returns "" for any key never saved.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.content.SharedPreferences;

public class ValuesManager {

    Context ctx;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public ValuesManager(Context ctx, String sharedFileName) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences(sharedFileName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void saveSharedPreferences(String key, String val) {
        editor.putString(key, val);
        // apply writes asynchronously while deleteSharedPreferences uses a blocking commit; either
        // way, a read right after sees the new value in memory.
        editor.apply();
    }

    public void deleteSharedPreferences(String key){
        editor.remove(key);
        editor.commit();
    }

    public String retrieveSharedPreferences(String key) {
        return  prefs.getString(key, "");
    }


}
