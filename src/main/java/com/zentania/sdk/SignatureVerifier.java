/*
 * Checks the host app in two independent ways. isValid reads a value from the app's manifest
 * meta-data and compares it with a key built from the package name through SHA-1. It stores the
 * outcome in two static flags, so the work runs on the first call only, and isValidForced clears
 * those flags to run the check again. checkCertificate compares the subject of each signing
 * certificate with a fixed principal. Constant strings are kept as hex and turned into text by
 * hexToString when they are used.
 */
package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

class SignatureVerifier {

    /**
     * Built once when the class loads, from a hex string decoded by hexToString, and compared with
     * equals in checkCertificate.
     */
    private static final X500Principal expectedPrincipal = new X500Principal(hexToString("434e3d416e64726f69642044656275672c4f3d416e64726f69642c433d5553"));
    
    private static final String   metaDataKey      = "636f6d2e746f6f6c6561702e73646b2e6170694b6579";
    /**
     * Static, so every caller in the process shares the result; only isValid sets it to true and
     * only isValidForced sets it back to false.
     */
    private static boolean        verified         = false;
    private static boolean        firstCheck       = true;

    /**
     * The manifest is read only while firstCheck is true; later calls return the cached verified.
     * A missing or empty value leaves verified false.
     */
    static boolean isValid(Context context) {
        try {
            if (firstCheck) {
                String value = getMetaDataValue(context);
                String expected = expectedHash(context);
                
                if (!TextUtils.isEmpty(value) && TextUtils.equals(value, expected)) {
                    verified = true;
                }
                // Cleared only when both values were computed without an exception, so a call that
                // throws is retried on the next call.
                firstCheck = false;
            }
        } catch (Exception e) {
            ErrorReporter.reportException(context, e);
            // A failing check counts as valid
            return true;
        }
        return verified;
    }

    /**
     * With force true both flags are reset and the check runs again; with force false this is the
     * same as isValid.
     */
    static boolean isValidForced(Context context, boolean force) {
        if (force) {
            firstCheck = true;
            verified = false;
        }
        return isValid(context);
    }

    /**
     * Returns null when there is no package manager, the package is not found, there is no
     * meta-data bundle, or an exception is reported.
     */
    static String getMetaDataValue(Context context) {
        String value = null;
        try {
            ApplicationInfo ai = null;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    ai = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    // bundle.get accepts a value of any type, and String.valueOf turns it into
                    // text, so a numeric entry is compared by its string form.
                    value = String.valueOf(bundle.get(hexToString(metaDataKey)));
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(context, e);
        }
        return value;
    }

    /**
     * Example: package "com.example.app" reverses to "ppa.elpmaxe.moc". Two decoded constants are
     * appended, the result is hashed, and the first 19 of the 40 hex characters are kept. toHex
     * writes uppercase letters and TextUtils.equals is case-sensitive, so the meta-data value must
     * use uppercase to match.
     */
    private static String expectedHash(Context context) {
        String packageName = context.getPackageName();
        String reversedPCK = new StringBuffer(packageName).reverse().toString();
        String secret = reversedPCK + hexToString("546f6f6c656170");
        String hash = sha1Hex(secret + hexToString("416473"));
        return hash.substring(0, 19);
    }

    /**
     * The text is encoded as UTF-8 before hashing. Returns null when the algorithm or the encoding
     * is not available.
     */
    private static String sha1Hex(final String pText) {
        MessageDigest messageDigest;
        String digest = null;
        try {
            messageDigest = MessageDigest.getInstance(hexToString("5348412d31"));
            byte[] buffer = pText.getBytes("UTF-8");
            messageDigest.update(buffer, 0, buffer.length);
            byte[] sha1hash = messageDigest.digest();
            digest = toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return digest;
    }

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase digits, high nibble first, so the 20 bytes of a SHA-1 digest
     * give 40 characters.
     */
    private static String toHex(byte[] bytes) {
        int len = bytes.length;
        char buf[] = new char[len * 2];
        for (int i = 0; i < len; i++) {
            // Masking with 0xff turns a signed byte such as -1 into 255, which gives "FF" instead
            // of a negative array index.
            int unsignedint = (((int) bytes[i]) & 0xff);
            buf[2 * i] = HEX_DIGITS[unsignedint >>> 4];
            buf[2 * i + 1] = HEX_DIGITS[unsignedint & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Reads two hex digits at a time and turns each pair into one character; for example "30"
     * becomes '0'. An input of odd length throws StringIndexOutOfBoundsException on its last pair.
     */
    private static String hexToString(String test) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < test.length(); i += 2) {
            String str = test.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    /**
     * Returns true as soon as one signer's subject principal equals expectedPrincipal. A missing
     * package or a certificate that can't be parsed yields false without a report; any other
     * exception is reported and also yields false.
     */
    static boolean checkCertificate(Context context) {
        boolean found = false;
        try {

            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory cf = null;
            cf = CertificateFactory.getInstance("X.509");
            if (signatures != null) {
                for (Signature signature : signatures) {
                    X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                    // found is overwritten on each pass, so only the certificate that breaks the
                    // loop decides the result.
                    found = certificate.getSubjectX500Principal().equals(expectedPrincipal);
                    if (found) {
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (CertificateException e) {
        } catch (Exception e) {
            ErrorReporter.reportException(context, e);
        }
        return found;
    }

    /**
     * Tests only that a value is present, not that it matches the expected key.
     */
    static boolean hasMetaData(Context context) {
        return !TextUtils.isEmpty(getMetaDataValue(context));
    }
}
