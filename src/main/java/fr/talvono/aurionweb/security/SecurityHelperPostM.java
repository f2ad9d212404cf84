/*
 * Encrypts strings with an AES-GCM key kept in the Android Keystore under KEYSTORE_NAME. init
 * creates the key on first use, and the constructor calls init, so a new instance is ready to use.
 * encrypt returns the ciphertext and the IV as two Base64 parts joined by a colon, and decrypt
 * splits that text to rebuild the GCM parameters.
 */
package fr.talvono.aurionweb.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import static fr.talvono.aurionweb.security.SecurityManager.KEYSTORE_NAME;

@RequiresApi(api = Build.VERSION_CODES.M)
public class SecurityHelperPostM implements SecurityHelper {
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private KeyStore keyStore;

    public SecurityHelperPostM() throws GeneralSecurityException, IOException {
        init();
    }

    @Override
    public void init() throws GeneralSecurityException, IOException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // Randomized encryption is required, so the Keystore picks a fresh IV for each encryption
        // instead of accepting one from the caller.
        if(!keyStore.containsAlias(KEYSTORE_NAME)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build();
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        }
    }

    private Key getSecretKey() throws GeneralSecurityException {
        return keyStore.getKey(KEYSTORE_NAME, null);
    }

    @Override
    public String encrypt(String in) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), cipher.getParameters());
        // Line breaks from Base64.DEFAULT are stripped from the ciphertext part so the colon
        // separator follows it directly; the Base64 alphabet has no colon, which lets decrypt
        // split on it.
        return Base64.encodeToString(cipher.doFinal(in.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT).replace("\n", "") +
                ":" +
                Base64.encodeToString(cipher.getIV(), Base64.DEFAULT);
    }

    @Override
    public String decrypt(String in) throws GeneralSecurityException {
        String[] split = in.split(":");
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // The IV comes from after the colon and the tag length is fixed at 128 bits; a wrong key,
        // a wrong IV or altered ciphertext makes doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, Base64.decode(split[1], Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(split[0], Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
