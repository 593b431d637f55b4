/*
 * Declares a clean step for a certificate chain that takes the list and a string, plus a Companion
 * whose create checks trustManager with k_2.e and returns what c builds on the object from
 * m_2.a.g().
 */
package tls.trust;

import e3.g_2;
import e3.k_2;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import z3.m_2;

public abstract class CertificateChainCleaner {
    public static final Factory Companion = new Factory(null);

    public abstract List<Certificate> clean(List<? extends Certificate> list, String str);

    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(g_2 defaultConstructorMarker) {
            this();
        }

        public final CertificateChainCleaner create(X509TrustManager trustManager) {
            k_2.e(trustManager, "trustManager");
            m_2 platform = m_2.a.g();
            return platform.c(trustManager);
        }
    }
}
