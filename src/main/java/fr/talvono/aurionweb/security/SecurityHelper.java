/*
 * Contract for string encryption: init prepares key material, encrypt turns text into a storable
 * string, and decrypt reverses it.
 */
package fr.talvono.aurionweb.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface SecurityHelper {
    void init() throws GeneralSecurityException, IOException;
    String encrypt(String in) throws GeneralSecurityException, IOException;
    String decrypt(String in) throws GeneralSecurityException, IOException;
}
