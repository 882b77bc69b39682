/*
 * Serializable reference to a secret held by an external manager: the manager's IRI, fixed at
 * construction, plus an optional secret id and version id.
 */
package com.selrobex.drasator.catalog;

import com.drasator.stark.IRI;

import java.io.Serializable;

public class ExternalSecret implements Serializable {

    /**
     * Keys Credentials.fromJson looks up inside the secret object; manager is required there,
     * while id and version may be left out.
     */
    public static final String MANAGER = "manager";
    public static final String ID = "id";
    public static final String VERSION = "version";

    private IRI mSecretMgr;
    private String mSecretId;
    private String mVersionId;

    public ExternalSecret(IRI theSecretMgr) {
        mSecretMgr = theSecretMgr;
    }

    public String getSecretId() {
        return mSecretId;
    }

    public void setSecretId(String theSecretId) {
        mSecretId = theSecretId;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public void setVersionId(String theVersionId) {
        mVersionId = theVersionId;
    }

    public IRI getSecretSourceIdentity() {
        return mSecretMgr;
    }

}
