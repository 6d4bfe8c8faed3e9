/*
 * Runs certificate policy processing over an X.509 path, one check call per cert starting at the
 * cert nearest the anchor, and grows or cuts a PolicyTree rooted at an anyPolicy node. Each call
 * reads the cert's certificatePolicies into the tree and tests the explicit-policy counter. For a
 * cert other than the target it then applies policy mappings and updates the three counters for
 * the next cert; at the target it runs the final intersection with the caller's initial policies.
 * The counters and an index that counts down from n-1 are mutable fields shared across calls, so
 * init must run before the first check and certs must arrive in reverse path order. Failures throw
 * CertPathValidatorException with INVALID_POLICY and the cert's path index.
 */
package com.ibm.security.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXReason;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Certificate policy processing as RFC 5280 section 6.1 sets it out, building the
 * valid_policy_tree from the cert next to the anchor down to the target.
 */
class PolicyChecker extends ReverseCertPathChecker {

    static final String ANY_POLICY = "2.5.29.32.0";

    private final CertPath cp;
    private final int n;
    private final boolean rejectPolicyQualifiers;
    private final Set initialPolicies;
    /**
     * The three counters start from the caller's values and only go down: check subtracts one per
     * non-self-issued cert, floors them at zero, and lowers them further to any smaller value a
     * cert's constraints give.
     */
    private int explicitPolicy;
    private int policyMapping;
    private int inhibitAnyPolicy;
    private final PolicyTree tree;
    /**
     * Path index of the next cert to check; init sets it to n-1 and each check consumes one value,
     * so the target is index 0.
     */
    private int index;

    /**
     * The tree starts as a single anyPolicy root at depth 0, with no qualifiers, not critical and
     * expecting anyPolicy, so the first cert's policies can hang from it.
     */
    PolicyChecker(CertPath cp, boolean rejectPolicyQualifiers, Set initialPolicies,
            int explicitPolicy, int policyMapping, int inhibitAnyPolicy) {
        this.cp = cp;
        this.n = cp.getCertificates().size();
        this.rejectPolicyQualifiers = rejectPolicyQualifiers;
        this.initialPolicies = initialPolicies;
        this.explicitPolicy = explicitPolicy;
        this.policyMapping = policyMapping;
        this.inhibitAnyPolicy = inhibitAnyPolicy;
        Set<PolicyQualifierInfo> none = Collections.emptySet();
        this.tree = new PolicyTree(new PolicyTree.Node(null, ANY_POLICY, none, false,
                Collections.singleton(ANY_POLICY)));
    }

    /**
     * Must run before each pass: without it index starts at zero on a new checker, so the first
     * cert would be treated as the target.
     */
    public void init(boolean forward) throws CertPathValidatorException {
        super.init(forward);
        index = n - 1;
    }

    /**
     * Returns the live tree rather than a copy; its root is null once no valid policy remains.
     */
    PolicyTree getPolicyTree() {
        return tree;
    }

