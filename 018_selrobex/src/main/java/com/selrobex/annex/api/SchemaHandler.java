/*
 * Builds a database's class and property hierarchies and a class's super classes from SPARQL
 * SELECT results read as JSON. For a hierarchy, each query yields (node, parent) rows; tree
 * collects them into a set of nodes and a parent-to-children multimap, and node then walks from
 * each root to build nested {"uri","children"} objects. Output order is alphabetical because nodes
 * and children are read from sorted sets.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.utils.AnnexExceptions;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

import org.openrdf.repository.Repository;

/**
 * Reads a database's schema: its class and property hierarchies (as JSON trees of {"uri", "children"}) and the
 * super classes of a class (as a JSON array of IRIs).
 */
public final class SchemaHandler implements AnnexHandler {

	/**
	 * Shared prefix declarations, put ahead of every query below.
	 */
	private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
	                                       "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
	                                       "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n";

	/**
	 * A class is anything typed owl:Class or rdfs:Class, or used as the subject of subClassOf.
	 * Blank nodes and self-loops are left out, and a class with no parent gives one row with
	 * ?parent unbound.
	 */
	private static final String CLASSES = PREFIXES +
	                                      "SELECT DISTINCT ?node ?parent WHERE { " +
	                                      "  { ?node a owl:Class } UNION { ?node a rdfs:Class } UNION { ?node rdfs:subClassOf ?any } " +
	                                      "  FILTER(isIRI(?node)) " +
	                                      "  OPTIONAL { ?node rdfs:subClassOf ?parent . FILTER(isIRI(?parent) && ?parent != ?node) } " +
	                                      "}";

	/**
	 * The same row shape as CLASSES, over the three property types and subPropertyOf.
	 */
	private static final String PROPERTIES = PREFIXES +
	                                         "SELECT DISTINCT ?node ?parent WHERE { " +
	                                         "  { ?node a rdf:Property } UNION { ?node a owl:ObjectProperty } UNION { ?node a owl:DatatypeProperty } " +
	                                         "  UNION { ?node rdfs:subPropertyOf ?any } " +
	                                         "  FILTER(isIRI(?node)) " +
	                                         "  OPTIONAL { ?node rdfs:subPropertyOf ?parent . FILTER(isIRI(?parent) && ?parent != ?node) } " +
	                                         "}";

	/**
	 * Both %s and %1$s take the first argument, so the class appears twice. The path subClassOf+
	 * follows chains of any length, and the class itself is left out even if a cycle leads back to
	 * it.
	 */
	private static final String SUPER_CLASSES = PREFIXES +
	                                            "SELECT DISTINCT ?super WHERE { <%s> rdfs:subClassOf+ ?super . FILTER(isIRI(?super) && ?super != <%1$s>) }";

	/**
	 * Asks the repository for SPARQL JSON results, which rows parses.
	 */
	private static final String JSON_RESULTS = "application/sparql-results+json";

	private final RepositoryHandler mDBHandler;

	SchemaHandler(final Repository theRepository) {
		mDBHandler = new BaseRepositoryHandler(theRepository);
	}

	public String getClassTreeInfo() throws AnnexException {
		return tree(CLASSES);
	}

	public String getPropertyTreeInfo() throws AnnexException {
		return tree(PROPERTIES);
	}

	/**
	 * The direct and indirect super classes of the class
	 */
	public String getSuperClasses(final String theClass) throws AnnexException {
		// Rejects characters that would break out of the angle brackets in SUPER_CLASSES. The
		// value does not have to be an absolute IRI.
		if (theClass == null || theClass.matches(".*[<>\"{}|^`\\\\\\s].*")) {
			throw new AnnexException("Invalid class IRI: " + theClass, AnnexException.ErrorType.BAD_REQUEST);
		}
		final JsonArray aSupers = new JsonArray();
		for (JsonElement aRow : rows(String.format(SUPER_CLASSES, theClass))) {
			// The JSON value element is added as it is, so the array holds the IRIs as strings.
			aSupers.add(aRow.getAsJsonObject().getAsJsonObject("super").get("value"));
		}
		return aSupers.toString();
	}

	/**
	 * The hierarchy of the (node, parent) rows of the query: each root (a node with no parent among the rows) with
	 * its children, recursively; a node with several parents shows under each.
	 */
	private String tree(final String theQuery) throws AnnexException {
		// A sorted set, so roots come out in alphabetical order.
		final Set<String> aNodes = Sets.newTreeSet();
		// A linked multimap keeps each parent-child pair once, even when rows repeat it.
		final Multimap<String, String> aChildren = LinkedHashMultimap.create();
		final Set<String> aHasParent = Sets.newHashSet();
		for (JsonElement aRow : rows(theQuery)) {
			final JsonObject aBinding = aRow.getAsJsonObject();
			final String aNode = aBinding.getAsJsonObject("node").get("value").getAsString();
			aNodes.add(aNode);
			// parent is absent from the binding when the OPTIONAL did not match.
			if (aBinding.has("parent")) {
				final String aParent = aBinding.getAsJsonObject("parent").get("value").getAsString();
				// A parent is added as a node even if the query did not list it, so it can become
				// a root.
				aNodes.add(aParent);
				aChildren.put(aParent, aNode);
				aHasParent.add(aNode);
			}
		}
		final JsonArray aRoots = new JsonArray();
		for (String aNode : aNodes) {
			// For example, rows (B,A), (C,A) and (A, no parent) give the single root A with
			// children B and C. Classes that form a cycle all have parents, so if nothing else
			// leads to them they never appear.
			if (!aHasParent.contains(aNode)) {
				// Each root starts with an empty path.
				aRoots.add(node(aNode, aChildren, Sets.newHashSet()));
			}
		}
		return aRoots.toString();
	}

	private static JsonObject node(final String theNode, final Multimap<String, String> theChildren, final Set<String> thePath) {
		final JsonObject aObject = new JsonObject();
		aObject.addProperty("uri", theNode);
		final JsonArray aChildren = new JsonArray();
		// The path holds only the ancestors of the current node: it is added before its children
		// and removed after. A node reached through two parents is therefore shown under each.
		thePath.add(theNode);
		// Children are sorted so the output does not depend on row order.
		for (String aChild : Sets.newTreeSet(theChildren.get(theNode))) {
			// a cycle in the hierarchy is cut where it returns to a node on the path
			if (!thePath.contains(aChild)) {
				aChildren.add(node(aChild, theChildren, thePath));
			}
		}
		thePath.remove(theNode);
		aObject.add("children", aChildren);
		return aObject;
	}

	private JsonArray rows(final String theQuery) throws AnnexException {
		try {
			final JsonObject aResults = new JsonParser().parse(mDBHandler.queryTuples(theQuery, null, JSON_RESULTS)).getAsJsonObject();
			// Each element of bindings maps a variable name to an object whose value field holds
			// the IRI.
			return aResults.getAsJsonObject("results").getAsJsonArray("bindings");
		}
		catch (Exception e) {
			// Any failure, including unexpected JSON, becomes a server or authorization error.
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	@Override
	public void shutDown() {
		mDBHandler.shutDown();
	}
}
