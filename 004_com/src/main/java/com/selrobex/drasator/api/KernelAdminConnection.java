/*
 * Exposes an in-process Kernel through the admin connection API, running every kernel call with a
 * Shiro Subject bound to the current thread so the kernel acts under this session's identity.
 * Public admin methods forward to the kernel through run, which returns nothing, or call, which
 * returns a value and converts checked exceptions. User, role, permission and query managers,
 * stored queries and stored functions are wrapped so that each of their methods is also bound to
 * the same subject. The database builder collects options, asks the kernel to create the database,
 * prints the kernel's message and returns an embedded connection configuration. Closing the
 * connection logs the subject out.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.admin.AbstractAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.shiro.subject.Subject;

/**
 * Holds one kernel, one subject and the server options for its whole life. Every wrapper it hands
 * out shares that subject, so all work done through them is attributed to the session that opened
 * this connection.
 */
public final class KernelAdminConnection extends AbstractAdminConnection {

	/**
	 * Not null, valid, reference to the kernel for this admin connection.
	 */
	private final Kernel mKernel;

	/**
	 * Not null, valid, subject object used to represent the current session.
	 */
	private final Subject mSubject;

	/**
	 * The server's configuration options
	 */
	private final Options mConfigOptions;


	/**
	 * Create a new KernelAdminConnection
	 */
	public KernelAdminConnection(final Kernel theKernel, final Subject theSubject, Options theOptions, final Views<AdminConnection> theViews) {
		super(theViews);

		// No null checking is done on the arguments.

		mKernel = theKernel;
		mSubject = theSubject;

		// Read only when a database builder finishes, to copy the username and password into the
		// returned connection configuration.
		mConfigOptions = theOptions;
	}

	/**
	 * @see AdminConnection#close()
	 */
	@Override
	protected void _close() {
		// Ends the subject's session. Wrappers handed out earlier still hold this same subject, so
		// any later calls through them run with the logged-out subject bound.
		mSubject.logout();
	}

	/**
	 * @see AdminConnection#newDatabaseBuilder
	 */
	@Override
	public DatabaseBuilder newDatabaseBuilder() {
		// Each call returns a fresh builder with empty options and System.out as its reporter, so
		// options set on one builder never reach another.
		return new KernelDatabaseBuilder();
	}