    public void check(Certificate c, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        X509Certificate cert = (X509Certificate) c;
        // Maps the path index to tree depth: with n = 3 the certs arrive as i = 2, 1, 0, giving
        // depths 1, 2, 3, so the target's nodes sit at depth n.
        int i = index--;
        int depth = n - i;
        // Self-issued certs leave the counters unchanged below and may expand anyPolicy even when
        // inhibitAnyPolicy is zero, unless they are the target.
        boolean selfIssued = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
        Extensions exts = BasicChecker.extensions(cert);
        Extension policyExt = Extensions.getExtension(exts, Extension.certificatePolicies);
        // Criticality of the policies extension is copied onto every node this cert adds.
        boolean critical = policyExt != null && policyExt.isCritical();

        // 6.1.3 (d), (e): the qualifiers of this cert's anyPolicy, if it asserts it
        Set<PolicyQualifierInfo> anyQualifiers = null;
        // A cert without the extension makes the tree NULL, and it stays NULL because addPolicies
        // is only reached while a root exists.
        if (policyExt == null) {
            tree.root = null;
        } else {
            Map<String, Set<PolicyQualifierInfo>> policies = new LinkedHashMap<String, Set<PolicyQualifierInfo>>();
            for (PolicyInformation info : CertificatePolicies.getInstance(policyExt.getParsedValue())
                    .getPolicyInformation()) {
                ASN1Sequence qualifiers = info.getPolicyQualifiers();
                // With rejectPolicyQualifiers set, any qualifier in a critical extension fails the
                // path at this cert; qualifiers in a non-critical extension are kept.
                if (critical && rejectPolicyQualifiers && qualifiers != null && qualifiers.size() > 0) {
                    throw new CertPathValidatorException("critical certificatePolicies with qualifiers",
                            null, cp, i, PKIXReason.INVALID_POLICY);
                }
                // Keyed by OID string in cert order; a policy listed twice keeps the qualifiers of
                // its last entry.
                policies.put(info.getPolicyIdentifier().getId(), qualifierInfos(qualifiers, i));
            }
            // anyPolicy is taken out so only specific policies are matched against parents; its
            // qualifiers, or null when the cert does not assert it, feed the anyPolicy expansion
            // and mapping steps.
            anyQualifiers = policies.remove(ANY_POLICY);
            if (tree.root != null) {
                // anyPolicy may be expanded while inhibitAnyPolicy is still positive, or for a
                // self-issued cert that is not the target.
                addPolicies(depth, policies, anyQualifiers, critical,
                        inhibitAnyPolicy > 0 || (selfIssued && i > 0));
            }
        }
        // Checked after every cert, not only the target: a NULL tree fails as soon as
        // explicitPolicy has already reached zero.
        checkExplicit(i);

        PolicyConstraints constraints = PolicyConstraints.fromExtensions(exts);
        // Mappings and counter updates prepare for the next cert, so they run only for certs other
        // than the target.
        if (i > 0) {
            // 6.1.4 (a), (b)
            ASN1Encodable mappingExt = Extensions.getExtensionParsedValue(exts, Extension.policyMappings);
            if (mappingExt != null) {
                // Runs before the counters are lowered, so it sees the policyMapping value in
                // force for this cert.
                applyMappings(depth, i, mappingExt, anyQualifiers, critical);
            }
            // 6.1.4 (h), (i), (j)
            if (!selfIssued) {
                explicitPolicy = Math.max(0, explicitPolicy - 1);
                policyMapping = Math.max(0, policyMapping - 1);
                inhibitAnyPolicy = Math.max(0, inhibitAnyPolicy - 1);
            }
            if (constraints != null) {
                // A constraints field that is absent comes back null, and lower then leaves the
                // counter as it was.
                explicitPolicy = lower(explicitPolicy, constraints.getRequireExplicitPolicyMapping());
                policyMapping = lower(policyMapping, constraints.getInhibitPolicyMapping());
            }
            ASN1Encodable inhibit = Extensions.getExtensionParsedValue(exts, Extension.inhibitAnyPolicy);
            if (inhibit != null) {
                inhibitAnyPolicy = lower(inhibitAnyPolicy, ASN1Integer.getInstance(inhibit).getValue());
            }
        } else {
            // 6.1.5 (a), (b), (g)
            explicitPolicy = Math.max(0, explicitPolicy - 1);
            if (constraints != null && BigInteger.ZERO.equals(constraints.getRequireExplicitPolicyMapping())) {
                explicitPolicy = 0;
            }
            // When the initial set holds anyPolicy every tree path is acceptable and the tree is
            // left as it is; a NULL tree has nothing to intersect.
            if (tree.root != null && !initialPolicies.contains(ANY_POLICY)) {
                intersect();
            }
            // Second test at the target, after the intersection may have emptied the tree.
            checkExplicit(i);
        }

        // Marks the policy extensions this checker handles as resolved so a critical one does not
        // fail the path; the collection may be null.
        if (unresolvedCritExts != null) {
            unresolvedCritExts.remove("2.5.29.32");
            unresolvedCritExts.remove("2.5.29.33");
            unresolvedCritExts.remove("2.5.29.36");
            unresolvedCritExts.remove("2.5.29.54");
        }
    }

