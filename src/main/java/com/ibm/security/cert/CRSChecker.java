/*
 * Checks each cert of the path against the CRLs that the CertStores return for its issuer. A CRL
 * counts only when it verifies with the issuer's key. For the cert next to the anchor that key is
 * the anchor's, and for any other cert it is the public key of the cert just above it in the path.
 * A cert is revoked when a verified CRL lists it with a revocation date not after the validation
 * date. When no CRL verifies, the path fails only if failIfUndetermined is set. With onlyEndEntity
 * the position still advances for every cert, but only the target is looked up.
 */
package com.ibm.security.cert;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * CRL revocation checking. The checker walks the path by position as its callers do: init puts
 * it at the cert next to the anchor, each check steps one toward the target, and after the
 * target it starts again, since a recheck after OCSP walks the whole path anew.
 */
class CRSChecker extends ReverseCertPathChecker {

    private final CertPath cp;
    private final List certs;
    private final List certStores;
    private final boolean requireCurrentCRL;
    private final boolean onlyEndEntity;
    private final Set trustAnchors;
    private final Date date;
    private final boolean failIfUndetermined;
    private final String sigProvider;
    /**
     * Position of the cert that the next check call receives, with the target at 0.
     */
    private int index;

    // params stays as passed: the other arguments give all that the check needs
    CRSChecker(CertPath cp, List certStores, boolean requireCurrentCRL, boolean onlyEndEntity,
            Set trustAnchors, Date date, boolean failIfUndetermined, String sigProvider,
            PKIXParameters params) {
        this.cp = cp;
        this.certs = cp.getCertificates();
        this.certStores = certStores;
        this.requireCurrentCRL = requireCurrentCRL;
        this.onlyEndEntity = onlyEndEntity;
        this.trustAnchors = trustAnchors;
        this.date = date;
        this.failIfUndetermined = failIfUndetermined;
        this.sigProvider = sigProvider;
    }

    public void init(boolean forward) throws CertPathValidatorException {
        super.init(forward);
        index = certs.size() - 1;
    }

    /** Steps past a cert whose status the caller has already. */
    void check() {
        // Wraps from 0 back to the top: with three certs the positions run 2, 1, 0, 2 and so on.
        index = index == 0 ? certs.size() - 1 : index - 1;
    }

    public void check(Certificate c, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        // The position is read before the step, so it belongs to the given cert. The step happens
        // even when this cert is skipped, which keeps later positions right.
        int i = index;
        check();
        if (!onlyEndEntity || i == 0) {
            checkCRLs((X509Certificate) c, i);
        }
    }

    private void checkCRLs(X509Certificate cert, int i) throws CertPathValidatorException {
        // The cert at i + 1 is the issuer of the cert at i, because the path runs from the target
        // upward.
        PublicKey issuerKey = i == certs.size() - 1
                ? BasicChecker.anchorKey(BasicChecker.findTrustAnchor(cert, trustAnchors, sigProvider))
                : ((X509Certificate) certs.get(i + 1)).getPublicKey();
        X509CRLSelector selector = new X509CRLSelector();
        // Only CRLs whose issuer is the cert's issuer are requested.
        selector.addIssuer(cert.getIssuerX500Principal());
        if (requireCurrentCRL) {
            // With a current CRL required, the selector keeps only CRLs whose thisUpdate to
            // nextUpdate span covers the date.
            selector.setDateAndTime(date);
        }
        boolean counted = false;
        for (Object store : certStores) {
            Collection crls;
            try {
                crls = ((CertStore) store).getCRLs(selector);
            } catch (CertStoreException e) {
                // A store that cannot answer is passed over, and the other stores may still hold a
                // CRL.
                continue;
            }
            for (Object o : crls) {
                X509CRL crl = (X509CRL) o;
                try {
                    if (sigProvider != null) {
                        crl.verify(issuerKey, sigProvider);
                    } else {
                        crl.verify(issuerKey);
                    }
                } catch (Exception e) {
                    continue; // a CRL that does not verify is not counted
                }
                // A verified CRL settles the status even when the cert is not listed in it.
                counted = true;
                X509CRLEntry entry = crl.getRevokedCertificate(cert);
                // A revocation dated after the validation date was not yet in force at that date
                // and is ignored. One at exactly that instant counts.
                if (entry != null && !entry.getRevocationDate().after(date)) {
                    throw new CertPathValidatorException("revoked on " + entry.getRevocationDate()
                            + ", reason " + (entry.getRevocationReason() == null ? "unspecified"
                            : entry.getRevocationReason()), null, cp, i, BasicReason.REVOKED);
                }
            }
        }
        if (!counted && failIfUndetermined) {
            throw new CertPathValidatorException("no CRL for " + cert.getSubjectX500Principal(), null, cp, i,
                    BasicReason.UNDETERMINED_REVOCATION_STATUS);
        }
    }
}
