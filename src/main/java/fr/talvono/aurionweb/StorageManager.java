/*
 * Stores one username and password pair in the private "creds" preferences. The password goes
 * through the security helper's encrypt on save and its decrypt on load. A single shared instance
 * is created on first use.
 */
package fr.talvono.aurionweb;

import android.content.Context;
import android.content.SharedPreferences;

import fr.talvono.aurionweb.aurionweb.AurionCred;
import fr.talvono.aurionweb.security.SecurityManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Keeps the credentials in the shared preferences, the password encrypted by the security helper.
 */
public class StorageManager {
    private static final String PREFS_NAME = "creds";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static StorageManager instance;

    /**
     * @return les identifiants sauvegardés, ou null si rien n'est sauvegardé
     */
    public AurionCred getCreds(Context context) throws GeneralSecurityException, IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String username = prefs.getString(USERNAME_KEY, null);
        String password = prefs.getString(PASSWORD_KEY, null);
        // If either key is missing, the pair counts as unsaved and null is returned rather than
        // half the credentials.
        if (username == null || password == null)
            return null;
        // Decryption errors, such as a changed ciphertext, reach the caller as exceptions rather
        // than as a null.
        return new AurionCred(username, SecurityManager.getSecurityHelper(context).decrypt(password));
    }

    public void saveCreds(Context context, AurionCred cred) throws GeneralSecurityException, IOException {
        // Encrypting first means nothing is written when encryption throws; apply() then saves in
        // the background without blocking the caller.
        String password = SecurityManager.getSecurityHelper(context).encrypt(cred.getPassword());
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(USERNAME_KEY, cred.getUsername())
                .putString(PASSWORD_KEY, password)
                .apply();
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }
}
