/*
 * Keeps the signed-in user's token and profile fields as strings in the app's default shared
 * preferences, so every Credential instance reads and writes the same stored values. The
 * LoginResponse constructor saves a login result field by field. Getters return an empty string
 * for anything never saved, which validToken treats as signed out. forget and copyFrom touch only
 * the token and client entries, leaving name, email, avatar and id as they were.
 */
package com.quaralix.quaralix.support;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.models.LoginResponse;

public class Credential
{
    private SharedPreferences mSharedPrefs;

    public Credential() {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getContext());
    }

    /**
     * Stores person.id under both the "client" and "clientId" keys; each setter commits on its
     * own, so the fields are written one at a time rather than as one unit.
     */
    public Credential(LoginResponse loginResponse) {
        this();
        setToken(loginResponse.token);
        setClient(loginResponse.person.id);
        setName(loginResponse.person.name);
        setEmail(loginResponse.person.email);
        setAvatar(loginResponse.person.avatar);
        setId(loginResponse.person.id);
    }

    /**
     * Every setter follows this pattern: a fresh editor, one key, and a synchronous commit whose
     * boolean says whether the write persisted.
     */
    public boolean setAvatar(String clientAvatar) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("avatar", clientAvatar);
        return editor.commit();
    }

    public boolean setId(String clientId) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("clientId", clientId);
        return editor.commit();
    }

    public boolean setEmail(String clientEmail) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("email", clientEmail);
        return editor.commit();
    }

    public boolean setName(String clientName) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("name", clientName);
        return editor.commit();
    }

    public String getClientId() {
        return mSharedPrefs.getString("clientId", "");
    }

    public String getAvatar() {
        return mSharedPrefs.getString("avatar", "");
    }

    public String getToken() {
        return mSharedPrefs.getString("token", "");
    }

    public String getClientEmail() {
        return mSharedPrefs.getString("email", "");
    }

    public String getClientName() {
        return mSharedPrefs.getString("name", "");
    }

    public boolean setToken(String token) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("token", token);
        return editor.commit();
    }

    public boolean validToken() {
        // An empty string is both the default for a missing token and what forget writes, so
        // either case counts as invalid.
        return !getToken().equals("");
    }

    public boolean setClient(String client) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("client", client);
        return editor.commit();
    }

    public String getClient() {
        return mSharedPrefs.getString("client", "");
    }

    public void forget() {
        setToken("");
        setClient("");
    }

    public void copyFrom(Credential newCredential) {
        setToken(newCredential.getToken());
        setClient(newCredential.getClient());
    }
}
