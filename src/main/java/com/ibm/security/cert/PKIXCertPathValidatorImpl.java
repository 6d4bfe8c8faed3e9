/*
 * Validates an X.509 certification path against PKIXParameters and returns the trust anchor, the
 * root of the valid policy tree and the target certificate's public key. The path is walked from
 * the certificate next to a trust anchor down to the target at index 0. For each certificate a
 * fixed sequence of checkers runs: untrusted, basic, optional CRL, policy, name, algorithm, then
 * the caller's checkers. They all share one set of unresolved critical extension OIDs, which must
 * be empty afterwards. A RevocationPreference decides whether CRLs are checked per certificate
 * inside the loop and whether OCSP then checks the whole chain, with CRL rechecks as the fallback
 * when OCSP fails for a reason other than a revoked certificate.
 */
package com.ibm.security.cert;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathChecker;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertSelector;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Has no instance fields, so each engineValidate call builds its own checkers and keeps all
 * path-wide state in local variables.
 */
public class PKIXCertPathValidatorImpl extends CertPathValidatorSpi {

    /**
     * Every trace in this class is guarded by a non-null test on this handle, so a null value
     * turns off all the extra output written to System.out.
     */
    private static final Debug debug = Debug.getInstance("certpath");

    /**
     * As used in engineValidate: ONLY_CRLS checks CRLs per certificate and never runs OCSP;
     * PREFER_CRLS checks CRLs per certificate and runs OCSP only if needed; PREFER_OCSP runs OCSP
     * over the chain and falls back to CRL rechecks; ONLY_OCSP runs OCSP and rethrows any OCSP
     * failure.
     */
    private enum RevocationPreference { PREFER_OCSP, PREFER_CRLS, ONLY_OCSP, ONLY_CRLS };

    /**
     * Returns a new checker on each call. getPKIXRevocationCheckerFromPKIXParameters recognises
     * only instances of this implementation class, so a checker obtained here and added to the
     * parameters is what selects the revocation preference and the OCSP responder URL.
     */
    public CertPathChecker engineGetRevocationChecker() {
        return new PKIXRevocationCheckerImpl();
    }

