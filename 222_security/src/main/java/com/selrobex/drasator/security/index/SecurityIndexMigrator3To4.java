package com.selrobex.drasator.security.index;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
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

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDF;

public enum SecurityIndexMigrator3To4 implements SecurityIndexMigrator {
    Instance;

    /**
     * Only literal objects that contain a ':' count as compound names. IRI objects and plain names
     * are left alone.
     */
    private static final Predicate<Statement> ONLY_COMPOUND =
            input -> input.getObject() instanceof Literal && input.getObject().stringValue().contains(":");

    /**
     * Rewrites every ':' in the literal to a backslash and keeps the subject and predicate, so
     * "a:b" becomes "a\b". The context is null, so the result lands in the default graph.
     */
    private static final Function<Statement, Statement> MIGRATE_PERMISSION_SEPARATOR = theStmt -> SimpleValueFactory.getInstance().createStatement(theStmt.getSubject(), theStmt.getPredicate(), Values.literal(theStmt.getObject().stringValue().replace(':', '\\')), null);

    @Override
    public int getFromVersion() {
        return 3;
    }

    @Override
    public int getToVersion() {
        return 4;
    }

    @Override
    public void migrate(final IndexConnection theConnection) throws DrasatorSecurityException {
        // there are just three major migrations to do from version 3 to version 4:
        // 1. give every user (except the '*' user) an explicit READ permission on themselves.
        // 2. migrate permissions with compound names to a new separator and a new URI.
        // 3. migrate everything to use the new URIs

        // In version 4 security resources got an ID, so the URIs of existing resources have to be moved.


        // First step is to do the migration of permissions, so that we know which permissions are legacy permissions
        // We will need these in Step 3
        IndexReader reader = theConnection.getReader();

        // Select all (?s :HAS_RESOURCE_NAME ?name) statements and select the permissions from that for migration
        Model graph = null;

        try {
            // The matching statements are copied into a model while the reader is still open, so
            // the reader can be closed right after.
            graph = Models2.newModel(Indexes.statements(reader, null, SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME, null, ID.NO_CONTEXT_GRAPHS));
        }
        finally {
            IndexUtils.closeQuietly(reader);
        }


        // migrate read permission for user themselves.
        Model userGraph = Models2.newModel();

        try {
            reader = theConnection.getReader();
            userGraph = Models2.newModel(Indexes.statements(reader, null, RDF.TYPE, SecurityConstantsVocabulary.ontology().USER, ID.NO_CONTEXT_GRAPHS));
        }
        finally {
            IndexUtils.closeQuietly(reader);
        }

        ModelBuilder newPermsGraph = new ModelBuilder(DrasatorValueFactory.instance());

        for (Statement stmt : userGraph) {
            Resource user = stmt.getSubject();

            // Takes the first name statement, or null if the user has no name. A user without a
            // name is not skipped and still gets the permission.
            Statement nameStmt = null;
            IndexReader userReader = theConnection.getReader();

            try {
                nameStmt = Iterators.getNext(Indexes.statements(userReader,
                        user,
                        SecurityConstantsVocabulary.ontology().HAS_RESOURCE_NAME,
                        null,
                        ID.NO_CONTEXT_GRAPHS), null);
            }
            finally {
                IndexUtils.closeQuietly(userReader);
            }

            // if the user is * that is ok, keep the * user alone
            if (nameStmt != null && nameStmt.getObject().stringValue().equals("*")) {
                // The '*' user gets no read-on-self permission.
                continue;
            }

            // The permission IRI is built from the user's IRI with "-read-" between two copies of
            // it. The action is "read" and the same user is both subject and object.
            newPermsGraph.iri(Values.iri(SecurityConstantsVocabulary.ontology().PERMISSION.stringValue(), "-" + ResourceId.Version3.generateName(user + "-read-" + user)))
                         .addType(SecurityConstantsVocabulary.ontology().PERMISSION)
                         .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_ACTION, "read")
                         .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_SUBJECT, user)
                         .addProperty(SecurityConstantsVocabulary.ontology().HAS_PERMISSION_OBJECT, user);
        }

        // From all the permissions, only consider the ones that have compound resources names
        graph = graph.stream().filter(ONLY_COMPOUND).collect(Models2.toModel());

        IndexWriter writer = theConnection.getWriter();

        try {
            writer.begin();

            reader = writer.getReader();

            // add the read permissions on self
            Indexes.add(writer, newPermsGraph.model());


            // If no permission has a compound name, steps 1 and 3 are skipped entirely.
            if (graph != null && !graph.isEmpty()) {
                // step 1: Do the name migration for permissions with compound names. For that:
                //  - update all the names to migrate the separator into a backslash.
                Indexes.remove(writer, graph);
                Indexes.add(writer, graph.stream().map(MIGRATE_PERMISSION_SEPARATOR).collect(Models2.toModel()));

                // step 3: switch from (:permissionName-action-res1-res2 (:HAS_ACTION action) (:HAS_SUBJECT res1) (:HAS_OBJECT res2)
                // step 3a: collect the old names
                Map<IRI, IRI> uriMap = Maps.newHashMap();

                // The separator mapping is applied again because graph still holds the
                // pre-migration literals. The subject is unchanged, so the key is the old
                // permission IRI.
                graph.stream().map(MIGRATE_PERMISSION_SEPARATOR).forEach((stmt) -> {
                    IRI subject = (IRI) stmt.getSubject();
                    // Cuts the subject at its last '-' and appends a name generated from the
                    // migrated literal. For example, ".../Permission-x" with the literal "a\b"
                    // becomes ".../Permission-" followed by the name generated from "a\b".
                    uriMap.put(subject, Values.iri(subject.stringValue().substring(0, subject.stringValue().lastIndexOf('-')), "-" + ResourceId.Version3.generateName(stmt.getObject().stringValue())));
                });

                // step 3b: perform this migration on all the statements
                Model remove = Models2.newModel();
                Model add = Models2.newModel();

                // Each changed IRI is replaced both where it is a subject and where it is an
                // object. Contexts are kept as they are.
                for (Map.Entry<IRI, IRI> entry : uriMap.entrySet()) {
                    Iterator<Statement> iter = Indexes.statements(reader, entry.getKey(), null, null, ID.NO_CONTEXT_GRAPHS);

                    while (iter.hasNext()) {
                        Statement stmt = iter.next();

                        remove.add(stmt);
                        add.add(SimpleValueFactory.getInstance().createStatement(entry.getValue(), stmt.getPredicate(), stmt.getObject(), stmt.getContext()));
                    }

                    iter = Indexes.statements(reader, null, null, entry.getKey(), ID.NO_CONTEXT_GRAPHS);

                    while (iter.hasNext()) {
                        Statement stmt = iter.next();

                        remove.add(stmt);
                        add.add(SimpleValueFactory.getInstance().createStatement(stmt.getSubject(),
                                                                                 stmt.getPredicate(),
                                                                                 entry.getValue(),
                                                                                 stmt.getContext()));
                    }
                }

                // The changes are collected into separate models first, so the index is only
                // written after all the reads for this step are done. Removals go before
                // additions.
                Indexes.remove(writer, remove);
                Indexes.add(writer, add);
            }

            // Drops any existing version statements before adding the new one, so the security
            // manager is left with only the value from getToVersion().
            Indexes.remove(writer, Models2.newModel(Indexes.statements(reader, SecurityConstantsVocabulary.ontology().SECURITY_MANAGER, SecurityConstantsVocabulary.ontology().HAS_VERSION, null, ID.NO_CONTEXT_GRAPHS)));
            Indexes.add(writer, new ModelBuilder().instance(null, SecurityConstantsVocabulary.ontology().SECURITY_MANAGER)
                                                  .addProperty(SecurityConstantsVocabulary.ontology().HAS_VERSION, getToVersion())
                                                  .model());

            // step 2: find all the IRIs of security resources that will be migrated in the next step now that they have ids
            IndexBasedExistingSecurityResourcesLoader loader = new IndexBasedExistingSecurityResourcesLoader(null, DefaultSecurityResourceFactory.Instance);

            loader.load(theConnection);

            // Maps each resource's version 3 URI to its new id.
            Map<IRI, IRI> uriMap = Maps.newHashMap();

            for (User user : loader.existingUsers()) {
                uriMap.put(ResourceId.Version3.uri(user), user.id());
            }

            for (Role role : loader.existingRoles()) {
                uriMap.put(ResourceId.Version3.uri(role), role.id());
            }

            for (RoleAssignment roleAssignment : loader.existingRoleAssignments()) {
                uriMap.put(ResourceId.Version3.uri(roleAssignment), roleAssignment.id());
            }

            for (PermissionResource permission : loader.existingPermissions()) {
                uriMap.put(ResourceId.Version3.uri(permission), permission.id());
            }

            for (PermissionObject permissionObject : loader.existingGenericSecurityResources()) {
                uriMap.put(ResourceId.Version3.uri(permissionObject), permissionObject.id());
            }

            //step 3
            Model oldData = Models2.newModel(Indexes.statements(reader));
            // Only subject and object IRIs found in uriMap are replaced. Predicates, literals and
            // contexts are kept, and statements with no match are copied unchanged.
            Model newData = oldData.stream().map(input -> {
                Resource subject = input.getSubject();
                IRI predicate = input.getPredicate();
                Value object = input.getObject();
                Resource context = input.getContext();

                if (subject instanceof IRI && uriMap.containsKey(subject)) {
                    subject = uriMap.get(subject);
                }

                if (object instanceof IRI && uriMap.containsKey(object)) {
                    object = uriMap.get(object);
                }

                return SimpleValueFactory.getInstance().createStatement(subject, predicate, object, context);
            }).collect(Models2.toModel());

            // The whole index is removed and written back inside the same transaction.
            Indexes.remove(writer, oldData);
            Indexes.add(writer, newData);
            // This is the only commit. Any exception before it leaves the transaction uncommitted.
            writer.commit();
        }
        catch (IndexException | SecurityManagerException e) {
            throw new DrasatorSecurityException(e);
        }
        finally {
            IndexUtils.closeQuietly(reader);
            IndexUtils.closeQuietly(writer);
        }
    }
}
