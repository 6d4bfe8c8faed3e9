package com.ibm.security.cert;

import java.security.Security;

/**
 * The OCSP security properties, read on each call so that a property set before a validation
 * counts for it. An empty value counts as not set, since a security property cannot be removed.
 */
public class CertPathSystemProperties {

    public static boolean getEnableOCSP() {
        // Only "true", in any case, turns OCSP on. An unset or empty property means off.
        return "true".equalsIgnoreCase(get("ocsp.enable"));
    }

    public static String getOCSPResponderURL() {
        return get("ocsp.responderURL");
    }

    public static String getOCSPResponderCertSubjectName() {
        return get("ocsp.responderCertSubjectName");
    }

    public static String getOCSPResponderCertIssuerName() {
        return get("ocsp.responderCertIssuerName");
    }

    public static String getOCSPResponderCertSerialNumber() {
        return get("ocsp.responderCertSerialNumber");
    }

    private static String get(String name) {
        String value = Security.getProperty(name);
        // Empty is mapped to null, so callers need to test only for null.
        return value == null || value.isEmpty() ? null : value;
    }
}