	/**
	 * @see AbstractAdminConnection#_get(String, Iterable)
	 */
	@Override
	protected Metadata _get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		// The kernel takes a Set. A Set argument is passed through unchanged, while any other
		// Iterable is copied into a new HashSet, so a list that names the same property twice
		// reaches the kernel with it only once.
		return call(() -> mKernel.getOptions(theName, theOptions instanceof Set ? (Set) theOptions : Sets.newHashSet(theOptions)));
	}

	/**
	 * @see AbstractAdminConnection#_set(String, com.selrobex.drasator.metadata.MetaProperty, Object)
	 */
	@Override
	protected <T> String _set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		// run returns no result, so the success message is built here. It is reached only if
		// setOption returns without throwing.
		run(() -> mKernel.setOption(theName, theOption, theValue));

		return String.format("The option(s) for the database '%s' were successfully set.", theName);
	}

	/**
	 * @see AdminConnection#offline(String, long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		// The kernel builds the message itself; the time and unit are passed on untouched.
		return call(() -> mKernel.offline(theName, theTime, theTimeUnit));
	}

	/**
	 * @see AdminConnection#online(String)
	 */
	@Override
	public String online(final String theName) throws DrasatorException {
		return call(() -> mKernel.online(theName));
	}

	/**
	 * @see AdminConnection#optimize(String, Metadata)
	 */
	@Override
	public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
		run(() -> mKernel.optimize(theName, theOptions));

		// Reached only after optimize returns normally; any exception skips the message.
		return String.format("%s was successfully optimized.", theName);
	}

	/**
	 * @see com.selrobex.drasator.api.admin.AbstractAdminConnection#list()
	 */
	@Override
	public Collection<String> list() throws DrasatorException {
		// The method reference acts as the Callable, so the listing runs with the subject bound,
		// like every other kernel call.
		return call(mKernel::list);
	}

	@Override
	public String repair(final String theName) throws DrasatorException {
		// The kernel reports whether anything was fixed. False keeps the "not corrupted" template
		// and true swaps in the success text; either way the name fills %s, so "sales" with false
		// gives "sales is not corrupted, there is nothing to repair."
		boolean repaired = call(() -> mKernel.repair(theName));

		String msg = "%s is not corrupted, there is nothing to repair.";

		if (repaired) {
			msg = "%s was successfully repaired. You should now be able to use the database in Drasator.";
		}

		return String.format(msg, theName);
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		// Bound to the subject like the rest, but it returns no message, unlike the other
		// lifecycle methods.
		run(mKernel::shutdown);
	}

	@Override
	public String drop(final String theName) throws DrasatorException {
		run(() -> mKernel.drop(theName));

		// Reached only when the kernel's drop returns without throwing.
		return String.format("The database '%s' was successfully dropped.", theName);
	}

	/**
	 * Each backup and restore overload returns the kernel's message unchanged. They differ only in
	 * whether the location or backup is given as a String or a File.
	 */
	@Override
	public String backup(String theDatabase) throws DrasatorException {
		return call(() -> mKernel.backup(theDatabase));
	}

	@Override
	public String backup(String theDatabase, String theLocation) throws DrasatorException {
		return call(() -> mKernel.backup(theDatabase, theLocation));
	}

	@Override
	public String backup(String theDatabase, File theLocation) throws DrasatorException {
		return call(() -> mKernel.backup(theDatabase, theLocation));
	}

	@Override
	public String backupAll(File theLocation) throws DrasatorException {
		return call(() -> mKernel.backupAll(theLocation));
	}

	@Override
	public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
	}

	@Override
	public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return call(() -> mKernel.restore(theBackup, theOverwrite, theName));
	}

	@Override
	public String restoreAll(File theBackup) throws DrasatorException {
		return call(() -> mKernel.restoreAll(theBackup));
	}

	@Override
	public UserManager getUserManager() {
		// A new wrapper is built around the kernel's manager on every call. Its class is an inner
		// class, so its calls pick up this connection's subject.
		return new KernelUserManager(mKernel.getUserManager());
	}

	@Override
	public RoleManager getRoleManager() {
		return new KernelRoleManager(mKernel.getRoleManager());
	}

	@Override
	public PermissionManager getPermissionManager() {
		return new KernelPermissionManager(mKernel.getPermissionManager());
	}

	@Override
	public QueryManager getQueryManager() {
		return new KernelQueryManager(mKernel.getQueryManager());
	}

	@Override
	public Map<String, Object> currentStatus(boolean theIncludeDbStatus) throws DrasatorException {
		return call(() -> mKernel.currentStatus(theIncludeDbStatus));
	}

	@Override
	public StoredQueries getStoredQueries() {
		// The subject is passed in explicitly because the stored query and stored function
		// wrappers are static nested classes with no link to this connection.
		return new KernelStoredQueries(mSubject, mKernel.getStoredQueries());
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return new KernelStoredFunctions(mSubject, mKernel.getStoredFunctions());
	}

	/**
	 * Binds this connection's subject; the inner manager wrappers go through here. Unlike call it
	 * translates no exceptions, so whatever the action throws reaches the caller as thrown.
	 */
	public void run(final Runnable theAction) {
		run(mSubject, theAction);
	}

	private static void run(final Subject theSubject, final Runnable theAction) {
		// associateWith returns a Runnable that binds the subject to the current thread while it
		// runs and restores the previous thread state afterwards.
		theSubject.associateWith(theAction).run();
	}

	/**
	 * The value-returning counterpart of run, used by every method that hands back a result.
	 */
	public <T> T call(final Callable<T> theAction) {
		return call(mSubject, theAction);
	}

	/**
	 * Runs the action with the subject bound, so the kernel sees this connection's identity. A
	 * DrasatorException or RuntimeException is rethrown unchanged, and any other checked exception
	 * is wrapped in a DrasatorException. Callers therefore only ever see unchecked exceptions or
	 * DrasatorException.
	 */
	private static <T> T call(final Subject theSubject, final Callable<T> theAction) {
		try {
			return theSubject.associateWith(theAction).call();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Static, so it cannot reach the outer subject. It keeps its own reference and uses the static
	 * run and call overloads.
	 */
	private static class KernelStoredQueries implements StoredQueries {
		private final Subject mSubject;
		private final StoredQueries mStoredQueries;

		public KernelStoredQueries(final Subject theSubject, final StoredQueries theStoredQueries) {
			mSubject = theSubject;
			mStoredQueries = theStoredQueries;
		}

		@Override
		public void add(final StoredQuery theQuery) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.add(theQuery));
		}

		@Override
		public void clear() throws DrasatorException {
			run(mSubject, mStoredQueries::clear);
		}

		@Override
		public StoredQuery get(final String theName) throws DrasatorException {
			return call(mSubject, () -> mStoredQueries.get(theName));
		}

		@Override
		public Iterator<StoredQuery> iterator() {
			// The delegate iterator is obtained under the subject. Each hasNext and next below is
			// bound again because the caller iterates later, when the subject is no longer bound
			// by this call. remove is not overridden, so the default Iterator remove throws
			// UnsupportedOperationException.
			final Iterator<StoredQuery> iter = call(mSubject, mStoredQueries::iterator);
			return new Iterator<StoredQuery>() {
				@Override
				public boolean hasNext() {
					return call(mSubject, iter::hasNext);
				}

				@Override
				public StoredQuery next() {
					return call(mSubject, iter::next);
				}
			};
		}

		@Override
		public void remove(final String theName) throws DrasatorException {
			run(mSubject, () -> mStoredQueries.remove(theName));
		}
	}

	/**
	 * Follows the same pattern as KernelStoredQueries, adding load for a whole block of function
	 * text.
	 */
	private static class KernelStoredFunctions implements StoredFunctions {

		private final Subject mSubject;
		private final StoredFunctions mStoredFunctions;

		public KernelStoredFunctions(final Subject theSubject, final StoredFunctions theStoredFunctions) {
			mSubject = theSubject;
			mStoredFunctions = theStoredFunctions;
		}

		@Override
		public void add(final StoredFunction theFunction) throws DrasatorException {
			run(mSubject, () -> mStoredFunctions.add(theFunction));
		}

		@Override
		public void load(final String theFunctions) throws DrasatorException {
			// The whole string goes to the delegate in one bound call, so parsing and storing
			// happen under the subject.
			run(mSubject, () -> mStoredFunctions.load(theFunctions));
		}

		@Override
		public void clear() throws DrasatorException {
			run(mSubject, mStoredFunctions::clear);
		}

		@Override
		public StoredFunction get(final String theName) throws DrasatorException {
			return call(mSubject, () -> mStoredFunctions.get(theName));
		}

		@Override
		public Iterator<StoredFunction> iterator() {
			// Like the stored-query iterator, both getting the delegate and each later step run
			// under the subject.
			final Iterator<StoredFunction> iter = call(mSubject, mStoredFunctions::iterator);
			return new Iterator<StoredFunction>() {
				@Override
				public boolean hasNext() {
					return call(mSubject, iter::hasNext);
				}

				@Override
				public StoredFunction next() {
					return call(mSubject, iter::next);
				}
			};
		}

		@Override
		public void remove(final String theName) throws DrasatorException {
			run(mSubject, () -> mStoredFunctions.remove(theName));
		}
	}

	/**
	 * Non-static, so its lambdas go through the outer connection's run and call and pick up
	 * mSubject without holding it.
	 */
	private class KernelUserManager implements UserManager {

		private final UserManager mUserManager;

		public KernelUserManager(final UserManager theUserManager) {
			mUserManager = theUserManager;
		}

		@Override
		public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorSecurityException {
			// The password array reference is passed straight through to the delegate; it is
			// neither copied nor cleared here.
			run(() -> mUserManager.addUser(theUsername, theSuperuser, thePassword));
		}

		@Override
		public void deleteUser(final String theUsername) throws DrasatorSecurityException {
		  	run(() -> mUserManager.deleteUser(theUsername));
		}

		@Override
		public Collection<String> getAllUsers() throws DrasatorSecurityException {
			return call(mUserManager::getAllUsers);
		}

		@Override
		public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
			run(() -> mUserManager.changePassword(theUsername, theNewPassword));
		}

		@Override
		public Collection<String> getUserRoles(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.getUserRoles(theUsername));
		}

		@Override
		public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
			run(() -> mUserManager.setUserRoles(theUserName, theRoles));
		}

		@Override
		public void addUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
			run(() -> mUserManager.addUserRole(theUserName, theRole));
		}

		@Override
		public void deleteUserRole(final String theUserName, final String theRole) throws DrasatorSecurityException {
			run(() -> mUserManager.deleteUserRole(theUserName, theRole));
		}

		@Override
		public boolean isSuperUser(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.isSuperUser(theUsername));
		}

		@Override
		public boolean isUserEnabled(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mUserManager.isUserEnabled(theUsername));
		}

		@Override
		public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorSecurityException {
			run(() -> mUserManager.setUserEnabled(theUsername, theEnabled));
		}
	}

	/**
	 * Inner class with the same subject binding as KernelUserManager.
	 */
	private class KernelRoleManager implements RoleManager {

		private final RoleManager mRoleManager;

		public KernelRoleManager(final RoleManager theRoleManager) {
			mRoleManager = theRoleManager;
		}

		@Override
		public void addRole(final String theRole) throws DrasatorSecurityException {
			run(() -> mRoleManager.addRole(theRole));
		}

		@Override
		public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
			// isForce is handed to the delegate as is; its effect is decided there.
			run(() -> mRoleManager.deleteRole(theRole, isForce));
		}

		@Override
		public Collection<String> getAllRoles() throws DrasatorSecurityException {
			return call(mRoleManager::getAllRoles);
		}

		@Override
		public Collection<String> getUsersWithRole(final String theRole) throws DrasatorSecurityException {
			return call(() -> mRoleManager.getUsersWithRole(theRole));
		}
	}

	/**
	 * Every permission change and query runs through the outer connection's run or call.
	 */
	private class KernelPermissionManager implements PermissionManager {
		private final PermissionManager mPermissionManager;

		public KernelPermissionManager(final PermissionManager thePermissionManager) {
			mPermissionManager = thePermissionManager;
		}

		@Override
		public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.addRolePerm(thePermission));
		}

		@Override
		public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.deleteRolePerm(thePermission));
		}

		@Override
		public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.addUserPerm(thePermission));
		}

		@Override
		public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
			run(() -> mPermissionManager.deleteUserPerm(thePermission));
		}

		@Override
		public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getUserPerms(theUsername));
		}

		@Override
		public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getEffectiveUserPerms(theUsername));
		}

		@Override
		public Collection<Permission> getRolePerms(final String theRole) throws DrasatorSecurityException {
			return call(() -> mPermissionManager.getRolePerms(theRole));
		}
	}

	/**
	 * Lets callers list, inspect and kill running queries, with each call bound to this
	 * connection's subject.
	 */
	private class KernelQueryManager implements QueryManager {
		private final QueryManager mQueryManager;

		public KernelQueryManager(final QueryManager theQueryManager) {
			mQueryManager = theQueryManager;
		}

		@Override
		public Collection<QueryInfo> getAllQueries() throws DrasatorException {
			return call(mQueryManager::getAllQueries);
		}

		@Override
		public QueryInfo getQuery(final String theID) throws DrasatorException {
			return call(() -> mQueryManager.getQuery(theID));
		}

		@Override
		public void killQuery(final String theID) throws DrasatorException {
			run(() -> mQueryManager.killQuery(theID));
		}
	}

	/**
	 * Options build up in mOptions through set and setAll and are never cleared by create, so
	 * calling create twice on one builder sends the same options both times.
	 */
	private class KernelDatabaseBuilder implements DatabaseBuilder {

		/**
		 * Defaults to standard output. reporter(null) is accepted, and create falls back to
		 * System.out in that case.
		 */
		private PrintStream mReporter = System.out;

		private final Metadata mOptions = Metadata.create();

		@Override
		public DatabaseBuilder reporter(final PrintStream theStream) {
			mReporter = theStream;
			return this;
		}

		@Override
		public <V> DatabaseBuilder set(final ConfigProperty<V> theOption, final V theValue) {
			// Returns the builder so that calls can be chained.
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public DatabaseBuilder setAll(final Metadata theMeta) {
			mOptions.setAll(theMeta);
			return this;
		}

		@Override
		public DatabaseBuilder copyServerSide() {
			// Has no effect in this builder. The files given to create are passed to the kernel as
			// they are.
			return this;
		}

		@Override
		public final ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
			// Delegates with a function that maps every path to null, so no file is given a
			// context resource.
			return create(thePath -> null, theFiles);
		}

		@Override
		public ConnectionConfiguration create(final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
			// A null varargs array fails here with this message before anything reaches the
			// kernel; elements of the array are not checked.
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

			// Read before the kernel call so the returned configuration names the database that
			// was just created.
			final String name = mOptions.get(DatabaseOptions.NAME);

			// Runs under the subject. If creation throws, a checked failure arrives as
			// DrasatorException, nothing is printed and no configuration is returned.
			String result = call(() -> mKernel.createDatabase(mOptions, false, theContexts, theFiles));

			// Covers a reporter that was set to null, so println never runs on a null stream.
			PrintStream reporter = mReporter != null ? mReporter : System.out;

			reporter.println(result);

			// Targets the embedded server scheme and takes the credentials from the server
			// options, not from the subject.
			return ConnectionConfiguration.to(name).server("embed://").credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME), mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}
	}
}
