/*
 * Indexes trusted CA certificates by their subject name, so that a certificate's issuer can be
 * found and confirmed by its signature. The constructor groups the given certificates into sets
 * keyed by subject principal, keeping insertion order. findByIssuerAndSignature then looks up the
 * set for the certificate's issuer name and returns the first entry whose public key verifies the
 * certificate's signature. Equality and hash code both come from that map.
 */
package tls.trust;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;

public final class BasicTrustRootIndex implements TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> certsByIssuer;

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map certs = new LinkedHashMap();
        // Certificates with the same subject share one set, so two CAs under one name are both
        // tried later; an equal certificate given twice is stored once.
        for (X509Certificate it : caCerts) {
            X500Principal key = it.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(key, "caCert.subjectX500Principal");
            Object obj = certs.get(key);
            if (obj == null) {
                obj = new LinkedHashSet();
                certs.put(key, obj);
            }
            ((Set) obj).add(it);
        }
        this.certsByIssuer = certs;
    }

    @Override // okhttp3.internal.tls.TrustRootIndex
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        X500Principal issuer = cert.getIssuerX500Principal();
        Set<X509Certificate> set = this.certsByIssuer.get(issuer);
        // No CA has a subject equal to this issuer, so there is nothing to verify against.
        if (set == null) {
            return null;
        }
        Object found = null;
        for (Object candidate : set) {
            X509Certificate it = (X509Certificate) candidate;
            try {
                // verify throws when the signature does not match this key, and the catch moves on
                // to the next candidate; if none matches, found stays null and null is returned.
                cert.verify(it.getPublicKey());
                found = candidate;
                break;
            } catch (Exception e) {
            }
        }
        return (X509Certificate) found;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || ((other instanceof BasicTrustRootIndex) && Intrinsics.areEqual(((BasicTrustRootIndex) other).certsByIssuer, this.certsByIssuer));
    }

    @Override
    public int hashCode() {
        return this.certsByIssuer.hashCode();
    }
}
