package com.ibm.security.cert;

/**
 * The cause of an OCSP failure when a cert of the path is revoked; such a failure is final.
 */
public class OCSPCertRevokedException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCSPCertRevokedException(String msg) {
        // The message names the revoked cert's subject.
        super(msg);
    }
}
