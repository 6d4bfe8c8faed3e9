/*
 * Performs the basic per-cert PKIX checks while the path is walked from the cert next to the
 * anchor down to the target. init resets the state that check carries from call to call: the
 * position, the working public key and name, and the remaining path length. init must therefore
 * precede each pass, and certs must arrive in that order. The first call finds the anchor and
 * takes the working key and name from it. Each later call verifies its cert with the key of the
 * cert before it, and every call then moves the working key and name on to the current cert. The
 * static helpers for anchor look-up, anchor key, extensions and signature checks are also used by
 * the other checkers.
 */
package com.ibm.security.cert;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Finds the trust anchor, then checks each cert's signature, validity, name chaining and, for
 * the CA certs, basicConstraints, path length and keyUsage (RFC 5280 6.1.3 (a), 6.1.4 (k)-(n)).
 */
class BasicChecker extends ReverseCertPathChecker {

    private final CertPath cp;
    private final Set trustAnchors;
    private final Date date;
    private final String sigProvider;
    /**
     * Path length, with positions running from the target at 0 to the cert next to the anchor at n
     * - 1.
     */
    private final int n;

    private TrustAnchor anchor;
    /**
     * Position of the next cert to check; it falls from n - 1 to 0 over a pass.
     */
    private int index;
    private PublicKey workingKey;
    private X500Principal workingName;
    /**
     * How many more non-self-issued CA certs may still follow. It starts at n, so without a
     * pathLen limit it cannot run out within the path.
     */
    private int maxPathLength;

    BasicChecker(CertPath cp, Set trustAnchors, Date date, String sigProvider) {
        this.cp = cp;
        this.trustAnchors = trustAnchors;
        this.date = date;
        this.sigProvider = sigProvider;
        this.n = cp.getCertificates().size();
    }

    public void init(boolean forward) throws CertPathValidatorException {
        super.init(forward);
        index = n - 1;
        maxPathLength = n;
    }

    TrustAnchor getTrustAnchor() {
        return anchor;
    }

    public void check(Certificate c, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        X509Certificate cert = (X509Certificate) c;
        // Taking the position before the decrement gives the rest of the method this cert's own
        // index for error reports.
        int i = index--;
        if (i == n - 1) {
            // Finding the anchor here also fixes which anchor getTrustAnchor reports afterwards.
            anchor = findTrustAnchor(cert, trustAnchors, sigProvider);
            if (anchor == null) {
                throw new CertPathValidatorException("no trust anchor issued " + cert.getSubjectX500Principal(),
                        null, cp, i, PKIXReason.NO_TRUST_ANCHOR);
            }
            workingKey = anchorKey(anchor);
            workingName = anchorName(anchor);
        }
        // the anchor look-up has verified cert n-1 already
        if (i < n - 1 && !verifies(cert, workingKey, sigProvider)) {
            throw new CertPathValidatorException("signature does not verify", null, cp, i,
                    BasicReason.INVALID_SIGNATURE);
        }
        try {
            cert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new CertPathValidatorException("expired at " + cert.getNotAfter(), e, cp, i, BasicReason.EXPIRED);
        } catch (CertificateNotYetValidException e) {
            throw new CertPathValidatorException("not valid before " + cert.getNotBefore(), e, cp, i,
                    BasicReason.NOT_YET_VALID);
        }
        if (!cert.getIssuerX500Principal().equals(workingName)) {
            throw new CertPathValidatorException("issuer is not " + workingName, null, cp, i,
                    PKIXReason.NAME_CHAINING);
        }
        // The target at position 0 is the end entity, so only the certs above it are held to the
        // CA rules.
        if (i > 0) {
            checkCA(cert, i);
        }
        // basicConstraints and keyUsage have been processed here, so they are taken off the
        // caller's list of unhandled critical extensions.
        if (unresolvedCritExts != null) {
            unresolvedCritExts.remove("2.5.29.19");
            unresolvedCritExts.remove("2.5.29.15");
        }
        // The next cert down must name this cert as its issuer and be signed by this cert's key.
        workingKey = cert.getPublicKey();
        workingName = cert.getSubjectX500Principal();
    }

    private void checkCA(X509Certificate cert, int i) throws CertPathValidatorException {
        // getBasicConstraints gives -1 for a non-CA cert, or else the pathLenConstraint, which is
        // Integer.MAX_VALUE when no limit is set.
        int pathLen = cert.getBasicConstraints();
        if (pathLen < 0) {
            throw new CertPathValidatorException("not a CA cert", null, cp, i, PKIXReason.NOT_CA_CERT);
        }
        // Self-issued certs do not count against the path length, following RFC 5280 6.1.4 (l).
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            if (maxPathLength <= 0) {
                throw new CertPathValidatorException("path too long", null, cp, i, PKIXReason.PATH_TOO_LONG);
            }
            maxPathLength--;
        }
        // Example with n = 3: the cert at position 2, not self-issued and with pathLen 0, takes
        // maxPathLength from 3 to 2 and then to 0. A further non-self-issued CA at position 1 then
        // fails with PATH_TOO_LONG.
        if (pathLen < maxPathLength) {
            maxPathLength = pathLen;
        }
        boolean[] keyUsage = cert.getKeyUsage();
        // Bit 5 of keyUsage is keyCertSign. A cert without a keyUsage extension passes this test.
        if (keyUsage != null && !keyUsage[5]) {
            throw new CertPathValidatorException("keyUsage lacks keyCertSign", null, cp, i,
                    PKIXReason.INVALID_KEY_USAGE);
        }
    }

    /**
     * The anchor named as the cert's issuer whose key verifies the cert, or null. The CRL and
     * OCSP checkers use it for the issuer of the cert next to the anchor.
     */
    static TrustAnchor findTrustAnchor(X509Certificate cert, Set trustAnchors, String sigProvider) {
        // The first anchor whose name matches and whose key verifies is returned; when several
        // qualify, the set's iteration order decides.
        for (Object o : trustAnchors) {
            TrustAnchor ta = (TrustAnchor) o;
            if (cert.getIssuerX500Principal().equals(anchorName(ta))
                    && verifies(cert, anchorKey(ta), sigProvider)) {
                return ta;
            }
        }
        return null;
    }

    static PublicKey anchorKey(TrustAnchor ta) {
        // A TrustAnchor holds either a trusted cert or a CA name and key, so one of the two
        // branches applies.
        return ta.getTrustedCert() != null ? ta.getTrustedCert().getPublicKey() : ta.getCAPublicKey();
    }

    private static X500Principal anchorName(TrustAnchor ta) {
        return ta.getTrustedCert() != null ? ta.getTrustedCert().getSubjectX500Principal() : ta.getCA();
    }

    /** The cert's extensions as BouncyCastle parses them; null when it has none. */
    static Extensions extensions(X509Certificate cert) {
        try {
            return new JcaX509CertificateHolder(cert).getExtensions();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static boolean verifies(X509Certificate cert, PublicKey key, String sigProvider) {
        try {
            if (sigProvider != null) {
                cert.verify(key, sigProvider);
            } else {
                cert.verify(key);
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a bad signature, an unknown provider or an unsuitable key,
            // counts as not verifying.
            return false;
        }
    }
}
