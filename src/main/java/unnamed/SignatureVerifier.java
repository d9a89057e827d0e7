package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that store data was signed with the private half of the app's Base64 X.509 RSA public
 * key (SHA1withRSA, Base64 signature). Missing data, a key that can't be read or a bad signature
 * all count as not verified.
 */
public final class SignatureVerifier
{
    public static boolean verify(String base64PublicKey, String signedData, String signature)
    {
        // Null or empty input is refused before any key or signature work.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;

        try
        {
            // Bad Base64 throws IllegalArgumentException here, and the catch turns it into false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // A key that can't be read throws InvalidKeySpecException, which is a
            // GeneralSecurityException.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is checked as its UTF-8 bytes, so it must have been signed that way.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A signature that is well formed but doesn't match returns false rather than
            // throwing.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Logger.warn("Signature verification failed: " + e);
            return false;
        }
    }
}
