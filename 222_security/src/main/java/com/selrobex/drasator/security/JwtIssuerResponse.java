package com.selrobex.drasator.security;

import java.util.Objects;

import com.google.common.base.MoreObjects;

/**
 * <p>What a client is told about a JWT issuer that the server accepts tokens from: the audience its tokens must
 * name, the issuer's id and the claim that holds the user name.</p>
 */
public final class JwtIssuerResponse {

	private final String mAudience;

	private final String mId;

	private final String mUsernameField;

	public JwtIssuerResponse(final String theAudience, final String theId, final String theUsernameField) {
		mAudience = theAudience;
		mId = theId;
		mUsernameField = theUsernameField;
	}

	public String getAudience() {
		return mAudience;
	}

	public String getId() {
		return mId;
	}

	public String getUsernameField() {
		return mUsernameField;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof JwtIssuerResponse)) {
			return false;
		}
		JwtIssuerResponse aOther = (JwtIssuerResponse) theObj;
		return Objects.equals(mAudience, aOther.mAudience)
		       && Objects.equals(mId, aOther.mId)
		       && Objects.equals(mUsernameField, aOther.mUsernameField);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mAudience, mId, mUsernameField);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", mId)
		                  .add("audience", mAudience)
		                  .add("usernameField", mUsernameField)
		                  .toString();
	}
}
