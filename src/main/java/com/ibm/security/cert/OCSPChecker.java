/*
 * Asks OCSP responders about every cert of the path in a single check call and turns the answers
 * into a pass or a CertPathValidatorException. Each cert's request holds its issuer's name and key
 * hashes and its serial. It is posted over HTTP to the configured responder URL or to the one in
 * the cert's authorityInfoAccess extension. A response counts only if it is successful, correctly
 * signed and not past its nextUpdate. The signer must be the named responder, or else the issuer
 * or an OCSP-signing delegate of it. A revoked status anywhere fails the path first; then a
 * missing or unknown status fails it, with a cause that carries all statuses indexed like the
 * path.
 */
package com.ibm.security.cert;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * OCSP revocation checking (RFC 6960) of the whole path in one pass, after the per-cert checks.
 */
class OCSPChecker extends ReverseCertPathChecker {

    /**
     * The id-kp-OCSPSigning extended key usage, which a delegated responder cert must carry.
     */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    /**
     * When set, every request goes to this URL instead of the one in the cert's
     * authorityInfoAccess.
     */
    private final String responderURL;
    private final String responderSubjectName;
    private final String responderIssuerName;
    /**
     * Together with responderIssuerName, picks out the responder cert by issuer and serial number;
     * it is used only when no subject name is set.
     */
    private final BigInteger responderSerialNumber;
    private final CertPath cp;
    private final PKIXParameters params;

    /**
     * Names the responder cert by its subject.
     */
    OCSPChecker(String responderURL, String responderSubjectName, CertPath cp, PKIXParameters params) {
        this(responderURL, responderSubjectName, null, null, cp, params);
    }

    /**
     * Names the responder cert by its issuer and serial number.
     */
    OCSPChecker(String responderURL, String responderIssuerName, BigInteger responderSerialNumber,
            CertPath cp, PKIXParameters params) {
        this(responderURL, null, responderIssuerName, responderSerialNumber, cp, params);
    }

    private OCSPChecker(String responderURL, String responderSubjectName, String responderIssuerName,
            BigInteger responderSerialNumber, CertPath cp, PKIXParameters params) {
        this.responderURL = responderURL;
        this.responderSubjectName = responderSubjectName;
        this.responderIssuerName = responderIssuerName;
        this.responderSerialNumber = responderSerialNumber;
        this.cp = cp;
        this.params = params;
    }

    /**
     * Checks every cert of the path, whatever cert is given: the validator passes null.
     */
    public void check(Certificate unused, Collection<String> unresolvedCritExts)
        throws CertPathValidatorException {
        List<? extends Certificate> list = cp.getCertificates();
        int n = list.size();
        X509Certificate[] certs = list.toArray(new X509Certificate[n]);
        CertStatus[] statuses = new CertStatus[n];
        // When a responder is named but not found, no cert is queried, so every status stays null
        // and the path fails as undetermined.
        boolean named = responderSubjectName != null || responderIssuerName != null;
        X509Certificate responder = named ? findResponder() : null;
        for (int i = 0; i < n; i++) {
            // The top cert was issued by an anchor, so its issuer key comes from the anchor
            // look-up. Every other cert was issued by the next cert up.
            PublicKey issuerKey = i == n - 1
                    ? BasicChecker.anchorKey(BasicChecker.findTrustAnchor(certs[i], params.getTrustAnchors(),
                            params.getSigProvider()))
                    : certs[i + 1].getPublicKey();
            if (!named || responder != null) {
                // Queries run one cert at a time, each on its own HTTP connection.
                statuses[i] = query(certs[i], issuerKey, responder);
            }
        }
        // The whole path is searched for a revocation before any unknown status is reported. With
        // statuses {null, revoked}, the failure is REVOKED at index 1 rather than undetermined at
        // 0.
        for (int i = 0; i < n; i++) {
            if (statuses[i] != null && statuses[i].getStatus() == 1) {
                String msg = certs[i].getSubjectX500Principal() + " is revoked according to OCSP";
                throw new CertPathValidatorException(msg, new OCSPCertRevokedException(msg), cp, i,
                        BasicReason.REVOKED);
            }
        }
        // A null status means no usable answer was had, and it is treated like an unknown one.
        for (int i = 0; i < n; i++) {
            if (statuses[i] == null || statuses[i].getStatus() == 2) {
                // The cause carries the full arrays rather than just this cert, because further
                // certs after this one may also lack a status.
                throw new CertPathValidatorException("no OCSP status for " + certs[i].getSubjectX500Principal(),
                        new OCSPCertPathStatusUnknownException(statuses, certs), cp, i,
                        BasicReason.UNDETERMINED_REVOCATION_STATUS);
            }
        }
    }

