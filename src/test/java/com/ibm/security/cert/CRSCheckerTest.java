/*
 * Builds a root, an intermediate CA and a target before every test, then validates the path
 * target-then-intermediate with only the CRLs each test passes.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertPathValidatorException.Reason;

import org.junit.Before;
import org.junit.Test;

/** CRLs alone, as with OCSP off. */
public class CRSCheckerTest {

    private TestPki root;
    private TestPki inter;
    private TestPki target;

    @Before
    public void setUp() throws Exception {
        root = TestPki.root("CN=Root");
        inter = root.issue("CN=Inter", TestPki.ca(-1));
        target = inter.issue("CN=Target");
    }

    /**
     * Every failure here must be pinned to index 0, the target, since the intermediate is always
     * cleared by root's CRL.
     */
    private void assertFails(Reason reason, Object... crls) throws Exception {
        CertPathValidatorException e = TestPki.fails(TestPki.params(root, crls), target, inter);
        assertEquals(reason, e.getReason());
        assertEquals(0, e.getIndex());
    }

    @Test
    public void listedTargetIsRevoked() throws Exception {
        assertFails(BasicReason.REVOKED, root.crl(), inter.crl(target));
    }

    @Test
    public void crlsThatClearThePath() throws Exception {
        TestPki.validate(TestPki.params(root, root.crl(), inter.crl()), target, inter);
    }

    @Test
    public void noCrlForTheTarget() throws Exception {
        // Without a CRL from the intermediate, the target's status can't be settled.
        assertFails(BasicReason.UNDETERMINED_REVOCATION_STATUS, root.crl());
    }

    @Test
    public void crlSignedByAnotherKeyIsNotCounted() throws Exception {
        // Same issuer cert but a new EC key pair, so a CRL listing the target does not verify
        // against the intermediate's key and the status stays undetermined.
        TestPki impostor = new TestPki(inter.cert, TestPki.keys("EC"));
        assertFails(BasicReason.UNDETERMINED_REVOCATION_STATUS, root.crl(), impostor.crl(target));
    }
}
