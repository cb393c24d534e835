/*
 * Turns a string into the Base64 form of its RSA encryption with PKCS#1 padding under a public key
 * built from fixed constants, and reverses that with the matching private exponent. Because the
 * key never changes, a value written in one run can be decrypted in a later one. Both directions
 * log the exception and return an empty string on any failure, so an empty result can mean failure
 * as well as an empty plain text.
 */
package fenravo.fenravo;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the login and password kept in SharedPreferences. The key pair is fixed here, so a
 * value stored by one start of the app is read back by the next.
 */
public class RSA {
    private static final BigInteger MODULUS = new BigInteger(
            "bb48645276dbfd9c42516bf2bf05fdc7083732857d0bb200c4179d6c9739057957cccabc28e2583a5d50bac7fb692ba3c583fad3f81978a1cbb7414f5fb46516"
            + "fe5a592e8b1c82d0da7a8a3337c654b3a78a735604d92bb7863d3752f03e4cbe4d382098aa7069c3a230db985d74c3cb162359f7d8adb964bf7fea9e931424ff", 16);
    private static final BigInteger PUBLIC_EXPONENT = new BigInteger("10001", 16);
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger(
            "442ce12047d66366eb995a337ea83eaea265fd852c75027256efc5c5cef2d9f4472aecae3c2fd13045e1ea6c7c2fd7cc014dbf14449f791364e62be72a0eb031"
            + "6382591ee43b2e9fd4679fcd09c8bd55b372af021113ce40530e152034fa31c99680f3b0c5b894c61bb9cbd17a2f5f24d32362073e4b9146710c213574e1be21", 16);
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * The plain text's UTF-8 bytes must fit one block: PKCS#1 padding allows the modulus length in
     * bytes less 11. Longer input ends in the catch and gives "".
     */
    public String Encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(false));
            // NO_WRAP keeps the Base64 on one line, and Decrypt reads it back with the same flag.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("RSA", "encrypt failed: " + e);
            return "";
        }
    }

    /**
     * Expects exactly what Encrypt produced. Text that isn't such Base64, or a block made under
     * another key, fails in doFinal or decode and yields "".
     */
    public String Decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(true));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Log.d("RSA", "decrypt failed: " + e);
            return "";
        }
    }

    /**
     * Both keys share the modulus and are rebuilt from their specs on every call. priv selects the
     * private exponent for Decrypt; otherwise the public exponent 0x10001, which is 65537, is used
     * for Encrypt.
     */
    private Key key(boolean priv) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (priv)
            return factory.generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT));
        return factory.generatePublic(new RSAPublicKeySpec(MODULUS, PUBLIC_EXPONENT));
    }
}
