package com.ibm.security.cert;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXRevocationChecker;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The checker that CertPathValidator.getRevocationChecker() hands out. It carries the caller's
 * options and responder URI; PKIXCertPathValidatorImpl reads them from the parameters.
 */
public class PKIXRevocationCheckerImpl extends PKIXRevocationChecker {

    public PKIXRevocationCheckerImpl() {
    }

    /**
     * Only reverse checking is offered, in line with isForwardCheckingSupported, so a forward init
     * fails at once.
     */
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("forward checking not supported");
        }
    }

    public boolean isForwardCheckingSupported() {
        return false;
    }

    public Set<String> getSupportedExtensions() {
        // Null claims no extensions, so this checker resolves none itself.
        return null;
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts) {
        // The validator itself runs OCSP and CRLs as this checker's settings direct.
    }

    /**
     * Nothing is soft-failed here, so the list is always empty.
     */
    public List<CertPathValidatorException> getSoftFailExceptions() {
        return Collections.emptyList();
    }
}
