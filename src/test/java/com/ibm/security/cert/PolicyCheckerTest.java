/*
 * Checks certificate policy processing in the PKIX validator: the valid policy tree that a path
 * yields, and INVALID_POLICY failures when the initial set, policy mapping or anyPolicy is
 * restricted. Each test starts from a root anchor and an intermediate asserting policy A. Some
 * tests change the shared parameters before validating.
 */
package com.ibm.security.cert;

import static org.junit.Assert.assertEquals;

import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PolicyNode;
import java.util.Collections;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertPolicyId;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.junit.Before;
import org.junit.Test;

public class PolicyCheckerTest {

    /**
     * Two policy OIDs that differ only in their last arc.
     */
    private static final String A = "1.2.3.1";
    private static final String B = "1.2.3.2";

    private TestPki root;
    private TestPki inter;
    private PKIXParameters params;

    @Before
    public void setUp() throws Exception {
        root = TestPki.root("CN=Root");
        inter = root.issue("CN=Inter", TestPki.ca(-1), TestPki.policies(A));
        params = TestPki.params(root);
    }

    private void assertInvalidPolicy(TestPki... path) throws Exception {
        assertEquals(PKIXReason.INVALID_POLICY, TestPki.fails(params, path).getReason());
    }

    @Test
    public void assertedPolicyReachesTheTarget() throws Exception {
        TestPki target = inter.issue("CN=Target", TestPki.policies(A));
        PolicyNode leaf = leaf(TestPki.validate(params, target, inter).getPolicyTree());
        // Depth 0 is the anchor's node, 1 is the intermediate's and 2 is the target's.
        assertEquals(2, leaf.getDepth());
        assertEquals(A, leaf.getValidPolicy());
    }

    /**
     * Follows the first child at each level down to a node without children; on a tree with a
     * single branch, that is the deepest node.
     */
    private static PolicyNode leaf(PolicyNode node) {
        while (node.getChildren().hasNext()) {
            node = node.getChildren().next();
        }
        return node;
    }

    @Test
    public void explicitPolicyOutsideTheInitialSet() throws Exception {
        // The path asserts only A, which is outside the initial set {B}, and an explicit policy is
        // required, so no policy stays valid.
        params.setExplicitPolicyRequired(true);
        params.setInitialPolicies(Collections.singleton(B));
        assertInvalidPolicy(inter.issue("CN=Target", TestPki.policies(A)), inter);
    }

    @Test
    public void policyMapping() throws Exception {
        // The mapping CA asserts A and maps issuer-domain A to subject-domain B, so the target's B
        // continues A's branch.
        TestPki mapping = root.issue("CN=Mapping", TestPki.ca(-1), TestPki.policies(A),
                Extension.create(Extension.policyMappings, false, new PolicyMappings(
                        CertPolicyId.getInstance(new ASN1ObjectIdentifier(A)),
                        CertPolicyId.getInstance(new ASN1ObjectIdentifier(B)))));
        TestPki target = mapping.issue("CN=Target", TestPki.policies(B));
        assertEquals(B, leaf(TestPki.validate(params, target, mapping).getPolicyTree()).getValidPolicy());

        // The same params object is reused, so this second run has mapping inhibited; with
        // explicit policy required, the mapped branch leaves no valid policy.
        params.setPolicyMappingInhibited(true);
        params.setExplicitPolicyRequired(true);
        assertInvalidPolicy(target, mapping);
    }

    @Test
    public void anyPolicyInhibited() throws Exception {
        params.setAnyPolicyInhibited(true);
        params.setExplicitPolicyRequired(true);
        // The target asserts only anyPolicy, the standard OID 2.5.29.32.0; with it inhibited that
        // assertion counts for nothing, and explicit policy is required.
        assertInvalidPolicy(inter.issue("CN=Target", TestPki.policies("2.5.29.32.0")), inter);
    }
}
