/*
 * Supplies the loader's user map by querying the index for every sec:User with its name, plus the
 * optional superuser, enabled and hash values. Each row becomes a user through the resource
 * factory, except the name "*", which maps to the factory's wildcard user. The result is an
 * immutable map keyed by user IRI.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Map;

/**
 * When the security information is ready in the index, the loader will provide
 * the right SPOC queries for retrieving all of the existing users, roles, resources,
 * role assignments, and permissions.
 *
 */
public final class IndexBasedExistingSecurityResourcesLoader extends AbstractExistingSecurityResourcesLoader {

    public IndexBasedExistingSecurityResourcesLoader(final Index theIndex, final SecurityResourceFactory theResourceFactory) {
        super(theIndex, theResourceFactory);
    }

    @Override
    protected Map<IRI, User> usersMap() throws SecurityManagerException {
        final ImmutableMap.Builder<IRI, User> aBuilder = new ImmutableMap.Builder<>();

        // The flags and the hash are OPTIONAL in the query, but each .get() below expects a bound
        // value; only the wildcard row skips reading them.
        final String aQuery = String.format("prefix sec: <%s>\n" +
                                     "select ?user ?username ?enabled ?superuser ?hash\n" +
                                     "where {\n" +
                                     "  ?user a sec:User ; sec:name ?username \n" +
                                     "   OPTIONAL { ?user sec:superuser ?superuser }\n" +
                                     "   OPTIONAL { ?user sec:enabled ?enabled }" +
                                     "   OPTIONAL { ?user sec:hash ?hash}\n" +
                                     "}",
                                     "tag:drasator.com:2011-10-11:drasator:security:");

        try (SelectQueryResult aResult = mQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {

            while (aResult.hasNext()) {
                final BindingSet aBS = aResult.next();
                final String aUsername = aBS.literal("username").map(Literal::label).get();

                // The wildcard row is matched by its exact name, and its stored flags and hash are
                // ignored.
                final User aUser = aUsername.equals("*") ? mResourceFactory.wildcardUser() :
                                   mResourceFactory.createUser(
                                           aUsername,
                                           aBS.literal("enabled").map(Literal::booleanValue).get(),
                                           aBS.literal("superuser").map(Literal::booleanValue).get(),
                                           aBS.literal("hash").map(Literal::label).map(String::toCharArray).get());

                // ImmutableMap.Builder.build rejects duplicate keys. A user IRI returned in two
                // rows, for example one with two names, makes build throw
                // IllegalArgumentException.
                aBuilder.put(aBS.iri("user").get(), aUser);
            }

            return aBuilder.build();
        }
        catch (QueryExecutionFailure e) {
            throw new SecurityManagerException(e);
        }
    }

    private boolean getBoolean(Literal theValue) {
        return Literal.booleanValue(theValue);
    }
}
