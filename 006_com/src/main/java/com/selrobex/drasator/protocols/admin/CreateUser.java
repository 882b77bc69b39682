package com.selrobex.drasator.protocols.admin;

import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * <p>Contains information about the modification operation for a user in the administration protocol.</p>
 *
 */
public final class CreateUser {

	/** The username. */
	private String mUsername;

	/** The superuser status. */
	private boolean mSuperuser;

	/** The password. */
	private char[] mPassword;

	/**
	 * The password array is kept as the same object the caller passed, and getPassword returns
	 * that same array. Clearing it from outside clears it here too.
	 */
	public CreateUser(final String theUsername, final char[] thePassword, final boolean theSuperuser) {
		mUsername = theUsername;
		mSuperuser = theSuperuser;
        mPassword = thePassword;
	}

	public String getUsername() {
		return mUsername;
	}

	public boolean isSuperuser() {
		return mSuperuser;
	}

    public char[] getPassword() {
        return mPassword;
    }

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof CreateUser) {
			final CreateUser aObj = (CreateUser) theObj;
			// The password is compared by content, and hashCode uses Arrays.hashCode, so two users
			// with equal fields also get equal hashes.
			return mSuperuser == aObj.mSuperuser &&
				mUsername.equals(aObj.mUsername) &&
	            Arrays.equals(mPassword, aObj.mPassword);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mUsername, Arrays.hashCode(mPassword), mSuperuser);
	}

	@Override
    public String toString() {
        // the password is masked so it does not end up in logs
        return String.format("CreateUser(%s, %s, %s)", mUsername, "****", mSuperuser);
	}
}
