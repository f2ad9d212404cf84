/*
 * Small static helpers: removing accents from text, loading the two bundled X.509 certificates
 * from raw resources, and formatting a byte count as a readable size.
 */
package fr.talvono.aurionweb;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Locale;

public class Utils {

    /**
     * Retire les accents d'un texte ("Résultat" devient "Resultat")
     */
    public static String stripAccents(String s) {
        // NFD splits an accented letter into its base letter plus a combining mark, and \p{M}
        // removes those marks.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static X509Certificate getCasCert(Context ctx) throws CertificateException {
        return readCert(ctx, R.raw.cas_cert);
    }

    public static X509Certificate getAurionCert(Context ctx) throws CertificateException {
        return readCert(ctx, R.raw.aurion_cert);
    }

    private static X509Certificate readCert(Context ctx, int res) throws CertificateException {
        try (InputStream in = ctx.getResources().openRawResource(res)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException e) {
            // The stream error is wrapped so that callers handle a single exception type.
            throw new CertificateException(e);
        }
    }

    /**
     * Taille lisible en octets, Ko, Mo ou Go (base 1024)
     */
    public static String bytesToString(long bytes) {
        if (bytes < 1024)
            return bytes + " o";
        String[] units = {"Ko", "Mo", "Go"};
        double value = bytes;
        int unit = -1;
        // The loop stops at Go, so larger sizes stay in Go. For example, 20000 bytes gives 19.53
        // Ko, shown as "19,5 Ko" with the French decimal comma, and 2^41 bytes gives "2048,0 Go".
        // Since bytes is at least 1024 here, the loop runs at least once and unit is never -1.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.FRANCE, "%.1f %s", value, units[unit]);
    }
}
