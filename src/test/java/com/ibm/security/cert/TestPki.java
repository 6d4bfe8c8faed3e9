/*
 * Builds certificates, CRLs and a local OCSP responder for the validator tests, and runs PKIX
 * validation through CertPathProvider. Each instance pairs a certificate with its subject's key
 * pair. issue signs a new certificate with this instance's private key and returns the new
 * subject's holder, so chains grow from the root down. A static counter gives every certificate
 * built in the JVM a new serial. params, validate and fails take paths ordered target first, and
 * responder publishes the given certificates as good or revoked through an openssl ocsp process.
 */
package com.ibm.security.cert;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certs, CRLs and an openssl OCSP responder for the tests, made afresh with BouncyCastle's
 * builders: a cert and the key pair that signs what it issues.
 */
final class TestPki {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    // from 0x1000 on, so that the hex serials in an openssl index have an even length
    private static long serial = 0x1000;

    /**
     * Null for a holder that only self-signs a root; crl needs it set.
     */
    final X509Certificate cert;
    /**
     * The subject's key pair; its private key signs everything this holder issues.
     */
    final KeyPair keys;

    TestPki(X509Certificate cert, KeyPair keys) {
        this.cert = cert;
        this.keys = keys;
    }

    static KeyPair keys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // EC keys get 256 bits; any other algorithm, such as RSA here, gets 2048.
        generator.initialize(algorithm.equals("EC") ? 256 : 2048);
        return generator.generateKeyPair();
    }

    static TestPki root(String name) throws Exception {
        KeyPair k = keys("EC");
        // A holder with no certificate issues with subject key k, so the issuer name equals the
        // subject name and the certificate is signed by its own key. The result is a self-signed
        // CA with no path length limit.
        return new TestPki(null, k).issue(name, k, "SHA256withECDSA", 0, ca(-1));
    }

    TestPki issue(String name, Extension... exts) throws Exception {
        return issue(name, keys("EC"), "SHA256withECDSA", 0, exts);
    }

    /** A cert of this issuer (self-signed when this has no cert), its validity shifted by days. */
    TestPki issue(String name, KeyPair subjectKeys, String sigAlg, long shiftDays, Extension... exts)
        throws Exception {
        // The window runs from one day before the shifted time to 30 days after it; with shiftDays
        // -60 that is 61 to 30 days ago.
        long now = System.currentTimeMillis() + shiftDays * DAY;
        // The issuer name is rebuilt from the subject's DER bytes, so it matches the issuer
        // certificate's subject exactly.
        X500Name issuer = cert == null ? new X500Name(name) : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        // Post-increment: each certificate takes the current serial and bumps the counter.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial++),
                new Date(now - DAY), new Date(now + 30 * DAY), new X500Name(name), subjectKeys.getPublic());
        for (Extension e : exts) {
            builder.addExtension(e);
        }
        // Signed with this holder's private key, not with subjectKeys; for a root both are the
        // same pair.
        return new TestPki(new JcaX509CertificateConverter().getCertificate(
                builder.build(signer(sigAlg, keys.getPrivate()))), subjectKeys);
    }

    /** A current CRL of this issuer that lists the given certs as revoked yesterday. */
    X509CRL crl(TestPki... revoked) throws Exception {
        long now = System.currentTimeMillis();
        // The CRL's issuer is this holder's subject, so cert must not be null; thisUpdate a day
        // ago and nextUpdate a day ahead keep it current across two days.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(cert.getSubjectX500Principal(), new Date(now - DAY));
        builder.setNextUpdate(new Date(now + DAY));
        for (TestPki r : revoked) {
            // Each revoked certificate is listed by serial, with keyCompromise and a revocation
            // time one day ago.
            builder.addCRLEntry(r.cert.getSerialNumber(), new Date(now - DAY), CRLReason.keyCompromise);
        }
        // Signs with SHA256withECDSA, so this holder needs an EC key.
        return new JcaX509CRLConverter().getCRL(builder.build(signer("SHA256withECDSA", keys.getPrivate())));
    }

    private static ContentSigner signer(String sigAlg, PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(sigAlg).build(key);
    }

    static Extension ca(int pathLen) throws Exception {
        // A critical basic constraints extension with cA set; a negative pathLen leaves the limit
        // out, while 0 or more caps how many CAs may follow.
        return Extension.create(Extension.basicConstraints, true,
                pathLen < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLen));
    }

    static Extension policies(String... oids) throws Exception {
        PolicyInformation[] infos = new PolicyInformation[oids.length];
        for (int i = 0; i < oids.length; i++) {
            // Each OID becomes a policy with no qualifiers; the extension is non-critical.
            infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(oids[i]));
        }
        return Extension.create(Extension.certificatePolicies, false, new CertificatePolicies(infos));
    }

    /** Parameters with the anchor; revocation is on when a CertStore's contents are given. */
    static PKIXParameters params(TestPki anchor, Object... store) throws Exception {
        // The anchor carries no name constraints (null).
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor.cert, null)));
        // With no store contents, revocation checking is off, so tests without CRLs validate
        // without revocation data.
        params.setRevocationEnabled(store.length > 0);
        // A collection store is added even when empty; it holds the CRLs or certificates that the
        // validator may look up.
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(store))));
        return params;
    }

    static CertPathValidator validator() throws Exception {
        // A new provider instance on each call, so validation goes through CertPathProvider and
        // not through a registered provider.
        return CertPathValidator.getInstance("PKIX", new CertPathProvider());
    }

    /** Validates the path, target first, through the provider. */
    static PKIXCertPathValidatorResult validate(PKIXParameters params, TestPki... path) throws Exception {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        // Certificates keep the given order; the anchor belongs in params, not in the path.
        for (TestPki p : path) {
            certs.add(p.cert);
        }
        return (PKIXCertPathValidatorResult) validator().validate(
                CertificateFactory.getInstance("X.509").generateCertPath(certs), params);
    }

    static CertPathValidatorException fails(PKIXParameters params, TestPki... path) throws Exception {
        // Only a validation failure is returned; other exceptions propagate, and a successful
        // validation becomes an AssertionError.
        try {
            validate(params, path);
        } catch (CertPathValidatorException e) {
            return e;
        }
        throw new AssertionError("the path validated");
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket closes on return so the
        // responder can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts `openssl ocsp` on the port, signing with the signer for the CAs given; it stops with
     * the JVM. Its index holds the good certs and the revoked ones.
     */
    static void responder(int port, TestPki signer, List<TestPki> cas, List<TestPki> good, List<TestPki> revoked)
        throws Exception {
        File dir = Files.createTempDirectory("ocsp").toFile();
        // Each index line has tab-separated fields: status (V valid, R revoked), expiry,
        // revocation time (empty for V), serial in hex, file name and subject. The subject reuses
        // the serial.
        StringBuilder index = new StringBuilder();
        for (TestPki t : good) {
            index.append("V\t491231235959Z\t\t").append(hex(t)).append("\tunknown\t/CN=").append(hex(t)).append('\n');
        }
        for (TestPki t : revoked) {
            index.append("R\t491231235959Z\t200101000000Z\t").append(hex(t)).append("\tunknown\t/CN=").append(hex(t)).append('\n');
        }
        StringBuilder caPem = new StringBuilder();
        for (TestPki t : cas) {
            caPem.append(pem("CERTIFICATE", t.cert.getEncoded()));
        }
        write(dir, "index.txt", index.toString());
        write(dir, "ca.pem", caPem.toString());
        write(dir, "rsigner.pem", pem("CERTIFICATE", signer.cert.getEncoded()));
        // For JDK keys getEncoded gives PKCS#8, the format the PRIVATE KEY label names.
        write(dir, "rkey.pem", pem("PRIVATE KEY", signer.keys.getPrivate().getEncoded()));
        // Runs in the temporary directory so the relative file names resolve there. stdout and
        // stderr go to one log file, and -ignore_err keeps the responder serving after a bad
        // request.
        final Process process = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", "" + port,
                "-rsigner", "rsigner.pem", "-rkey", "rkey.pem", "-CA", "ca.pem", "-ignore_err")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // Destroys the process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // a probe connection would leave it spinning: its log tells when it listens
        File log = new File(dir, "log");
        // Polls the log up to 100 times at 100 ms intervals, about ten seconds in all, for the
        // ACCEPT line.
        for (int tries = 0; tries < 100; tries++) {
            if (new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII).contains("ACCEPT")) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("openssl ocsp did not start");
    }

    private static String hex(TestPki t) {
        // Uppercase base 16 without leading zeros; the first serial, 0x1000, gives 1000.
        return t.cert.getSerialNumber().toString(16).toUpperCase();
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder wraps lines at 76 characters with CRLF line ends.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static void write(File dir, String name, String text) throws Exception {
        // US-ASCII is enough, since the PEM text and the index are plain ASCII.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }
}
