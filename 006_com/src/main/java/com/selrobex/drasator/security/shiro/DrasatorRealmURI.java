package com.selrobex.drasator.security.shiro;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.selrobex.drasator.security.index.SecurityUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * A custom shiro realm using a persistence manager.
 */
@Singleton
public final class DrasatorRealmURI extends AuthorizingRealm implements DrasatorRealm<URI> {

	/**
	 * The non-secured system security manager that provides all method access for the realm. Access
	 * to those methods is not checked or secured itself.
	 */
	private final SystemSecurityManager<URI> mSystemSecurityManager;

	/**
	 * Used for creating simple security resources objects.
	 */
	private final SecurityResourceFactory<URI> mResourceFactory;

	/**
	 * The connection to the system index where all security data are stored.
	 */
	private IndexConnection mConnection;

	/**
	 * The query factory for creating new query instances.
	 */
	private DefaultQueryFactory mQueryFactory;

	/**
	 * Written into new indexes and compared at startup; any other stored value triggers the
	 * migrator.
	 */
	private static final int CURRENT_SECURITY_INDEX_VERSION = 3;

	/**
	 * Creates a new instance.
	 * 
	 * @param theIndexProvider the provider in the binding Modules for the default index.
	 * @param theNonSecuredSecurityManager the non-secured security manager for providing security
	 *            functions.
	 * @param theResourceFactory a factory to create security resources with
	 * @throws DrasatorException
	 */
	@Inject
	DrasatorRealmURI(@Named("system.index") final Provider<Index> theIndexProvider, final SystemSecurityManager<URI> theNonSecuredSecurityManager,
			final SecurityResourceFactory<URI> theResourceFactory) throws DrasatorException {
		// The provider is called once; the realm keeps the connection for its whole lifetime.
		this(theIndexProvider.get(), theNonSecuredSecurityManager, theResourceFactory);
	}

