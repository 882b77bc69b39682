/*
 * Serves resources of an RDF repository as JSON-LD, turning each call into a SPARQL query or a set
 * of statement changes. Read calls first check that the resource exists, then build a CONSTRUCT
 * query whose text holds only IRIs that passed the absolute-IRI check and literals that went
 * through escape. Collection calls select a page of subjects in a subquery and then fetch all of
 * those subjects' statements. Write calls parse the body into a model, work out the old statements
 * to remove, and pass removals and then additions to the repository handler.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.AbstractRepositoryHandler;
import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.utils.AnnexExceptions;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.repository.Repository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * Reads and writes the resources of a database as JSON-LD. A collection is the set of resources typed with the
 * collection's class IRI. Collections are paged with limit/offset, ordered by the values of the "order" properties
 * (a leading '-' orders descending), restricted to the "fields" properties, and filtered by "filter" entries of the
 * form {@code propertyIRI=value} (an absolute IRI value matches a resource, any other value a literal's text).
 */
public final class GraphHandler implements AnnexHandler {

	/**
	 * The body format parse falls back to when the caller gives no MIME type.
	 */
	private static final String JSON_LD = "application/ld+json";

	/**
	 * statementsOf asks for this format and parses the reply back into a Model, so the removals it
	 * produces are real statements and not JSON text.
	 */
	private static final String NTRIPLES = "application/n-triples";

	/**
	 * Every query and update goes through this handler, and shutDown closes it.
	 */
	private final RepositoryHandler mDBHandler;

	private final ValueFactory mValues = SimpleValueFactory.getInstance();

	/**
	 * Package-private; Handlers.of calls it reflectively through the Repository constructor.
	 */
	GraphHandler(final Repository theRepository) {
		mDBHandler = new BaseRepositoryHandler(theRepository);
	}

	/**
	 * With a null collection, assertExists only asks whether the id is the subject of any
	 * statement.
	 */
	public String getGenericResource(final String theId, final List<String> theFields) throws AnnexException {
		return getResource(theId, theFields, null);
	}

	/**
	 * The resource's statements (those of the given fields only, if any), when it belongs to the collection (if one
	 * is given)
	 */
	public String getResource(final String theId, final List<String> theFields, final String theCollection) throws AnnexException {
		// Checking first makes a missing resource fail with NOT_FOUND instead of returning an
		// empty graph.
		assertExists(theId, theCollection);
		// For example, id urn:ex:a with fields [urn:ex:p] gives CONSTRUCT { <urn:ex:a> ?p ?o }
		// WHERE { <urn:ex:a> ?p ?o . FILTER(?p IN (<urn:ex:p>)) }.
		return graph(String.format("CONSTRUCT { <%1$s> ?p ?o } WHERE { <%1$s> ?p ?o . %2$s }", iri(theId), fieldsFilter(theFields)));
	}

	public String getCollection(final String theCollection, final int theLimit, final int theOffset, final List<String> theOrder,
	                            final List<String> theFields, final List<String> theFilter) throws AnnexException {
		// The membership pattern binds ?s, and members adds its filters and orders on that same
		// variable.
		return members(String.format("?s a <%s> .", iri(theCollection)), theLimit, theOffset, theOrder, theFields, theFilter);
	}

	/**
	 * The resources that have a value for the property, as a collection
	 */
	public String getCollectionUsing(final String theProperty, final int theLimit, final int theOffset, final List<String> theOrder,
	                                 final List<String> theFields, final List<String> theFilter) throws AnnexException {
		// ?used only needs to exist; any value of the property makes ?s a member.
		return members(String.format("?s <%s> ?used .", iri(theProperty)), theLimit, theOffset, theOrder, theFields, theFilter);
	}

