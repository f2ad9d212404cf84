/*
 * Holds the process-wide credentials and the encryption helper as static state. loadSavedCreds
 * fills creds from StorageManager and falls back to an empty AurionCred, so creds is non-null
 * afterwards. getSecurityHelper builds the helper for the running API level once and caches it.
 */
package fr.talvono.aurionweb.security;

import android.content.Context;
import android.os.Build;

import fr.talvono.aurionweb.StorageManager;
import fr.talvono.aurionweb.aurionweb.AurionCred;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurityManager {
    public static final String KEYSTORE_NAME = "NitAurionWeb";
    public static final String ENCRYPT_KEY = "aesKey";

    public static AurionCred creds;
    private static SecurityHelper secHelp;

    public static void loadSavedCreds(Context context) throws GeneralSecurityException, IOException {
        creds = StorageManager.getInstance().getCreds(context);
        if(creds == null)
            creds = new AurionCred();
    }

    public static SecurityHelper getSecurityHelper(Context ctx) throws GeneralSecurityException, IOException {
        if(secHelp == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ctx is used only on the first call and only below M; later calls return the
                // cached helper whatever context is passed.
                secHelp = new SecurityHelperPostM();
            } else {
                secHelp = new SecurityHelperPreM(ctx);
            }
        }
        return secHelp;
    }
}
