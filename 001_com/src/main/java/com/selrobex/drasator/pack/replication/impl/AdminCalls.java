/*
 * Packages each administrative operation as a call object. The object captures its arguments at
 * construction and, when call runs, forwards them to one method of a RemoteKernel or of that
 * kernel's permission, user, role or query manager. Constructing an object does no remote work;
 * everything happens inside call. Calls scoped to one database share WithDbName for the name. call
 * returns the kernel method's result, or null for Void calls, and lets any exception from the
 * kernel propagate unchanged.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.security.Permission;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.drasator.stark.Resource;

/**
 * Only a holder for the nested call classes; it has no members of its own.
 */
final class AdminCalls {

	/**
	 * Creates a database in one of two modes: from options alone, or from options plus files to
	 * bulk-load.
	 */
	static class CreateDb extends AdminCall<String> {

		private final Metadata mOptions;
		private final boolean mFilesCopied;
		/**
		 * Stores the varargs array itself, so an array passed in explicitly is shared with the
		 * caller rather than copied.
		 */
		private final Path[] mFiles;
		private final Function<Path, Resource> mContexts;

		CreateDb(RemoteKernel theKernel, Metadata theOptions) {
			super(theKernel);
			mOptions = theOptions;
			mFilesCopied = false;
			mFiles = null;
			mContexts = null;
		}

		CreateDb(RemoteKernel theRemoteKernel, Metadata theOptions, boolean theFilesCopied, Function<Path, Resource> theContexts, Path... theFilesToBulkLoad) {
			super(theRemoteKernel);
			mOptions = theOptions;
			mFilesCopied = theFilesCopied;
			mContexts = theContexts;
			mFiles = theFilesToBulkLoad;
		}

		@Override
		public String call()
			throws Exception {
			// The mode depends only on mContexts. The first constructor leaves it null, so the
			// one-argument createDatabase runs. With the second, for example new CreateDb(k, opts,
			// true, fn), mFiles is an empty array and the four-argument overload still runs.
			if (mContexts != null)
				return mKernel.createDatabase(mOptions, mFilesCopied, mContexts, mFiles);
			return mKernel.createDatabase(mOptions);
		}
	}


	/**
	 * Shared base for calls that name a single database; subclasses read mDbName in call.
	 */
	static abstract class WithDbName<T> extends AdminCall<T> {

		protected final String mDbName;

		WithDbName(RemoteKernel theKernel, String theDb) {
			super(theKernel);
			mDbName = theDb;
		}
	}

	/**
	 * Passes the location, overwrite flag and database name to restore, in the same order as the
	 * constructor; the result string comes from the kernel.
	 */
	static class Restore extends WithDbName<String> {
		private final File mLocation;
		private final boolean mOverwrite;

		Restore(RemoteKernel theKernel, File theLocation, boolean theOverwrite, String theDb) {
			super(theKernel, theDb);
			mLocation = theLocation;
			mOverwrite = theOverwrite;
		}

		@Override
		public String call()
			throws Exception {
			return mKernel.restore(mLocation, mOverwrite, mDbName);
		}
	}

	/**
	 * The constructor takes the name before the location, matching the order backup expects.
	 */
	static class Backup extends WithDbName<String> {
		private final File mLocation;

		Backup(RemoteKernel theKernel, String theDb, File theLocation) {
			super(theKernel, theDb);
			mLocation = theLocation;
		}

		@Override
		public String call()
			throws Exception {
			return mKernel.backup(mDbName, mLocation);
		}
	}


	static class Drop extends WithDbName<Void> {

		Drop(RemoteKernel theKernel, String theDb) {
			super(theKernel, theDb);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.drop(mDbName);
			return null;
		}
	}

	static class Repair extends WithDbName<Boolean> {
		Repair(RemoteKernel theKernel, String theDb) {
			super(theKernel, theDb);
		}

		@Override
		public Boolean call()
			throws Exception {
			return mKernel.repair(mDbName);
		}
	}

	static class Online extends WithDbName<String> {

		Online(RemoteKernel theKernel, String theDb) {
			super(theKernel, theDb);
		}

		@Override
		public String call()
			throws Exception {
			return mKernel.online(mDbName);
		}
	}