    /**
     * Throws CertPathValidatorException for validation failures and
     * InvalidAlgorithmParameterException for a path type other than X.509 or parameters that are
     * not PKIXParameters. An empty path returns at once with the first anchor's key. Otherwise the
     * result comes from the basic checker's anchor, the policy checker's tree and the last
     * certificate processed, which is the target.
     */
    public CertPathValidatorResult engineValidate(CertPath cp,
                                CertPathParameters param)
    throws CertPathValidatorException, InvalidAlgorithmParameterException
    {
        // Both arguments are dereferenced below, so null is rejected first; the
        // NullPointerException is attached only as the cause.
        if (cp == null || param == null) {
            throw new CertPathValidatorException(
            "both certpath and certpath parameters can not be null",
                new NullPointerException());
    }
        if (debug != null) {
            System.out.println("CertPathValidatorResult: certpath: " + cp);
        }

        // local variables holding validation state
        int policyMapping           = 0;
        int inhibitAnyPolicy        = 0;
        int explicitPolicy          = 0;

        Set userInitialPolicySet    = null;
        boolean policyQualifiersRejected = true;

        // The list is ordered target first: index 0 is the end-entity certificate and the last
        // index is the one issued by the trust anchor. The reverse loop and the signer lookup for
        // AlgorithmChecker both rely on this order.
        List certPathCerts          = cp.getCertificates();
        int    numberOfCertsInCertPath                   = certPathCerts.size();

        PKIXParameters pkixParam    = null;
        CertSelector certSelector   = null;
        Set trustBaseSet            = null;
        Date validationDate         = null;
        List certStoreList          = null;
        boolean revocationEnabled   = true;
        List certPathCheckers       = null;
        String sigProvider          = null;

        // Both spellings of the type name are accepted; the comparison is case-sensitive, so for
        // example "x509" is rejected.
        if (!(cp.getType().equals("X.509") || cp.getType().equals("X509"))) {
            throw new InvalidAlgorithmParameterException("inappropriate certification path type "
                    + "specified, must be X.509 or X509");
        }

        // Only PKIXParameters (or a subclass) is handled; any other parameter type skips this
        // whole block and reaches the InvalidAlgorithmParameterException at the end of the method.
        if (param instanceof PKIXParameters) {
            pkixParam   = (PKIXParameters)param;

            // The initial policies are copied into a new HashSet so that ANY_POLICY can be added
            // below without changing the set held by the caller's parameters.
            userInitialPolicySet        = new HashSet(pkixParam.getInitialPolicies());

            // no initial policies means anyPolicy
            if (userInitialPolicySet.isEmpty()) {
                userInitialPolicySet.add(PolicyChecker.ANY_POLICY);
            }

            trustBaseSet                = pkixParam.getTrustAnchors();
            certSelector                = pkixParam.getTargetCertConstraints();
            revocationEnabled           = pkixParam.isRevocationEnabled();

            // The three PolicyChecker counters follow the RFC 5280 initial values: 0 when the
            // constraint is set, and n + 1 otherwise, where n is the path length. For a
            // 3-certificate path with mapping not inhibited, policyMapping starts at 4, a count
            // this path cannot bring to zero.
            if (pkixParam.isPolicyMappingInhibited()) {
                policyMapping = 0;
            } else {
                policyMapping = numberOfCertsInCertPath + 1;
            }

            if (pkixParam.isAnyPolicyInhibited()) {
                inhibitAnyPolicy = 0;
            } else {
                inhibitAnyPolicy = numberOfCertsInCertPath + 1;
            }

            if (pkixParam.isExplicitPolicyRequired()) {
                explicitPolicy = 0;
            } else {
                explicitPolicy = numberOfCertsInCertPath + 1;
            }

            // Without an explicit date, validation happens at the current time. The same Date
            // object goes to the BasicChecker and the CRSChecker, so both judge validity at one
            // instant.
            validationDate              = pkixParam.getDate();

            if (validationDate == null) {
                validationDate = new Date();
            }

            certStoreList               = pkixParam.getCertStores();

            // The list is fetched once and kept, so initCheckers and moreChecks work on the same
            // list object and the checkers that are initialised are the ones later called for each
            // certificate.
            certPathCheckers               = pkixParam.getCertPathCheckers();

            policyQualifiersRejected    = pkixParam.getPolicyQualifiersRejected();

            sigProvider                 = pkixParam.getSigProvider();

            // check target cert constraints - note that intermediate CA certs
            // are not checked as there are really no constraints.
            if (certSelector != null ) {
                // With an empty path there is no target to match, so the selector is skipped, and
                // the empty-path branch below returns without looking at it.
                if (certPathCerts.size() > 0) {
                    X509Certificate targetCert  = (X509Certificate)certPathCerts.get(0);

                    // The failure is reported against index 0, the target certificate.
                    if (!certSelector.match(targetCert)) {
                        throw new CertPathValidatorException(
                                "Certain certificate select criteria don't match", null, cp, 0, CertPathValidatorException.BasicReason.UNSPECIFIED);
                    }
                }
            }

            // BasicChecker receives the anchor set and the validation date. Its getTrustAnchor()
            // is read later, both for the first certificate's AlgorithmChecker and for the final
            // result.
            UntrustedChecker untrustedChecker   = new UntrustedChecker();
            BasicChecker     basicChecker       = new BasicChecker(cp, trustBaseSet, validationDate, sigProvider);
            CRSChecker          crsChecker        = null;
            OCSPChecker      ocspChecker        = null;

            // The preference is worked out even when revocation is disabled, but it is only
            // consulted inside the revocationEnabled branches.
            RevocationPreference revocationPreference = getRevocationPreference(pkixParam);

            // If a revocation check is to be performed, prepare the CRSChecker
            // and, depending on the OCSP properties, the OCSPChecker
            if (revocationEnabled) {
                if(debug != null){
                   System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  Revocation checking is enabled");
                }

                // The CRSChecker is created whenever revocation is enabled, whatever the
                // preference, so the recheck calls in the OCSP fallback always receive a non-null
                // checker.
                crsChecker = new CRSChecker(cp, certStoreList, true, false, trustBaseSet, validationDate, true, sigProvider, pkixParam);

                // Slot layout: 0 = enable flag as "true"/"false", 1 = responder URL, 2 = responder
                // certificate subject name, 3 = responder certificate issuer name, 4 = responder
                // certificate serial number.
                String[] ocspProperties = new String[5];
                if (CertPathSystemProperties.getEnableOCSP()) {
                    ocspProperties[0] = "true";
                } else {
                    ocspProperties[0] = "false";
                }
                ocspProperties[1] = CertPathSystemProperties.getOCSPResponderURL();
                ocspProperties[2] = CertPathSystemProperties.getOCSPResponderCertSubjectName();
                ocspProperties[3] = CertPathSystemProperties.getOCSPResponderCertIssuerName();
                ocspProperties[4] = CertPathSystemProperties.getOCSPResponderCertSerialNumber();
                if(debug != null) {
                  System.out.println("CERTPATH: The OCSP \"system properties\" are: ");
                  System.out.println("          ocsp.enable=" + ocspProperties[0]);
                  System.out.println("          ocsp.responderURL=" + ocspProperties[1]);
                  System.out.println("          ocsp.responderCertSubjectName=" + ocspProperties[2]);
                  System.out.println("          ocsp.responderCertIssuerName=" + ocspProperties[3]);
                  System.out.println("          ocsp.responderCertSerialNumber=" + ocspProperties[4]);
                }

                // The OCSPChecker is only set up here; its check() is done later
                if ( (ocspProperties[0]!=null && ocspProperties[0].equalsIgnoreCase("true")) ||
                       (getPKIXRevocationCheckerFromPKIXParameters(pkixParam)) != null) { 
                     // Reached when OCSP is enabled or the parameters carry a
                     // PKIXRevocationCheckerImpl, so such a checker alone sets up an OCSPChecker
                     // even when the enable flag is false.
                     URL responderURLFromPKIXRevocationChecker = null;
                     // Walks the checker list again and returns the same first
                     // PKIXRevocationCheckerImpl that the condition above found.
                     PKIXRevocationChecker pkixRevocationChecker = getPKIXRevocationCheckerFromPKIXParameters(pkixParam);
                     if (pkixRevocationChecker != null) {
                         // A responder URL given in the PKIXRevocationChecker
                         // takes precedence over the system properties
                         URI responderURIFromPKIXRevocationChecker = pkixRevocationChecker.getOcspResponder();
                         if (responderURIFromPKIXRevocationChecker != null) {
                             // make sure it is parseable
                             try {
                               // URI.toURL fails for a URI that is not absolute or has no URL
                               // handler for its scheme. Any such exception is turned into a
                               // CertPathValidatorException, so validation stops before any
                               // certificate is checked.
                               responderURLFromPKIXRevocationChecker = responderURIFromPKIXRevocationChecker.toURL();
                             if(debug != null){
                               System.out.println("CERTPATH: PKIXCertPathValidator.java:  engineValidate(): ");
                               System.out.println("          The following OCSP responder URL was specified within PKIXRevocationChecker: ");
                               System.out.println("          " + responderURLFromPKIXRevocationChecker.toString());
                             }
                             } catch (Exception ex) {
                                 throw new CertPathValidatorException("Malformed responder URI passed within PKIXRevocationChecker:." +
                                         responderURIFromPKIXRevocationChecker.toString());
                             }                      
                         }
                     }

                     if (responderURLFromPKIXRevocationChecker != null) {
                         // Only slot 1 is replaced; the subject, issuer and serial settings still
                         // come from the properties and choose the OCSPChecker constructor below.
                         ocspProperties[1] = responderURLFromPKIXRevocationChecker.toString();
                         if(debug != null){
                            System.out.println("CERTPATH: PKIXCertPathValidator.java:  ocspProperties[1] which carries the OCSP responder URL");
                            System.out.println("          has been reassigned the value of the responder URL carried within PKIXRevocationChecker:");
                            System.out.println(ocspProperties[1]);
                         }
                     }

                     // Responder identity is chosen in this order: subject name; then issuer plus
                     // serial number, used only when both are present; then URL alone when no
                     // identity property is set; otherwise nothing.
                     if (ocspProperties[2] != null) { // subject name
                         ocspChecker = new OCSPChecker(ocspProperties[1], ocspProperties[2], cp, pkixParam);
                     } else if (ocspProperties[3] != null && ocspProperties[4] != null) { // issuer & serial number
                         // The serial setting is reduced to its hex digits before parsing, so
                         // separators such as colons or spaces are ignored. For example "01:A2 3f"
                         // keeps "01A23f", which parses to 0x1A23F = 107071.
                         final String HEX_DIGITS = "0123456789ABCDEFabcdef";
                         StringBuffer sb = new StringBuffer();
                         BigInteger serialNumber;
                         for (int i=0; i < ocspProperties[4].length(); i++ ) {
                             if (HEX_DIGITS.indexOf(ocspProperties[4].charAt(i)) > -1) {
                                sb.append(ocspProperties[4].charAt(i));
                             }
                         }
                         if(debug != null) {
                             System.out.println("CERTPATH: get serial number of responder certificate=" + sb.toString());
                         }
                         // A setting that contains no hex digits leaves an empty string, and the
                         // BigInteger constructor throws NumberFormatException for it.
                         serialNumber = (new BigInteger(sb.toString(), 16));
                         ocspChecker = new OCSPChecker(ocspProperties[1], ocspProperties[3], serialNumber, cp, pkixParam);
                     } else if (ocspProperties[1] != null &&
                            ocspProperties[2] == null && ocspProperties[3] == null && ocspProperties[4] == null) {
                         if (debug != null) {
                             System.out.println("CERTPATH: PKIXCertPathValidator.java:  engineValidate():  Only ocsp.enable and ocsp.responderURL were specified.");
                         }

                         // Passing null for the subject name tells the OCSPChecker that no
                         // responder certificate subject is configured, while the URL from the
                         // properties or the revocation checker is still used.
                         ocspChecker = new OCSPChecker(ocspProperties[1], null, cp, pkixParam);  // no responder subject name
                     } else {
                         if(debug != null) {
                             System.out.println("\n\n\n==============================================================================");
                             System.out.println("CERTPATH:  PKIXCertPathValidator.java:  engineValidate():  REVOCATION CHECKING IS ENABLED");
                             System.out.println("CERTPATH:  PKIXCertPathValidator.java:  engineValidate():  OCSP IS ENABLED");
                             System.out.println("CERTPATH:  PKIXCertPathValidator.java:  engineValidate():  NO RESPONDER'S CERT SUBJECT NAME IS SPECIFIED");
                             System.out.println("CERTPATH:  PKIXCertPathValidator.java:  engineValidate():  NO RESPONDER'S CERT ISSUER AND RESPONDER'S CERT SERIAL IS SPECIFIED");
                             System.out.println("CERTPATH:  PKIXCertPathValidator.java:  engineValidate():  CREATING OCSPChecker WITH NULL RESPONDER URL AND NULL RESPONDER SUBJECT NAME\n\n");
                             System.out.println("==============================================================================\n\n\n");
                         }
                         // This branch is also taken when only one of issuer name and serial
                         // number is set. The OCSPChecker is then built without a URL, even if
                         // slot 1 holds one.
                         ocspChecker = new OCSPChecker(null, null, cp, pkixParam);  // no responder URL and no responder subject name
                     }
                }
            }

            // Both checkers are built before the empty-path test because the empty-path result
            // still needs a policy tree root from the PolicyChecker.
            PolicyChecker       policyChecker   = new PolicyChecker(cp, pkixParam.getPolicyQualifiersRejected(), userInitialPolicySet, explicitPolicy, policyMapping, inhibitAnyPolicy);
            NameChecker         nameChecker     = new NameChecker(cp, sigProvider);

            if (numberOfCertsInCertPath == 0) {
                // empty path: take the public key from the first trust anchor
                Iterator it = trustBaseSet.iterator();

                // PKIXParameters refuses an empty trust-anchor set, so next() has an element here;
                // which anchor comes first depends on the set's iteration order.
                TrustAnchor ta = (TrustAnchor)it.next();

                // An anchor is built either from a CA public key or from a trusted certificate, so
                // when getCAPublicKey() is null the key comes from the certificate.
                PublicKey pk = ta.getCAPublicKey();
                if (pk == null) {
                    pk = ta.getTrustedCert().getPublicKey();
                }
                // Unlike the non-empty path, the root is returned without first asking whether the
                // tree is valid.
                return new PKIXCertPathValidatorResult(ta, policyChecker.getPolicyTree().getRoot(), pk);
            }

            // init each of the checkers
            untrustedChecker.init(false);
            // false selects the reverse direction of PKIXCertPathChecker: certificates arrive from
            // the most-trusted end toward the target, which is the order of the loop below.
            basicChecker.init(false);
            // crsChecker exists only when revocation is enabled, and ocspChecker may stay null
            // even then, hence the separate guards.
            if (revocationEnabled) {
                crsChecker.init(false);
            }
            if (ocspChecker != null) {
                ocspChecker.init(false);
            }
            policyChecker.init(false);
            nameChecker.init(false);

            // Caller-supplied checkers are initialised after the built-in ones and, for each
            // certificate, run after them through moreChecks.
            initCheckers(certPathCheckers);

            // After the loop this holds the certificate at index 0, the target. Both the OCSP step
            // and the returned public key use it.
            X509Certificate currentCert                = null;

            // wasCRSCheckerCheckCalled is reset for every cert, so after the loop it describes only
            // the last cert processed, index 0. An undetermined CRL status of any cert is kept.
            boolean wasCRSCheckerCheckCalled         = false;
            // Unlike wasCRSCheckerCheckCalled, this flag is never reset inside the loop, so an
            // undetermined CRL result for any certificate keeps it true.
            boolean didCRSCheckerReportUndetermined         = false;
            // Stays true unless the CRL result after the loop proves OCSP unnecessary.
            boolean shouldOCSPCheckerStillBeCalled = true;

            // walk the path from the cert nearest the trust anchor to the target cert
            for (int i = numberOfCertsInCertPath - 1; i >= 0; i--) {
                currentCert = (X509Certificate)certPathCerts.get(i);

                // Cleared before each certificate so that a CRL check skipped or tolerated for
                // this certificate does not inherit success from the previous one.
                wasCRSCheckerCheckCalled         = false;

                // getCriticalExtensionOIDs returns null when the certificate has no critical
                // extensions. An empty HashSet takes its place so that every checker gets a set it
                // can remove handled OIDs from, and the emptiness test at the end of the iteration
                // has a set to look at.
                Set unresolvedCriticalExtensions = currentCert.getCriticalExtensionOIDs();
                if (unresolvedCriticalExtensions == null) {
                    unresolvedCriticalExtensions = new HashSet();
                }

                // Untrusted and basic checks run first, so revocation, policy and name checks only
                // see certificates that passed them.
                untrustedChecker.check(currentCert, unresolvedCriticalExtensions);
                basicChecker.check(currentCert, unresolvedCriticalExtensions);

                // OK to call CRSChecker.check() ?
                if(debug != null) {
                  System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  Will the revocationPreference allow CRSChecker.check() to be called FIRST?");
                }
                // CRL checking inside the loop happens only for ONLY_CRLS and PREFER_CRLS; the
                // OCSP-first preferences leave CRLs to the fallback after the loop.
                if (revocationEnabled) {
                  if (revocationPreference == RevocationPreference.ONLY_CRLS ||
                      revocationPreference == RevocationPreference.PREFER_CRLS ) {       
                        if(debug != null) {
                          System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  YES, the revocationPreference was either ONLY_CRLS or PREFER_CRLS");
                          System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() will be called next.");
                        }
                       try {
                         if(debug != null) {
                           System.out.println("==============================================================================================");
                           System.out.println("==============================================================================================");
                           System.out.println("======================     CRSChecker.check() CALLED BELOW      ==============================");
                           System.out.println("==============================================================================================");
                           System.out.println("==============================================================================================");
                         }

                         // Success leaves the exception handler unused and records that the CRL
                         // check completed for this certificate.
                         crsChecker.check(currentCert, unresolvedCriticalExtensions);  
                          if(debug != null) {
                            System.out.println("==============================================================================================");
                            System.out.println("==============================================================================================");
                            System.out.println("======================     CRSChecker.check() CALLED ABOVE      ==============================");
                            System.out.println("==============================================================================================");
                            System.out.println("==============================================================================================");
                            System.out.println("\nCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() DID NOT throw exception to report revocation status UNDETERMINED for this cert");
                          }

                          wasCRSCheckerCheckCalled = true;
                       } catch (CertPathValidatorException ex) {
                          CertPathValidatorException.Reason revocationReason = ex.getReason();
                          // The reason is compared by identity with the BasicReason constant, so
                          // only an undetermined-status failure is tolerated; any other reason,
                          // such as a revoked certificate, is rethrown below.
                          if ( (revocationReason == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS  )    ) {       // only an undetermined status may fall back to OCSP
                              if(debug != null) {
                                System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() threw a CertPathValidatorException for this cert for");
                                System.out.println("                                                REVOCATION STATUS UNDETERMINED ");
                              }

                              // no OCSP fallback allowed
                              if(revocationPreference == RevocationPreference.ONLY_CRLS) {
                                 throw ex;
                              }
                              // Under PREFER_CRLS the undetermined status is remembered and the
                              // loop carries on, so policy, name and algorithm checks still run
                              // for this certificate and OCSP is attempted after the loop.
                              didCRSCheckerReportUndetermined         = true;  
                          } else {
                              if(debug != null) {
                                System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() threw a CertPathValidatorException for this cert for a reason \"OTHER THAN\"");
                                System.out.println("                                                REVOCATION STATUS UNDETERMINED ");
                                System.out.println("                                                Rethrow that exception now.    ");
                              }
                              throw ex;
                          }
                        }
                  } else {  // not OK to call CRSChecker.check() first
                      if(debug != null) {
                      System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  NO. The revocationPreference PREFER_OCSP or ONLY_OCSP does not allow CRSChecker.check() to be called first");
                      }
                  }
                }

                // Policy and name checks run after revocation for each certificate and update
                // their own state as the path is walked, so their order across certificates must
                // stay most-trusted first.
                policyChecker.check(currentCert, unresolvedCriticalExtensions);
                nameChecker.check(currentCert, unresolvedCriticalExtensions);

                // AlgorithmChecker needs a trust anchor built from the signer of the current cert
                TrustAnchor myTrustAnchor   = null;
                X509Certificate signerCert      = null;

                // The first iteration handles the last index, whose issuer is not in the path, so
                // its signer has to come from the anchor BasicChecker chose.
                if (i == numberOfCertsInCertPath - 1) {
                    // Last cert in cert path: signed by the trust anchor
                    myTrustAnchor = basicChecker.getTrustAnchor();
                    // Read only after basicChecker.check has run on this certificate.
                    signerCert = myTrustAnchor.getTrustedCert();

                } else {
                    // signed by the next cert in the path
                    signerCert  = (X509Certificate)certPathCerts.get(i + 1);
                    // A TrustAnchor built from the signer certificate with null name constraints,
                    // used only to give AlgorithmChecker the signer's key and algorithms.
                    myTrustAnchor = new TrustAnchor(signerCert, null);
                }

                // A new AlgorithmChecker is made for each certificate because its anchor is that
                // certificate's signer; all of them use the same default constraints.
                AlgorithmChecker algorithmChecker = new AlgorithmChecker(myTrustAnchor, AlgorithmChecker.certPathDefaultConstraints);
                algorithmChecker.check(currentCert, unresolvedCriticalExtensions);

                // run the additional checkers from the PKIXParameters
                moreChecks(currentCert, certPathCheckers, unresolvedCriticalExtensions);

                // Each checker is expected to remove the critical OIDs it handles. Anything left
                // is reported against index i, with the OIDs appended back to back without
                // separators.
                if (unresolvedCriticalExtensions.isEmpty()) {
                    continue;
                } else { 
                    StringBuffer sb = new StringBuffer();
                    Iterator iter = unresolvedCriticalExtensions.iterator();
                    while (iter.hasNext()) sb.append(iter.next());
                    throw new CertPathValidatorException(" The following critical extensions were not processed: " + sb,
                        null,
                        cp,
                        i,
                        PKIXReason.UNRECOGNIZED_CRIT_EXT);
                }
            }

            // Only when CRL checking ran without an undetermined result for any cert is
            // OCSP skipped. Otherwise shouldOCSPCheckerStillBeCalled keeps its initial true.
            if(wasCRSCheckerCheckCalled){
               // Because wasCRSCheckerCheckCalled describes only the target, a PREFER_CRLS run
               // where an earlier certificate was undetermined and the target passed still reaches
               // the else branch through didCRSCheckerReportUndetermined.
               if(!didCRSCheckerReportUndetermined) {
                  if(debug != null) {
                    System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() was called and DID NOT not report a revocation status of UNDETERMINED for this cert.");
                    System.out.println("                                                OCSPChecker.check() NEED NOT be called below, if configured.");
                  }
                  shouldOCSPCheckerStillBeCalled = false;
               } else {
                  if(debug != null) {
                    System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  CRSChecker.check() was called and DID report a revocation status of UNDETERMINED for this cert.");
                    System.out.println("                                                OCSPChecker.check() MUST be called below, if configured.");
                  }
                  shouldOCSPCheckerStillBeCalled = true;
               }
            }

            // Under PREFER_OCSP or ONLY_OCSP no CRL check ran in the loop, so
            // wasCRSCheckerCheckCalled is false and shouldOCSPCheckerStillBeCalled keeps its
            // initial true.
            if(revocationEnabled) {
              if(debug != null) {
                System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  Will the revocationPreference allow us to call OCSPChecker.check() ?");
              }

              // Every preference except ONLY_CRLS is allowed here; for PREFER_CRLS the
              // shouldOCSPCheckerStillBeCalled test below decides whether OCSP is still needed.
              if( (revocationPreference == RevocationPreference.PREFER_OCSP) ||
                  (revocationPreference == RevocationPreference.PREFER_CRLS) ||
                  (revocationPreference == RevocationPreference.ONLY_OCSP) ) {
                 if(debug != null) {
                   System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  YES, the revocationPreference was either PREFER_CRLS, PREFER_OCSP or ONLY_OCSP");
                 }
                 if(shouldOCSPCheckerStillBeCalled){
                    // ocspChecker is null when OCSP was neither enabled nor requested through a
                    // PKIXRevocationCheckerImpl; then neither OCSP nor the CRL fallback runs at
                    // this stage.
                    if (ocspChecker != null) {
                       // currentCert is the target certificate and is non-null, because empty
                       // paths returned before the loop; its critical OID set is what
                       // OCSPChecker.check receives.
                       Set unresolvedCriticalExtensions = currentCert.getCriticalExtensionOIDs();
                       try {
                           if(debug != null) {
                            System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  Invoking OCSPChecker.check() to check ENTIRE cert chain");
                           }
                           if(debug != null) {
                             System.out.println("==============================================================================================");
                             System.out.println("==============================================================================================");
                             System.out.println("======================    OCSPChecker.check() CALLED BELOW      ==============================");
                             System.out.println("==============================================================================================");
                             System.out.println("==============================================================================================");
                           }
                          ocspChecker.check(null, unresolvedCriticalExtensions); // null makes check() process all the certs in the path

                          if(debug != null) {
                            System.out.println("==============================================================================================");
                            System.out.println("==============================================================================================");
                            System.out.println("======================    OCSPChecker.check() CALLED ABOVE      ==============================");
                            System.out.println("==============================================================================================");
                            System.out.println("==============================================================================================");
                          }

                          if(debug != null) {
                              System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  Returned from OCSPChecker.check() to check ENTIRE cert chain");
                          }

                       } catch (CertPathValidatorException ex) {
                           // With ONLY_OCSP there is no fallback, so every OCSP failure, whatever
                           // its cause, ends validation.
                           if (revocationPreference == RevocationPreference.ONLY_OCSP) {
                            if (debug != null) {
                             System.out.println("\n==============================================================================================");
                             System.out.println("==============================================================================================");
                             System.out.println("======================    OCSPChecker.check() THREW A           ==============================");
                             System.out.println("======================    CertPathValidatorException.           ==============================");
                             System.out.println("======================                                          ==============================");
                             System.out.println("======================    recheck() will NOT BE CALLED          ==============================");
                             System.out.println("======================    since the revocation preference is    ==============================");
                             System.out.println("======================    RevocationPreference.ONLY_OCSP.       ==============================");
                             System.out.println("==============================================================================================");
                             System.out.println("==============================================================================================");
                             }
                             throw ex;
                           } else {
                            if(debug != null) {
                             System.out.println("\n==============================================================================================");
                             System.out.println("==============================================================================================");
                             System.out.println("======================    OCSPChecker.check() THREW A           ==============================");
                             System.out.println("======================    CertPathValidatorException.            ==============================");
                             System.out.println("======================                                          ==============================");
                             System.out.println("======================    recheck() will be called below.       ==============================");
                             System.out.println("==============================================================================================");
                             System.out.println("==============================================================================================");
                            }
                           }
                           // Exception thrown by OCSPChecker.check().
                           // One or more certs in the cert chain has problems:
                           //    Either a NULL "status object"
                           //     OR
                           //    A status of REVOKED or UNKNOWN
                           if(debug != null) {
                              System.out.println("\n=====================================================================================================");
                              System.out.println("=======================================================================================================");
                              System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  OCSPChecker.check() threw a CertPathValidatorException.");
                              System.out.println("                                                    This means that the revocation status returned for one or more certs");
                              System.out.println("                                                    in the cert chain was REVOKED, or UNKNOWN, or NULL.");
                              System.out.println("                                                    This also means that rechecking by CRSChecker will ");
                              System.out.println("                                                    now be performed.                                  ");
                              System.out.println("=======================================================================================================");
                              System.out.println("=======================================================================================================");
                              System.out.println(ex.toString());
                              ex.printStackTrace();
                            }


                           // Under PREFER_OCSP and PREFER_CRLS the exception's cause picks the
                           // response: a revoked certificate is final, an unknown-status report
                           // rechecks only the affected certificates, and anything else rechecks
                           // the whole path with CRLs.
                           Throwable throwable = ex.getCause();
                           if (throwable != null ) {
                             if(debug != null) {
                                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  The CertPathValidator exception contains an embedded exception.");
                               }
                               if (throwable instanceof OCSPCertRevokedException) {
                                      if(debug != null) {
                                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  The embedded exception represents an OCSPCertRevokedException.  Just rethrow it.");
                                      }
                                      // A revoked certificate from OCSP is not rechecked with
                                      // CRLs; the original exception propagates.
                                      throw ex;  // OCSPChecker found a revoked cert
                                   } else if (throwable instanceof OCSPCertPathStatusUnknownException) {
                                      if(debug != null) {
                                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  The embedded exception represents an OCSPCertPathStatusUnknownException.  Recheck each cert with a NULL or UNKNOWN status.");
                                      }
                                      if(debug != null) {
                                          System.out.println("\n=====================================================================================================");
                                          System.out.println("=======================================================================================================");
                                          System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  Calling recheck() to check only the certs          ");
                                          System.out.println("                                                    with a NULL or UNKNOWN status.                     ");
                                          System.out.println("=======================================================================================================");
                                          System.out.println("=======================================================================================================");
                                          }

                                          // The exception carries the per-certificate statuses and
                                          // certificates; statuses are read by the same index as
                                          // certPathCerts in recheck.
                                          recheck(((OCSPCertPathStatusUnknownException) throwable).getStatuses(),
                                           ((OCSPCertPathStatusUnknownException) throwable).getCertificates(),
                                           crsChecker,
                                           certPathCerts);
                                    } else {  // unspecified embedded exception: recheck all certs with CRSChecker
                                            if (debug != null) {
                                              System.out.println("\n===================================================================================================== ");
                                              System.out.println("======================================================================================================= ");
                                              System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  Calling recheck() (failover) to recheck all certs   ");
                                              System.out.println("                                                    with CRSChecker.check(), because an unspecified     ");
                                              System.out.println("                                                    embedded exception was thrown by OCSPChecker.check().");
                                              System.out.println("======================================================================================================= ");
                                              System.out.println("======================================================================================================= ");
                                           }

                                          // A CRL failure during the recheck is not caught here
                                          // and becomes the result of validation.
                                          recheck(crsChecker, certPathCerts);
                                    }
                           } else {
                              if(debug != null) {
                                System.out.println("\n===================================================================================================== ");
                                System.out.println("======================================================================================================= ");
                                System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  Calling recheck() to recheck all certs with CRSChecker.check().");
                                System.out.println("                                                    There was no embedded exception thrown by OCSPChecker.check().");
                                System.out.println("======================================================================================================= ");
                                System.out.println("======================================================================================================= ");
                              }
                              // Same full CRL recheck as above; crsChecker is non-null because it
                              // is created whenever revocation is enabled.
                              recheck(crsChecker, certPathCerts);
                           }
                       }  // catch a CertPathValidatorException
                    }  // If a non-null ocspChecker is in use
                 } else {
                    if(debug != null) {
                      System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  NO. OCSPChecker.check() was not called since CRSChecker.check() was called first and did not report UNDETERMINED  ");
                    }
                 }
              } else {  // The revocation preference was ONLY_CRLS;  do not run OCSPChecker.check()
                    if(debug != null) {
                      System.out.println("PKIXCertPathValidatorImpl.java:  engineValidate():  NO. OCSPChecker.check() was not called since the revocationPreference ONLY_CRLS did not allow it ");
                    }
              }
            }  // if (revocationEnabled)

            // public key of the target cert
            PublicKey pKey = currentCert.getPublicKey();

            // The anchor BasicChecker matched while processing the first certificate of the loop.
            TrustAnchor anchor  = basicChecker.getTrustAnchor();

            PolicyTree tree             = policyChecker.getPolicyTree();
            PolicyNode node         = null;

            // An invalid tree yields a null policy node in the result instead of a root.
            if (tree.isValid()) {
                node = tree.getRoot();
            }

            if (debug != null) {
                System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  engineValidate():  Returning from PKIXCertPathValidator.engineValidate() ");
                System.out.println("==================================================================================================================== ");
            }
            // The result carries the target's public key, the chosen anchor and the policy root or
            // null.
            return new PKIXCertPathValidatorResult(anchor, node, pKey);
        }

