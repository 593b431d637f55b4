/*
 * Exercises SignatureVerifier.verify with RSA key pairs generated fresh for each test. A
 * SHA1withRSA signature over the exact JSON under the matching public key passes. Changed JSON, a
 * signature from another key, text that is not base64, an empty signature, or a key string that
 * does not parse as a key each give false rather than an exception.
 */
package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private static final String JSON = "{\"productId\":\"premium\",\"purchaseToken\":\"t1\"}";

    /**
     * Signs the UTF-8 bytes of the data with the pair's private key and returns the signature
     * base64-encoded, the form verify takes as its third argument.
     */
    private static String sign(KeyPair pair, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(pair.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void acceptsOnlyTheKeysOwnSignatureOverTheSameJson() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        KeyPair other = gen.generateKeyPair();
        // The public key is passed as base64 of its standard encoded form, the bytes getEncoded
        // returns.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String signature = sign(pair, JSON);

        assertTrue(SignatureVerifier.verify(key, JSON, signature));
        assertFalse(SignatureVerifier.verify(key, JSON.replace("t1", "t2"), signature));
        assertFalse(SignatureVerifier.verify(key, JSON, sign(other, JSON)));
        assertFalse(SignatureVerifier.verify(key, JSON, "not base64 !"));
        assertFalse(SignatureVerifier.verify(key, JSON, ""));
    }

    @Test
    public void aKeyThatIsNotOneRefusesEverySignature() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Valid base64 whose decoded bytes are not a key, checked alongside a string that is not
        // base64 at all.
        String garbage = Base64.getEncoder().encodeToString("no key here".getBytes(StandardCharsets.UTF_8));
        assertFalse(SignatureVerifier.verify(garbage, JSON, sign(pair, JSON)));
        assertFalse(SignatureVerifier.verify("%%%", JSON, sign(pair, JSON)));
    }
}
