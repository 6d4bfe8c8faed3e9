/*
 * Exercises the path validator end to end on paths built with TestPki. It covers a successful
 * three-cert validation, the input checks that reject a path or parameters of the wrong kind, and
 * a target selector that does not match. It also shows how an unresolved critical extension fails
 * a path until a user checker claims it.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.Test;

public class PKIXCertPathValidatorImplTest {

    @Test
    public void validatesThreeCertPath() throws Exception {
        TestPki root = TestPki.root("CN=Root");
        TestPki inter = root.issue("CN=Inter", TestPki.ca(-1));
        TestPki target = inter.issue("CN=Target");
        // The result holds the very anchor cert given and the target's public key.
        PKIXCertPathValidatorResult result = TestPki.validate(TestPki.params(root), target, inter);
        assertSame(root.cert, result.getTrustAnchor().getTrustedCert());
        assertEquals(target.cert.getPublicKey(), result.getPublicKey());
    }

    @Test
    public void validatorBranches() throws Exception {
        TestPki root = TestPki.root("CN=Root");
        TestPki target = root.issue("CN=Target");
        PKIXParameters params = TestPki.params(root);

        // an empty path gives the first anchor
        PKIXCertPathValidatorResult empty = TestPki.validate(params);
        assertSame(root.cert, empty.getTrustAnchor().getTrustedCert());

        // A path type other than X.509 is refused with InvalidAlgorithmParameterException.
        CertPath other = new CertPath("PGP") {
            public Iterator<String> getEncodings() { return null; }
            public byte[] getEncoded() { return null; }
            public byte[] getEncoded(String encoding) { return null; }
            public List<Certificate> getCertificates() { return Collections.emptyList(); }
        };
        try {
            TestPki.validator().validate(other, params);
            fail("PGP path accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        // Parameters that are not PKIXParameters are refused the same way.
        CertPathParameters notPkix = new CertPathParameters() {
            public Object clone() { return this; }
        };
        try {
            TestPki.validator().validate(CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(target.cert)), notPkix);
            fail("parameters accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }

        X509CertSelector constraints = new X509CertSelector();
        constraints.setSubject("CN=Someone Else");
        params.setTargetCertConstraints(constraints);
        // A target selector the target can't meet fails at index 0 with an unspecified reason.
        CertPathValidatorException e = TestPki.fails(params, target);
        assertEquals(0, e.getIndex());
        assertEquals(CertPathValidatorException.BasicReason.UNSPECIFIED, e.getReason());
    }

    @Test
    public void criticalExtensionsNeedACheckerThatResolvesThem() throws Exception {
        final String oid = "1.2.3.4";
        TestPki root = TestPki.root("CN=Root");
        TestPki inter = root.issue("CN=Inter", TestPki.ca(-1));
        // A private OID marked critical in the target, which no built-in checker resolves.
        TestPki target = inter.issue("CN=Target",
                Extension.create(new ASN1ObjectIdentifier(oid), true, DERNull.INSTANCE));
        PKIXParameters params = TestPki.params(root);
        CertPathValidatorException e = TestPki.fails(params, target, inter);
        assertEquals(PKIXReason.UNRECOGNIZED_CRIT_EXT, e.getReason());
        // The unresolved extension is charged to the target, at index 0.
        assertEquals(0, e.getIndex());

        // the parameters hand out clones, which share this list
        final List<Certificate> seen = new ArrayList<Certificate>();
        params.addCertPathChecker(new PKIXCertPathChecker() {
            public void init(boolean forward) { }
            public boolean isForwardCheckingSupported() { return false; }
            public Set<String> getSupportedExtensions() { return Collections.singleton(oid); }
            public void check(Certificate cert, Collection<String> unresolved) {
                seen.add(cert);
                // Removing the OID from the unresolved set is what marks it resolved.
                unresolved.remove(oid);
            }
        });
        TestPki.validate(params, target, inter);
        // Checkers run in reverse, so inter comes first and the target last.
        assertEquals(2, seen.size());
        assertSame(target.cert, seen.get(1));
    }
}
