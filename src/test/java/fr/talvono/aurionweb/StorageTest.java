/*
 * Checks that the login dialog saves the credentials, that the password is stored encrypted and is
 * read back at the next start without a dialog, and that a changed ciphertext fails to decrypt.
 */
package fr.talvono.aurionweb;

import android.content.Context;

import fr.talvono.aurionweb.fragments.home.HomeFragment;
import fr.talvono.aurionweb.security.SecurityHelper;
import fr.talvono.aurionweb.security.SecurityManager;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * Credentials typed in the login dialog are stored encrypted and sign the user in at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void savedCredentialsAreEncryptedAndSignInAtNextStart() throws Exception {
        MainActivity first = Screens.startSignedIn();
        Map<String, ?> saved = first.getSharedPreferences("creds", Context.MODE_PRIVATE).getAll();
        assertEquals(Screens.USERNAME, saved.get("username"));
        // The stored value must not contain the plain password anywhere.
        assertFalse(saved.get("password").toString().contains(Screens.PASSWORD));

        // Clearing the in-memory credentials forces the next activity to read them back from the
        // preferences.
        SecurityManager.creds = null;
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitFor(() -> HomeFragment.AURIONURL.equals(Screens.loadedUrl(next)));
        assertEquals(Screens.PASSWORD, SecurityManager.creds.getPassword());
        // The saved pair signed in by itself, so no login dialog was shown.
        assertNull(Screens.dialog("Connexion"));
    }

    @Test
    public void alteredCiphertextIsRefused() throws Exception {
        // The keystore provider is registered before the helper is built, as on a device.
        stubs.AndroidKeyStore.install();
        SecurityHelper helper = SecurityManager.getSecurityHelper(RuntimeEnvironment.getApplication());
        String encrypted = helper.encrypt(Screens.PASSWORD);
        assertEquals(Screens.PASSWORD, helper.decrypt(encrypted));

        // The first character becomes 'A', or 'B' when it already is 'A', so the altered text
        // always differs from the original.
        String altered = (encrypted.charAt(0) == 'A' ? 'B' : 'A') + encrypted.substring(1);
        // Decrypting changed data must throw rather than return some other text.
        assertThrows(GeneralSecurityException.class, () -> helper.decrypt(altered));
    }
}
