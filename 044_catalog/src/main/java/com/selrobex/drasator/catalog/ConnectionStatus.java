/*
 * Immutable result of a provider connection check: a flag, exposed through isValid, telling
 * whether the connection can be made, and a message, both fixed in the constructor.
 */
package com.selrobex.drasator.catalog;

public class ConnectionStatus {
    private final boolean mCanConnect;
    private final String mMessage;

    public ConnectionStatus(boolean theCanConnect, String theMessage) {
        mCanConnect = theCanConnect;
        mMessage = theMessage;
    }

    public boolean isValid() {
        return mCanConnect;
    }

    public String getMessage() {
        return mMessage;
    }
}
