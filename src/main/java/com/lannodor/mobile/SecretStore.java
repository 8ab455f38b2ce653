/*
 * Small key-value store for the shell's credentials, kept in the app's private SharedPreferences
 * so that a stored value outlives the activity. An unset key reads as the empty string, and
 * clearAll removes every stored value at once.
 */
package com.lannodor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/** 本机凭据存储（应用私有 SharedPreferences）。 */
public class SecretStore {
    private final SharedPreferences prefs;

    public SecretStore(Context ctx) { prefs = ctx.getSharedPreferences("lannodor_secret", Context.MODE_PRIVATE); }

    public String get(String key) { return prefs.getString(key, ""); }
    public void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public void clearAll() { prefs.edit().clear().apply(); }
}