    /** The named responder cert among the anchors' certs and the CertStores, or null. */
    private X509Certificate findResponder() {
        X509CertSelector selector = new X509CertSelector();
        try {
            if (responderSubjectName != null) {
                // A name string that cannot be parsed throws IllegalArgumentException, which is
                // taken as no responder found.
                selector.setSubject(new X500Principal(responderSubjectName));
            } else {
                selector.setIssuer(new X500Principal(responderIssuerName));
                selector.setSerialNumber(responderSerialNumber);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Anchor certs are tried before the stores, and the first match found is returned.
        for (TrustAnchor ta : params.getTrustAnchors()) {
            if (ta.getTrustedCert() != null && selector.match(ta.getTrustedCert())) {
                return ta.getTrustedCert();
            }
        }
        for (CertStore store : params.getCertStores()) {
            try {
                for (Certificate c : store.getCertificates(selector)) {
                    // Returns the first cert the store yields, so the loop body runs at most once
                    // per store.
                    return (X509Certificate) c;
                }
            } catch (CertStoreException e) {
                // another store may hold it
            }
        }
        return null;
    }

    /** The cert's status from its responder, or null when none can be had. */
    private CertStatus query(X509Certificate cert, PublicKey issuerKey, X509Certificate responder) {
        try {
            // The configured URL takes precedence over the cert's own, and a cert with neither
            // gets no status.
            String url = responderURL != null ? responderURL : aiaResponderURL(cert);
            if (url == null) {
                return null;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The CertID follows RFC 6960. It holds the SHA-1 hash of the DER issuer name, the
            // SHA-1 hash of the issuer's key bits inside the SubjectPublicKeyInfo without the
            // algorithm identifier, and the serial number.
            byte[] nameHash = sha1.digest(cert.getIssuerX500Principal().getEncoded());
            byte[] keyHash = sha1.digest(SubjectPublicKeyInfo.getInstance(issuerKey.getEncoded())
                    .getPublicKeyData().getBytes());
            CertificateID id = new CertificateID(new CertID(CertificateID.HASH_SHA1,
                    new DEROctetString(nameHash), new DEROctetString(keyHash),
                    new ASN1Integer(cert.getSerialNumber())));
            byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();

            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // With output enabled, the connection sends the request as the body of a POST.
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/ocsp-request");
            try (OutputStream out = http.getOutputStream()) {
                out.write(request);
            }
            OCSPResp resp;
            try (InputStream in = http.getInputStream()) {
                resp = new OCSPResp(in);
            }
            // A responder error such as tryLater or unauthorized yields no status rather than
            // failing here.
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                return null;
            }
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            if (!signedByResponder(basic, issuerKey, responder)) {
                return null;
            }
            // Freshness is judged against the validation date when one is set, or else the current
            // time.
            Date date = params.getDate() != null ? params.getDate() : new Date();
            for (SingleResp single : basic.getResponses()) {
                // Answers for other certs in the same reply are skipped; when none matches, the
                // cert gets no status.
                if (single.getCertID().equals(id)) {
                    // A response whose nextUpdate has passed is stale and is not used.
                    if (single.getNextUpdate() != null && single.getNextUpdate().before(date)) {
                        return null;
                    }
                    Object status = single.getCertStatus();
                    // BouncyCastle reports good as a null status and revoked as RevokedStatus;
                    // anything else, such as UnknownStatus, is unknown. These map to 0, 1 and 2.
                    return new CertStatus(status == null ? 0 : status instanceof RevokedStatus ? 1 : 2);
                }
            }
        } catch (Exception e) {
            // no answer, or one that cannot be read: no status
        }
        return null;
    }

    /**
     * Signed by the named responder when there is one; otherwise by the issuer itself, or by a
     * cert in the response that the issuer signed for OCSP signing.
     */
    private boolean signedByResponder(BasicOCSPResp basic, PublicKey issuerKey, X509Certificate responder)
        throws Exception {
        if (responder != null) {
            // When a responder is named, its key is the only one accepted, and the issuer and
            // delegates are not tried.
            return signedBy(basic, responder.getPublicKey());
        }
        if (signedBy(basic, issuerKey)) {
            return true;
        }
        // A delegate must carry the OCSP signing usage, be signed by the issuer and have signed
        // the response.
        for (X509CertificateHolder holder : basic.getCerts()) {
            X509Certificate delegate = new JcaX509CertificateConverter().getCertificate(holder);
            List<String> usage = delegate.getExtendedKeyUsage();
            if (usage != null && usage.contains(OCSP_SIGNING)
                    && BasicChecker.verifies(delegate, issuerKey, params.getSigProvider())
                    && signedBy(basic, delegate.getPublicKey())) {
                return true;
            }
        }
        return false;
    }

    private static boolean signedBy(BasicOCSPResp basic, PublicKey key) {
        try {
            // A key that cannot be turned into a verifier counts as a bad signature.
            return basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key));
        } catch (Exception e) {
            return false;
        }
    }

    private static String aiaResponderURL(X509Certificate cert) {
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(BasicChecker.extensions(cert));
        if (aia != null) {
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                // Only the first OCSP access description in URI form is used; other name forms are
                // skipped.
                if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                        && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ad.getAccessLocation().getName().toString();
                }
            }
        }
        return null;
    }
}
