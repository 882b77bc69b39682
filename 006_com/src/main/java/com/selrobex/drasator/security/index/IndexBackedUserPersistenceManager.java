/*
 * Stores users as RDF in an index, each user having a name, a superuser flag, an enabled flag and
 * a password hash, and mirrors the user objects in an in-memory map keyed by URI. The constructor
 * builds a CONSTRUCT query over those five triples, and newResourceGraph writes all five with
 * defaults so new users match it. The flag, hash and password methods first check that the user
 * exists. They then read or replace one property value through the inherited getResourceValue and
 * setResourceValue. Passwords are hashed with jBCrypt and verified against the stored hash.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.UserPersistenceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import org.mindrot.jbcrypt.BCrypt;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.queryrender.builder.QueryBuilderFactory;

final class IndexBackedUserPersistenceManager extends AbstractIndexBackedNamedResourcePersistenceManager<User<URI>>
implements UserPersistenceManager<URI> {

    /**
     * Passed to BCrypt.gensalt, which treats it as the log2 of the work factor: 10 means 2^10 =
     * 1024 rounds. Each step up doubles the cost of hashing a new password, while existing hashes
     * keep the cost stored inside them.
     */
    private static final int PASSWORD_HASH_ITERATIONS = 10;

    /**
     * Variables for the four user properties; each appears in one projection statement and in one
     * matching WHERE atom.
     */
    private static final String VAR_NAME = "name";
    private static final String VAR_SUPERUSER = "superuser";
    private static final String VAR_ENABLED = "enabled";
    private static final String VAR_HASH = "hashedPassword";

    /**
     * Built once and shared by both query hooks, which set its uri parameter on each call.
     */
    private final Query<GraphQueryResult> mGraphQuery;

    @AssistedInject
    @VisibleForTesting
    IndexBackedUserPersistenceManager(@Assisted IndexConnection theIndex, final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theIndex, theExistingResourcesLoader);

        // All five atoms sit in one group, so a user missing any of the name, flag or hash triples
        // is not matched. newResourceGraph therefore writes every one of them, including a
        // placeholder hash literal.
        final ParsedGraphQuery graphParsedQuery = (ParsedGraphQuery) QueryBuilderFactory.construct()
                                                                                        .addProjectionStatement("uri",
                                                                                                                RDF.TYPE,
                                                                                                                SecurityConstantsVocabulary.ontology().USER)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                                                                                                                VAR_NAME)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().IS_SUPERUSER,
                                                                                                                VAR_SUPERUSER)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().IS_ENABLED,
                                                                                                                VAR_ENABLED)
                                                                                        .addProjectionStatement("uri",
                                                                                                                SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH,
                                                                                                                VAR_HASH)
                                                                                        .group()
                                                                                        .atom("uri",
                                                                                              RDF.TYPE,
                                                                                              SecurityConstantsVocabulary.ontology().USER)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                                                                                              VAR_NAME)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().IS_SUPERUSER,
                                                                                              VAR_SUPERUSER)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().IS_ENABLED,
                                                                                              VAR_ENABLED)
                                                                                        .atom("uri",
                                                                                              SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH,
                                                                                              VAR_HASH)
                                                                                        .closeGroup()
                                                                                        .query();

        mGraphQuery = mQueryFactory.createQuery(graphParsedQuery, null, null);
    }

    /**
     * New users start enabled and not superuser, with an empty password-hash literal that
     * setPassword later replaces. Writing all five properties keeps the user visible to the
     * constructor's query, and the boolean literals are what isEnabled and isSuperuser cast and
     * read.
     */
    @Override
    Graph newResourceGraph(final User<URI> theResource) {
        final GraphBuilder aGraphBuilder = new GraphBuilder();
        aGraphBuilder.instance(SecurityConstantsVocabulary.ontology().USER, theResource.id())
                     .addProperty(SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, theResource.name())
                     .addProperty(SecurityConstantsVocabulary.ontology().IS_SUPERUSER, false)
                     .addProperty(SecurityConstantsVocabulary.ontology().IS_ENABLED, true)
                     .addProperty(SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH, "");
        return aGraphBuilder.graph();
    }

    /**
     * Sets the shared query's uri parameter to one user and returns that same instance.
     */
    @Override
    Query<GraphQueryResult> resourceGraphQuery(final URI theURI) throws PersistenceManagerException {
        mGraphQuery.parameter("uri", theURI);
        return mGraphQuery;
    }

    @Override
    Query<GraphQueryResult> allResourcesGraphQuery() throws PersistenceManagerException {
        // The cast selects the Value overload of parameter for the bare null, replacing any
        // single-user binding left by resourceGraphQuery.
        mGraphQuery.parameter("uri", (Value) null);
        return mGraphQuery;
    }

    /**
     * The Preconditions checks run before the existence check, so a null argument gives
     * NullPointerException and an empty password gives IllegalArgumentException even for an
     * unknown user. Only after these checks pass is a fresh salt generated, the password hashed,
     * and the stored hash literal replaced.
     */
    @Override
    public void setPassword(final User<URI> theUser, final char[] theNewPassword) throws ResourceNotFoundException,
                                                                                         IllegalPasswordException,
                                                                                         PersistenceManagerException {
        Preconditions.checkNotNull(theUser);
        Preconditions.checkNotNull(theNewPassword);
        Preconditions.checkArgument(theNewPassword.length > 0, "Password must be non-zero");

        // throwResourceNotFoundException always throws, so this guard keeps setResourceValue from
        // running for an unknown user.
        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        setResourceValue(theUser.id(),
                         SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH,
                         Values.literal(computeHashPassword(theNewPassword)));
    }

    /**
     * Overwrites the enabled literal with a boolean literal, which isEnabled later reads back
     * through a Literal cast.
     */
    @Override
    public void setEnabled(final User<URI> theUser, final boolean theFlag) throws OperationNotSupportedException,
                                                                          ResourceNotFoundException,
                                                                          PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        setResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_ENABLED, Values.literal(theFlag));
    }

    /**
     * Same pattern as setEnabled, applied to the superuser flag.
     */
    @Override
    public void setSuperuser(final User<URI> theUser, final boolean theFlag) throws OperationNotSupportedException,
                                                                             ResourceNotFoundException,
                                                                             PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        setResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_SUPERUSER, Values.literal(theFlag));
    }

    /**
     * Reads the stored value and casts it to Literal, relying on the boolean literals that
     * newResourceGraph and setEnabled write for this property.
     */
    @Override
    public boolean isEnabled(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        return ((Literal) getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_ENABLED)).booleanValue();
    }

    /**
     * Mirror of isEnabled for the superuser flag, which newResourceGraph and setSuperuser write as
     * boolean literals.
     */
    @Override
    public boolean isSuperuser(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        return ((Literal) getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().IS_SUPERUSER)).booleanValue();
    }

    /**
     * Returns the text of the stored hash literal, as last written by setPassword or by
     * newResourceGraph.
     */
    @Override
    public String encryptedPassword(final User<URI> theUser) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }
        return getResourceValue(theUser.id(), SecurityConstantsVocabulary.ontology().HAS_PASSWORD_HASH).stringValue();
    }

    /**
     * Existence is checked before the empty-password check, so an unknown user gives
     * ResourceNotFoundException even for an empty password. encryptedPassword repeats the
     * existence check. BCrypt.checkpw then re-hashes the candidate with the salt and cost held in
     * the stored hash and compares the results.
     */
    @Override
    public boolean verifyPassword(final User<URI> theUser, final char[] thePassword) throws ResourceNotFoundException,
                                                                                        PersistenceManagerException {
        Preconditions.checkNotNull(theUser);

        if (!exists(theUser)) {
            throwResourceNotFoundException(theUser);
        }

        if (thePassword.length == 0) {
            throw new IllegalArgumentException();
        }

        return BCrypt.checkpw(thePassword, encryptedPassword(theUser));
    }

    /**
     * Helper function to compute the hash value for the password.
     *
     * @param theNewPassword the password to hash
     * @return the hash of {@code theNewPassword}
     * @throws IllegalArgumentException if the password is zero length
     */
    private String computeHashPassword(final char[] theNewPassword) throws IllegalArgumentException {
        if (theNewPassword.length == 0) {
            throw new IllegalArgumentException();
        }
        // gensalt makes a new random salt on each call, so hashing the same password twice gives
        // different strings, yet checkpw accepts either one for that password.
        return BCrypt.hashpw(theNewPassword, BCrypt.gensalt(PASSWORD_HASH_ITERATIONS));
    }

    /**
     * Clears, then refills from the loader, so the cache holds exactly the loaded users; a
     * repeated id keeps only the last user with it.
     */
    @Override
    public void loadResources() throws PersistenceManagerException {
        mResources.clear();
        for (User<URI> aResource : mExistingResourcesLoader.existingUsers()) {
            mResources.put(aResource.id(), aResource);
        }
    }

    /**
     * Always throws, putting the user name in the message, for example "User admin does not
     * exist."
     */
    @Override
    void throwResourceNotFoundException(final User<URI> theResource) throws ResourceNotFoundException {
        throw new ResourceNotFoundException("User " + theResource.name() + " does not exist.");
    }

    @Override
    void throwResourceExistsException(final User<URI> theResource) throws ResourceExistsException {
        throw new ResourceExistsException("User " + theResource.name() + " already exists.");
    }

}
