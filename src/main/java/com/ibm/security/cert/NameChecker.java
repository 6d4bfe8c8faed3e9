/*
 * Applies name constraints down the path, with one BouncyCastle PKIXNameConstraintValidator per
 * pass, created fresh by init. Each check first tests the cert's subject DN and subjectAltName
 * entries against the permitted and excluded subtrees gathered so far. Only then does it add the
 * cert's own nameConstraints extension. A CA is therefore bound by the constraints of the certs
 * above it, and its own apply only to the certs below.
 */
package com.ibm.security.cert;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXReason;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraintValidatorException;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PKIXNameConstraintValidator;

/**
 * Name constraints, RFC 5280 6.1.3 (b), (c) and 6.1.4 (g): each cert's names must lie within the
 * subtrees that the certs above it permit and outside those they exclude.
 */
class NameChecker extends ReverseCertPathChecker {

    private final CertPath cp;
    private final int n;
    private PKIXNameConstraintValidator constraints;
    private int index;

    // sigProvider is what the validator passes; a name check has no use for it
    NameChecker(CertPath cp, String sigProvider) {
        this.cp = cp;
        this.n = cp.getCertificates().size();
    }

    public void init(boolean forward) throws CertPathValidatorException {
        super.init(forward);
        // Positions run from n - 1, next to the anchor, to 0, the target, one per check call.
        index = n - 1;
        constraints = new PKIXNameConstraintValidator();
    }

    public void check(Certificate c, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        X509Certificate cert = (X509Certificate) c;
        int i = index--;
        Extensions exts = BasicChecker.extensions(cert);
        // Self-issued certs other than the target skip the name tests, following RFC 5280 6.1.3
        // (b); the target is always tested.
        if (i == 0 || !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            try {
                // The principal's DER encoding is re-parsed into a BouncyCastle X500Name for the
                // validator.
                X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
                constraints.checkPermittedDN(subject);
                constraints.checkExcludedDN(subject);
                GeneralNames altNames = GeneralNames.fromExtensions(exts, Extension.subjectAlternativeName);
                if (altNames != null) {
                    for (GeneralName name : altNames.getNames()) {
                        // Every subjectAltName entry must pass both tests, and the first entry
                        // that fails ends the path.
                        constraints.checkPermitted(name);
                        constraints.checkExcluded(name);
                    }
                }
            } catch (NameConstraintValidatorException e) {
                // A constraint failure is reported at the cert's own position with the
                // INVALID_NAME reason.
                throw new CertPathValidatorException(e.getMessage(), e, cp, i, PKIXReason.INVALID_NAME);
            }
        }
        NameConstraints nc = NameConstraints.getInstance(
                Extensions.getExtensionParsedValue(exts, Extension.nameConstraints));
        if (nc != null) {
            if (nc.getPermittedSubtrees() != null) {
                // Permitted subtrees narrow by intersection, so a name must satisfy every CA above
                // it, while excluded subtrees only accumulate.
                constraints.intersectPermittedSubtree(nc.getPermittedSubtrees());
            }
            if (nc.getExcludedSubtrees() != null) {
                for (GeneralSubtree subtree : nc.getExcludedSubtrees()) {
                    constraints.addExcludedSubtree(subtree);
                }
            }
        }
        // nameConstraints and subjectAltName are handled here, so they are removed from the
        // unresolved critical extensions.
        if (unresolvedCritExts != null) {
            unresolvedCritExts.remove("2.5.29.30");
            unresolvedCritExts.remove("2.5.29.17");
        }
    }
}
