package com.ibm.security.cert;

import java.security.Provider;

/**
 * The provider whose one service is the PKIX CertPathValidator, so that
 * CertPathValidator.getInstance("PKIX", provider) reaches PKIXCertPathValidatorImpl.
 */
public final class CertPathProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CertPathProvider() {
        super("CertPathProvider", 1.0, "PKIX CertPathValidator");
        // The class is named by string, so this must match the implementation's package and class
        // name exactly.
        put("CertPathValidator.PKIX", "com.ibm.security.cert.PKIXCertPathValidatorImpl");
    }
}