	/**
	 * Forwards the timeout together with its unit, so the caller chooses the unit rather than a
	 * fixed milliseconds value; the hard-offline flag passes through as given.
	 */
	static class Offline extends WithDbName<String> {
		private final long mTimeout;
		private final TimeUnit mTimeUnit;
		private final boolean mIsHardOffline;

		Offline(RemoteKernel theKernel, String theDb, long theTime, TimeUnit theUnit, boolean theIsHardOffline) {
			super(theKernel, theDb);
			mTimeout = theTime;
			mTimeUnit = theUnit;
			mIsHardOffline = theIsHardOffline;
		}

		@Override
		public String call()
			throws Exception {
			return mKernel.offline(mDbName, mTimeout, mTimeUnit, mIsHardOffline);
		}
	}

	static class Optimize extends WithDbName<Void> {
		Optimize(RemoteKernel theKernel, String theDb) {
			super(theKernel, theDb);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.optimize(mDbName);
			return null;
		}
	}

	static class Copy extends AdminCall<Void> {

		private final String mFrom;
		private final String mTo;

		Copy(RemoteKernel theKernel, String theFrom, String theTo) {
			super(theKernel);
			mFrom = theFrom;
			mTo = theTo;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.copy(mFrom, mTo);
			return null;
		}
	}

	/**
	 * Keeps its own database name instead of extending WithDbName. The type parameter ties the
	 * property to its value, so a mismatched value type fails at compile time.
	 */
	static class SetOption<T> extends AdminCall<Void> {

		private final String mDbName;
		private final MetaProperty<T> mProperty;
		private final T mValue;

		SetOption(RemoteKernel theKernel, String theDb, MetaProperty<T> theProperty, T theValue) {
			super(theKernel);
			mDbName = theDb;
			mProperty = theProperty;
			mValue = theValue;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.setOption(mDbName, mProperty, mValue);
			return null;
		}
	}

	/**
	 * The private constructor can be reached only from inside AdminCalls, so only the four nested
	 * permission calls below can extend this class.
	 */
	abstract static class PermissionCall extends AdminCall<Void> {

		protected final Permission mPermission;

		private PermissionCall(final RemoteKernel theKernel, Permission thePermission) {
			super(theKernel);
			mPermission = thePermission;
		}
	}

	/**
	 * Each permission call forwards mPermission to one permission-manager method: add or delete,
	 * for a user or for a role.
	 */
	static final class AddUserPermissionCall extends PermissionCall {

		AddUserPermissionCall(final RemoteKernel theKernel, Permission thePermission) {
			super(theKernel, thePermission);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getPermissionManager().addUserPerm(mPermission);
			return null;
		}
	}

	static final class DeleteUserPermissionCall extends PermissionCall {

		DeleteUserPermissionCall(final RemoteKernel theKernel, Permission thePermission) {
			super(theKernel, thePermission);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getPermissionManager().deleteUserPerm(mPermission);
			return null;
		}
	}

	static final class AddRolePermissionCall extends PermissionCall {

		AddRolePermissionCall(final RemoteKernel theKernel, Permission thePermission) {
			super(theKernel, thePermission);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getPermissionManager().addRolePerm(mPermission);
			return null;
		}
	}

	static final class DeleteRolePermissionCall extends PermissionCall {

		DeleteRolePermissionCall(final RemoteKernel theKernel, Permission thePermission) {
			super(theKernel, thePermission);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getPermissionManager().deleteRolePerm(mPermission);
			return null;
		}
	}

	/**
	 * The password array is kept and passed on as the same array, so the caller's array is what
	 * addUser receives.
	 */
	static class AddUser extends AdminCall<Void> {
		private final String mUsername;
		private final boolean mSuperuser;
		private final char[] mPassword;

		public AddUser(RemoteKernel theKernel, String theUsername, boolean theSuperuser, char[] thePassword) {
			super(theKernel);
			mUsername = theUsername;
			mSuperuser = theSuperuser;
			mPassword = thePassword;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().addUser(mUsername, mSuperuser, mPassword);
			return null;
		}
	}

	static class DeleteUser extends AdminCall<Void> {
		private final String mUsername;

		public DeleteUser(RemoteKernel theKernel, String theUsername) {
			super(theKernel);
			mUsername = theUsername;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().deleteUser(mUsername);
			return null;
		}
	}

