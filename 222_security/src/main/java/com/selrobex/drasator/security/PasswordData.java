/*
 * Holds a password's bcrypt hash, its unsalted SHA-1 hex digest and the epoch-millis time it was
 * set, either computed from a plain password or rebuilt from stored values. The stored-values
 * constructor accepts nulls, so callers run validate to reject missing hashes; the time is never
 * checked.
 */
package com.selrobex.drasator.security;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordData {
    /**
     * Passed to gensalt as the bcrypt log cost, so 10 means 2^10 rounds; changing it affects only
     * hashes made afterwards.
     */
    public static int PASSWORD_HASH_ITERATIONS = 10;
    protected final String mBcryptHash;
    protected final String sha1Hash;
    protected final Long pwTimeChange;

    /**
     * Construct a {@link PasswordData} from a given password, hashing it and recording the current time.
     *
     * @param thePassword
     */
    public PasswordData(char[] thePassword){
        // Runs first so a null or empty password throws IllegalArgumentException before SHA-1
        // hashing is attempted.
        mBcryptHash = computeHashPassword(thePassword);
        sha1Hash = computeSha1PasswordHash(thePassword);
        pwTimeChange = System.currentTimeMillis();
    }

    /**
     * Construct a {@link PasswordData} from a given password hash, sha1 hash and time of last change.
     *
     * @param theBcryptHash
     * @param theSha1Hash
     * @param thePwTimeSet
     */
    public PasswordData(String theBcryptHash, String theSha1Hash, Long thePwTimeSet){
        this.mBcryptHash = theBcryptHash;
        this.sha1Hash = theSha1Hash;
        this.pwTimeChange = thePwTimeSet;
    }

    public void validate(){
        Preconditions.checkNotNull(mBcryptHash);
        Preconditions.checkNotNull(sha1Hash);
    }

    public String getBcryptHash(){
        return mBcryptHash;
    }

    public String getSha1Hash() {
        return sha1Hash;
    }

    public Long getPwTimeChange() {
        return pwTimeChange;
    }

    static String computeHashPassword(char[] theNewPassword) throws IllegalArgumentException {
        if (theNewPassword == null || theNewPassword.length == 0) {
            throw new IllegalArgumentException();
        }
        // The salt and cost are embedded in the returned string, so hashing the same password
        // twice gives different results.
        return BCrypt.hashpw(new String(theNewPassword), BCrypt.gensalt(PASSWORD_HASH_ITERATIONS));
    }

    static String computeSha1PasswordHash(char[] theNewPassword){
        HashFunction hasher = Hashing.sha1();
        // Guava's HashCode.toString yields lowercase hex, 40 characters for SHA-1.
        HashCode firstHash = hasher.hashBytes(new String(theNewPassword).getBytes(Charsets.UTF_8));
        return firstHash.toString();
    }
}
