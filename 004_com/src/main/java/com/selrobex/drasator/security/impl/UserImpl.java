/*
 * Mutable user record that adds an enabled flag, a super-user flag and a password hash held as a
 * char array to a named resource of the USER type. The shorter constructors chain to the full one,
 * defaulting to enabled, not super-user and an empty hash.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.User;

final class UserImpl extends AbstractNamedResource implements User {

	private boolean	mEnabled;
	private boolean	mSuper;
	/**
	 * The array is stored and returned as given, not copied, so the caller and this object share
	 * it.
	 */
	private char[] mPwdHash;

	UserImpl(final String theName) {
		this(theName, true, false);
	}

	UserImpl(final String theName, final boolean theEnabled, final boolean theSuper) {
		this(theName, theEnabled, theSuper, new char[0]);
	}

	UserImpl(final String theName, final boolean theEnabled, final boolean theSuper, final char[] thePwd) {
		super(CoreResourceType.USER, theName);

		mEnabled = theEnabled;
		mSuper = theSuper;
		mPwdHash = thePwd;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public boolean isSuperUser() {
		return mSuper;
	}

	@Override
	public char [] getHashedPassword() {
		return mPwdHash;
	}

	@Override
	public void setEnabled(final boolean theEnabled) {
		mEnabled = theEnabled;
	}

	@Override
	public void setSuperUser(final boolean theSuper) {
		mSuper = theSuper;
	}

	@Override
	public void setHashedPassword(char[] thePwdHash) {
		mPwdHash = thePwdHash;		
	}
}
