/*
 * Checks that the PKIX validator from CertPathProvider rejects broken paths for the expected
 * reason and at the expected position. Each test builds a fresh chain under an EC root and
 * intermediate. It then validates the chain, target first, against the root as the only trust
 * anchor, with revocation off.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertPathValidatorException.Reason;
import java.security.cert.PKIXReason;

import org.junit.Before;
import org.junit.Test;

public class PathBasicsTest {

    private TestPki root;
    private TestPki inter;

    /**
     * Runs before every test, so each test gets a new root and a new intermediate with fresh keys
     * and no path length limit.
     */
    @Before
    public void setUp() throws Exception {
        root = TestPki.root("CN=Root");
        inter = root.issue("CN=Inter", TestPki.ca(-1));
    }

    /**
     * The index is the position in the path as passed, target first, so 0 is the target and 1 is
     * the certificate above it.
     */
    private void assertFails(Reason reason, int index, TestPki... path) throws Exception {
        CertPathValidatorException e = TestPki.fails(TestPki.params(root), path);
        assertEquals(reason, e.getReason());
        assertEquals(index, e.getIndex());
    }

    @Test
    public void expiredTarget() throws Exception {
        // A shift of -60 days gives a validity window from 61 to 30 days ago, so the target
        // expired a month back.
        TestPki target = inter.issue("CN=Target", TestPki.keys("EC"), "SHA256withECDSA", -60);
        assertFails(BasicReason.EXPIRED, 0, target, inter);
    }

    @Test
    public void signedByAnotherKey() throws Exception {
        // The target takes the intermediate's subject as its issuer name but is signed with an
        // unrelated EC key, so the names chain while the signature fails to verify.
        TestPki target = new TestPki(inter.cert, TestPki.keys("EC")).issue("CN=Target");
        assertFails(BasicReason.INVALID_SIGNATURE, 0, target, inter);
    }

    @Test
    public void intermediateWithoutCA() throws Exception {
        TestPki notCA = root.issue("CN=Not a CA");
        // notCA carries no basic constraints extension, so using it as an issuer fails at its own
        // index, 1.
        assertFails(PKIXReason.NOT_CA_CERT, 1, notCA.issue("CN=Target"), notCA);
    }

    @Test
    public void pathLengthConstraint() throws Exception {
        TestPki ca1 = root.issue("CN=CA1", TestPki.ca(0));
        TestPki ca2 = ca1.issue("CN=CA2", TestPki.ca(-1));
        // ca1, at the top, allows zero CAs below it; ca2 at index 1 is one, so the path is too
        // long there.
        assertFails(PKIXReason.PATH_TOO_LONG, 1, ca2.issue("CN=Target"), ca2, ca1);
    }

    @Test
    public void noMatchingAnchor() throws Exception {
        // Uses the same subject names as the anchor and the intermediate but new keys, so only the
        // keys tell the two chains apart.
        TestPki other = TestPki.root("CN=Root").issue("CN=Inter", TestPki.ca(-1));
        assertFails(PKIXReason.NO_TRUST_ANCHOR, 1, other.issue("CN=Target"), other);
    }

    @Test
    public void md5SignatureIsConstrained() throws Exception {
        KeyPair rsa = TestPki.keys("RSA");
        // An EC key cannot sign MD5withRSA, so this test needs its own self-signed RSA root as
        // anchor.
        TestPki rsaRoot = new TestPki(null, rsa).issue("CN=RSA Root", rsa, "SHA256withRSA", 0, TestPki.ca(-1));
        TestPki target = rsaRoot.issue("CN=Target", TestPki.keys("EC"), "MD5withRSA", 0);
        CertPathValidatorException e = TestPki.fails(TestPki.params(rsaRoot), target);
        assertEquals(BasicReason.ALGORITHM_CONSTRAINED, e.getReason());
    }

    @Test
    public void untrustedCert() throws Exception {
        TestPki target = inter.issue("CN=Distrusted");
        StringBuilder hex = new StringBuilder();
        // Uppercase hex of the SHA-256 over the DER encoding, two digits per byte, 64 characters
        // in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(target.cert.getEncoded())) {
            hex.append(String.format("%02X", b));
        }
        // The static set keeps this entry after the test; the target's fresh key and serial keep
        // its fingerprint from matching other tests' certificates.
        UntrustedChecker.fingerprints.add(hex.toString());
        assertTrue(TestPki.fails(TestPki.params(root), target, inter).getMessage().contains("CN=Distrusted"));
    }
}
