/*
 * Holds the policy tree as linked Node objects under a mutable root, where a null root means the
 * NULL tree. A node joins its parent's child list when it is constructed, and delete, prune and
 * nodesAt let the policy checker cut and walk the tree. Node also exposes the tree to callers
 * through the read-only PolicyNode interface.
 */
package com.ibm.security.cert;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The valid_policy_tree of RFC 5280 6.1; a NULL tree has no root.
 */
class PolicyTree {

    Node root;

    PolicyTree(Node root) {
        this.root = root;
    }

    boolean isValid() {
        return root != null;
    }

    PolicyNode getRoot() {
        return root;
    }

    /** The nodes at one depth, or all of them for a negative depth. */
    List<Node> nodesAt(int depth) {
        // Walks depth first from the root, each parent before its children, into a fresh list, so
        // callers may delete nodes while looping over the result.
        List<Node> found = new ArrayList<Node>();
        if (root != null) {
            collect(root, depth, found);
        }
        return found;
    }

    private static void collect(Node node, int depth, List<Node> found) {
        if (depth < 0 || node.depth == depth) {
            found.add(node);
        }
        for (Node child : node.children) {
            collect(child, depth, found);
        }
    }

    /**
     * Removing a node detaches its whole subtree; removing the root empties the tree.
     */
    void delete(Node node) {
        if (node.parent == null) {
            root = null;
        } else {
            node.parent.children.remove(node);
        }
    }

    /** Deletes the childless nodes above the given depth, deepest first. */
    void prune(int depth) {
        for (int d = depth - 1; d >= 0; d--) {
            // Going deepest first lets a parent emptied at level d be caught at d-1; e.g. prune(2)
            // drops childless level-1 nodes, then the root if none of them remain.
            for (Node node : nodesAt(d)) {
                if (node.children.isEmpty()) {
                    delete(node);
                }
            }
        }
    }

    static final class Node implements PolicyNode {

        final Node parent;
        final List<Node> children = new ArrayList<Node>();
        final int depth;
        final String policy;
        final Set<PolicyQualifierInfo> qualifiers;
        final boolean critical;
        /**
         * The only mutable field, since policy mapping replaces a node's expected set.
         */
        Set<String> expected;

        Node(Node parent, String policy, Set<PolicyQualifierInfo> qualifiers, boolean critical,
                Set<String> expected) {
            this.parent = parent;
            this.depth = parent == null ? 0 : parent.depth + 1;
            this.policy = policy;
            this.qualifiers = qualifiers;
            this.critical = critical;
            this.expected = expected;
            // Constructing a node is what attaches it to the tree.
            if (parent != null) {
                parent.children.add(this);
            }
        }

        public PolicyNode getParent() {
            return parent;
        }

        /**
         * Callers get read-only views of children, qualifiers and expected policies.
         */
        public Iterator<? extends PolicyNode> getChildren() {
            return Collections.unmodifiableList(children).iterator();
        }

        public int getDepth() {
            return depth;
        }

        public String getValidPolicy() {
            return policy;
        }

        public Set<PolicyQualifierInfo> getPolicyQualifiers() {
            return Collections.unmodifiableSet(qualifiers);
        }

        public Set<String> getExpectedPolicies() {
            return Collections.unmodifiableSet(expected);
        }

        public boolean isCritical() {
            return critical;
        }
    }
}
