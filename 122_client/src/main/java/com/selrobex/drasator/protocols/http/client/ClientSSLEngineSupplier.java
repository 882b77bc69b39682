/*
 * Builds one SSLContext at construction from the standard javax.net.ssl key store and trust store
 * system properties; each get call then creates a new client SSLEngine from that shared context.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Streams;
import com.selrobex.common.net.ssl.SSLContextFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public final class ClientSSLEngineSupplier implements Streams.CheckedSupplier<SSLEngine> {

    private final SSLContext mCxt;

    public ClientSSLEngineSupplier() throws SSLException {
        String aTrustStorePath = System.getProperty("javax.net.ssl.trustStore");
        // An unset password property becomes an empty char array, not null.
        char[] aTrustStorePwd = System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        String aTrustStoreType = System.getProperty("javax.net.ssl.trustStoreType");

        String aKeyStorePath = System.getProperty("javax.net.ssl.keyStore");
        String aKeyStoreType = System.getProperty("javax.net.ssl.keyStoreType");
        char[] aKeyStorePwd = System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();

        // The properties are read only here, so changes made to them later do not affect this
        // supplier.
        mCxt = SSLContextFactory.createSSLContext(aKeyStoreType, aKeyStorePath, aKeyStorePwd,
                                                  aTrustStoreType, aTrustStorePath, aTrustStorePwd);
    }

    public SSLContext getCxt() {
        return mCxt;
    }

    @Override
    public SSLEngine get() throws SSLException {
        // Every call returns a separate engine, and all of them share mCxt.
        return SSLContextFactory.clientEngine(mCxt);
    }
}