	static class ChangePassword extends AdminCall<Void> {
		private final String mUsername;
		private final char[] mPassword;

		public ChangePassword(RemoteKernel theKernel, String theUsername, final char[] theNewPassword) {
			super(theKernel);
			mUsername = theUsername;
			mPassword = theNewPassword;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().changePassword(mUsername, mPassword);
			return null;
		}
	}

	/**
	 * Forwards the whole role collection in one call, unlike AddUserRole and DeleteUserRole, which
	 * each pass a single role.
	 */
	static class SetUserRoles extends AdminCall<Void> {
		private final String mUsername;
		private final Collection<String> mRoles;

		public SetUserRoles(RemoteKernel theKernel, String theUsername, Collection<String> theRoles) {
			super(theKernel);
			mUsername = theUsername;
			mRoles = theRoles;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().setUserRoles(mUsername, mRoles);
			return null;
		}
	}

	static class AddUserRole extends AdminCall<Void> {
		private final String mUsername;
		private final String mRole;

		public AddUserRole(RemoteKernel theKernel, String theUsername, String theRole) {
			super(theKernel);
			mUsername = theUsername;
			mRole = theRole;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().addUserRole(mUsername, mRole);
			return null;
		}
	}

	static class DeleteUserRole extends AdminCall<Void> {
		private final String mUsername;
		private final String mRole;

		public DeleteUserRole(RemoteKernel theKernel, String theUsername, String theRole) {
			super(theKernel);
			mUsername = theUsername;
			mRole = theRole;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().deleteUserRole(mUsername, mRole);
			return null;
		}
	}

	static class SetUserEnabled extends AdminCall<Void> {
		private final String mUsername;
		private final boolean mEnabled;

		public SetUserEnabled(RemoteKernel theKernel, String theUsername, boolean theEnabled) {
			super(theKernel);
			mUsername = theUsername;
			mEnabled = theEnabled;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getUserManager().setUserEnabled(mUsername, mEnabled);
			return null;
		}
	}

	static class AddRole extends AdminCall<Void> {
		private final String mRole;

		protected AddRole(final RemoteKernel theKernel, final String theRole) {
			super(theKernel);
			mRole = theRole;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getRoleManager().addRole(mRole);
			return null;
		}
	}

	static class DeleteRole extends AdminCall<Void> {

		private final String mRole;
		private final boolean mIsForce;

		/**
		 * The force flag is forwarded unchanged; what it changes is decided by the role manager.
		 */
		protected DeleteRole(final RemoteKernel theKernel, final String theRole, boolean isForce) {
			super(theKernel);
			mRole = theRole;
			mIsForce = isForce;
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.getRoleManager().deleteRole(mRole, mIsForce);
			return null;
		}
	}


	/**
	 * Declared with the raw Collection type; call narrows its return type to
	 * Collection<QueryInfo>, which the raw supertype allows.
	 */
	static class GetAllQueries extends AdminCall<Collection> {

		GetAllQueries(RemoteKernel theKernel) {
			super(theKernel);
		}

		@Override
		public Collection<QueryInfo> call()
			throws Exception {
			return mKernel.getQueryManager().getAllQueries();
		}
	}

	static class GetQuery extends AdminCall<QueryInfo> {

		private final String mId;

		GetQuery(RemoteKernel theKernel, String theId) {
			super(theKernel);
			mId = theId;
		}

		@Override
		public QueryInfo call()
			throws Exception {
			return mKernel.getQueryManager().getQuery(mId);
		}
	}

	static class KillQuery extends AdminCall<Boolean> {

		private final String mId;

		KillQuery(RemoteKernel theKernel, String theId) {
			super(theKernel);
			mId = theId;
		}

		/**
		 * Returns true whenever killQuery completes without throwing; a failed kill shows up only
		 * as the propagated exception, never as false.
		 */
		@Override
		public Boolean call()
			throws Exception {
			mKernel.getQueryManager().killQuery(mId);
			return true;
		}
	}


	/**
	 * Forwards shutdown to the kernel with no arguments and returns null once the kernel call
	 * completes.
	 */
	static class Shutdown extends AdminCall<Void> {

		protected Shutdown(RemoteKernel theKernel) {
			super(theKernel);
		}

		@Override
		public Void call()
			throws Exception {
			mKernel.shutdown();
			return null;
		}
	}
}
