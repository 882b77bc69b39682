/*
 * Upgrades a security index from version 3 to 4 inside one transaction on the given connection. It
 * first reads the resource-name statements and queues a read permission on itself for each user
 * whose first resource name is not "*". Then, through one writer, it adds those permissions,
 * rewrites compound resource names and renames the resources that carry them, replaces the stored
 * version with 4, and remaps every loaded security resource's version 3 IRI to its current id
 * across all statements before committing. Index and security manager exceptions reach the caller
 * wrapped in DrasatorSecurityException.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.impl.IndexBasedExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.impl.ResourceId;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.vocabs.RDF;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.selrobex.drasator.index.ID.NO_CONTEXT_GRAPHS;
import static com.selrobex.drasator.index.Indexes.add;
import static com.selrobex.drasator.index.Indexes.remove;
import static com.selrobex.drasator.index.Indexes.statements;
import static com.drasator.stark.Values.DEFAULT_GRAPH;
import static com.drasator.stark.Values.literal;

/**
 * Migrate stores of version 3 to 4.
 */
public enum SecurityIndexMigrator3To4 implements SecurityIndexMigrator {
    /**
     * Single enum constant, so the migrator is used as a stateless singleton.
     */
    Instance;

    /**
     * Accepts a statement only when its object is a literal whose label contains ':'. For example,
     * "db:graph" passes while "*" or an IRI object does not. The instanceof check guards the cast.
     */
    private static final Predicate<Statement> ONLY_COMPOUND = input -> input.object() instanceof Literal && ((Literal) input.object()).label().contains(":");
    /**
     * Rebuilds the statement with every ':' in the literal label turned into '\', so "db:graph"
     * becomes "db\graph". The result is always placed in DEFAULT_GRAPH. The cast assumes a literal
     * object, so apply this only to statements that passed ONLY_COMPOUND.
     */
    private static final Function<Statement, Statement> MIGRATE_PERMISSION_SEPARATOR = theStmt -> Values.statement(
            theStmt.subject(),
            theStmt.predicate(),
            literal(((Literal) theStmt.object()).label().replace(':', '\\')),
            DEFAULT_GRAPH);

    @Override
    public int getFromVersion() {
        return 3;
    }

    @Override
    public int getToVersion() {
        return 4;
    }

    @Override
    public void migrate(IndexConnection theConnection) throws DrasatorSecurityException {
        try {
            // The transaction opened here is committed only at the end of the writer block.
            theConnection.begin();

            Set<Statement> resourceNames;
            try (IndexReader reader = theConnection.getReader()) {
                // Snapshot taken before any write, so the later filtering and rewriting work on
                // the version 3 names.
                resourceNames = CloseableIterator.toSet(statements(reader, null, SecurityConstantsVocabulary.HAS_RESOURCE_NAME, null, NO_CONTEXT_GRAPHS));
            }

            // Give every user without a wildcard resource name a read permission on itself
            final GraphBuilder aBuilder = new GraphBuilder();

            try (IndexReader reader = theConnection.getReader();
                 CloseableIterator<Statement> users = statements(reader, null, RDF.TYPE, SecurityConstantsVocabulary.USER, NO_CONTEXT_GRAPHS)) {
                while (users.hasNext()) {
                    Resource anUser = users.next().subject();
                    try (IndexReader userReader = theConnection.getReader();
                         CloseableIterator<Statement> grantAll = statements(userReader, anUser, SecurityConstantsVocabulary.HAS_RESOURCE_NAME, null, NO_CONTEXT_GRAPHS)) {
                        // Only the first resource-name statement of the user is examined. With
                        // none, getNext returns the null default.
                        Statement aWildcard = Iterators.getNext(grantAll, null);
                        // A permission is queued when the user has no resource name or the first
                        // one is anything other than "*".
                        if (aWildcard == null || !Value.lex(aWildcard.object()).equals("*")) {
                            // The permission IRI is derived from "<user>-read-<user>" through the
                            // version 3 name generator, so the same user always yields the same
                            // IRI.
                            aBuilder.resource(Values.iri(SecurityConstantsVocabulary.PERMISSION + "-" + ResourceId.Version3.generateName(anUser + "-read-" + anUser)))
                                    .addType(SecurityConstantsVocabulary.PERMISSION)
                                    .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_ACTION, "read")
                                    .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_SUBJECT, anUser)
                                    .addProperty(SecurityConstantsVocabulary.HAS_PERMISSION_OBJECT, anUser);
                        }
                    }
                }
            }

            // Only compound names, those containing ':', need the separator rewrite and renaming
            // below.
            resourceNames = resourceNames.stream()
                                         .filter(ONLY_COMPOUND)
                                         .collect(Collectors.toSet());

