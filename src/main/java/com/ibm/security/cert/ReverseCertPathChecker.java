package com.ibm.security.cert;

import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathChecker;
import java.util.Set;

/**
 * The validator's own checkers run in reverse only, from the cert next to the anchor to the
 * target, and resolve their extensions by removing them from the unresolved set.
 */
abstract class ReverseCertPathChecker extends PKIXCertPathChecker {

    public void init(boolean forward) throws CertPathValidatorException {
        // Forward init fails at once, so a subclass only ever sees certs from the anchor side
        // toward the target.
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
    }

    public boolean isForwardCheckingSupported() {
        return false;
    }

    public Set<String> getSupportedExtensions() {
        // Null claims no extensions; each checker instead resolves its own by removing them.
        return null;
    }
}