	/**
	 * Builds the paged SELECT of subjects. For filter [urn:ex:p=urn:ex:v, urn:ex:q=Bob] and order
	 * [-urn:ex:n], it adds ?f0 matched to <urn:ex:v>, ?f1 matched as literal text "Bob", and
	 * OPTIONAL ?o2, then ends with ORDER BY DESC(?o2) ?s.
	 */
	private String members(final String theMembership, final int theLimit, final int theOffset, final List<String> theOrder,
	                       final List<String> theFields, final List<String> theFilter) throws AnnexException {
		final StringBuilder aSelect = new StringBuilder("SELECT DISTINCT ?s WHERE { ").append(theMembership);
		// One counter is shared by the filter and order variables, so no two patterns bind the
		// same name.
		int aVar = 0;
		for (String aEntry : nonNull(theFilter)) {
			final int aEq = aEntry.indexOf('=');
			// A result of -1 (no '=') or 0 (empty property) is rejected; only the first '='
			// splits, so the value may itself contain '='.
			if (aEq <= 0) {
				throw new AnnexException("Invalid filter (expected property=value): " + aEntry, AnnexException.ErrorType.BAD_REQUEST);
			}
			final String aValue = aEntry.substring(aEq + 1);
			final String aVarName = "?f" + aVar++;
			aSelect.append(String.format(" ?s <%s> %s .", iri(aEntry.substring(0, aEq)), aVarName));
			// Any value of the form scheme:rest counts as an IRI, so a value such as a:b is
			// compared as a resource and not as text.
			if (isAbsoluteIri(aValue)) {
				aSelect.append(String.format(" FILTER(%s = <%s>)", aVarName, iri(aValue)));
			}
			else {
				// escape keeps the value inside the quoted string literal.
				aSelect.append(String.format(" FILTER(isLiteral(%s) && str(%s) = \"%s\")", aVarName, aVarName, escape(aValue)));
			}
		}
		final List<String> aOrderBy = Lists.newArrayList();
		for (String aEntry : nonNull(theOrder)) {
			final boolean aDesc = aEntry.startsWith("-");
			final String aVarName = "?o" + aVar++;
			// OPTIONAL keeps resources that lack the order property instead of dropping them from
			// the collection.
			aSelect.append(String.format(" OPTIONAL { ?s <%s> %s }", iri(aDesc ? aEntry.substring(1) : aEntry), aVarName));
			aOrderBy.add(aDesc ? "DESC(" + aVarName + ")" : "ASC(" + aVarName + ")");
		}
		// ?s is always the last sort key, so ties, and calls with no order entries, still get a
		// fixed order that paging can rely on.
		aSelect.append(" } ORDER BY ").append(Joiner.on(' ').join(aOrderBy)).append(" ?s");
		// A negative limit or offset leaves that clause out, so the page is not cut.
		if (theLimit >= 0) {
			aSelect.append(" LIMIT ").append(theLimit);
		}
		if (theOffset >= 0) {
			aSelect.append(" OFFSET ").append(theOffset);
		}
		// LIMIT and OFFSET apply inside the subquery, so paging counts subjects, not statements;
		// the outer pattern then fetches every statement of those subjects, restricted to the
		// fields.
		return graph(String.format("CONSTRUCT { ?s ?p ?o } WHERE { { %s } ?s ?p ?o . %s }", aSelect, fieldsFilter(theFields)));
	}