    // 6.1.3 (d) (1)-(3)
    private void addPolicies(int depth, Map<String, Set<PolicyQualifierInfo>> policies,
            Set<PolicyQualifierInfo> anyQualifiers, boolean critical, boolean expandAnyPolicy) {
        // Parents are the nodes one level up, added by the previous cert; new children go at
        // depth.
        List<PolicyTree.Node> parents = tree.nodesAt(depth - 1);
        for (Map.Entry<String, Set<PolicyQualifierInfo>> policy : policies.entrySet()) {
            String p = policy.getKey();
            boolean matched = false;
            for (PolicyTree.Node parent : parents) {
                // A policy attaches under every parent whose expected set contains it; only when
                // none match does it fall back to each anyPolicy parent, and with neither it is
                // dropped.
                if (parent.expected.contains(p)) {
                    new PolicyTree.Node(parent, p, policy.getValue(), critical, Collections.singleton(p));
                    matched = true;
                }
            }
            if (!matched) {
                for (PolicyTree.Node parent : parents) {
                    if (parent.policy.equals(ANY_POLICY)) {
                        new PolicyTree.Node(parent, p, policy.getValue(), critical, Collections.singleton(p));
                    }
                }
            }
        }
        // Each parent gets a child for every expected policy no child already carries, taking the
        // anyPolicy qualifiers; e.g. a parent expecting {A, B} with a child A gains a child B.
        if (anyQualifiers != null && expandAnyPolicy) {
            for (PolicyTree.Node parent : parents) {
                Set<String> present = new HashSet<String>();
                for (PolicyTree.Node child : parent.children) {
                    present.add(child.policy);
                }
                for (String p : parent.expected) {
                    if (!present.contains(p)) {
                        new PolicyTree.Node(parent, p, anyQualifiers, critical, Collections.singleton(p));
                    }
                }
            }
        }
        // Parents that got no child are removed, then any ancestors left childless, possibly up to
        // the root.
        tree.prune(depth);
    }