	@VisibleForTesting
	public DrasatorRealmURI(final Index theIndex, final SystemSecurityManager<URI> theNonSecuredSecurityManager,
			final SecurityResourceFactory<URI> theResourceFactory) throws DrasatorException {
		this(theNonSecuredSecurityManager, theResourceFactory);
		try {
			// The connection is opened first because the query factory and the initialization both
			// use it.
			mConnection = theIndex.openConnection();
			mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(mConnection));
			initializeSecurityIndex();
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Create a new DrasatorRealm.
	 * 
	 * @param theNonSecuredSecurityManager
	 * @param theResourceFactory
	 */
	@VisibleForTesting
	public DrasatorRealmURI(final SystemSecurityManager<URI> theNonSecuredSecurityManager, final SecurityResourceFactory<URI> theResourceFactory) {
		mSystemSecurityManager = theNonSecuredSecurityManager;
		mResourceFactory = theResourceFactory;
		// Compares the submitted password with the stored hash that authenticationInfo returns as
		// credentials.
		setCredentialsMatcher(new BCryptCredentialsMatcher());
		setCacheManager(new MemoryConstrainedCacheManager());
		// Repeated logins are served from the cache, so clearCachedAuthenticationInfo must be
		// called after a user's password or enabled flag changes.
		setAuthenticationCachingEnabled(true);
	}

	/**
	 * Returns the realm's name.
	 */
	@Override
	public String getName() {
		// This name is stored in principal collections and used to clear cached entries, so
		// changing it affects both.
		return "drasator";
	}

	/**
	 * Dispose of resources for the realm.
	 */
	@Override
	public void destroy() {
		dispose();
	}

	/**
	 * Close the realm resources. Not much going on here at the moment.
	 */
	@Override
	public void dispose() {
		// Also disposes the system security manager that was passed in, so it must not be used
		// after the realm is destroyed.
		IndexUtils.closeQuietly(mConnection);
		mSystemSecurityManager.dispose();
	}

	/**
	 * Account or authentication caches must be removed. This method clears the account and
	 * authentication caches. This method is usually called when underlying security settings in the
	 * persistence manager have changed in such a way that affects the account or authentication
	 * info.
	 */
	@Override
	public void clearCachedAuthenticationInfo(final User<URI> theUser) {
		// The cache key must match the principals built in authenticationInfo: the username under
		// this realm's name.
		super.clearCachedAuthenticationInfo(new SimplePrincipalCollection(theUser.name(), getName()));
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection thePrincipalCollection) {
		return authorizationInfo(thePrincipalCollection);
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken theAuthenticationToken) throws AuthenticationException {
		return authenticationInfo(theAuthenticationToken);
	}

	/**
	 * Provide the security information (permissions) for the given subject.
	 * 
	 * @param thePrincipalCollection
	 * @return the security information for the given principals.
	 */
	private AuthorizationInfo authorizationInfo(final PrincipalCollection thePrincipalCollection) {
		final SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

		// is this right? should the realm name be associated with the security info? What if,
		// e.g., there are realms that provide role assignments/etc and
		// another realm that has the permissions......and how do they get paired up in that case?
		// aPrincipal.getRealmNames()......
		final User<URI> theUser = mResourceFactory.createUser(thePrincipalCollection.getPrimaryPrincipal().toString());

		try {

			// if user is superuser, then return superuser permission
			// otherwise return role/permission assignments for user

			// if the user is a superuser, then just return the superuser permission string
			if (mSystemSecurityManager.isSuperUser(theUser)) {
				// A superuser gets only the superuser permission and no roles.
				result.setStringPermissions(Collections.singleton(SecurityUtils.getSuperuserPermissionString()));
			}
			else {
				final ImmutableCollection<RoleAssignment<URI>> aRoleAssignments = mSystemSecurityManager.roleAssignments(theUser);
				// A set, so a role assigned more than once appears once.
				final Collection<Role<URI>> roles = Sets.newHashSetWithExpectedSize(aRoleAssignments.size());
				for (final RoleAssignment<URI> roleAssignment : aRoleAssignments) {
					roles.add(roleAssignment.role());
				}
				result.setRoles(SecurityUtils.getStrings(roles));
				result.setStringPermissions(SecurityUtils.getPermissionStrings(mSystemSecurityManager.effectiveUserPermissions(theUser)));
			}
			return result;
		}
		catch (DrasatorSecurityException e) {
			throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
		}
		catch (PersistenceManagerException e) {
			throw new AuthorizationException("There was a problem while retrieving authorization info.", e);
		}
	}

	/**
	 * A user has provided a username and password, but is he allowed to login? If the user name is
	 * acceptable, return the user account, otherwise, an exception is thrown.
	 * 
	 * @param theAuthenticationToken is the authentication token for the subject
	 * @return the security information for the given token.
	 */
	private AuthenticationInfo authenticationInfo(final AuthenticationToken theAuthenticationToken) {
		final SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();

		// Only UsernamePasswordToken is supported; any other token type fails here with a
		// ClassCastException.
		final UsernamePasswordToken aUPToken = (UsernamePasswordToken) theAuthenticationToken;
		final String theUsername = aUPToken.getUsername();

		// A null username is rejected before any lookup; an empty one is not rejected here.
		if (theUsername == null) {
			throw new AccountException("No username provided.");
		}

		try {
			final User<URI> theUser = mResourceFactory.createUser(theUsername);

			// check to make sure the user is enabled
			if (!mSystemSecurityManager.isUserEnabled(theUser)) {
				throw new DisabledAccountException("The account is disabled: " + theUsername);
			}

			// here we set the principal name to the "username", if we ever want to support
			// multilayered realms and specific realm identities, then we need to change this.
			final SimplePrincipalCollection thePrincipals = new SimplePrincipalCollection();
			thePrincipals.add(theUsername, getName());
			result.setPrincipals(thePrincipals);

			// an empty string counts as no password
			final String aPW = mSystemSecurityManager.encryptedPassword(theUser);
			// A missing password is reported as a disabled account, not as wrong credentials.
			if (Strings.isNullOrEmpty(aPW)) {
				throw new DisabledAccountException(String.format("The account '%s' does not yet have a password", theUsername));
			}
			result.setCredentials(aPW);
			return result;
		}
		catch (DrasatorSecurityException e) {
			throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
		}
		catch (PersistenceManagerException e) {
			throw new AuthenticationException("There was a problem while retrieving authentication info.", e);
		}
	}

	/**
	 * Initializes the security index if necessary. In particular, a new index is created and
	 * migrations are performed. If the security index is already correct, no changes occur.
	 * 
	 * @throws DrasatorException if the security index cannot be read or modified.
	 */
	private void initializeSecurityIndex() throws DrasatorException {
		// perform initialization (including creation) of the security ontology. this method delegates use to
		// create and modify. This class only updates one version ahead to CURRENT_SECURITY_INDEX_VERSION.
		if (getSecurityIndexVersion() == -1) {
			createIndexForTheFirstTime();
		}

		// The version is read again rather than reused because a first-time creation has just
		// written it. A freshly created index therefore reads back CURRENT_SECURITY_INDEX_VERSION
		// and skips migration, while any other stored value goes through the 2-to-3 migrator.
		if (getSecurityIndexVersion() != CURRENT_SECURITY_INDEX_VERSION) {
			final SecurityMigratorFrom2To3 aMigrator = new SecurityMigratorFrom2To3(mConnection, mQueryFactory, mResourceFactory);
			aMigrator.migrate();
			try {
				// Persistence managers are reloaded after migration so the security manager works
				// from the migrated data rather than what it read before.
				mSystemSecurityManager.loadPersistenceManagers();
			}
			catch (PersistenceManagerException e) {
				throw new DrasatorSecurityException(e);
			}
		}

	}

	/**
	 * Creates the security index the first time Drasator is run.
	 * 
	 * @throws DrasatorSecurityException
	 */
	private void createIndexForTheFirstTime() throws DrasatorSecurityException {
		try {
			// first create the security index
			{
				IndexWriter aWriter = null;
				try {
					aWriter = mConnection.getWriter();
					aWriter.begin();

					final GraphBuilder aGraphBuilder = new GraphBuilder();

					// This writes the single version triple that getSecurityIndexVersion reads
					// back. It uses the current version so the check that follows does not migrate
					// a new index.
					aGraphBuilder.instance(null, SecurityConstantsVocabulary.ontology().SECURITY_MANAGER).addProperty(
							SecurityConstantsVocabulary.ontology().HAS_VERSION, CURRENT_SECURITY_INDEX_VERSION);

					Indexes.add(aWriter, aGraphBuilder.graph());

					// The version triple is committed before the security manager adds the
					// resources below, which go through the manager and not through this writer.
					aWriter.commit();
				}
				catch (IndexException e) {
					throw new PersistenceManagerException(e);
				}
				finally {
					// aWriter is still null when getWriter itself threw.
					if (aWriter != null) {
						IndexUtils.closeQuietly(aWriter);
					}
				}

			}

			// create the wildcard resources
			// careful, the retrieval order matters!!
			// Users/Bob is protected by permission wildcards/Bob
			// Users/admin is protected by permission wildcards/Users
			// Users/admin is protected by permission wildcards/All
			mSystemSecurityManager.add(mResourceFactory.wildcardUser());
			mSystemSecurityManager.add(mResourceFactory.wildcardRole());

			// add in the generic system security resources
			for (final GenericSecurityResourceType aType : GenericSecurityResourceTypeRegistry.getTypes()) {
				// One wildcard is made per generic type registered at this moment. Types
				// registered later get none from this method, since it runs only on an
				// uninitialized index.
				mSystemSecurityManager.add(mResourceFactory.wildcardGenericSecurityResource(aType));
			}

			// create the admin user with admin password
			final User<URI> admin = mResourceFactory.createUser("admin");
			final User<URI> anonymous = mResourceFactory.createUser("anonymous");

			// Each user is added before its password and flags are set, and each role before the
			// permission and assignment that refer to it.
			mSystemSecurityManager.add(admin);
			// default user with a fixed password
			mSystemSecurityManager.setPassword(admin, new char[] { 'a', 'd', 'm', 'i', 'n' });
			// Enabled explicitly because authenticationInfo rejects disabled accounts.
			mSystemSecurityManager.setUserEnabled(admin, true);
			mSystemSecurityManager.setSuperuser(admin, true);

			mSystemSecurityManager.add(anonymous);
			// default user with a fixed password, disabled until an administrator enables it
			mSystemSecurityManager.setPassword(anonymous, new char[] { 'a', 'n', 'o', 'n', 'y', 'm', 'o', 'u', 's' });
			mSystemSecurityManager.setUserEnabled(anonymous, false);
			mSystemSecurityManager.setSuperuser(anonymous, false);

			// create the "reader" role, give it read access to everything
			final Role<URI> reader = mResourceFactory.createRole("reader");
			mSystemSecurityManager.add(reader);
			mSystemSecurityManager.add(mResourceFactory.createPermission(reader, ActionType.READ, mResourceFactory
					.wildcardGenericSecurityResource(DrasatorGenericSecurityResourceType.ALL)));
			// assign the anonymous account to the reader role
			mSystemSecurityManager.add(mResourceFactory.createRoleAssignment(anonymous, reader));
		}
		catch (PersistenceManagerException e) {
			throw new DrasatorSecurityException("Error initializing the security index.", e);
		}
		catch (ResourceExistsException e) {
			// this should never happen
			throw new AssertionError(e);
		}
		catch (ResourceNotFoundException e) {
			// this should never happen
			throw new AssertionError(e);
		}
		catch (IllegalPasswordException e) {
			// this should never happen
			throw new AssertionError(e);
		}
		catch (OperationNotSupportedException e) {
			// this should never happen
			throw new AssertionError(e);
		}

	}

	/**
	 * Get the security index version.
	 * 
	 * @return -1 for uninitialized indexes, otherwise the version number of the index.
	 * @throws DrasatorSecurityException on a ClassCastException
	 */
	private int getSecurityIndexVersion() throws DrasatorSecurityException {
		// there is a single triple in the index: _:ROOT <HAS_VERSION> VERSION
		// this method tests for the value, and if found, populates the version.
		// otherwise, it populates -1, meaning uninitialized.

		final IndexReader aReader = mConnection.getReader();
		try {
			try {
				// Subject and predicate are fixed by their mapped IDs, so SPO order returns only
				// the version triples of the security manager node.
				final Iterator<Quad> aIter = IndexOrders.selectIterator(aReader, IndexOrder.SPO, true)
						.first(aReader.getMappings().getID(SecurityConstantsVocabulary.ontology().SECURITY_MANAGER))
						.second(aReader.getMappings().getID(SecurityConstantsVocabulary.ontology().HAS_VERSION)).iterator();
				int aVersion = -1;
				if (aIter.hasNext()) {
					// getZ is the object of the SPO match, the version value itself. Only the
					// first match is read. A non-literal object leaves -1, which makes the caller
					// treat the index as uninitialized.
					final Value aValue = aReader.getMappings().getValue(aIter.next().getZ());
					if (aValue instanceof Literal) {
						aVersion = ((Literal) aValue).intValue();
					}
				}
				return aVersion;
			}
			catch (final ClassCastException e) {
				throw new DrasatorSecurityException(e);
			}
		}
		finally {
			// The reader is closed on every path, including the normal return and the wrapped
			// ClassCastException.
			IndexUtils.closeQuietly(aReader);
		}
	}
}