	/**
	 * Adds the statements of the body (in the format of its MIME type); with a collection, each subject is also
	 * typed with it. Returns the subjects created, as a JSON array.
	 */
	public String createResource(final String theCollection, final String theFormat, final InputStream theBody) throws AnnexException {
		final Model aModel = parse(theFormat, theBody);
		if (theCollection != null) {
			final IRI aCollection = mValues.createIRI(iri(theCollection));
			// The loop iterates a copy of the subjects because it adds statements to the same
			// model.
			for (Resource aSubject : Sets.newHashSet(aModel.subjects())) {
				aModel.add(aSubject, RDF.TYPE, aCollection);
			}
		}
		try {
			mDBHandler.insertStatements(aModel);
		}
		catch (Exception e) {
			// Any failure of the repository, including a refused write, becomes a server or
			// authorization error.
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
		final JsonArray aCreated = new JsonArray();
		// The reply lists each subject once, the new type statements included.
		aModel.subjects().stream().map(Resource::stringValue).distinct().forEach(aCreated::add);
		return aCreated.toString();
	}

	/**
	 * Replaces all the statements of the resource with those of the body (about the resource)
	 */
	public String updateResource(final String theCollection, final String theId, final String theFormat, final InputStream theBody) throws AnnexException {
		assertExists(theId, theCollection);
		final IRI aId = mValues.createIRI(iri(theId));
		// Statements in the body whose subject is not the resource are dropped.
		final Model aNew = parse(theFormat, theBody).filter(aId, null, null);
		// The old type statement is removed along with every other old statement, so it is added
		// back here to keep the resource in its collection.
		if (theCollection != null) {
			aNew.add(aId, RDF.TYPE, mValues.createIRI(iri(theCollection)));
		}
		// Removals run before additions; in the other order, new statements equal to old ones
		// would be deleted again.
		write(statementsOf(aId, null), aNew);
		return result("updated", theId);
	}

	/**
	 * Replaces the values of the properties the body gives for the resource; its other properties stay
	 */
	public String patchResource(final String theCollection, final String theId, final String theFormat, final InputStream theBody) throws AnnexException {
		assertExists(theId, theCollection);
		final IRI aId = mValues.createIRI(iri(theId));
		final Model aNew = parse(theFormat, theBody).filter(aId, null, null);
		final Model aOld = new LinkedHashModel();
		// Only properties the body names are touched; for example, with old name=A and age=3 and a
		// body giving name=B, name A is removed, name B added, and age stays. An empty body
		// changes nothing.
		for (IRI aProperty : aNew.predicates()) {
			aOld.addAll(statementsOf(aId, aProperty));
		}
		write(aOld, aNew);
		return result("updated", theId);
	}

	public String deleteResource(final String theCollection, final String theId) throws AnnexException {
		assertExists(theId, theCollection);
		// Only statements with the resource as subject are removed; statements that point to it as
		// an object stay.
		write(statementsOf(mValues.createIRI(iri(theId)), null), new LinkedHashModel());
		return result("deleted", theId);
	}

	public String deleteGenericResource(final String theId) throws AnnexException {
		return deleteResource(null, theId);
	}

	/**
	 * The database's namespaces, as a JSON object from prefix to namespace
	 */
	public String getNamespaces() throws AnnexException {
		try {
			final PrefixMapping aMapping = mDBHandler.getPrefixMapping();
			final JsonObject aNamespaces = new JsonObject();
			for (String aPrefix : aMapping.getPrefixes()) {
				aNamespaces.addProperty(aPrefix, aMapping.getNamespace(aPrefix));
			}
			return aNamespaces.toString();
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	private void assertExists(final String theId, final String theCollection) throws AnnexException {
		// Without a collection, any statement about the id counts; with one, the id must carry an
		// rdf:type of that class.
		final String aAsk = theCollection == null
		                    ? String.format("ASK { <%s> ?p ?o }", iri(theId))
		                    : String.format("ASK { <%s> a <%s> }", iri(theId), iri(theCollection));
		final boolean aExists;
		try {
			// parseBoolean gives true only for "true" in any case, so any other reply ends in
			// NOT_FOUND.
			aExists = Boolean.parseBoolean(mDBHandler.queryAsk(aAsk).trim());
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
		if (!aExists) {
			throw new AnnexException("Resource not found: " + theId, AnnexException.ErrorType.NOT_FOUND);
		}
	}

	private Model statementsOf(final IRI theId, final IRI theProperty) throws AnnexException {
		final String aPattern = theProperty == null
		                        ? String.format("<%s> ?p ?o", theId.stringValue())
		                        : String.format("<%s> <%s> ?o", theId.stringValue(), theProperty.stringValue());
		// %1$s puts the same pattern into both the template and the WHERE clause.
		final String aQuery = String.format("CONSTRUCT { %1$s } WHERE { %1$s }", aPattern);
		try {
			final String aTriples = mDBHandler.queryGraph(aQuery, NTRIPLES, null);
			// N-Triples holds only absolute IRIs, so an empty base IRI is enough.
			return Rio.parse(new StringReader(aTriples), "", RDFFormat.NTRIPLES);
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	private void write(final Collection<Statement> theRemovals, final Collection<Statement> theAdditions) throws AnnexException {
		try {
			// Empty sets skip the repository call entirely.
			if (!theRemovals.isEmpty()) {
				mDBHandler.removeStatements(theRemovals);
			}
			if (!theAdditions.isEmpty()) {
				mDBHandler.insertStatements(theAdditions);
			}
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	private Model parse(final String theFormat, final InputStream theBody) throws AnnexException {
		// MIME parameters are dropped, e.g. "text/turtle; charset=utf-8" becomes "text/turtle".
		final String aMime = theFormat == null ? JSON_LD : theFormat.split(";")[0].trim();
		// A type Rio has no parser for is the caller's error and gives BAD_REQUEST.
		final RDFFormat aFormat = Rio.getParserFormatForMIMEType(aMime)
		                             .orElseThrow(() -> new AnnexException("Unsupported format: " + aMime, AnnexException.ErrorType.BAD_REQUEST));
		try {
			return Rio.parse(theBody, "", aFormat);
		}
		catch (IOException e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
		catch (Exception e) {
			throw new AnnexException(e, AnnexException.ErrorType.BAD_REQUEST);
		}
	}

	private String graph(final String theQuery) throws AnnexException {
		try {
			// The database's prefix mapping is passed along with the query, and the reply comes
			// back as JSON-LD.
			return mDBHandler.queryGraph(theQuery, AbstractRepositoryHandler.AH_RESULTS_JSONLD, mDBHandler.getPrefixMapping());
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	private static String fieldsFilter(final List<String> theFields) throws AnnexException {
		final List<String> aFields = nonNull(theFields);
		// No fields means no FILTER, so every property is returned; for example, [urn:ex:a,
		// urn:ex:b] gives FILTER(?p IN (<urn:ex:a>, <urn:ex:b>)).
		if (aFields.isEmpty()) {
			return "";
		}
		final List<String> aIris = Lists.newArrayList();
		for (String aField : aFields) {
			aIris.add("<" + iri(aField) + ">");
		}
		return "FILTER(?p IN (" + Joiner.on(", ").join(aIris) + "))";
	}

	private static String result(final String theKey, final String theId) {
		final JsonObject aResult = new JsonObject();
		aResult.addProperty(theKey, theId);
		return aResult.toString();
	}

	private static List<String> nonNull(final List<String> theValues) {
		// Null and empty entries are dropped, and a null list becomes an empty one, so callers can
		// loop without checks.
		return theValues == null ? Lists.newArrayList() : theValues.stream().filter(v -> v != null && !v.isEmpty()).collect(Collectors.toList());
	}

	private static boolean isAbsoluteIri(final String theValue) {
		// Requires a scheme, a ':' and at least one character with no whitespace or any of < > " {
		// } | ^ ` \, so "name" and "a b:c" fail and "urn:ex:a" passes.
		return theValue.matches("[A-Za-z][A-Za-z0-9+.-]*:[^\\s<>\"{}|^`\\\\]+");
	}

	/**
	 * The IRI, checked so that it can stand between angle brackets in a query
	 */
	private static String iri(final String theValue) throws AnnexException {
		// The value is returned unchanged; because of the check it cannot close the angle brackets
		// it is placed between.
		if (theValue == null || !isAbsoluteIri(theValue)) {
			throw new AnnexException("Invalid IRI: " + theValue, AnnexException.ErrorType.BAD_REQUEST);
		}
		return theValue;
	}

	private static String escape(final String theValue) {
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; a"b becomes a\"b.
		return theValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void shutDown() {
		mDBHandler.shutDown();
	}
}
