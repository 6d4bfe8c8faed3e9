/*
 * Checks that name constraints in an intermediate CA bind the certs it issues, both by the DNS
 * name in the subject alternative name and by the subject DN.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;

import java.security.cert.PKIXReason;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.junit.Test;

public class NameCheckerTest {

    /**
     * A non-critical subject alternative name holding one DNS name.
     */
    private static Extension dns(String name) throws Exception {
        return Extension.create(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, name)));
    }

    @Test
    public void nameConstraints() throws Exception {
        TestPki root = TestPki.root("CN=Root");
        GeneralSubtree[] permitted = {new GeneralSubtree(new GeneralName(GeneralName.dNSName, "example.com"))};
        GeneralSubtree[] excluded = {new GeneralSubtree(new GeneralName(new X500Name("O=Banned")))};
        // Critical constraints permitting DNS names under example.com and excluding subjects under
        // O=Banned.
        TestPki inter = root.issue("CN=Inter", TestPki.ca(-1), Extension.create(Extension.nameConstraints, true,
                new NameConstraints(permitted, excluded)));

        TestPki.validate(TestPki.params(root), inter.issue("CN=www", dns("www.example.com")), inter);
        // A DNS name outside the permitted subtree fails.
        assertEquals(PKIXReason.INVALID_NAME, TestPki.fails(TestPki.params(root),
                inter.issue("CN=www", dns("www.example.org")), inter).getReason());
        // The DNS name is permitted but the subject DN falls in the excluded subtree.
        assertEquals(PKIXReason.INVALID_NAME, TestPki.fails(TestPki.params(root),
                inter.issue("O=Banned,CN=www", dns("www.example.com")), inter).getReason());
    }
}