    private void applyMappings(int depth, int i, ASN1Encodable mappingExt,
            Set<PolicyQualifierInfo> anyQualifiers, boolean critical) throws CertPathValidatorException {
        // Groups subject policies by issuer policy; the sets drop duplicate pairs and the map
        // keeps first-seen order.
        Map<String, Set<String>> mappings = new LinkedHashMap<String, Set<String>>();
        for (ASN1Encodable pair : ASN1Sequence.getInstance(mappingExt)) {
            String issuerPolicy = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(pair).getObjectAt(0)).getId();
            String subjectPolicy = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(pair).getObjectAt(1)).getId();
            // anyPolicy on either side of a pair fails the path at this cert.
            if (issuerPolicy.equals(ANY_POLICY) || subjectPolicy.equals(ANY_POLICY)) {
                throw new CertPathValidatorException("policy mapped from or to anyPolicy", null, cp, i,
                        PKIXReason.INVALID_POLICY);
            }
            if (!mappings.containsKey(issuerPolicy)) {
                mappings.put(issuerPolicy, new HashSet<String>());
            }
            mappings.get(issuerPolicy).add(subjectPolicy);
        }
        List<PolicyTree.Node> nodes = tree.nodesAt(depth);
        for (Map.Entry<String, Set<String>> mapping : mappings.entrySet()) {
            boolean found = false;
            for (PolicyTree.Node node : nodes) {
                if (node.policy.equals(mapping.getKey())) {
                    found = true;
                    // With mapping allowed the node's expected set becomes the mapped subject
                    // policies, e.g. A mapped to B and C makes the A node expect {B, C}; with
                    // policyMapping at zero the node is deleted instead.
                    if (policyMapping > 0) {
                        node.expected = mapping.getValue();
                    } else {
                        tree.delete(node);
                    }
                }
            }
            // An issuer policy absent at this depth but covered by an anyPolicy node gets a new
            // sibling of that node, carrying the anyPolicy qualifiers or an empty set.
            if (!found && policyMapping > 0) {
                for (PolicyTree.Node node : nodes) {
                    if (node.policy.equals(ANY_POLICY)) {
                        Set<PolicyQualifierInfo> q = anyQualifiers != null ? anyQualifiers
                                : Collections.<PolicyQualifierInfo>emptySet();
                        new PolicyTree.Node(node.parent, mapping.getKey(), q, critical, mapping.getValue());
                    }
                }
            }
        }
        // Deleting nodes may leave parents childless, so the ancestors are pruned.
        tree.prune(depth);
    }

    // 6.1.5 (g) (iii)
    private void intersect() {
        // Only nodes whose parent is anyPolicy are looked at; the anyPolicy leaf at the target
        // depth is remembered so it can be replaced by the initial policies not found in the tree.
        Set<String> kept = new HashSet<String>();
        PolicyTree.Node anyLeaf = null;
        for (PolicyTree.Node node : tree.nodesAt(-1)) {
            if (node.parent == null || !node.parent.policy.equals(ANY_POLICY)) {
                continue;
            }
            if (node.policy.equals(ANY_POLICY)) {
                if (node.depth == n) {
                    anyLeaf = node;
                }
            } else if (initialPolicies.contains(node.policy)) {
                kept.add(node.policy);
            } else {
                // A node outside the initial set is removed together with all its descendants.
                tree.delete(node);
            }
        }
        // The anyPolicy leaf is replaced by one sibling per initial policy not already kept, each
        // copying the leaf's qualifiers and criticality.
        if (anyLeaf != null) {
            for (Object p : initialPolicies) {
                if (!kept.contains(p)) {
                    new PolicyTree.Node(anyLeaf.parent, (String) p, anyLeaf.qualifiers, anyLeaf.critical,
                            Collections.singleton((String) p));
                }
            }
            tree.delete(anyLeaf);
        }
        // Removes whatever the deletions left childless, from the level above the target up to the
        // root.
        tree.prune(n);
    }

    private void checkExplicit(int i) throws CertPathValidatorException {
        // A NULL tree is only an error once explicitPolicy has counted down to zero.
        if (explicitPolicy == 0 && tree.root == null) {
            throw new CertPathValidatorException("no acceptable policy", null, cp, i, PKIXReason.INVALID_POLICY);
        }
    }

    /**
     * Returns the smaller of counter and limit, ignoring a null limit: counter 5 with limit 2
     * gives 2, while limit 7 or null gives 5.
     */
    private static int lower(int counter, BigInteger limit) {
        return limit != null && limit.compareTo(BigInteger.valueOf(counter)) < 0 ? limit.intValue() : counter;
    }

    /**
     * Re-encodes each qualifier and parses it into a PolicyQualifierInfo; null qualifiers give an
     * empty set, and a qualifier that fails to encode or parse fails the path at index i.
     */
    private Set<PolicyQualifierInfo> qualifierInfos(ASN1Sequence qualifiers, int i)
        throws CertPathValidatorException {
        Set<PolicyQualifierInfo> infos = new HashSet<PolicyQualifierInfo>();
        try {
            for (int q = 0; qualifiers != null && q < qualifiers.size(); q++) {
                infos.add(new PolicyQualifierInfo(qualifiers.getObjectAt(q).toASN1Primitive().getEncoded()));
            }
        } catch (IOException e) {
            throw new CertPathValidatorException("bad policy qualifier", e, cp, i, PKIXReason.INVALID_POLICY);
        }
        return infos;
    }
}
