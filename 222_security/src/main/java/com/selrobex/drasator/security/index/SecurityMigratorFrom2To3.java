/*
 * Rewrites a security index from format version 2 to version 3 by reading the old security data
 * with select queries and rebuilding it as a fresh set of version 3 statements. migrate builds the
 * whole new graph before it starts a transaction; it then clears the default context and writes
 * the new set. Each graphFor method runs its own query, maps rows to resources through the shared
 * resource factory, and returns its GraphBuilder's statements. securityGraph merges these into one
 * HashSet, so equal statements from different passes collapse into one. The nested helper class
 * turns version 2 type IRIs, names and permission IRIs into version 3 resources and actions.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityConstants;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.impl.ResourceId;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single-constant enum, so Instance is the only migrator object; it keeps no per-run state
 * beyond the factory, and migrate holds all data for a run in locals.
 */
public enum SecurityMigratorFrom2To3 implements SecurityIndexMigrator {

    /**
     * The one shared migrator, obtained through the enum constant rather than by construction.
     */
    Instance;

    /**
     * Reported by getFromVersion and getToVersion; the header written in securityGraph uses the
     * literal 3, not TO_VERSION, so both must be changed together.
     */
    private static final int FROM_VERSION = 2, TO_VERSION = 3;

    /**
     * Used by every mapping step to build users, roles, resources, role assignments and
     * permissions; assigned once in the constructor and never replaced afterwards.
     */
    private SecurityResourceFactory mResourceFactory;

    private SecurityMigratorFrom2To3() {
        mResourceFactory = DefaultSecurityResourceFactory.Instance;
    }

    @Override
    public int getFromVersion() {
        return FROM_VERSION;
    }

    @Override
    public int getToVersion() {
        return TO_VERSION;
    }

    @Override
    public void migrate(final IndexConnection theConnection) throws DrasatorSecurityException {
        try {
            // The full version 3 graph is computed from the version 2 contents before begin, so a
            // failed query leaves the index unwritten.
            Set<Statement> aGraph = securityGraph(theConnection);

            theConnection.begin();

            try (IndexWriter aWriter = theConnection.getWriter()) {
                // Clearing the default context first drops the version 2 statements held there, so
                // old and new statements never sit side by side once the new set is added.
                Indexes.removeContext(aWriter, Contexts.DEFAULT);
                Indexes.add(aWriter, aGraph);
            }

            // Runs only after the try-with-resources block has closed the writer, so all removals
            // and additions are flushed into this commit.
            theConnection.commit();
        }
        catch (DrasatorException | IndexException e) {
            // Both checked failure kinds are wrapped into one security exception; unchecked
            // exceptions from the mapping steps are not caught here and leave migrate as they are.
            throw new DrasatorSecurityException("Failed to migrate contents of security index.", e);
        }
    }

