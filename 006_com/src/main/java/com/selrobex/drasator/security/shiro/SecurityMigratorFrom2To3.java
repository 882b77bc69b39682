/*
 * Rewrites the security index from its version-2 layout to version 3. Tuple queries read the old
 * users, roles, database, metadata, named-graph and wildcard resources, role assignments and
 * permissions. Each row is rebuilt through the SecurityResourceFactory, so ids and names follow
 * the factory, and the pieces are merged into one graph that also records version 3 on
 * SECURITY_MANAGER. migrate builds that graph completely, then in one writer transaction clears
 * Contexts.DEFAULT and adds the new graph there. The nested MyUtils maps old type URIs, wildcard
 * names and permission URIs onto the new resource and action types.
 */
package com.selrobex.drasator.security.shiro;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.User;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.builder.QueryBuilder;

import static com.selrobex.drasator.security.index.SecurityConstantsVocabulary.ontology;
import static org.openrdf.queryrender.builder.QueryBuilderFactory.select;

public final class SecurityMigratorFrom2To3 {

	/**
	 * Exposed through getFromVersion and getToVersion; TO_VERSION is also the HAS_VERSION value
	 * written into the rebuilt graph, so the migrated index reports 3.
	 */
	private static final int FROM_VERSION = 2;
	private static final int TO_VERSION = 3;
	
	/**
	 * The query factory reads the old data and the connection supplies the writer; the resource
	 * factory decides the ids of every rebuilt user, role, resource, assignment and permission.
	 */
	private final DefaultQueryFactory mQueryFactory;
	private final SecurityResourceFactory<URI> mResourceFactory;
	private final IndexConnection mConnection;
	
	public SecurityMigratorFrom2To3(final IndexConnection theConnection, final DefaultQueryFactory theQueryFactory, final SecurityResourceFactory<URI> theResourceFactory) {
		mQueryFactory = theQueryFactory;
		mResourceFactory = theResourceFactory;
		mConnection = theConnection;
	}
	
	public int getFromVersion() {
		return FROM_VERSION;
	}
	
	public int getToVersion() {
		return TO_VERSION;
	}
	
