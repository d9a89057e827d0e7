/*
 * Signs a purchase JSON with one RSA key and checks SignatureVerifier.verify against a base64
 * public key. Only the matching key, the unchanged data and the real signature pass. A different
 * key, altered data, the key string "null" and an empty signature must all return false rather
 * than throw.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The purchase check: only data signed with the private half of the app's key is accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureVerifierTest {
    @Test
    public void acceptsOnlyDataSignedWithTheAppsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair store = generator.generateKeyPair();
        // A second pair whose public half must not verify the first pair's signature.
        KeyPair other = generator.generateKeyPair();
        String data = "{\"productId\":\"com.valteno.android.strike.lightning\",\"purchaseToken\":\"t\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // X.509-encoded public key in base64 with no line breaks, the form verify takes.
        String appKey = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(appKey, data, signature));
        assertFalse(SignatureVerifier.verify(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP), data, signature));
        // Changing only the purchase token breaks the signature.
        assertFalse(SignatureVerifier.verify(appKey, data.replace("\"t\"", "\"u\""), signature));
        assertFalse(SignatureVerifier.verify("null", data, signature));
        assertFalse(SignatureVerifier.verify(appKey, data, ""));
    }
}
