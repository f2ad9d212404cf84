/*
 * Encrypts strings for releases before M with two keys. An RSA pair generated in the Android
 * Keystore under KEYSTORE_NAME wraps a random 128-bit AES key, which is stored Base64-encoded in
 * the private preferences file secstore under ENCRYPT_KEY. init creates each piece only when it is
 * missing. Every encrypt and decrypt then unwraps the AES key with the RSA private key and runs
 * AES in ECB mode through the BC provider. The constructor stores the context before calling init,
 * because init needs it.
 */
package fr.talvono.aurionweb.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import static fr.talvono.aurionweb.security.SecurityManager.ENCRYPT_KEY;
import static fr.talvono.aurionweb.security.SecurityManager.KEYSTORE_NAME;

public class SecurityHelperPreM implements SecurityHelper {

    private static final String AES_MODE = "AES/ECB/PKCS7Padding";
    private static final String AndroidKeyStore = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private KeyStore keyStore;
    /**
     * Set by the constructor and used for the key pair spec and for every read of the preferences
     * file.
     */
    private Context context;

    @Override
    public void init() throws GeneralSecurityException, IOException {
        keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);

        if(!keyStore.containsAlias(KEYSTORE_NAME)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The pair's self-signed certificate is valid from now until sixty years later.
            end.add(Calendar.YEAR, 60); // 60 years

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEYSTORE_NAME)
                    .setSubject(new X500Principal("CN="+KEYSTORE_NAME))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
        }

        // Generating an AES key encrypted with the RSA key
        SharedPreferences sharedPreferences = context.getSharedPreferences("secstore", Context.MODE_PRIVATE);
        // The stored AES key can only be read with the RSA pair that wrapped it; it is written
        // once and reused by every later call.
        if(sharedPreferences.getString(ENCRYPT_KEY, null) == null) {
            byte[] AESkey = new byte[16]; // 128-bit AES
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(AESkey);

            String encryptedKey = Base64.encodeToString(rsaEncrypt(AESkey), Base64.DEFAULT);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(ENCRYPT_KEY, encryptedKey);
            // apply writes to disk in the background, but the new value is visible to getSecretKey
            // straight away.
            editor.apply();
        }
    }

    private byte[] rsaEncrypt(byte[] aes) throws GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_NAME, null);

        Cipher c = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL"); // Using AndroidOpenSSL as provider
        // Only the public key from the pair's certificate is needed to wrap; rsaDecrypt uses the
        // private key to unwrap.
        c.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, c);
        cipherOutputStream.write(aes);
        // Closing the stream runs the final cipher step; the RSA output is only in outputStream
        // after this call.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    private byte[] rsaDecrypt(byte[] aes) throws GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_NAME, null);
        Cipher c = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL"); // Using AndroidOpenSSL as provider
        c.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        CipherInputStream inputStream = new CipherInputStream(new ByteArrayInputStream(aes), c);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // Reads one byte at a time until -1; for the key written by init this collects 16 bytes
        // before copying them into an array.
        while ((nextByte = inputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }

    private Key getSecretKey(Context context) throws GeneralSecurityException, IOException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("secstore", Context.MODE_PRIVATE);
        String key = sharedPreferences.getString(ENCRYPT_KEY, null);
        // Fails with InvalidKeyException if init never stored a key in this preferences file.
        if(key == null)
            throw new InvalidKeyException("Impossible de trouver la clé AES sauvegardée !");

        byte[] aes = rsaDecrypt(Base64.decode(key, Base64.DEFAULT));
        return new SecretKeySpec(aes, "AES");
    }

    public SecurityHelperPreM(Context context) throws GeneralSecurityException, IOException {
        this.context = context;
        init();
    }

    @Override
    public String encrypt(String in) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(AES_MODE, "BC");
        // The AES key is unwrapped from preferences on every call; ECB uses no IV, so the output
        // is the Base64 ciphertext alone.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
        return Base64.encodeToString(cipher.doFinal(in.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    @Override
    public String decrypt(String in) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(AES_MODE, "BC");
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
        return new String(cipher.doFinal(Base64.decode(in, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
