/*
 * Manages users in a security index, keeping an in-memory map of users keyed by id that answers
 * existence, flag and hash lookups. The constructor calls refresh, which rebuilds that map from
 * the resources loader. Adding writes an RDF graph built by userGraph to the connection and then
 * caches the user. Deleting and clearing run a SPARQL update built on a shared DELETE/WHERE prefix
 * and then drop the cached entries. Most per-user operations fetch the cached instance through
 * assertUserExists and update both the index and that instance.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.mindrot.jbcrypt.BCrypt;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.stark.Values.literal;
import static java.lang.String.format;

/**
 * Authentication manager implementation backed by the security index
 */
public final class IndexAuthenticationManager extends IndexPersistence implements
                                                                      AuthenticationManager, Refreshable {

	/**
	 * The WHERE clause is left open so callers can finish it: delete appends a VALUES block and
	 * two braces, clear appends one brace. A user lacking any of name, superuser, enabled or hash
	 * does not match and is not deleted, while the SHA-1 hash and change time are optional, so
	 * users without them still match.
	 */
	private static final String USER_QUERY_PREFIX = format(
			   "prefix sec: <%s> "                                                      +
			   "DELETE { " + 
			   "?user a sec:User ; " +                                                       
			   "sec:name ?name ; " + 
			   "sec:superuser ?superuser ; " +
			   "sec:enabled ?enabled ; " +
			   "sec:hash ?hash . " +
			   "?user sec:sha1hash ?sha1hash . " +
			   "?user sec:passwordChangeTime ?changeTime " +
			   "} WHERE { " +                                        
			   "?user a sec:User ; " + 
			   "sec:name ?name ; " + 
			   "sec:superuser ?superuser ; " +
			   "sec:enabled ?enabled ; " +
			   "sec:hash ?hash . " +
			   "OPTIONAL { ?user sec:sha1hash ?sha1hash } " +
			   "OPTIONAL { ?user sec:passwordChangeTime ?changeTime } ", "tag:drasator.com:2011-10-11:drasator:security:");

	/**
	 * The password data of a user made without a password: an empty hash, and no SHA-1 hash or change time.
	 */
	private static final PasswordData NO_PASSWORD_DATA = new PasswordData("", "", NO_TIME_STAMP);

	/**
	 * All known users, keyed by their id.
	 */
	private final Map<IRI, User> mUsers = Maps.newHashMap();
	/**
	 * May be null, in which case refresh changes neither the superclass state nor the map.
	 */
	private final ExistingSecurityResourcesLoader mResourcesLoader;

	IndexAuthenticationManager(final TransactionalConnectableConnection theRWConnection,
							   final ExistingSecurityResourcesLoader theExistingResourcesLoader)
																			   throws SecurityManagerException {
		super(theRWConnection);
		mResourcesLoader = theExistingResourcesLoader;
		// Runs at construction so the map is filled before any existence check.
		refresh();
	}

	/**
	 * Type, name, both flags and the BCrypt hash are always added, so the result matches the
	 * required part of USER_QUERY_PREFIX.
	 */
	private Set<Statement> userGraph(final User theResource, final PasswordData thePassword) {
		GraphBuilder aGraphBuilder = new GraphBuilder();
		// the cast picks instance(subject, types...): with an IRI, instance(types...) would make a blank node of both types
		ResourceBuilder aUser = aGraphBuilder.instance((com.drasator.stark.Resource) theResource.id(), SecurityConstantsVocabulary.USER)
					 .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, theResource.name())
					 .addProperty(SecurityConstantsVocabulary.IS_SUPERUSER, theResource.isSuperUser())
					 .addProperty(SecurityConstantsVocabulary.IS_ENABLED, theResource.isEnabled())
					 .addProperty(SecurityConstantsVocabulary.HAS_PASSWORD_HASH, thePassword.getBcryptHash());
		// the SHA-1 hash and the change time are stored only when the password has them
		if (!Strings.isNullOrEmpty(thePassword.getSha1Hash())) {
			aUser.addProperty(SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH, thePassword.getSha1Hash());
		}
		if (thePassword.getPwTimeChange() != null) {
			aUser.addProperty(SecurityConstantsVocabulary.HAS_PASSWORD_CHANGE_TIME, literal(thePassword.getPwTimeChange().longValue()));
		}
		return aGraphBuilder.graph();
	}

	@Override
	public void refresh() throws SecurityManagerException {
		if (mResourcesLoader != null) {
			super.refresh();
			
			// Clears and reloads rather than merging, so users gone from the loader also leave the
			// cache; if two loaded users share an id, the later one wins.
			mUsers.clear();
			
			for (User aUser : mResourcesLoader.existingUsers()) {
				mUsers.put(aUser.id(), aUser);
			}			
		}
	}

	@Override
	public void add(final User theUser) throws SecurityManagerException, ResourceExistsException {
		// The char[] overload maps NO_PASSWORD to NO_PASSWORD_DATA, so the user is stored with an
		// empty hash.
		this.add(theUser, NO_PASSWORD);
	}

	@Override
	public void add(final User theUser, final char[] thePassword) throws SecurityManagerException, ResourceExistsException {
		checkNotNull(theUser);
		// Compared by content, not identity. A matching array stores an empty hash rather than a
		// BCrypt hash; PasswordData refuses any other null or empty array.
		add(theUser, Arrays.equals(thePassword, NO_PASSWORD) ? NO_PASSWORD_DATA : new PasswordData(thePassword));
	}

	@Override
	public void add(final User theUser, final PasswordData thePassword) throws SecurityManagerException, ResourceExistsException {
		checkNotNull(theUser);
		checkNotNull(thePassword);
		// The check consults only the map, so it depends on refresh having loaded the existing
		// users.
		if (userExists(theUser)) {
			throw new ResourceExistsException("Cannot create, " + theUser + " already exists");
		}

		// The index is written before the cache, so if this write throws, neither the map nor the
		// user's hash changes.
		mConnection.add(MemoryStatementSource.of(userGraph(theUser, thePassword)));

		// The caller's own object gets the hash and is cached as given; with NO_PASSWORD_DATA the
		// hash is an empty array.
		theUser.setHashedPassword(thePassword.getBcryptHash().toCharArray());
		mUsers.put(theUser.id(), theUser);
	}

	@Override
	public void delete(User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		assertUserExists(theUser);

		delete(ImmutableSet.of(theUser));
	}

	@Override
	public void delete(Iterable<User> theUsers) throws SecurityManagerException, ResourceNotFoundException {
		// Unlike the single-user overload, unknown ids are not checked: they match nothing in the
		// update and removing them from the map does nothing. An empty iterable gives an empty
		// VALUES block, which matches no user. The iterable is walked twice, once lazily while
		// joining and once afterwards, so it must be re-iterable.
		checkNotNull(theUsers);
		
		// restrict the delete to the given user ids via a VALUES block
		String aQuery = USER_QUERY_PREFIX + "VALUES ?user {\n" +
                        Joiner.on(' ').join(Iterables.transform(theUsers, user -> "<" + user.id() + ">")) +
                " } }";

		UpdateQuery aUpdate = mQueryFactory.update(aQuery, "tag:drasator:api:");

		try {
			aUpdate.execute();
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("Unable to delete users", e);
		}

		// Entries are removed only after the update succeeds, so a failed query leaves the cache
		// as it was.
		for (User aRes : theUsers) {
			mUsers.remove(aRes.id());
		}
	}

	@Override
	public void clear() throws SecurityManagerException {
		// Without a VALUES block every user with the required properties matches.
		String aQuery = USER_QUERY_PREFIX + "}";

		UpdateQuery aUpdate = mQueryFactory.update(aQuery, "tag:drasator:api:");

		try {
			aUpdate.execute();
		} catch (QueryExecutionFailure e) {
			throw new SecurityManagerException("Unable to delete users", e);
		}
		
		mUsers.clear();
	}

	@Override
	public ImmutableSet<User> users() throws SecurityManagerException {
		// A copy, so later adds and deletes do not change the returned set.
		return ImmutableSet.copyOf(mUsers.values());
	}
	
	@Override
	public String encryptedPassword(User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);		
		User aUser = assertUserExists(theUser);
        // Reads the cached hash, which is empty for a user added without a password.
        return new String(aUser.getHashedPassword());
    }

	@Override
	public boolean userExists(final User theUser) throws SecurityManagerException {
		// Only the id is compared; a null user throws NullPointerException here, since there is no
		// explicit check.
		return mUsers.containsKey(theUser.id());
	}

	@Override
	public boolean isSuperUser(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		return assertUserExists(theUser).isSuperUser();
	}

	@Override
	public boolean isUserEnabled(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		return assertUserExists(theUser).isEnabled();
	}

	@Override
	public boolean verifyPassword(final User theUser, final char[] thePassword) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		checkNotNull(thePassword);

		User aStored = assertUserExists(theUser);

		// This check comes after the existence check, so an unknown user raises
		// ResourceNotFoundException even for an empty password.
		checkArgument(thePassword.length > 0);

		String aHash = String.valueOf(aStored.getHashedPassword());
		// An empty stored hash is never passed to BCrypt, so a user added without a password
		// always fails verification.
		if (aHash.isEmpty()) {
			return false;
		}

		// BCrypt reads the salt and cost from the stored hash and compares the hash of the given
		// password with it.
		return BCrypt.checkpw(new String(thePassword), aHash);
	}

	@Override
	public void setPassword(final User theUser, final char[] theNewPassword) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		checkNotNull(theNewPassword);
		checkArgument(theNewPassword.length > 0, "Password must be non-zero");
		// PasswordData does the hashing; the length check above means this overload cannot set an
		// empty password.
		storePassword(theUser, new PasswordData(theNewPassword));
	}

	@Override
	public void setPassword(final User theUser, final PasswordData thePassword) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		checkNotNull(thePassword);
		thePassword.validate();
		storePassword(theUser, thePassword);
	}

	/**
	 * The user is looked up before any write, so an unknown user changes nothing. A SHA-1 hash or
	 * change time that the new data lacks is not removed from the index, so an older value stays.
	 * The cached hash is updated last, after the index writes.
	 */
	private void storePassword(final User theUser, final PasswordData thePassword) throws ResourceNotFoundException, SecurityManagerException {
		User aStoredUser = assertUserExists(theUser);
		setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_PASSWORD_HASH, literal(thePassword.getBcryptHash()));
		if (!Strings.isNullOrEmpty(thePassword.getSha1Hash())) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH, literal(thePassword.getSha1Hash()));
		}
		if (thePassword.getPwTimeChange() != null) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_PASSWORD_CHANGE_TIME, literal(thePassword.getPwTimeChange().longValue()));
		}
		aStoredUser.setHashedPassword(thePassword.getBcryptHash().toCharArray());
	}

	@Override
	public String sha1Password(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		assertUserExists(theUser);
		// Read from the index, not the cache; null when no literal is stored.
		final Value aHash = getResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_SHA1_PASSWORD_HASH);
		return aHash instanceof Literal ? ((Literal) aHash).label() : null;
	}

	@Override
	public Long passwordChangedTime(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);
		assertUserExists(theUser);
		final Value aTime = getResourceValue(theUser.id(), SecurityConstantsVocabulary.HAS_PASSWORD_CHANGE_TIME);
		// Also read from the index; null when no literal is stored.
		return aTime instanceof Literal ? Literal.longValue((Literal) aTime) : null;
	}

	/**
	 * Returns the cached instance rather than the argument, so callers update the object the map
	 * holds.
	 */
	private User assertUserExists(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
		User aUser = mUsers.get(theUser.id());
	
		if (aUser == null) {
			throw new ResourceNotFoundException(theUser + " does not exist.");
		}	

		return aUser;
	}

	@Override
	public void setUserEnabled(final User theUser, final boolean theEnabled) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		User aStoredUser = assertUserExists(theUser);

		// Writes only when the flag changes, so setting the current value costs no index update.
		if (aStoredUser.isEnabled() != theEnabled) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.IS_ENABLED, literal(theEnabled));
			aStoredUser.setEnabled(theEnabled);
		}
	}

	@Override
	public void setSuperUser(final User theUser, final boolean theSuperuser) throws ResourceNotFoundException, SecurityManagerException {
		checkNotNull(theUser);

		User aStoredUser = assertUserExists(theUser);

		// Same rule as setUserEnabled: no write when the value is unchanged.
		if (aStoredUser.isSuperUser() != theSuperuser) {
			setResourceValue(theUser.id(), SecurityConstantsVocabulary.IS_SUPERUSER, literal(theSuperuser));
			aStoredUser.setSuperUser(theSuperuser);
		}
	}

	@Override
	public void dispose() {
		try {
			// Any exception is passed to Utilities.rethrow, and whatever that returns is thrown,
			// because dispose declares no checked exceptions.
			mConnection.close();
		}
		catch (Exception theE) {
			throw Utilities.rethrow(theE);
		}
	}
}
