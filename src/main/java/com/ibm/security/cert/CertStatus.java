package com.ibm.security.cert;

/**
 * The OCSP status of one cert: 0 good, 1 revoked, 2 unknown.
 */
public class CertStatus {

    private final int status;

    CertStatus(int status) {
        // The value is not checked. OCSPChecker builds only 0, 1 or 2.
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
