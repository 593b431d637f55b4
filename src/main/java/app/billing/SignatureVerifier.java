package app.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Play purchase: the signature is SHA1withRSA over the purchase JSON, made with the key
 * whose public half is the app's base64 X.509 licence key. Anything that does not parse fails.
 */
final class SignatureVerifier {
    private SignatureVerifier() {}

    static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null || signature.isEmpty())
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
