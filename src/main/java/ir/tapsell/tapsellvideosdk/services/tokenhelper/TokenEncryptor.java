package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with a date or time for the token protocol: AES under a key hashed from the
 * key and the passphrase, Base64 out.
 */
public class TokenEncryptor {
    private final String key;
    private final String passphrase;

    public TokenEncryptor(String key, String passphrase) {
        this.key = key;
        this.passphrase = passphrase;
    }

    public String encrypt(Date date, String text, int validitySeconds) throws Exception {
        return encrypt(text + ":" + date.getTime() + ":" + validitySeconds);
    }

    public String encrypt(String text, long time) throws Exception {
        return encrypt(text + ":" + time);
    }

    private String encrypt(String plain) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((key + passphrase).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
