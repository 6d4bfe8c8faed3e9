/*
 * Loads fingerprints into a static set once, when the class is loaded, and for each cert checked
 * hashes its encoding and fails the path on a match. The set is shared by all instances and never
 * reloaded.
 */
package com.ibm.security.cert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Rejects a cert whose SHA-256 fingerprint is on the running JDK's distrust list,
 * lib/security/blocked.certs under java.home.
 */
class UntrustedChecker extends ReverseCertPathChecker {

    // Upper-case hex SHA-256 fingerprints; read once, and empty when the file is missing.
    static final Set<String> fingerprints = load();

    /**
     * Trimmed, non-blank lines go in as they are, except Algorithm= lines; a read error keeps
     * whatever lines were added before it.
     */
    private static Set<String> load() {
        Set<String> set = new HashSet<String>();
        File file = new File(System.getProperty("java.home"), "lib/security/blocked.certs");
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("Algorithm=")) {
                    set.add(line);
                }
            }
        } catch (IOException e) {
            // no list: nothing is distrusted
        }
        return set;
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        StringBuilder hex = new StringBuilder();
        try {
            // Each digest byte becomes two upper-case hex digits, so a list entry only matches if
            // it is written the same way, with no separators.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
                hex.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            // Any hashing or encoding failure fails the path, without an index.
            throw new CertPathValidatorException("cannot fingerprint the cert", e);
        }
        if (fingerprints.contains(hex.toString())) {
            throw new CertPathValidatorException("untrusted cert: "
                    + ((X509Certificate) cert).getSubjectX500Principal());
        }
    }
}
