/*
 * Marks a certificate failure on a download together with the URI that caused it. Static helpers
 * search a cause chain for this type or for standard certificate and peer-verification failures,
 * and decide whether a URI can be offered an ignore option.
 */
package com.garretro.takeandjam;

import java.net.URI;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

final class DownloadCertificateException extends SSLException {
    static final String MESSAGE = "下载服务器证书校验失败";

    final URI uri;

    DownloadCertificateException(URI uri, Throwable cause) {
        super(MESSAGE, cause);
        this.uri = uri;
    }

    static boolean isCertificateFailure(Throwable failure) {
        // Each step moves to the cause and stops when a throwable is its own cause, so a
        // self-referencing exception ends the loop instead of repeating forever.
        for (Throwable current = failure; current != null; current = current.getCause() == current
                ? null : current.getCause()) {
            if (current instanceof DownloadCertificateException
                    || current instanceof CertificateException
                    || current instanceof CertPathValidatorException
                    || current instanceof SSLPeerUnverifiedException) {
                return true;
            }
        }
        return false;
    }

    static DownloadCertificateException find(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause() == current
                ? null : current.getCause()) {
            if (current instanceof DownloadCertificateException) {
                return (DownloadCertificateException) current;
            }
        }
        return null;
    }

    static boolean eligible(URI uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && uri.getHost() != null;
    }

    /**
     * Whether ignoring is offered depends only on the argument and never on this exception's URI
     * or cause.
     */
    boolean offersIgnore(boolean required) {
        return !required;
    }
}
