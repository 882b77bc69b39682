package com.selrobex.drasator.security;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * <p>Creates {@link Permission permissions} and reads resource type names.</p>
 */
public final class Permissions {

	private Permissions() {
		throw new AssertionError();
	}

	/**
	 * Create a permission of {@code theSubject} for {@code theAction} on the resource of type {@code theType}
	 * named by {@code theName} and, for multi-part resources, {@code theMoreNames}.
	 */
	public static Permission create(final String theSubject, final ActionType theAction, final SecurityResourceType theType,
	                                final String theName, final String... theMoreNames) {
		return new PermissionImpl(theSubject, defaultSubjectType(theSubject), theAction, theType, ImmutableList.<String>builder().add(theName).add(theMoreNames).build());
	}

	/**
	 * Create a permission of {@code theSubject} for {@code theAction} on the resource of type {@code theType} with
	 * the names of its parts {@code theNames}.
	 */
	public static Permission create(final String theSubject, final ActionType theAction, final SecurityResourceType theType,
	                                final List<String> theNames) {
		return new PermissionImpl(theSubject, defaultSubjectType(theSubject), theAction, theType, ImmutableList.copyOf(theNames));
	}

	/**
	 * Create a permission of the subject {@code theSubject} of type {@code theSubjectType} (user or role).
	 */
	public static Permission create(final String theSubject, final ActionType theAction, final CoreResourceType theSubjectType,
	                                final SecurityResourceType theType, final String... theNames) {
		return new PermissionImpl(theSubject, theSubjectType, theAction, theType, ImmutableList.copyOf(theNames));
	}

	/**
	 * Create a permission of the subject {@code theSubject} of type {@code theSubjectType} (user or role).
	 */
	public static Permission create(final String theSubject, final ActionType theAction, final CoreResourceType theSubjectType,
	                                final SecurityResourceType theType, final List<String> theNames) {
		return new PermissionImpl(theSubject, theSubjectType, theAction, theType, ImmutableList.copyOf(theNames));
	}

	/**
	 * Return the resource type named {@code theName}: a core type by its label (e.g. {@code db},
	 * {@code named-graph}, {@code *}), else a registered generic type; {@code null} if there is none.
	 */
	public static SecurityResourceType type(final String theName) {
		SecurityResourceType aType = CoreResourceType.fromString(theName);
		if (aType == null && theName != null) {
			aType = GenericSecurityResourceTypeRegistry.get(theName);
		}
		return aType;
	}

	/**
	 * The subject type of a permission created without one: the wildcard subject {@code *} is of type
	 * {@link CoreResourceType#ALL}; for a named subject the manager call tells whether it is a user or a role.
	 */
	private static CoreResourceType defaultSubjectType(final String theSubject) {
		return SecurityConstants.ALL_SUBJECTS.equals(theSubject) ? CoreResourceType.ALL : null;
	}

	// Serializable: the grant and revoke events carry it as their value, which the audit log writes
	private static final class PermissionImpl implements Permission, Serializable {
		private static final long serialVersionUID = 1L;

		private final String mSubject;

		private final CoreResourceType mSubjectType;

		private final ActionType mAction;

		private final SecurityResourceType mType;

		private final List<String> mNames;

		PermissionImpl(final String theSubject, final CoreResourceType theSubjectType, final ActionType theAction,
		               final SecurityResourceType theType, final List<String> theNames) {
			mSubject = Preconditions.checkNotNull(theSubject, "The permission's subject is required");
			mSubjectType = theSubjectType;
			mAction = Preconditions.checkNotNull(theAction, "The permission's action is required");
			mType = Preconditions.checkNotNull(theType, "The permission's resource type is required");
			mNames = theNames;
		}

		@Override
		public String getSubject() {
			return mSubject;
		}

		@Override
		public CoreResourceType getSubjectType() {
			return mSubjectType;
		}

		@Override
		public ActionType getActionType() {
			return mAction;
		}

		@Override
		public SecurityResourceType getResourceType() {
			return mType;
		}

		@Override
		public List<String> getResourceNames() {
			return mNames;
		}

		@Override
		public boolean equals(final Object theObj) {
			if (theObj == this) {
				return true;
			}
			if (!(theObj instanceof Permission)) {
				return false;
			}
			Permission aOther = (Permission) theObj;
			return mSubject.equals(aOther.getSubject())
			       && mSubjectType == aOther.getSubjectType()
			       && mAction == aOther.getActionType()
			       && mType.equals(aOther.getResourceType())
			       && mNames.equals(aOther.getResourceNames());
		}

		@Override
		public int hashCode() {
			return Objects.hash(mSubject, mSubjectType, mAction, mType, mNames);
		}

		@Override
		public String toString() {
			return mSubject + " " + mAction + " " + mType.id() + ":" + Joiner.on('\\').join(mNames);
		}
	}
}