            try (final IndexWriter writer = theConnection.getWriter()) {
                // The self-read permissions are written before the renaming and remapping steps
                // that follow.
                add(writer, aBuilder.graph());

                try (IndexReader writerReader = writer.getReader()) {
                    // Replace the ':' separator in compound resource names and rename the affected resources
                    if (resourceNames != null && !resourceNames.isEmpty()) {
                        // The old compound-name statements are removed and replaced by their
                        // migrated copies.
                        remove(writer, resourceNames);

                        add(writer, resourceNames.stream()
                                                 .map(MIGRATE_PERMISSION_SEPARATOR)
                                                 .collect(Collectors.toSet()));


                        final Map<IRI, IRI> uriMap = Maps.newHashMap();

                        // Map each affected subject to an IRI generated from its migrated resource name
                        resourceNames.stream().map(MIGRATE_PERMISSION_SEPARATOR).forEach(stmt -> {
                            // Subjects of resource-name statements are expected to be IRIs, or
                            // this cast fails.
                            final IRI subject = (IRI) stmt.subject();

                            // The new IRI keeps the old one up to its last '-' and appends a name
                            // generated from the string form of the migrated literal. The old IRI
                            // must contain '-', since lastIndexOf returning -1 would make
                            // substring throw.
                            uriMap.put(subject,
                                       Values.iri(
                                               subject.toString()
                                                      .substring(0, subject.toString()
                                                                           .lastIndexOf('-')) + "-" + ResourceId.Version3.generateName(stmt.object().toString())));
                        });

                        // Changes are gathered first and applied after both scans, so nothing is
                        // written while the iterators over writerReader are open.
                        final Set<Statement> toRemove = new HashSet<>();
                        final Set<Statement> toAdd = new HashSet<>();

                        // Rewrite statements using the old IRIs as subject or object
                        for (Map.Entry<IRI, IRI> uriEntry : uriMap.entrySet()) {
                            // Every statement whose subject is the old IRI is copied with the new
                            // IRI as its subject.
                            try (CloseableIterator<Statement> subjectIter = statements(writerReader, uriEntry.getKey(), null, null, NO_CONTEXT_GRAPHS)) {
                                while (subjectIter.hasNext()) {
                                    Statement stmt = subjectIter.next();

                                    toRemove.add(stmt);
                                    toAdd.add(Values.statement(uriEntry.getValue(), stmt.predicate(), stmt.object(), stmt.context()));
                                }
                            }

                            // Every statement that points to the old IRI as its object is copied
                            // to point to the new IRI.
                            try (CloseableIterator<Statement> objectIter = statements(writerReader, null, null, uriEntry.getKey(), NO_CONTEXT_GRAPHS)) {
                                while (objectIter.hasNext()) {
                                    Statement stmt = objectIter.next();

                                    toRemove.add(stmt);
                                    toAdd.add(Values.statement(stmt.subject(), stmt.predicate(), uriEntry.getValue(), stmt.context()));
                                }
                            }
                        }

                        // Removal runs before addition, so a statement in both sets ends up
                        // present.
                        remove(writer, toRemove);
                        add(writer, toAdd);
                    }

                    // Replace the stored security manager version with 4
                    remove(writer, CloseableIterator.toSet(statements(writerReader,
                                              SecurityConstantsVocabulary.SECURITY_MANAGER,
                                              SecurityConstantsVocabulary.HAS_VERSION,
                                              null,
                                              NO_CONTEXT_GRAPHS)));

                    add(writer, new GraphBuilder().instance(SecurityConstantsVocabulary.SECURITY_MANAGER)
                                                  .addProperty(SecurityConstantsVocabulary.HAS_VERSION, 4)
                                                  .graph());

                    // Map the version 3 IRIs of all loaded security resources to their current ids

                    final IndexBasedExistingSecurityResourcesLoader loader = new IndexBasedExistingSecurityResourcesLoader(null, DefaultSecurityResourceFactory.Instance);
                    // Security resources are loaded through the connection, and their version 3
                    // IRIs are keyed to their current ids.
                    loader.load(theConnection);

                    // Later loops overwrite earlier entries for the same old IRI, in the order
                    // users, roles, role assignments, permissions, generic resources.
                    final Map<IRI, IRI> uriMap = Maps.newHashMap();

                    for (User aUser : loader.existingUsers()) {
                        uriMap.put(ResourceId.Version3.uri(aUser), aUser.id());
                    }

                    for (Role aRole : loader.existingRoles()) {
                        uriMap.put(ResourceId.Version3.uri(aRole), aRole.id());
                    }

                    for (RoleAssignment aRoleAssignment : loader.existingRoleAssignments()) {
                        uriMap.put(ResourceId.Version3.uri(aRoleAssignment), aRoleAssignment.id());
                    }

                    for (PermissionResource aPerm : loader.existingPermissions()) {
                        uriMap.put(ResourceId.Version3.uri(aPerm), aPerm.id());
                    }

                    for (PermissionObject aObj : loader.existingGenericSecurityResources()) {
                        uriMap.put(ResourceId.Version3.uri(aObj), aObj.id());
                    }

                    // Reads every statement in all contexts. The mapping below swaps only IRI
                    // subjects and objects found in uriMap and leaves predicates and contexts
                    // unchanged.
                    final Set<Statement> oldData = CloseableIterator.toSet(statements(writerReader, null, null, null, Contexts.ALL));
                    final Set<Statement> newData = oldData
                            .stream()
                            .map(input -> {
                                Resource subject = input.subject();
                                IRI pred = input.predicate();
                                Value obj = input.object();
                                Resource ctx = input.context();

                                if (subject instanceof IRI && uriMap.containsKey(subject)) {
                                    subject = uriMap.get(subject);
                                }
                                if (obj instanceof IRI && uriMap.containsKey(obj)) {
                                    obj = uriMap.get(obj);
                                }
                                return Values.statement(subject, pred, obj, ctx);
                            }).collect(Collectors.toSet());

                    // The whole old set is removed and the mapped set added back. Statements that
                    // map to the same result collapse into one because newData is a set.
                    remove(writer, oldData);
                    add(writer, newData);
                    // Commit happens only after every step above has succeeded.
                    theConnection.commit();
                } catch (IndexException ie) {
                    // Only an IndexException raised inside the writer block triggers this
                    // rollback. It is then rethrown and wrapped by the outer catch.
                    theConnection.rollback();
                    throw ie;
                }
            }
        } catch (IndexException | SecurityManagerException e) {
            // Index and security manager failures both reach the caller as
            // DrasatorSecurityException.
            throw new DrasatorSecurityException(e);
        }
    }
}