        // Reached only for parameter objects that are not PKIXParameters; every PKIX path returns
        // or throws inside the block above.
        throw new InvalidAlgorithmParameterException("Parameter type unsupported - "
                                + param.getClass().getName());
    }

    // Rechecks every cert in the path with the CRSChecker
    private void recheck(CRSChecker checker, List certPathCerts)
    throws CertPathValidatorException{
            // Walks from the anchor end to the target like the main loop. A null extension set is
            // passed because extension processing was already finished, and the first CRL failure
            // propagates unchanged.
            int    numberOfCertsInCertPath                   = certPathCerts.size();

            for (int i = numberOfCertsInCertPath - 1; i >= 0; i--) {
                 checker.check((X509Certificate)certPathCerts.get(i), null);
            }
    }

    // Rechecks with the CRSChecker only the certs whose OCSP status is null or unknown
    private void recheck(CertStatus[] statuses,
      X509Certificate[] certs,
      CRSChecker checker, List certPathCerts)
        throws CertPathValidatorException {

        // statuses must have at least as many entries as the path and be indexed like
        // certPathCerts; a shorter array throws ArrayIndexOutOfBoundsException in the loops below.
        int    numberOfCertsInCertPath                   = certPathCerts.size();
        if(debug != null) {
          System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  Rechecking ALL certs with NULL or UNKNOWN statuses with CRSChecker.check()");
          System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  Before doing anything, dump the OCSP revocation status for each cert.");
          // A status code other than 0, 1 or 2 prints nothing for that certificate.
          for (int i = numberOfCertsInCertPath - 1; i >= 0; i--) {
               // status codes: 0 = good, 1 = revoked, 2 = unknown
               if (statuses[i] == null ) {
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  st[" + i + "] is NULL for cert " + (((X509Certificate)certPathCerts.get(i)).getSubjectDN().getName()) );
               } else if ((statuses[i].getStatus()) == 2 ) {
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  st[" + i + "] is UNKNOWN for cert " + (((X509Certificate)certPathCerts.get(i)).getSubjectDN().getName()) );
               } else if ((statuses[i].getStatus()) == 1 ) {
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  st[" + i + "] is REVOKED for cert " + (((X509Certificate)certPathCerts.get(i)).getSubjectDN().getName()) );
               } else if ((statuses[i].getStatus()) == 0 ) {
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  recheck():  st[" + i + "] is GOOD for cert " + (((X509Certificate)certPathCerts.get(i)).getSubjectDN().getName()) );
               }
          }

          System.out.println("CERTPATH:  PKIXCertPathValidator.java:  recheck():  Call CRSChecker.check() for each cert with an OCSP revocation status of UNKNOWN or NULL.");
          System.out.println("                                                    Note:  If CRSChecker.check() throws an exception, it isn't caught.");
        }

        for (int i = numberOfCertsInCertPath - 1; i >= 0; i--) {
               // A certificate with a known OCSP status other than unknown gets only the
               // no-argument CRSChecker.check(). A null or unknown status gets a full CRL check of
               // that certificate. For example, statuses {good, null, unknown} give one
               // no-argument call for index 0 and full checks for indexes 2 and 1.
               if (( statuses[i] != null) &&
                        (statuses[i].getStatus()) != 2) {
                    checker.check();
               } else {
                   checker.check((X509Certificate)certPathCerts.get(i), null);
               }
        }
    }

    /**
     * Calls init(false) on every caller checker in list order, matching the reverse,
     * most-trusted-first direction of the main loop; the first checker that throws stops the rest.
     */
    static void initCheckers(Collection certPathCheckers)
          throws CertPathValidatorException{
      Iterator iter = certPathCheckers.iterator();
      while (iter.hasNext())
      {
        PKIXCertPathChecker pcpc = (PKIXCertPathChecker)iter.next();
        pcpc.init(false);
      }
    }

    /**
     * Runs each caller checker on one certificate in list order, with the same shared extension
     * set, so OIDs they remove count toward the final unresolved test; the first exception ends
     * validation.
     */
    static void moreChecks(X509Certificate cert,
                     List  certPathCheckers,
                     Collection unresolvedCriticalExtensions)
    throws CertPathValidatorException
    {
      Iterator iter = certPathCheckers.iterator();
      while (iter.hasNext())
      {
        PKIXCertPathChecker pcpc = (PKIXCertPathChecker)iter.next();
        pcpc.check(cert, unresolvedCriticalExtensions);
      }
    }

    /**
     * Reads the OCSP settings from security properties inside a privileged block, so a restrictive
     * security manager does not block the lookups.
     */
    private String[] getOCSPProperties() {
        return (String[]) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String[] result = new String[5];

                result[0] = Security.getProperty("ocsp.enable");
                // The responder settings are read only when ocsp.enable is "true" in any letter
                // case; otherwise slots 1 to 4 stay null.
                if (result[0] != null && result[0].equalsIgnoreCase("true")) {
                    result[1] = Security.getProperty("ocsp.responderURL");
                    result[2] = Security.getProperty("ocsp.responderCertSubjectName");
                    result[3] = Security.getProperty("ocsp.responderCertIssuerName");
                    result[4] = Security.getProperty("ocsp.responderCertSerialNumber");
                }
                return result;
            }
        });
    }

    /**
     * Returns the first checker in list order that is a PKIXRevocationCheckerImpl, or null. Other
     * PKIXRevocationChecker subclasses are not matched, and a null or empty list also gives null.
     */
    PKIXRevocationChecker getPKIXRevocationCheckerFromPKIXParameters(PKIXParameters pkixParams) {
        PKIXCertPathChecker checker = null;
        List<PKIXCertPathChecker> certPathCheckers = pkixParams.getCertPathCheckers();
        if (certPathCheckers != null) {
           int size = certPathCheckers.size();
           if (size != 0) {
               for (int i=0; i<size; i++) {
                   checker = certPathCheckers.get(i);
                   if (checker instanceof PKIXRevocationCheckerImpl) {
                       if (debug != null) {
                          System.out.println("CERTPATH:  OCSPChecker:  PKIXParameters DID contain a PKIXRevocationChecker object.");
                       }
                       return (PKIXRevocationCheckerImpl) checker;
                   }
               }
               return null;
           } else {
                if (debug != null) {
                   System.out.println("CERTPATH:  OCSPChecker:  PKIXParameters DID NOT contain a PKIXRevocationChecker object.");
                }
                return null;
           }
        }
        else {
             if (debug != null) {
                System.out.println("CERTPATH:  OCSPChecker:  PKIXParameters DID NOT contain a PKIXRevocationChecker object.");
             }
             return null;
        }
    }

    /**
     * Without a PKIXRevocationCheckerImpl the enable flag alone decides: PREFER_OCSP if OCSP is
     * enabled, else ONLY_CRLS. With one, its options decide: no options gives PREFER_OCSP,
     * PREFER_CRLS with NO_FALLBACK gives ONLY_CRLS, PREFER_CRLS alone gives PREFER_CRLS,
     * NO_FALLBACK alone gives ONLY_OCSP, and anything else gives PREFER_OCSP.
     */
    RevocationPreference getRevocationPreference(PKIXParameters pkixParams) throws CertPathValidatorException {
        PKIXRevocationChecker checker = getPKIXRevocationCheckerFromPKIXParameters(pkixParams);
        if (checker != null) {
            if(debug != null) {
                System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The RevocationChecker is not null.");
            }
            // Only PREFER_CRLS and NO_FALLBACK are looked at here; other options in the set do not
            // change the result.
            Set optionSet = checker.getOptions();

            if (optionSet == null || optionSet.size() == 0) {
                 if(debug != null) {
                    System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The RevocationChecker optionSet is null or empty.  Therefore, PREFER_OCSP is assumed by default.");
                 }
                 return RevocationPreference.PREFER_OCSP;
            } else {
                if(debug != null) {
                   System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The RevocationChecker optionSet is not null or empty.");
                }
                if (optionSet.contains(PKIXRevocationChecker.Option.PREFER_CRLS)) {
                  if(debug != null) {
                    System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  PREFER_CRLS was specified by the caller.");
                  }
                  if (optionSet.contains(PKIXRevocationChecker.Option.NO_FALLBACK)) {
                      if(debug != null) {
                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  However, NO_FALLBACK was specified.  Therefore, ONLY_CRLS is assumed.");
                      }
                      return RevocationPreference.ONLY_CRLS;
                  } else {
                      if(debug != null) {
                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  NO_FALLBACK was NOT specified.  Therefore, PREFER_CRLS is assumed.");
                      }
                      return RevocationPreference.PREFER_CRLS;
                  }
                } else {   // default is PREFER_OCSP
                  if(debug != null) {
                     System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  PREFER_CRLS was NOT specified by the caller.");
                  }
                  if (optionSet.contains(PKIXRevocationChecker.Option.NO_FALLBACK)) {
                      if(debug != null) {
                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  However, NO_FALLBACK was specified.  Therefore, ONLY_OCSP is assumed.");
                      }
                      return RevocationPreference.ONLY_OCSP;
                  } else {
                      if(debug != null) {
                        System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  NO_FALLBACK was NOT specified.  Therefore, PREFER_OCSP is assumed.");
                      }
                      return RevocationPreference.PREFER_OCSP;
                  }
                }
              }
        } else {
            if(debug != null) {
                System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The RevocationChecker is null, check ocsp.enable property.");
            }
            // With OCSP disabled and no revocation checker the result is ONLY_CRLS, which keeps
            // all revocation checking in the per-certificate CRL loop.
            if(CertPathSystemProperties.getEnableOCSP()) {
              if(debug != null ){
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The ocsp.enable is set to true.  PREFER_OCSP is assumed.");
              }
              return RevocationPreference.PREFER_OCSP;
            } else {
              if(debug != null) {
                 System.out.println("CERTPATH:  PKIXCertPathValidatorImpl.java:  getRevocationPreference():  The ocsp.enable is not true.  ONLY_CRLS is assumed.");
              }
              return RevocationPreference.ONLY_CRLS;
            }
        }
    }
}
