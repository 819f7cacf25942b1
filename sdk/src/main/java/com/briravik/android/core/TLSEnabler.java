/*
 * A shared singleton that switches an HTTPS connection to a TLS 1.2 socket factory; plain HTTP
 * connections are returned untouched.
 */
package com.briravik.android.core;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class TLSEnabler {

    private static final TLSEnabler INSTANCE = new TLSEnabler();

    public static TLSEnabler get() {
        return INSTANCE;
    }

    public void enableTLSv12ForConnection(HttpURLConnection connection) throws HeapException {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null arguments take the platform's default key managers, trust managers and random
            // source; a missing TLSv1.2 provider surfaces as HeapException.
            context.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new HeapException(e);
        }
    }
}
