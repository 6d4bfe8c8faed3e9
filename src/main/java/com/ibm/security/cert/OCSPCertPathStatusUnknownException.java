package com.ibm.security.cert;

import java.security.cert.X509Certificate;

/**
 * The cause of an OCSP failure when some certs have no status or an unknown one. The statuses
 * are indexed like the path, so those certs alone can be rechecked with CRLs.
 */
public class OCSPCertPathStatusUnknownException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * statuses[i] belongs to certs[i]. A null entry means no status could be had for that cert.
     */
    private final CertStatus[] statuses;
    private final X509Certificate[] certs;

    public OCSPCertPathStatusUnknownException(CertStatus[] statuses, X509Certificate[] certs) {
        super("OCSP revocation status unknown");
        this.statuses = statuses;
        this.certs = certs;
    }

    public CertStatus[] getStatuses() {
        return statuses;
    }

    public X509Certificate[] getCertificates() {
        return certs;
    }
}
