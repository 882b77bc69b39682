package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.security.PasswordFile;

/**
 * Holds credentials for a SPARQL service: a password file, a user name and password, or all three.
 * Each field may be null, and the no-argument constructor leaves all three null. Every constructor
 * delegates to the three-argument one, and the getters return the stored values as given.
 */
public class SparqlServiceCredentials {

    private final PasswordFile mUserPwdFile;
    private final String mUserName;
    private final String mPassword;

    public SparqlServiceCredentials() {
        this(null, null, null);
    }

    public SparqlServiceCredentials(PasswordFile theUserPwdFile) {
        this(theUserPwdFile, null, null);
    }

    public SparqlServiceCredentials(String theUserName, String thePassword) {
        this(null, theUserName, thePassword);
    }

    public SparqlServiceCredentials(PasswordFile theUserPwdFile, String theUserName, String thePassword) {
        mUserPwdFile = theUserPwdFile;
        mUserName = theUserName;
        mPassword = thePassword;
    }

    public PasswordFile getPwdFile() {
        return mUserPwdFile;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

}
