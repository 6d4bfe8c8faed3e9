/*
 * Runs a PKIX validation of a PEM path against a single anchor and prints the outcome. The
 * CertificateFactory parses the files on the command line. The anchor becomes the only
 * TrustAnchor, and the path keeps the order of its file. Each further file goes, as CRLs or certs,
 * into one Collection CertStore. Revocation checking is on when a CRL file was given or the
 * ocsp.enable security property is true, and the validator comes from CertPathProvider. A failure
 * prints the exception's reason and index and exits with status 1.
 */
import com.ibm.security.cert.CertPathProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Validates a path through the provider. Arguments: the anchor cert PEM, a PEM file with the
 * path (target first), then any PEM files of CRLs or certs for a CertStore.
 */
public class ValidatePath {

    public static void main(String[] args) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate anchor = (X509Certificate) factory.generateCertificate(new FileInputStream(args[0]));
        CertPath path = factory.generateCertPath(
                new ArrayList<>(factory.generateCertificates(new FileInputStream(args[1]))));
        List<Object> store = new ArrayList<>();
        boolean crlGiven = false;
        for (int i = 2; i < args.length; i++) {
            byte[] pem = Files.readAllBytes(Paths.get(args[i]));
            // A PEM CRL carries the header text X509 CRL, so an ASCII search of the raw bytes
            // tells CRL files from cert files.
            if (new String(pem, "US-ASCII").contains("X509 CRL")) {
                store.addAll(factory.generateCRLs(new ByteArrayInputStream(pem)));
                crlGiven = true;
            } else {
                store.addAll(factory.generateCertificates(new ByteArrayInputStream(pem)));
            }
        }
        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
        // Revocation is enabled only when some source for it was supplied, either a CRL file here
        // or OCSP through the security property.
        params.setRevocationEnabled(crlGiven || "true".equalsIgnoreCase(Security.getProperty("ocsp.enable")));
        try {
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult)
                    CertPathValidator.getInstance("PKIX", new CertPathProvider()).validate(path, params);
            System.out.println("anchor: " + result.getTrustAnchor().getTrustedCert().getSubjectX500Principal());
            // A null policy tree is printed as none.
            System.out.println("policy: " + (result.getPolicyTree() == null ? "none"
                    : result.getPolicyTree().getValidPolicy()));
            System.out.println("target key: " + result.getPublicKey().getAlgorithm());
        } catch (CertPathValidatorException e) {
            // getIndex is the position of the failing cert in the path, with the target at 0, or
            // -1 when the failure names no position, as the algorithm check's does.
            System.out.println("invalid: " + e.getMessage() + "; reason " + e.getReason() + ", index " + e.getIndex());
            System.exit(1);
        }
    }
}
