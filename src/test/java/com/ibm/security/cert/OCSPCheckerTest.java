/*
 * Starts one responder for the whole class on a free loopback port, along with a root-issued
 * signer carrying the OCSP signing key purpose, then checks validation outcomes against it. The
 * first tests turn OCSP on through JVM-wide security properties, which are cleared after each
 * test. The rest leave those properties unset and drive OCSP through a revocation checker placed
 * in the parameters. Each cert plays a fixed role: good names the responder in its own AIA,
 * revoked is reported revoked, unknown is given no status, and inter with underInter forms a
 * two-level path.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OCSP against a real `openssl ocsp` responder on loopback, by the security properties and by
 * the PKIXRevocationChecker from getRevocationChecker().
 */
public class OCSPCheckerTest {

    private static String url;
    private static TestPki root;
    private static TestPki signer;
    private static TestPki good;
    private static TestPki revoked;
    private static TestPki unknown;
    private static TestPki inter;
    private static TestPki underInter;

    @BeforeClass
    public static void startResponder() throws Exception {
        int port = TestPki.freePort();
        url = "http://127.0.0.1:" + port;
        root = TestPki.root("CN=Root");
        signer = root.issue("CN=OCSP Signer", Extension.create(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
        good = root.issue("CN=Good", Extension.create(Extension.authorityInfoAccess, false,
                new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, url))));
        revoked = root.issue("CN=Revoked");
        unknown = root.issue("CN=Unknown");
        inter = root.issue("CN=Inter", TestPki.ca(-1));
        underInter = inter.issue("CN=Under Inter");
        // Besides the signer, the responder gets root and inter in one list, good, inter and
        // underInter in the next and revoked alone in the last; unknown is in none of them, which
        // the fallback tests rely on.
        TestPki.responder(port, signer, Arrays.asList(root, inter), Arrays.asList(good, inter, underInter),
                Collections.singletonList(revoked));
    }

    @After
    public void resetProperties() {
        // Security properties are process-wide, so leaving them set would turn OCSP on for later
        // tests, including those meant to run with ocsp.enable unset.
        for (String name : new String[] {"ocsp.enable", "ocsp.responderURL", "ocsp.responderCertSubjectName"}) {
            Security.setProperty(name, "");
        }
    }

    /**
     * An empty responder URL leaves the responder to be found from the cert itself.
     */
    private static void enableOCSP(String responderURL) {
        Security.setProperty("ocsp.enable", "true");
        Security.setProperty("ocsp.responderURL", responderURL);
    }

    @Test
    public void goodPathThroughTheCertsOwnResponder() throws Exception {
        // No URL here: only good's own AIA points at the responder.
        enableOCSP("");
        TestPki.validate(TestPki.params(root, signer.cert), good);
    }

    @Test
    public void revokedTarget() throws Exception {
        enableOCSP(url);
        CertPathValidatorException e = TestPki.fails(TestPki.params(root, signer.cert), revoked);
        assertEquals(BasicReason.REVOKED, e.getReason());
        // The cause shows the revocation came from OCSP, as no CRLs are supplied.
        assertTrue(e.getCause() instanceof OCSPCertRevokedException);
    }

    @Test
    public void designatedResponder() throws Exception {
        enableOCSP(url);
        // Naming the signer by subject lets its responses count for underInter, which inter
        // issued, even though the signer comes from root.
        Security.setProperty("ocsp.responderCertSubjectName", "CN=OCSP Signer");
        TestPki.validate(TestPki.params(root, signer.cert), underInter, inter);
    }

    @Test
    public void unknownStatusFallsBackToCRLs() throws Exception {
        enableOCSP(url);
        // The responder has no status for unknown, so the result follows root's CRL: an empty one
        // passes, and one listing unknown revokes it.
        TestPki.validate(TestPki.params(root, root.crl()), unknown);
        assertEquals(BasicReason.REVOKED, TestPki.fails(TestPki.params(root, root.crl(unknown)), unknown).getReason());
    }

    // The PKIXRevocationChecker, with ocsp.enable unset

    private static PKIXParameters withChecker(String responder, PKIXRevocationChecker.Option... options)
        throws Exception {
        PKIXRevocationChecker checker = (PKIXRevocationChecker) TestPki.validator().getRevocationChecker();
        checker.setOcspResponder(new URI(responder));
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so no options goes
        // through noneOf instead.
        checker.setOptions(options.length == 0 ? EnumSet.noneOf(PKIXRevocationChecker.Option.class)
                : EnumSet.copyOf(Arrays.asList(options)));
        // Root's empty CRL is always present, so a revocation in these tests can only come from
        // OCSP.
        PKIXParameters params = TestPki.params(root, root.crl());
        params.addCertPathChecker(checker);
        return params;
    }

    @Test
    public void checkerResponderTurnsOCSPOn() throws Exception {
        // The responder URI alone switches OCSP on, with ocsp.enable unset.
        assertEquals(BasicReason.REVOKED, TestPki.fails(withChecker(url), revoked).getReason());
    }

    @Test
    public void noFallbackLeavesTheCRLsAlone() throws Exception {
        // NO_FALLBACK keeps root's clearing CRL unused once OCSP has no answer for unknown.
        CertPathValidatorException e = TestPki.fails(withChecker(url, PKIXRevocationChecker.Option.NO_FALLBACK),
                unknown);
        assertEquals(BasicReason.UNDETERMINED_REVOCATION_STATUS, e.getReason());
    }

    @Test
    public void preferredCRLsThatClearThePathSettleIt() throws Exception {
        // the responder would call it revoked
        TestPki.validate(withChecker(url, PKIXRevocationChecker.Option.PREFER_CRLS), revoked);
        // an intermediate's missing CRL is left to OCSP, here with no responder, so nothing
        // settles it
        PKIXParameters params = withChecker("http://127.0.0.1:" + TestPki.freePort(),
                PKIXRevocationChecker.Option.PREFER_CRLS);
        // Only inter's CRL stays, covering underInter but not inter.
        params.setCertStores(TestPki.params(root, inter.crl()).getCertStores());
        assertEquals(BasicReason.UNDETERMINED_REVOCATION_STATUS, TestPki.fails(params, underInter, inter).getReason());
    }

    @Test(expected = CertPathValidatorException.class)
    public void responderURIThatIsNoURL() throws Exception {
        // The URI parses but is no URL, which fails validation.
        TestPki.validate(withChecker("urn:no-url"), good);
    }
}