	/**
	 * The whole new graph is built before begin, so every read query sees the version-2 statements
	 * before Contexts.DEFAULT is removed; a failure while building writes nothing and only closes
	 * the writer.
	 */
	public void migrate() throws DrasatorException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			final Graph aGraph = securityGraph();
			aWriter.begin();
			// Removal and addition share one begin/commit pair, so the old and new security data
			// are committed together, and the new statements go back into the same DEFAULT context
			// the removal emptied.
			Indexes.removeContext(aWriter, Contexts.DEFAULT);
			Indexes.add(aWriter, Graphs.withContext(aGraph, Contexts.DEFAULT));
			aWriter.commit();
		}
		catch (IndexException e) {
			// Index and Drasator failures are both rewrapped with the same message; other runtime
			// exceptions, such as the IllegalStateException thrown by MyUtils for an unknown type,
			// pass out unwrapped, and the finally block still closes the writer.
			throw new DrasatorException("Failed to migrate contents of security index.", e);
		}
		catch (DrasatorException e) {
			throw new DrasatorException("Failed to migrate contents of security index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}
	
	/**
	 * Each section is queried and built on its own, so the order of the addAll calls carries no
	 * dependency; the first statement tags the SECURITY_MANAGER node with HAS_VERSION 3.
	 */
	private Graph securityGraph() throws DrasatorException {
		final Graph result = Graphs.newGraph();
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance((URI) null, ontology().SECURITY_MANAGER).addProperty(ontology().HAS_VERSION,
		                                                                            TO_VERSION);
		result.addAll(aGraphBuilder.graph());
		result.addAll(graphForUsers());
		result.addAll(graphForRoles());
		result.addAll(graphForGenericSecurityResources());
		result.addAll(graphForRoleAssignments());
		result.addAll(graphForPermissions());
		return result;
	}
	
	private Graph graphForUsers() throws DrasatorException {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// Only the type and name are required; enabled, superuser and password hash sit in
		// separate OPTIONAL groups, so a user missing any of them still yields a row with that
		// variable unbound.
		QueryBuilder<ParsedTupleQuery> qb = select("name", "enabled", "superuser", "hash")
				.group()
				.atom("user", RDF.TYPE, ontology().USER)
				.atom("user", ontology().HAS_RESOURCE_NAME, "name")
				.closeGroup();
		qb.optional()
		    .atom("user", ontology().IS_ENABLED, "enabled")
		    .closeGroup();
		qb.optional()
		    .atom("user", ontology().IS_SUPERUSER, "superuser")
		    .closeGroup();
		qb.optional()
		    .atom("user", ontology().HAS_PASSWORD_HASH, "hash")
		    .closeGroup();
		final ParsedQuery theQuery = qb.query();
		TupleQueryResult aTupleResult = null;
		try {
			aTupleResult = (TupleQueryResult) mQueryFactory.createQuery(theQuery, null, null).execute();
			while (aTupleResult.hasNext()) {
				BindingSet aBindingSet = aTupleResult.next();
				// The new user resource and its id come from the factory given only the old name;
				// the old subject URI is not selected and is not carried over.
				final User<URI> aUser = mResourceFactory.createUser(aBindingSet.getBinding("name")
				                                                               .getValue()
				                                                               .stringValue());
				final ResourceBuilder aUserResource = aGraphBuilder.instance(ontology().USER,
				                                                             aUser.id())
				                                                   .addProperty(ontology().HAS_RESOURCE_NAME,
				                                                                aUser.name());
				// Unbound optionals get defaults, enabled true, superuser false and an
				// empty-string hash, so every migrated user has all three properties; for example,
				// a user stored with only a name is written as enabled and not a superuser.
				if (aBindingSet.getBinding("enabled") != null) {
					aUserResource.addProperty(ontology().IS_ENABLED,
					                          aBindingSet.getBinding("enabled")
					                                     .getValue());
				}
				else {
					aUserResource.addProperty(ontology().IS_ENABLED, true);
				}
				if (aBindingSet.getBinding("superuser") != null) {
					aUserResource.addProperty(ontology().IS_SUPERUSER,
					                          aBindingSet.getBinding("superuser")
					                                     .getValue());
				}
				else {
					aUserResource.addProperty(ontology().IS_SUPERUSER, false);
				}
				if (aBindingSet.getBinding("hash") != null) {
					aUserResource.addProperty(ontology().HAS_PASSWORD_HASH,
					                          aBindingSet.getBinding("hash")
					                                     .getValue());
				}
				else {
					aUserResource.addProperty(ontology().HAS_PASSWORD_HASH, "");
				}
			}
			// Closed explicitly on success; the finally block closes it again quietly, which also
			// covers the exception path and the case where execute never returned a result.
			aTupleResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			AdunaIterations.closeQuietly(aTupleResult);
		}
		return aGraphBuilder.graph();
	}
	
	private Graph graphForRoles() throws DrasatorException {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// Roles are rebuilt from their names alone, again with factory-made ids; a role node
		// without a HAS_RESOURCE_NAME is not matched and is dropped.
		QueryBuilder<ParsedTupleQuery> qb = select("name")
				.group()
				.atom("role", RDF.TYPE, ontology().ROLE)
				.atom("role", ontology().HAS_RESOURCE_NAME, "name")
				.closeGroup();
		final ParsedQuery theQuery = qb.query();
		TupleQueryResult aTupleResult = null;
		try {
			aTupleResult = (TupleQueryResult) mQueryFactory.createQuery(theQuery, null, null).execute();
			while (aTupleResult.hasNext()) {
				BindingSet aBindingSet = aTupleResult.next();
				final Role<URI> aRole = mResourceFactory.createRole(aBindingSet.getBinding("name")
				                                                               .getValue()
				                                                               .stringValue());
				aGraphBuilder.instance(ontology().ROLE, aRole.id()).addProperty(ontology().HAS_RESOURCE_NAME,
				                                                                aRole.name());
			}
			aTupleResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			AdunaIterations.closeQuietly(aTupleResult);
		}
		return aGraphBuilder.graph();
	}
	
	/**
	 * Collects database, metadata, named-graph and wildcard resources in four separate queries,
	 * then adds one DATABASE_ADMIN resource named "*" that no query result supplies.
	 */
	private Graph graphForGenericSecurityResources() throws DrasatorException {
		final Graph result = Graphs.newGraph();
		// Database
		result.addAll(graphForGenericSecurityResources(ontology().DATABASE_URI));
		// Metadata
		result.addAll(graphForGenericSecurityResources(ontology().DATABASE_METADATA_URI));
		// Named graphs
		result.addAll(graphForGenericSecurityResources(ontology().NAMED_GRAPH_URI));
		// All resources
		result.addAll(graphForGenericSecurityResources(ontology().ALL_RESOURCE_URI));
		// Wildcard database_admin
		final GenericSecurityResource<URI> adminWildcard = mResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE_ADMIN,
		                                                                                                 "*");
		// The admin wildcard is written with the same three statements as the other generic
		// resources: type, name and generic resource type id.
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		aGraphBuilder.instance(ontology().GENERIC_SECURITY_RESOURCE, adminWildcard.id())
		       .addProperty(ontology().HAS_RESOURCE_NAME,
		                    adminWildcard.name())
		       .addProperty(ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE,
		                    adminWildcard.type().id());
		result.addAll(aGraphBuilder.graph());
		return result;
	}
	
	/**
	 * Rebuilds every resource typed theExpectedURI. getAtomicResource maps each name to a new
	 * resource; a null result or an IllegalArgumentException from the factory drops just that row,
	 * while an IllegalStateException for an unknown wildcard name ends the whole migration.
	 */
	private Graph graphForGenericSecurityResources(final URI theExpectedURI) throws DrasatorException {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		QueryBuilder<ParsedTupleQuery> qb = select("name")
				.group()
				.atom("resource", RDF.TYPE, theExpectedURI)
				.atom("resource", ontology().HAS_RESOURCE_NAME, "name")
				.closeGroup();
		final ParsedQuery theQuery = qb.query();
		TupleQueryResult aTupleResult = null;
		try {
			aTupleResult = (TupleQueryResult) mQueryFactory.createQuery(theQuery, null, null).execute();
			while (aTupleResult.hasNext()) {
				BindingSet aBindingSet = aTupleResult.next();
				try {
				final NamedResource<URI> aResource = MyUtils.getAtomicResource(theExpectedURI,
				                                                    aBindingSet.getBinding("name")
				                                                               .getValue()
				                                                               .stringValue(),
				                                                    mResourceFactory);
				if (aResource != null) {
					// Under ALL_RESOURCE_URI the names "user:*" and "role:*" resolve to the
					// factory's wildcard user and role, which are written as USER or ROLE
					// instances when their type() reports those core types, rather than as generic
					// resources.
					if (aResource.type() == CoreResourceType.USER) {
						aGraphBuilder.instance(ontology().USER, aResource.id())
						       	.addProperty(ontology().HAS_RESOURCE_NAME,
						                    aResource.name());
					}
					else if (aResource.type() == CoreResourceType.ROLE) {
						aGraphBuilder.instance(ontology().ROLE, aResource.id())
						       	.addProperty(ontology().HAS_RESOURCE_NAME,
						                    aResource.name());
					}
					else {
						// Other resources carry their generic type id as an extra statement, so
						// the rebuilt data keeps which generic type each resource has.
						aGraphBuilder.instance(ontology().GENERIC_SECURITY_RESOURCE, aResource.id())
						             .addProperty(ontology().HAS_RESOURCE_NAME,
						                     	  aResource.name())
						             .addProperty(ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE,
						             	          aResource.type().id());
						// Each database also gets a DATABASE_ADMIN resource of the same name; for
						// example, a database row named "sales" yields both a DATABASE and a
						// DATABASE_ADMIN resource called "sales".
						if (aResource.type() == DrasatorGenericSecurityResourceType.DATABASE) {
							final GenericSecurityResource<URI> adminResource = mResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE_ADMIN,
							                                                                                                  aResource.name());
							aGraphBuilder.instance(ontology().GENERIC_SECURITY_RESOURCE, adminResource.id())
							       .addProperty(ontology().HAS_RESOURCE_NAME,
							                    adminResource.name())
							       .addProperty(ontology().HAS_GENERIC_SECURITY_RESOURCE_TYPE,
							                    adminResource.type().id());
						}
					}
				}
				}
				catch (IllegalArgumentException e) {
					// skip entries that cannot be migrated
				}
			}
			aTupleResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			AdunaIterations.closeQuietly(aTupleResult);
		}
		return aGraphBuilder.graph();
	}
	
	private Graph graphForRoleAssignments() throws DrasatorException {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// Joins a named user through HAS_ROLE to a named role, giving one row per user-role pair;
		// links to nodes not typed ROLE or without names are left out.
		QueryBuilder<ParsedTupleQuery> qb = select("username", "rolename")
				.group()
				.atom("user", RDF.TYPE, ontology().USER)
				.atom("user", ontology().HAS_RESOURCE_NAME, "username")
				.atom("user", ontology().HAS_ROLE, "role")
				.atom("role", RDF.TYPE, ontology().ROLE)
				.atom("role", ontology().HAS_RESOURCE_NAME, "rolename")
				.closeGroup();
		final ParsedQuery theQuery = qb.query();
		TupleQueryResult aTupleResult = null;
		try {
			aTupleResult = (TupleQueryResult) mQueryFactory.createQuery(theQuery, null, null).execute();
			while (aTupleResult.hasNext()) {
				BindingSet aBindingSet = aTupleResult.next();
				// Both ends are recreated from their names through the factory, the same way
				// graphForUsers and graphForRoles create them, and the assignment records those
				// ids under HAS_USER and HAS_ROLE.
				final User<URI> aUser = mResourceFactory.createUser(aBindingSet.getBinding("username")
				                                                      .getValue().stringValue());
				final Role<URI> aRole = mResourceFactory.createRole(aBindingSet.getBinding("rolename")
                                                    .getValue().stringValue());
				final RoleAssignment<URI> aRoleAssignment = mResourceFactory.createRoleAssignment(aUser,
				                                                      aRole);
				aGraphBuilder.instance(ontology().ROLE_ASSIGNMENT, aRoleAssignment.id())
							 .addProperty(ontology().HAS_USER,
							              aUser.id())
							 .addProperty(ontology().HAS_ROLE,
							              aRole.id());
			}
			aTupleResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			AdunaIterations.closeQuietly(aTupleResult);
		}
		return aGraphBuilder.graph();
	}
	
	private Graph graphForPermissions() throws DrasatorException {
		final GraphBuilder aGraphBuilder = new GraphBuilder();
		// Walks subject, permission node and object, binding both rdf:type values; a subject or
		// object with several types produces one row per type, and each row is resolved on its
		// own.
		QueryBuilder<ParsedTupleQuery> qb = select("subjecttype",
		                                           "subjectname",
		                                           "permissiontype",
		                                           "objecttype",
		                                           "objectname")
				.group()
				.atom("subject", RDF.TYPE, "subjecttype")
				.atom("subject", ontology().HAS_RESOURCE_NAME, "subjectname")
				.atom("subject", ontology().HAS_PERMISSION_PROP_URI, "permission")
				.atom("permission", RDF.TYPE, "permissiontype")
				.atom("permission", ontology().RESOURCE_PROP_URI, "object")
				.atom("object", RDF.TYPE, "objecttype")
				.atom("object", ontology().HAS_RESOURCE_NAME, "objectname")
				.closeGroup();
		final ParsedQuery theQuery = qb.query();
		TupleQueryResult aTupleResult = null;
		try {
			aTupleResult = (TupleQueryResult) mQueryFactory.createQuery(theQuery, null, null).execute();
			while (aTupleResult.hasNext()) {
				BindingSet aBindingSet = aTupleResult.next();
				try {
					// Subject and object are resolved by their rdf:type and name through
					// getAtomicResource; an rdf:type outside the six types it handles throws
					// IllegalStateException, which the row-level catch does not stop.
					final PermissionSubject<URI> theSubject = (PermissionSubject<URI>)
				           MyUtils.getAtomicResource(aBindingSet.getBinding("subjecttype").getValue(),
				                                                      aBindingSet.getBinding("subjectname").getValue().stringValue(),
				                                                      mResourceFactory);
					final PermissionObject<URI> theObject = (PermissionObject<URI>)
			           MyUtils.getAtomicResource(aBindingSet.getBinding("objecttype").getValue(),
			                                                      aBindingSet.getBinding("objectname").getValue().stringValue(),
			                                                      mResourceFactory);
					// A GRANT permission expands to two actions, so one old row can become two
					// permissions; for example, a GRANT row yields a GRANT and a REVOKE permission
					// with the same subject and object.
					final List<ActionType> theActions = MyUtils.getActions(aBindingSet.getBinding("permissiontype")
					                                                     .getValue());
					// A null subject or object, from a metadata or named-graph name the factory
					// rejects, skips the row without writing anything.
					if (theSubject != null && theObject != null && theActions != null) {
						for (ActionType anAction : theActions) {
							final Permission<URI> aPermission = mResourceFactory.createPermission(theSubject,
							                                                                      anAction,
							                                                                      theObject);
							// Each permission gets its own factory id plus subject id, action and
							// object id statements.
							aGraphBuilder.instance(ontology().PERMISSION, aPermission.id())
							       	.addProperty(ontology().HAS_PERMISSION_SUBJECT,
							       			     aPermission.subject().id())
							       	.addProperty(ontology().HAS_PERMISSION_ACTION,
							       			     aPermission.action())
							       	.addProperty(ontology().HAS_PERMISSION_OBJECT,
							       			     aPermission.object().id());
						}
					}
				}
				catch (IllegalArgumentException e) {
					// skip entries that cannot be migrated
				}
			}
			aTupleResult.close();
		}
		catch (QueryEvaluationException e) {
			throw new DrasatorException(e);
		}
		finally {
			AdunaIterations.closeQuietly(aTupleResult);
		}
		return aGraphBuilder.graph();
	}
	
	
	/**
	 * Translation helpers from version-2 vocabulary to version-3 types. An
	 * IllegalArgumentException from the factory is how a row gets skipped by callers; an
	 * IllegalStateException marks an input these helpers do not recognise.
	 */
	private static class MyUtils {
		/**
		 * Compares the permission node's rdf:type against five permission URIs; every match
		 * returns a non-empty list and anything else throws.
		 */
		static List<ActionType> getActions(final Value theActionURI) {
			final List<ActionType> result = Lists.newArrayList();
			if (theActionURI.equals(ontology().CREATE_PERMISSION_URI)) {
				result.add(ActionType.CREATE);
			}
			else if (theActionURI.equals(ontology().DELETE_PERMISSION_URI)) {
				result.add(ActionType.DELETE);
			}
			else if (theActionURI.equals(ontology().READ_PERMISSION_URI)) {
				result.add(ActionType.READ);
			}
			else if (theActionURI.equals(ontology().WRITE_PERMISSION_URI)) {
				result.add(ActionType.WRITE);
			}
			else if (theActionURI.equals(ontology().GRANT_PERMISSION_URI)) {
				result.add(ActionType.GRANT);
				result.add(ActionType.REVOKE);
			}
			else {
				// Callers catch only IllegalArgumentException, so an unknown permission type stops
				// the migration.
				throw new IllegalStateException("Unknown type: " + theActionURI);
			}
			return result;
		}
		
		/**
		 * Picks the factory call by type URI. DATABASE names that the factory rejects throw
		 * IllegalArgumentException to the caller, while rejected metadata names return null; both
		 * end with the row being skipped.
		 */
		static NamedResource<URI> getAtomicResource(final Value theType,
		                                                     final String theName,
		                                                     final SecurityResourceFactory<URI> theResourceFactory)
		         throws IllegalArgumentException {
			if (theType.equals(ontology().USER)) {
				return theResourceFactory.createUser(theName);
			}
			else if (theType.equals(ontology().ROLE)) {
				return theResourceFactory.createRole(theName);
			}
			else if (theType.equals(ontology().DATABASE_URI)) {
				return theResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE,
				                                                        theName);
			}
			else if (theType.equals(ontology().DATABASE_METADATA_URI)) {
				try {
					return theResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.DATABASE_METADATA,
					                                                        theName);
				}
				catch (IllegalArgumentException e) {
					return null;
				}
			}
			else if (theType.equals(ontology().NAMED_GRAPH_URI)) {
				try {
					return theResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.NAMED_GRAPH,
					                                                        theName);
				}
				catch (IllegalArgumentException e) {
					// When the factory rejects a named-graph name, a plain identifier is retried
					// as a wildcard over that name, e.g. "mydb" becomes "mydb:*". Any other
					// rejected name yields null, and the entry is dropped.
					if (theName.matches("[A-Za-z_]{1}[A-Za-z0-9_-]*")) {
						// The retried call is not guarded here, so a rejection of the wildcard
						// name also reaches the caller's per-row catch as
						// IllegalArgumentException.
						return theResourceFactory.createGenericSecurityResource(DrasatorGenericSecurityResourceType.NAMED_GRAPH,
						                                                        theName + ":" + "*");
					}
					return null;
				}
			}
			else if (theType.equals(ontology().ALL_RESOURCE_URI)) {
				// ALL_RESOURCE_URI names are wildcard tokens: getSecurityType turns, for example,
				// "named-graph:*" into NAMED_GRAPH, and getWildPermissionResource asks the factory
				// for the wildcard of that type.
				return getWildPermissionResource(getSecurityType(theName),
				                                 theResourceFactory);
			}
			// Reached for any type URI not listed above, including a permission subject or object
			// typed with something else.
			throw new IllegalStateException("Illegal type: " + theType);
		}
		
		/**
		 * USER and ROLE use dedicated factory wildcards; every other type must be a
		 * DrasatorGenericSecurityResourceType, for example ALL from "*" or DATABASE_METADATA from
		 * "metadata:*".
		 */
		static NamedResource<URI> getWildPermissionResource(final SecurityResourceType theType,
		                                                     final SecurityResourceFactory<URI> theResourceFactory) {
			if (theType.equals(CoreResourceType.USER)) {
				return theResourceFactory.wildcardUser();
			}
			else if (theType.equals(CoreResourceType.ROLE)) {
				return theResourceFactory.wildcardRole();
			}
			else {
				try {
				// The cast fails for types outside DrasatorGenericSecurityResourceType, and that
				// case ends at the IllegalStateException below.
				return theResourceFactory.wildcardGenericSecurityResource((DrasatorGenericSecurityResourceType)theType);
				}
				catch (ClassCastException e) {
					// Consume exception
				}
			}
			throw new IllegalStateException("Illegal type: " + theType);
		}
		
		/**
		 * Accepts only six exact names; matching is case-sensitive and whole-string, so "DB:*" or
		 * "db:* " fall through to the exception.
		 */
		static SecurityResourceType getSecurityType(final String theName) {
			if (theName.equals("user:*")) {
				return CoreResourceType.USER;
			}
			else if (theName.equals("role:*")) {
				return CoreResourceType.ROLE;
			}
			else if (theName.equals("db:*")) {
				return DrasatorGenericSecurityResourceType.DATABASE;
			}
			else if (theName.equals("named-graph:*")) {
				return DrasatorGenericSecurityResourceType.NAMED_GRAPH;
			}
			else if (theName.equals("metadata:*")) {
				return DrasatorGenericSecurityResourceType.DATABASE_METADATA;
			}
			else if (theName.equals("*")) {
				return DrasatorGenericSecurityResourceType.ALL;
			}
			throw new IllegalStateException("Illegal type: " + theName);
		}
	}
}
