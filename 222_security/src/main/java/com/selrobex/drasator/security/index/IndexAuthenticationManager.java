/*
 * Keeps user accounts for the security layer in an RDF index, with an in-memory map of users as a
 * cache of which users exist. The constructor fills the map from the existing-resources loader
 * through refresh(), and every later check of whether a user exists reads that map, not the index.
 * Writes go both ways: add and delete update the index and the map, while the enabled, superuser
 * and password-hash flags are read and written straight against the index through the inherited
 * resource-value helpers. Passwords are stored only as BCrypt hashes.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.AuthenticationManager;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import info.aduna.iteration.Iterations;

import java.util.Map;
import java.util.stream.Stream;

import org.mindrot.jbcrypt.BCrypt;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.common.openrdf.model.Models2.newModel;
import static com.selrobex.common.rdf.model.Values.literal;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableSet.copyOf;

public final class IndexAuthenticationManager extends IndexPersistence implements AuthenticationManager, Refreshable {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexAuthenticationManager.class);

    /**
     * Passed to BCrypt.gensalt, which takes a log2 work factor, so 10 means 2^10 key-expansion
     * rounds per hash.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 10;

    /**
     * Keyed by user id; userExists, users() and assertUserExists answer only from this map, so a
     * user present in the index but missing here counts as absent.
     */
    private final Map<IRI, User> mUsers = Maps.newHashMap();

    private final Query<GraphQueryResult> mUserQuery;

    private final ExistingSecurityResourcesLoader mResourcesLoader;

    public IndexAuthenticationManager(final IndexConnection theConnection,
                                      final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws SecurityManagerException {
        super(theConnection);

        mResourcesLoader = theExistingResourcesLoader;

        // Runs before mUserQuery is assigned; refresh touches only the loader and the map, so this
        // order is allowed, but refresh must not start using the query.
        refresh();

        // The construct pattern needs all five properties, so a user lacking any of them (for
        // example, no hash triple) yields no statements and is not removed by delete or clear.
        mUserQuery = mQueryFactory.createQuery(
                String.format(
                        "prefix sec: <%s>\n" +
                        "construct\n" +
                        "where {\n" +
                        "  ?uri a sec:User ; sec:name ?name ; sec:superuser ?superuser ; sec:enabled ?enabled ; sec:hash ?hash .\n" +
                        "}",
                        SecurityConstantsVocabulary.ontology().uri()
                ),
                "tag:drasator:api:"
        );
    }

    /**
     * A new user starts as not superuser, enabled, with an empty hash string until setPassword
     * stores a real one.
     */
    private Model userGraph(final User theResource) {
        return new ModelBuilder().instance(SecurityConstantsVocabulary.ontology().USER, theResource.id())
                                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name())
                                 .addProperty(SecurityConstantsVocabulary.ontology().IS_SUPERUSER, false)
                                 .addProperty(SecurityConstantsVocabulary.ontology().IS_ENABLED, true)
                                 .addProperty(SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH, "")
                                 .model();
    }

    @Override
    public void refresh() throws SecurityManagerException {
        // Without a loader nothing is loaded, so the map stays empty and every user counts as
        // absent until added.
        if (mResourcesLoader == null) {
            return;
        }

        // Reloads only when the map is empty or needsRefresh() reports true; an empty map always
        // triggers a reload, even if the loader returns no users.
        if (!(mUsers.isEmpty() || needsRefresh())) {
            return;
        }

        super.refresh();

        // Clearing before the reload drops any user added since the last load unless the loader
        // returns it too.
        mUsers.clear();

        for (User aUser : mResourcesLoader.existingUsers()) {
            mUsers.put(aUser.id(), aUser);
        }
    }

    @Override
    public void add(final User theUser) throws SecurityManagerException, ResourceExistsException {
        checkNotNull(theUser);

        if (userExists(theUser)) {
            throw new ResourceExistsException("Cannot create, " + theUser + " already exists");
        }

        // The map is updated before the index write, so if Indexes.add fails the user still counts
        // as existing in memory.
        mUsers.put(theUser.id(), theUser);

        try {
            Indexes.add(mConnection, MemoryStatementSource.of(userGraph(theUser)));
        }
        catch (IndexException e) {
            throw new SecurityManagerException("Unable to save new user information", e);
        }
    }

    @Override
    public void delete(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        delete(ImmutableSet.of(theUser));
    }

    @Override
    public void delete(final Iterable<User> theUsers) throws SecurityManagerException, ResourceNotFoundException {
        checkNotNull(theUsers);

        // Statements for all users are gathered into one model and removed in a single call, so a
        // missing user makes the whole call fail before anything is removed.
        Model aModel = newModel();
        try {
            for (User aUser : theUsers) {
                assertUserExists(aUser);

                // Binding uri narrows the construct to this one user's statements.
                mUserQuery.parameter("uri", aUser.id());

                try(Stream<Statement> aStream = Iterations.stream(mUserQuery.execute())) {
                    aStream.forEach(aModel::add);
                }
            }

            Indexes.remove(mConnection, MemoryStatementSource.of(aModel));
        }
        catch (QueryEvaluationException | IndexException e) {
            throw new SecurityManagerException("Unable to delete users", e);
        }

        // Runs only after the index removal succeeded, and iterates theUsers a second time, so the
        // Iterable must be re-iterable.
        for (User aRes : theUsers) {
            mUsers.remove(aRes.id());
        }
    }

    @Override
    public void clear() throws SecurityManagerException {
        try {
            // Setting uri to null instead of a specific user means the removed statements are
            // whatever the construct matches without that binding.
            mUserQuery.parameter("uri", (Value) null);

            Indexes.remove(mConnection, MemoryStatementSource.of(newModel(mUserQuery.execute())));

            mUsers.clear();
        }
        catch (QueryEvaluationException | IndexException e) {
            throw new SecurityManagerException("Unable to delete users", e);
        }
    }

    @Override
    public ImmutableSet<User> users() throws SecurityManagerException {
        // Returns a snapshot of the cache; later adds or deletes do not change the returned set.
        return copyOf(mUsers.values());
    }

    @Override
    public String encryptedPassword(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        assertUserExists(theUser);

        Value aValue = getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH);

        // An absent hash reads as the empty string, the same value a freshly added user holds.
        return (aValue == null) ? "" : aValue.stringValue();
    }

    @Override
    public boolean userExists(final User theUser) throws SecurityManagerException {
        return mUsers.containsKey(theUser.id());
    }

    @Override
    public boolean isSuperUser(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        assertUserExists(theUser);

        // The stored value is cast to Literal; a missing value gives false rather than an
        // exception.
        Literal aLit = (Literal) getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_SUPERUSER);

        return aLit != null && aLit.booleanValue();
    }

    @Override
    public boolean isUserEnabled(final User theUser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        assertUserExists(theUser);

        // Same reading as isSuperUser: a missing flag means disabled.
        Literal aLit = (Literal) getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_ENABLED);

        return aLit != null && aLit.booleanValue();
    }

    @Override
    public boolean verifyPassword(final User theUser, final char[] thePassword) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        assertUserExists(theUser);

        // A null password fails on the length check; an empty one is rejected before any hashing.
        if (thePassword.length == 0) {
            throw new IllegalArgumentException();
        }

        // checkpw re-hashes the candidate with the salt embedded in the stored hash and compares
        // the results.
        return BCrypt.checkpw(thePassword, encryptedPassword(theUser));
    }

    @Override
    public void setPassword(final User theUser, final char[] theNewPassword) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);
        checkNotNull(theNewPassword);
        checkArgument(theNewPassword.length > 0, "Password must be non-zero");

        assertUserExists(theUser);

        // Each call makes a new salt, so setting the same password twice stores different hashes.
        setResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH, literal(computeHashPassword(theNewPassword)));
    }

    private void assertUserExists(final User theUser) throws SecurityManagerException, ResourceNotFoundException {
        if (!userExists(theUser)) {
            throw new ResourceNotFoundException(theUser + " does not exist.");
        }
    }

    @Override
    public void setUserEnabled(final User theUser, final boolean theEnabled) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        assertUserExists(theUser);

        setResourceValue(theUser.id(),
                         SecurityConstantsVocabulary.ontology().IS_ENABLED,
                         literal(theEnabled));
    }

    @Override
    public void setSuperUser(final User theUser, final boolean superuser) throws ResourceNotFoundException, SecurityManagerException {
        checkNotNull(theUser);

        assertUserExists(theUser);

        setResourceValue(theUser.id(),
                         SecurityConstantsVocabulary.ontology().IS_SUPERUSER,
                         literal(superuser));

    }

    @Override
    public void dispose() {
        // Closes the shared connection; the manager should not be used after this.
        IndexUtils.closeQuietly(mConnection);
    }

    /**
     * The length check duplicates the one in setPassword, so empty input is rejected even if
     * another caller skips it.
     */
    private String computeHashPassword(final char[] theNewPassword) throws IllegalArgumentException {
        if (theNewPassword.length == 0) {
            throw new IllegalArgumentException();
        }

        return BCrypt.hashpw(theNewPassword, BCrypt.gensalt(PASSWORD_HASH_ITERATIONS));
    }


}
