/*
 * Wraps a private SharedPreferences file named prefs.db. Missing keys read as "", false or 0, and
 * the setters save asynchronously through apply.
 */
package com.lanrebex.services;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsService
{
    private String preferencesDb = "prefs.db";
    private SharedPreferences preferences;

    public SettingsService(Context context)
    {
        preferences = context.getSharedPreferences(preferencesDb, Context.MODE_PRIVATE);
    }

    public String getString(String name)
    {
        return preferences.getString(name, "");
    }

    public void setString(String name, String value)
    {
        SharedPreferences.Editor myEdit = preferences.edit();
        myEdit.putString(name, value);
        myEdit.apply();
    }

    public boolean getBoolean(String name)
    {
        return preferences.getBoolean(name, false);
    }

    public void setBoolean(String name, boolean object)
    {
        preferences.edit().putBoolean(name, object).apply();
    }

    /**
     * Reads a float and truncates it toward zero, so 2.9f gives 2; a key stored as another type
     * throws ClassCastException.
     */
    public int getNumber(String name)
    {
        return (int) preferences.getFloat(name, 0);
    }
}
