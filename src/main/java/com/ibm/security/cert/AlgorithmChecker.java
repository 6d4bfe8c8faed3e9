/*
 * Rejects a cert when its signature algorithm name, paired with a signer key, breaks an
 * AlgorithmConstraints. The key tested is the trust anchor's, taken once at construction, and
 * check tests it with each cert's signature algorithm name. The default constraints come from a
 * small parser of the jdk.certpath.disabledAlgorithms security property that understands plain
 * names and keySize rules. A key fails on its algorithm name or on a size rule for that algorithm.
 * A signature algorithm name also fails when any part of it between the word with is disabled.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a cert's signature algorithm and its signer's key against algorithm constraints.
 */
class AlgorithmChecker extends ReverseCertPathChecker {

    /**
     * Read once, when the class is initialised, so a later change to the security property does
     * not reach these constraints.
     */
    static final AlgorithmConstraints certPathDefaultConstraints =
            new DisabledAlgorithms(Security.getProperty("jdk.certpath.disabledAlgorithms"));

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final PublicKey signerKey;
    private final AlgorithmConstraints constraints;

    AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        this.signerKey = BasicChecker.anchorKey(anchor);
        this.constraints = constraints;
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        String sigAlg = ((X509Certificate) cert).getSigAlgName();
        // No parameters are passed, so the constraints can judge only the algorithm name and the
        // key.
        if (!constraints.permits(SIGNATURE, sigAlg, signerKey, null)) {
            // The path is null and the index -1, so a caller gets no position for this failure.
            throw new CertPathValidatorException("algorithm constrained: " + sigAlg + " with "
                    + signerKey.getAlgorithm() + " key", null, null, -1, BasicReason.ALGORITHM_CONSTRAINED);
        }
    }

    /**
     * The bare names and keySize entries of a disabledAlgorithms property. Entries with other
     * terms (jdkCA, usage, denyAfter, include) need context this checker lacks and are skipped.
     */
    private static final class DisabledAlgorithms implements AlgorithmConstraints {

        private final Set<String> names = new HashSet<String>();
        // {algorithm, "keySize", operator, size}
        private final List<String[]> keySizes = new ArrayList<String[]>();

        /**
         * A null property leaves both collections empty, so every algorithm and key is permitted.
         */
        DisabledAlgorithms(String property) {
            if (property == null) {
                return;
            }
            for (String entry : property.split(",")) {
                // Entries are split on whitespace. RSA keySize < 1024 gives the four tokens {RSA,
                // keySize, <, 1024} and is kept as a size rule, and MD5 gives one token and is
                // kept as a name. An entry with more terms, such as a trailing denyAfter clause,
                // matches neither form.
                String[] t = entry.trim().split("\\s+");
                if (t.length == 1 && !t[0].isEmpty()) {
                    // Names are stored in upper case with the English locale, so matching ignores
                    // case and does not depend on the default locale.
                    names.add(t[0].toUpperCase(Locale.ENGLISH));
                } else if (t.length == 4 && t[1].equals("keySize") && t[3].matches("\\d+")) {
                    keySizes.add(t);
                }
            }
        }

        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm,
                AlgorithmParameters parameters) {
            if (names.contains(algorithm.toUpperCase(Locale.ENGLISH))) {
                return false;
            }
            // MD5withRSA is also disabled when MD5 or RSA is
            for (String part : algorithm.split("(?i)with")) {
                if (names.contains(part.toUpperCase(Locale.ENGLISH))) {
                    return false;
                }
            }
            return true;
        }

        public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            if (!permits(primitives, key.getAlgorithm(), null)) {
                return false;
            }
            // A size of -1 marks a key type with no known size, and no size rule can then reject
            // it.
            int size = keySize(key);
            for (String[] t : keySizes) {
                // Only rules for the key's own algorithm apply. With the rule RSA keySize < 2048,
                // a 1024-bit RSA key gives meets(1024, "<", 2048) true and is refused.
                if (size >= 0 && t[0].equalsIgnoreCase(key.getAlgorithm())
                        && meets(size, t[2], Integer.parseInt(t[3]))) {
                    return false;
                }
            }
            return true;
        }

        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                AlgorithmParameters parameters) {
            return permits(primitives, algorithm, parameters) && permits(primitives, key);
        }

        /**
         * The size is the RSA modulus length, the DSA prime p length or the EC field size, in
         * bits. Any other key type yields -1.
         */
        private static int keySize(Key key) {
            if (key instanceof RSAKey) {
                return ((RSAKey) key).getModulus().bitLength();
            } else if (key instanceof DSAKey) {
                return ((DSAKey) key).getParams().getP().bitLength();
            } else if (key instanceof ECKey) {
                return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
            }
            return -1;
        }

        /**
         * True when size satisfies the rule's comparison against limit. An operator outside the
         * six known ones never matches, so its rule rejects nothing.
         */
        private static boolean meets(int size, String op, int limit) {
            switch (op) {
                case "<": return size < limit;
                case "<=": return size <= limit;
                case "==": return size == limit;
                case "!=": return size != limit;
                case ">=": return size >= limit;
                case ">": return size > limit;
                default: return false;
            }
        }
    }
}