    private Set<Statement> securityGraph(IndexConnection theConnection) throws DrasatorException {
        // Queries run against the same connection that is written later, so they read the version
        // 2 data that migrate is about to replace.
        QueryFactory aQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConnection));
        Set<Statement> result = new HashSet<>();
        GraphBuilder aGraphBuilder = new GraphBuilder();

        // version 3 header
        aGraphBuilder.instance(SecurityConstantsVocabulary.SECURITY_MANAGER)
            .addProperty(SecurityConstantsVocabulary.HAS_VERSION, 3);
        // The header is built first, with its own builder, so the version statement is part of the
        // result even when every later pass finds nothing.
        result.addAll(aGraphBuilder.graph());

        // accumulate the subgraphs
        result.addAll(graphForUsers(aQueryFactory));
        // The order of the passes does not change the result, since every pass reads before
        // anything is written and all results go into one set.
        result.addAll(graphForRoles(aQueryFactory));
        result.addAll(graphForGenericSecurityResources(aQueryFactory));
        result.addAll(graphForRoleAssignments(aQueryFactory));
        result.addAll(graphForPermissions(aQueryFactory));

        return result;
    }

    private Set<Statement> graphForUsers(QueryFactory theQueryFactory) throws DrasatorException {
        GraphBuilder aGraphBuilder = new GraphBuilder();

        // Only the name is required; the three optional blocks keep users that lack enabled,
        // superuser or hash in the results, with those variables unbound.
        String aQuery = String.format("prefix sec: <%s>\n" +
                                      "select ?name ?enabled ?superuser ?hash\n" +
                                      "where {\n" +
                                      "  ?user a sec:User ; sec:name ?name .\n" +
                                      "  optional { ?user sec:enabled ?enabled }\n" +
                                      "  optional { ?user sec:superuser ?superuser }\n" +
                                      "  optional { ?user sec:hash ?hash }\n" +
                                      "}",
                                      SecurityConstantsVocabulary.NS);
        // The query text is fixed, so the result is a select result.
        try (SelectQueryResult aTupleResult = theQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {
            while (aTupleResult.hasNext()) {
                BindingSet aBindingSet = aTupleResult.next();
                // Value.lex gives the literal's text, so the factory receives the plain name;
                // names rejected by the factory are not caught in this pass.
                User aUser = mResourceFactory.createUser(Value.lex(aBindingSet.value("name").get()));
                // The subject IRI is derived from the user by ResourceId.Version3, so the same
                // name yields the same IRI here, in role assignments and in permissions.
                ResourceBuilder aUserResource = aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(aUser), SecurityConstantsVocabulary.USER)
                                                        .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, aUser.name());
                // Present values are copied as bound; a missing one gets a default, so a version 2
                // user with only a name becomes enabled, not a superuser, with an empty hash.
                if (aBindingSet.value("enabled").isPresent()) {
                    aUserResource.addProperty(SecurityConstantsVocabulary.IS_ENABLED, aBindingSet.value("enabled").get());
                }
                else {
                    aUserResource.addProperty(SecurityConstantsVocabulary.IS_ENABLED, true);
                }
                
                if (aBindingSet.value("superuser").isPresent()) {
                    aUserResource.addProperty(SecurityConstantsVocabulary.IS_SUPERUSER, aBindingSet.value("superuser").get());
                }
                else {
                    aUserResource.addProperty(SecurityConstantsVocabulary.IS_SUPERUSER, false);
                }
                
                if (aBindingSet.value("hash").isPresent()) {
                    aUserResource.addProperty(SecurityConstantsVocabulary.HAS_PASSWORD_HASH, aBindingSet.value("hash").get());
                }
                else {
                    aUserResource.addProperty(SecurityConstantsVocabulary.HAS_PASSWORD_HASH, "");
                }
            }
        }
        catch (MalformedQuery e) {
            // The query text is fixed, so a parse failure can only come from the code itself and
            // is raised as an error rather than a checked exception.
            throw new AssertionError(e);
        }
        catch (QueryExecutionFailure e) {
            // Wrapped so migrate's catch turns it into a security exception.
            throw new DrasatorException(e);
        }
        return aGraphBuilder.graph();
    }

    private Set<Statement> graphForRoles(QueryFactory theQueryFactory) throws DrasatorException {
        GraphBuilder aGraphBuilder = new GraphBuilder();

        String aQuery = String.format("prefix sec: <%s>\n" +
                                      "select ?name\n" +
                                      "where {\n" +
                                      "  ?role a sec:Role ; sec:name ?name .\n" +
                                      "}",
                                      SecurityConstantsVocabulary.NS);
        try (SelectQueryResult aTupleResult = theQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {
            while (aTupleResult.hasNext()) {
                BindingSet aBindingSet = aTupleResult.next();
                // Role names go through the factory like user names, and rejected names are not
                // caught in this pass.
                Role aRole = mResourceFactory.createRole(Value.lex(aBindingSet.value("name").get()));
                // Each role gets only a type and a name statement; its links to users are written
                // by graphForRoleAssignments.
                aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(aRole), SecurityConstantsVocabulary.ROLE)
                             .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, aRole.name());
            }
        }
        catch (MalformedQuery e) {
            throw new AssertionError(e);
        }
        catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
        return aGraphBuilder.graph();
    }

    private Set<Statement> graphForGenericSecurityResources(QueryFactory theQueryFactory) throws DrasatorException {
        Set<Statement> result = new HashSet<>();

        // Runs the single-type pass once for each of the four version 2 resource types and merges
        // the results.
        result.addAll(graphForGenericSecurityResources(theQueryFactory, SecurityConstantsVocabulary.DATABASE_URI));
        result.addAll(graphForGenericSecurityResources(theQueryFactory, SecurityConstantsVocabulary.DATABASE_METADATA_URI));
        result.addAll(graphForGenericSecurityResources(theQueryFactory, SecurityConstantsVocabulary.NAMED_GRAPH_URI));
        result.addAll(graphForGenericSecurityResources(theQueryFactory, SecurityConstantsVocabulary.ALL_RESOURCE_URI));

        // add in the wildcard database_admin resource
        PermissionObject adminWildcard = mResourceFactory.createResource(CoreResourceType.DATABASE_ADMIN, "*");
        GraphBuilder aGraphBuilder = new GraphBuilder();
        // Written as a generic security resource carrying both its name and its type id, the same
        // shape used for typed resources in the single-type pass.
        aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(adminWildcard), SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE)
                     .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, adminWildcard.name())
                     .addProperty(SecurityConstantsVocabulary.HAS_GENERIC_SECURITY_RESOURCE_TYPE, adminWildcard.type().id());
        result.addAll(aGraphBuilder.graph());

        return result;
    }

    private Set<Statement> graphForGenericSecurityResources(QueryFactory theQueryFactory, IRI theExpectedURI) throws DrasatorException {
        GraphBuilder aGraphBuilder = new GraphBuilder();

        // The variable is named ?user but matches every subject typed with theExpectedURI that has
        // a name.
        String aQuery = String.format("prefix sec: <%s>\n" +
                                      "select ?name\n" +
                                      "where {\n" +
                                      "  ?user a <%s> ; sec:name ?name .\n" +
                                      "}",
                                      SecurityConstantsVocabulary.NS, theExpectedURI);
        try (SelectQueryResult aTupleResult = theQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {
            while (aTupleResult.hasNext()) {
                BindingSet aBindingSet = aTupleResult.next();
                try {
                    // A rejected user, role or database name raises IllegalArgumentException and
                    // the row is skipped; an IllegalStateException from an unrecognised wildcard
                    // name is not caught and ends the migration.
                    NamedResource aResource = MyUtils.getAtomicResource(theExpectedURI, Value.lex(aBindingSet.value("name").get()), mResourceFactory);
                    if (aResource != null) { // null when the name did not parse as a valid resource
                        // Under ALL_RESOURCE_URI a name such as user:* maps to the wildcard user,
                        // which is written as a user instance rather than a generic resource.
                        if (aResource.type() == CoreResourceType.USER) {
                            aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri((User) aResource), SecurityConstantsVocabulary.USER)
                                         .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, aResource.name());
                        }
                        else if (aResource.type() == CoreResourceType.ROLE) {
                            aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri((Role) aResource), SecurityConstantsVocabulary.ROLE)
                                         .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, aResource.name());
                        }
                        else {
                            // Every other type, including metadata, named graphs and typed
                            // wildcards, becomes a generic resource with its type id.
                            aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(aResource), SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE)
                                         .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, aResource.name())
                                         .addProperty(SecurityConstantsVocabulary.HAS_GENERIC_SECURITY_RESOURCE_TYPE, aResource.type().id());

                            // a database also gets a matching database_admin resource
                            if (aResource.type() == CoreResourceType.DATABASE) {
                                // Each database gets an admin resource of the same name; for
                                // example, a database named sales yields a DATABASE resource and a
                                // DATABASE_ADMIN resource, both named sales.
                                PermissionObject adminResource = mResourceFactory.createResource(CoreResourceType.DATABASE_ADMIN, aResource.name());
                                aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(adminResource), SecurityConstantsVocabulary.GENERIC_SECURITY_RESOURCE)
                                             .addProperty(SecurityConstantsVocabulary.HAS_RESOURCE_NAME, adminResource.name())
                                             .addProperty(SecurityConstantsVocabulary.HAS_GENERIC_SECURITY_RESOURCE_TYPE, adminResource.type().id());
                            }
                        }
                    }
                }
                catch (IllegalArgumentException e) {
                    // ignore invalid name strings while in migration
                }
            }
        }
        catch (MalformedQuery e) {
            throw new AssertionError(e);
        }
        catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
        return aGraphBuilder.graph();
    }

    private Set<Statement> graphForRoleAssignments(QueryFactory theQueryFactory) throws DrasatorException {
        GraphBuilder aGraphBuilder = new GraphBuilder();

        // The join returns one row per user and role pair, and only for roles that are typed Role
        // and have a name; links to unnamed or untyped roles are dropped.
        String aQuery = String.format("prefix sec: <%s>\n" +
                                      "select ?username ?rolename\n" +
                                      "where {\n" +
                                      "  ?user a sec:User ; sec:name ?username ; sec:hasRole ?role.\n" +
                                      "  ?role a sec:Role ; sec:name ?rolename .\n" +
                                      "}",
                                      SecurityConstantsVocabulary.NS);
        try (SelectQueryResult aTupleResult = theQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {
            while (aTupleResult.hasNext()) {
                BindingSet aBindingSet = aTupleResult.next();
                User aUser = mResourceFactory.createUser(Value.lex(aBindingSet.value("username").get()));
                Role aRole = mResourceFactory.createRole(Value.lex(aBindingSet.value("rolename").get()));
                // The assignment IRI is derived from the user and role together, so the same pair
                // found twice yields the same statements, which the set then merges.
                RoleAssignment aRoleAssignment = mResourceFactory.createRoleAssignment(aUser, aRole);
                // The user and role IRIs are derived the same way as in graphForUsers and
                // graphForRoles, so the assignment points at the resources those passes wrote.
                aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(aRoleAssignment), SecurityConstantsVocabulary.ROLE_ASSIGNMENT)
                             .addProperty(SecurityConstantsVocabulary.HAS_USER, ResourceId.Version3.uri(aUser))
                             .addProperty(SecurityConstantsVocabulary.HAS_ROLE, ResourceId.Version3.uri(aRole));
            }
        }
        catch (MalformedQuery e) {
            throw new AssertionError(e);
        }
        catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
        return aGraphBuilder.graph();
    }

    private Set<Statement> graphForPermissions(QueryFactory theQueryFactory) throws DrasatorException {
        GraphBuilder aGraphBuilder = new GraphBuilder();

        // Subject, permission and object types are all left open; a subject or object with several
        // types yields one row per type combination, and each is mapped separately.
        String aQuery = String.format("prefix sec: <%s>\n" +
                                      "select ?subjecttype ?subjectname ?permissiontype ?objecttype ?objectname\n" +
                                      "where {\n" +
                                      "  ?subject a ?subjecttype ; sec:name ?subjectname ; sec:hasPermission ?permission.\n" +
                                      "  ?permission a ?permissiontype ; sec:resource ?object .\n" +
                                      "  ?object a ?objecttype ; sec:name ?objectname .\n" +
                                      "}",
                                      SecurityConstantsVocabulary.NS);
        try (SelectQueryResult aTupleResult = theQueryFactory.<SelectQueryResult>createQuery(aQuery, "tag:drasator:api:").execute()) {
            while (aTupleResult.hasNext()) {
                BindingSet aBindingSet = aTupleResult.next();
                try {
                    // The casts rely on the type IRI: user and role types give subjects, and the
                    // resource types give objects.
                    PermissionSubject theSubject =  (PermissionSubject) MyUtils.getAtomicResource(aBindingSet.value("subjecttype").get(), Value.lex(aBindingSet.value("subjectname").get()), mResourceFactory);
                    PermissionObject theObject =  (PermissionObject) MyUtils.getAtomicResource(aBindingSet.value("objecttype").get(), Value.lex(aBindingSet.value("objectname").get()), mResourceFactory);
                    // Maps the permission's type IRI; an unknown IRI raises IllegalStateException,
                    // which is not caught by the handler below.
                    List<ActionType> theActions = MyUtils.getActions(aBindingSet.value("permissiontype").get());
                    // A null subject or object comes from an invalid metadata or named graph name,
                    // and such rows write nothing.
                    if (theSubject != null && theObject != null && theActions != null) {
                        // One version 3 permission per action; for example, a version 2 grant
                        // permission of role r on database d becomes two permissions, GRANT and
                        // REVOKE, each linking r and d.
                        for (ActionType anAction : theActions) {
                            PermissionResource aPermission = mResourceFactory.createPermission(theSubject, anAction, theObject);
                            // The action is stored as its string form, while the subject and
                            // object are stored as IRIs derived the same way as in the other
                            // passes.
                            aGraphBuilder.instance((com.drasator.stark.Resource) ResourceId.Version3.uri(aPermission), SecurityConstantsVocabulary.PERMISSION)
                                         .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_SUBJECT, ResourceId.Version3.uri(aPermission.subject()))
                                         .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_ACTION, aPermission.action().toString())
                                         .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_OBJECT, ResourceId.Version3.uri(aPermission.object()));
                        }
                    }
                }
                catch (IllegalArgumentException e) {
                    // ignore invalid name strings while in migration
                }
            }
        }
        catch (MalformedQuery e) {
            throw new AssertionError(e);
        }
        catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
        return aGraphBuilder.graph();
    }

    private static class MyUtils {
        /**
         * Returns a new list for a known permission IRI and never returns null, so the caller's
         * null check on actions never applies; unknown IRIs throw instead.
         */
        static List<ActionType> getActions(Value theActionURI) {
            List<ActionType> result = Lists.newArrayList();
            if (theActionURI.equals(SecurityConstantsVocabulary.CREATE_PERMISSION_URI)) {
                result.add(ActionType.CREATE);
            }
            else if (theActionURI.equals(SecurityConstantsVocabulary.DELETE_PERMISSION_URI)) {
                result.add(ActionType.DELETE);
            }
            else if (theActionURI.equals(SecurityConstantsVocabulary.READ_PERMISSION_URI)) {
                result.add(ActionType.READ);
            }
            else if (theActionURI.equals(SecurityConstantsVocabulary.WRITE_PERMISSION_URI)) {
                result.add(ActionType.WRITE);
            }
            else if (theActionURI.equals(SecurityConstantsVocabulary.GRANT_PERMISSION_URI)) {
                // A version 2 grant permission also covers revoking, so it expands to two actions.
                result.add(ActionType.GRANT);
                result.add(ActionType.REVOKE);
            }
            else {
                // IllegalStateException is unchecked and is not caught by the permission pass, so
                // it ends the migration.
                throw new IllegalStateException("Unknown type: " + theActionURI);
            }
            return result;
        }

        /**
         * Builds the version 3 resource for a version 2 type IRI and name. It returns null only
         * for an invalid metadata or named graph name. An IllegalArgumentException from a user, role or database
         * name reaches the caller, which skips that row.
         */
        static NamedResource getAtomicResource(Value theType, String theName, SecurityResourceFactory theResourceFactory) throws IllegalArgumentException {
            // Comparison is by equality of the type Value against the version 2 vocabulary
            // constants, checked in a fixed order.
            if (theType.equals(SecurityConstantsVocabulary.USER)) {
                return theResourceFactory.createUser(theName);
            }
            else if (theType.equals(SecurityConstantsVocabulary.ROLE)) {
                return theResourceFactory.createRole(theName);
            }
            else if (theType.equals(SecurityConstantsVocabulary.DATABASE_URI)) {
                return theResourceFactory.createResource(CoreResourceType.DATABASE, theName);
            }
            else if (theType.equals(SecurityConstantsVocabulary.DATABASE_METADATA_URI)) {
                try {
                    // Only metadata and named graph names are guarded here; user, role and
                    // database failures reach the caller.
                    return theResourceFactory.createResource(CoreResourceType.DATABASE_METADATA, theName);
                }
                catch (IllegalArgumentException e) {
                    return null; // this was a bad resource name .. ignore it and allow migration to proceed
                }
            }
            else if (theType.equals(SecurityConstantsVocabulary.NAMED_GRAPH_URI)) {
                try {
                    return theResourceFactory.createResource(CoreResourceType.NAMED_GRAPH, theName);
                }
                catch (IllegalArgumentException e) {
                    // check to see if the name was just missing the wildcard .. fix that
                    if (SecurityConstants.NAME_REGEX.matcher(theName).matches()) {
                        // A name N that matches NAME_REGEX is retried as N:*; this retry is not
                        // guarded, so if it fails its exception reaches the caller, which skips
                        // the row.
                        return theResourceFactory.createResource(CoreResourceType.NAMED_GRAPH, theName + ":" + "*");
                    }
                    return null; // this was a bad resource name .. ignore it and allow migration to proceed
                }
            }
            else if (theType.equals(SecurityConstantsVocabulary.ALL_RESOURCE_URI)) {
                // Names under ALL_RESOURCE_URI are wildcard forms, first turned into a resource
                // type and then into that type's wildcard resource.
                return getWildPermissionResource(getSecurityType(theName), theResourceFactory);
            }

            // Reached for any type outside the six handled here, such as a subject type that is
            // not recognised in the permission query.
            throw new IllegalStateException("Illegal type: " + theType);
        }

        /**
         * Users and roles have their own wildcard factories; every other type goes through the
         * typed wildcard factory.
         */
        static NamedResource getWildPermissionResource(SecurityResourceType theType, SecurityResourceFactory theResourceFactory) {
            if (theType.equals(CoreResourceType.USER)) {
                return theResourceFactory.wildcardUser();
            }
            else if (theType.equals(CoreResourceType.ROLE)) {
                return theResourceFactory.wildcardRole();
            }
            else {
                try {
                    return theResourceFactory.wildcardTypedResource(theType);
                }
                catch (ClassCastException e) {
                    // A ClassCastException from the factory is turned into IllegalStateException,
                    // so callers see one kind of error for an unsupported type.
                    throw new IllegalStateException("Illegal type: " + theType);
                }
            }
        }

        /**
         * Matches the full name exactly against six wildcard forms; for example, db:* gives
         * DATABASE, which getWildPermissionResource turns into the typed database wildcard, while
         * * gives ALL.
         */
        static SecurityResourceType getSecurityType(String theName) {
            if (theName.equals("user:*")) {
                return CoreResourceType.USER;
            }
            else if (theName.equals("role:*")) {
                return CoreResourceType.ROLE;
            }
            else if (theName.equals("db:*")) {
                return CoreResourceType.DATABASE;
            }
            else if (theName.equals("named-graph:*")) {
                return CoreResourceType.NAMED_GRAPH;
            }
            else if (theName.equals("metadata:*")) {
                return CoreResourceType.DATABASE_METADATA;
            }
            else if (theName.equals("*")) {
                return CoreResourceType.ALL;
            }
            else {
                // Any name that is not one of these exact forms, such as a plain database name
                // stored under the all-resources type, throws, and the generic resource pass does
                // not catch it.
                throw new IllegalStateException("Illegal type: " + theName);
            }
        }
    }
}
