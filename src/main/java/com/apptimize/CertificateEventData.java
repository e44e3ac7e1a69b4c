/*
 * A map of the certificate's subject, issuer and serial number, filled once in the constructor.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** Payload of the SIGNING_CERTIFICATE event: who signed the app and with what. */
final class CertificateEventData extends HashMap<String, Object> {
    CertificateEventData(X509Certificate certificate) {
        put("subject", String.valueOf(certificate.getSubjectX500Principal()));
        put("issuer", String.valueOf(certificate.getIssuerX500Principal()));
        // The serial is written in hexadecimal, so 255 becomes "ff".
        put("serial", certificate.getSerialNumber().toString(16));
    }
}
