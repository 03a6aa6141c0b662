/*
 * Wraps the private "myapp" preferences file to store a logged-in flag, a session id and a user
 * id, each written at once with a synchronous commit.
 */
package com.ralvolio.ralvolio_rental;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {

    SharedPreferences prefs;
    /**
     * One editor is created in the constructor and reused by every setter.
     */
    SharedPreferences.Editor editor;
    Context ctx;

    public Session(Context ctx) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences("myapp", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void setLoggedInStatus(boolean loggedIn){
        editor.putBoolean("loggedInMode",loggedIn);
        editor.commit();
    }

    public boolean isLoggedIn(){
        // Until the matching setter has run, this returns false and the getters below return "".
        return prefs.getBoolean("loggedInMode", false);
    }
    public void setSessionID(String sessionID){
        editor.putString("session_id",sessionID);
        editor.commit();
    }
    public void setUserID(String userId){
        editor.putString("user_id",userId);
        editor.commit();
    }
    public String getSessionID(){
        return prefs.getString("session_id","");
    }
    public String getUserID(){
        return prefs.getString("user_id","");
    }

}
