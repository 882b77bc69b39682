/*
 * Masks RDF data by replacing IRIs, blank node ids and eligible literal labels with lowercase hex
 * message digests, and applies the same rewriting to SPARQL queries and rules. The constructors
 * fill the shared configuration first: the digest algorithm, the prefix map, and the include and
 * exclude filter lists, taken either from fixed defaults or from an RDF configuration file. Each
 * statement then goes through apply, which masks subject, predicate and object according to their
 * position. A value is rewritten only when some include filter matches it at that position and no
 * exclude filter does. Because the digest is deterministic, equal inputs give equal outputs, so
 * links between statements survive.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Predicates2;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.ASTVisitorBase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.SesameValues;
import com.drasator.stark.vocabs.XSD;

/**
 * This class obfuscates RDF statements by replacing the URIs, blank nodes, and strings with hex-encoded message digests.
 */
public final class RDFObfuscator implements Function<Statement, Statement> {

	/**
	 * Holds the IRIs of the configuration vocabulary; each term is the namespace string with its
	 * local name appended, e.g. term("digest") is the namespace followed by "digest".
	 */
	private static class ObfVocab {
		private static final String NS = "tag:drasator:api:obf:";

		private final IRI mURI = Values.iri(NS);

		public IRI uri() {
			return mURI;
		}

		private static IRI term(final String theLocalName) {
			return Values.iri(NS + theLocalName);
		}

		private final IRI Obfuscation= term("Obfuscation");
		private final IRI digest= term("digest");
		private final IRI include= term("include");
		private final IRI exclude= term("exclude");

		private final IRI position= term("position");
		private final IRI subject= term("subject");
		private final IRI predicate= term("predicate");
		private final IRI object= term("object");
		private final IRI any= term("any");

		private final IRI pattern= term("pattern");
		private final IRI namespace= term("namespace");
	}

	/**
	 * Predicate whose object holds rule text; apply rewrites such objects as SPARQL rules rather
	 * than as ordinary literals.
	 */
	private final IRI RULE_CONTENT= Values.iri("tag:drasator:api:rule:content");

	enum FilterPosition {
		ANY,
		SUBJECT,
		PREDICATE,
		OBJECT;
	}

	/**
	 * One include or exclude rule: a triple position plus a predicate over the value's string
	 * form. It is an inner class because namespace() reads the enclosing prefix map, so that map
	 * must be filled before namespace() is called.
	 */
	private class Filter {

		private FilterPosition pos;

		private Predicate<? super String> pattern;

		public Filter() {

		}

		public Filter position(FilterPosition pos) {
			this.pos = pos;
			return this;
		}

		/**
		 * Matches strings that start with the IRI bound to the prefix; an undeclared prefix fails
		 * with IllegalArgumentException.
		 */
		public Filter namespace(String prefix) {
			String uri= prefixes.get(prefix);
			Preconditions.checkArgument(uri != null, "Unknown namespace prefix used in filter: " + prefix);
			pattern= Predicates2.Strings.startsWith(uri);
			return this;
		}

		public Filter pattern(String pattern) {
			this.pattern= Predicates.containsPattern(pattern);
			return this;
		}

		protected boolean matches(Value val, FilterPosition pos) {
			// A value passes when either side says ANY or the two positions agree, and the pattern
			// accepts val.toString(). With the defaults, rdfs:label as a predicate is caught by
			// the rdfs exclude, while rdfs:Class as an object is not, since that filter names
			// PREDICATE.
			return (pos == FilterPosition.ANY || this.pos == FilterPosition.ANY || this.pos == pos) && pattern.apply(val.toString());
		}

		public String toString() {
			return "Filter[" + pos + ", " + pattern + "]";
		}
	}

	private static final ObfVocab OBF= new ObfVocab();

	/**
	 * Among typed literals only xsd:string ones are eligible, so "42"^^xsd:int is never rewritten;
	 * language-tagged literals are still checked against the filters.
	 */
	private static final Set<IRI> obfuscatableDatatypes= Sets.newHashSet(XSD.STRING);

	private final Map<String, String> prefixes= Maps.newHashMap();
	private final List<Namespace> namespaces= Lists.newArrayList();
	private final List<Namespace> queryNamespaces= Lists.newArrayList();
	private final List<Filter> includes= Lists.newArrayList();
	private final List<Filter> excludes= Lists.newArrayList();

	/**
	 * Shared by every digest call; it is set either by the defaults or by the configuration's
	 * digest statement.
	 */
	private MessageDigest md;

	/**
	 * Namespace placed in front of every rewritten IRI; a configuration file replaces it with the
	 * IRI bound to the empty prefix.
	 */
	private String baseURI= OBF.uri().toString();

	public RDFObfuscator() throws Exception {
		defaultConfig();
	}

	/**
	 * A null path selects the built-in defaults; otherwise the file alone supplies every setting.
	 */
	public RDFObfuscator(String configFile) throws Exception {
		if (configFile == null) {
			defaultConfig();
		}
		else {
			fileConfig(configFile);
		}
	}

	/**
	 * As {@link #RDFObfuscator(String)}; the namespaces also resolve the prefixed names of the queries
	 * given to {@link #obfuscateQuery(String)} that the query itself does not declare.
	 */
	public RDFObfuscator(String configFile, Iterable<Namespace> theQueryNamespaces) throws Exception {
		// Query namespaces are added after the configuration is loaded and only affect SPARQL
		// rewriting, not namespaces().
		this(configFile);
		Iterables.addAll(queryNamespaces, theQueryNamespaces);
	}

	private void fileConfig(String configFile) throws Exception {
		// Filters are keyed by the resource that describes them, so the include or exclude link
		// and that resource's position, pattern and namespace statements may come in any order;
		// statements with other predicates are ignored.
		RDFStreams.forFile(Paths.get(configFile)).parse(new AbstractRDFHandler() {

			private Map<Value, Filter> filters= Maps.newHashMap();

			@Override
			public void namespace(String prefix, String uri) throws RDFHandlerException {
				// The configuration vocabulary's own namespace is kept out of the exported
				// prefixes, but an empty or null prefix still sets the base IRI even when it is
				// bound to that namespace.
				if (!uri.equals(OBF.uri().toString())) {
					prefixes.put(prefix, uri);
				}
				if (Strings.isNullOrEmpty(prefix)) {
					baseURI= uri;
				}
			}

			@Override
			public void handle(Statement st) throws RDFHandlerException {
				Resource s= st.subject();
				IRI p= st.predicate();
				Value o= st.object();

				if (p.equals(OBF.digest)) {
					String digestName= ((Literal)o).label();
					try {
						// The algorithm name is the object's lexical form, e.g. "SHA-256"; an
						// unknown name fails the whole load.
						md= MessageDigest.getInstance(Value.lex(o));
					}
					catch (NoSuchAlgorithmException e) {
						throw new IllegalArgumentException("Unknown message digest algorithm: " + digestName);
					}
				}
				else if (p.equals(OBF.include)) {
					includes.add(filter(o));
				}
				else if (p.equals(OBF.exclude)) {
					excludes.add(filter(o));
				}
				else if (p.equals(OBF.position)) {
					// The position IRI's local name is upper-cased to the enum constant, so
					// obf:subject becomes SUBJECT; any other name is rejected.
					String posName= ((IRI)o).localName().toUpperCase();
					try {
						filter(s).pos= FilterPosition.valueOf(posName);
					}
					catch (Exception e) {
						throw new IllegalArgumentException("Invalid position: " + o);
					}
				}
				else if (p.equals(OBF.pattern)) {
					String pattern= Value.lex(o);
					filter(s).pattern= Predicates.containsPattern(pattern);
				}
				else if (p.equals(OBF.namespace)) {
					String prefix= Value.lex(o);
					String uri= prefixes.get(prefix);
					Preconditions.checkArgument(uri != null, "Unknown namespace prefix used in filter: " + prefix);
					// The namespace IRI is quoted with \Q...\E so its characters match literally;
					// its prefix must already have been declared when this statement is read.
					String pattern= "\\Q" + uri + "\\E.*";
					filter(s).pattern= Predicates.containsPattern(pattern);
				}
			}

			private Filter filter(Value r) {
				Filter filter= filters.get(r);
				if (filter == null) {
					filter= new Filter();
					filters.put(r, filter);
				}

				return filter;
			}

		});

		// The exported namespaces are rebuilt from the prefix map only after parsing ends, in the
		// map's iteration order.
		for (Map.Entry<String, String> entry : prefixes.entrySet()) {
			namespaces.add(Values.namespace(entry.getKey(), entry.getValue()));
		}

		// Runs after parsing because a filter's position and pattern may come from separate
		// statements; a filter missing either one fails with NullPointerException.
		validate(includes);
		validate(excludes);
	}

	/**
	 * The prefix map must be filled from the namespaces before the namespace filters below are
	 * built, because each filter looks its prefix up and throws if the prefix is absent.
	 */
	private void defaultConfig() throws Exception {
		md= MessageDigest.getInstance("SHA-256");

		Iterables.addAll(namespaces, Namespaces.DEFAULT);

		namespaces.add(Values.namespace("obf", OBF.uri().toString()));

		for (Namespace ns : namespaces) {
			prefixes.put(ns.prefix(), ns.iri());
		}

		// Everything is included; the excludes then spare rdf and owl terms in every position and
		// rdfs terms only in predicate position.
		includes.add(new Filter()
		             .position(FilterPosition.ANY)
		             .pattern(".*"));

		excludes.add(new Filter()
		             .position(FilterPosition.ANY)
		             .namespace("rdf"));

		excludes.add(new Filter()
		             .position(FilterPosition.ANY)
		             .namespace("owl"));

		excludes.add(new Filter()
		             .position(FilterPosition.PREDICATE)
		             .namespace("rdfs"));
	}

	private void validate(Iterable<Filter> filters) {
		for (Filter filter : filters) {
			Preconditions.checkNotNull(filter.pos, "Filter position not specified");
			Preconditions.checkNotNull(filter.pattern, "Filter pattern or namespace not specified");
		}
	}

	public Namespaces namespaces() {
		return ImmutableNamespaces.of(Collections.unmodifiableList(namespaces));
	}

	/**
	 * The statement with its subject, predicate and object obfuscated; a named graph is obfuscated like a value in any
	 * position, the default graph is kept.
	 */
	public Statement apply(Statement stmt) {
		Resource subj= obfuscateSubj(stmt.subject());
		IRI pred= obfuscatePred(stmt.predicate());
		// The check uses the predicate after masking, so rule text is rewritten only when the
		// filters leave that predicate unchanged; the result is a plain literal of the rewritten
		// SPARQL.
		Value obj=
		    pred.equals(RULE_CONTENT) ? Values.literal(obfuscateRule(Value.lex(stmt.object()))) : obfuscateObj(stmt.object());

		// A named graph is masked with position ANY; without one, a null context gives a plain
		// triple and any other context is carried over unchanged.
		return stmt.hasContext() ? Values.statement(subj, pred, obj, obfuscateValue(stmt.context(), FilterPosition.ANY))
		                         : stmt.context() == null ? Values.statement(subj, pred, obj) : Values.statement(subj, pred, obj, stmt.context());
	}

	/**
	 * {@link #apply(Statement)} for a Sesame statement.
	 */
	public org.openrdf.model.Statement apply(org.openrdf.model.Statement stmt) {
		// Converts to the native model, masks, and converts the result back.
		return SesameValues.toSesame(apply(SesameValues.fromSesame(stmt)));
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, e.g. 0x0a gives "a" and is padded to
	 * "0a", so SHA-256 yields 64 characters. The shared digest's digest() call also resets it for
	 * the next value.
	 */
	private String obfuscate(String plainText) {
		byte[] digest= md.digest(plainText.getBytes());

		StringBuffer hexString= new StringBuffer();
		for (int i= 0; i < digest.length; i++) {
			plainText= Integer.toHexString(0xFF & digest[i]);
			if (plainText.length() < 2) {
				plainText= "0" + plainText;
			}
			hexString.append(plainText);
		}
		return hexString.toString();
	}

	private boolean matchesAny(Iterable<Filter> filters, Value val, FilterPosition pos) {
		for (Filter filter : filters) {
			if (filter.matches(val, pos)) {
				return true;
			}
		}

		return false;
	}

	private boolean isObfuscate(Value uri, FilterPosition pos) {
		// Excludes override includes: a value is rewritten only if some include matches and no
		// exclude matches at this position.
		return matchesAny(includes, uri, pos) && !matchesAny(excludes, uri, pos);
	}

	/**
	 * A URI or blank node comes back as the same kind.
	 */
	private Resource obfuscateSubj(Resource uri) {
		return obfuscateValue(uri, FilterPosition.SUBJECT);
	}

	private IRI obfuscatePred(IRI uri) {
		return obfuscateURI(uri, FilterPosition.PREDICATE);
	}

	private Value obfuscateObj(Value value) {
		return obfuscateValue(value, FilterPosition.OBJECT);
	}

	public <T extends Value> T obfuscateValue(T value, FilterPosition pos) {
		if (value instanceof IRI) {
			// Each helper returns the same kind it receives, so the unchecked casts hold; values
			// of any other kind come back unchanged.
			value= (T)obfuscateURI((IRI)value, pos);
		}
		else if (value instanceof BNode) {
			value= (T)obfuscateBNode((BNode)value, pos);
		}
		else if (value instanceof Literal) {
			value= (T)obfuscateLiteral((Literal)value, pos);
		}

		return value;
	}

	private IRI obfuscateURI(IRI uri, FilterPosition pos) {
		boolean obfuscate= isObfuscate(uri, pos);

		if (obfuscate) {
			// Only the digest of the full IRI string is kept, placed under the base IRI, so the
			// original namespace does not show in the result.
			uri= Values.iri(baseURI, obfuscate(uri.toString()));
		}

		return uri;
	}

	private BNode obfuscateBNode(BNode bnode, FilterPosition pos) {
		boolean obfuscate= isObfuscate(bnode, pos);
		if (obfuscate) {
			// The new id is the digest of the old id, so the same blank node gets the same id in
			// every statement.
			bnode= Values.bnode(obfuscate(bnode.id()));
		}

		return bnode;
	}

	private Literal obfuscateLiteral(Literal literal, FilterPosition pos) {
		String label= literal.label();
		String lang= literal.lang().orElse(null);
		// A language tag suppresses the datatype, so tagged literals stay eligible and the rebuilt
		// literal keeps its tag.
		IRI datatype= lang != null ? null : literal.datatypeIRI();

		boolean obfuscate= (datatype == null || obfuscatableDatatypes.contains(datatype)) && isObfuscate(literal, pos);

		if (obfuscate) {
			label= obfuscate(label);

			if (datatype != null) {
				literal= Values.literal(label, datatype);
			}
			else if (lang != null) {
				literal= Values.literal(label, lang);
			}
			else {
				literal= Values.literal(label);
			}
		}

		return literal;
	}

	public String obfuscateQuery(String theQuery) {
		return obfuscateSPARQL(theQuery, false);
	}

	public String obfuscateRule(String theRule) {
		return obfuscateSPARQL(theRule, true);
	}

	private String obfuscateSPARQL(String theStr, final boolean isRule) {
		try {
			// Rules are parsed with the if-then grammar and queries with the plain query grammar;
			// any failure, parse errors included, is wrapped in RuntimeException by the catch
			// below.
			ASTOperationContainer aQC= isRule
			                                  ? SyntaxTreeBuilder.parseIfThenQuery(theStr)
			                                  : SyntaxTreeBuilder.parseQuery(theStr);

			final PrefixMapping aPrefixes= new PrefixMapping();

			// Configured query namespaces are set first and the query's own PREFIX declarations
			// afterwards, so a declaration is set last for any prefix both define.
			for (Namespace aNamespace : queryNamespaces) {
				aPrefixes.setMapping(aNamespace.prefix(), aNamespace.iri());
			}

			for (ASTPrefixDecl aDecl : aQC.getPrefixDeclList()) {
				String prefix= aDecl.getPrefix();
				String iri= aDecl.getIRI().getValue();

				aPrefixes.setMapping(prefix, iri);
			}

			// Rewrites IRIs, literals and variable names in place, tracking the triple position being visited
			aQC.jjtAccept(new ASTVisitorBase() {

				Map<String, String> mVars= Maps.newHashMap();
				FilterPosition mPos= FilterPosition.ANY;

				// Each triple-pattern part sets the current position for the IRIs and literals
				// below it and resets it to ANY on exit, so terms outside triple patterns, such as
				// those in filters, are checked at ANY.
				@Override
				public Object visit(ASTTriplesSameSubjectPath node, Object data) throws VisitorException {
					mPos= FilterPosition.SUBJECT;
					try {
						return super.visit(node, data);
					}
					finally {
						mPos= FilterPosition.ANY;
					}
				}

				@Override
				public Object visit(ASTPropertyList node, Object data) throws VisitorException {
					mPos= FilterPosition.PREDICATE;
					try {
						return super.visit(node, data);
					}
					finally {
						mPos= FilterPosition.ANY;
					}
				}

				@Override
				public Object visit(ASTPropertyListPath node, Object data) throws VisitorException {
					mPos= FilterPosition.PREDICATE;
					try {
						return super.visit(node, data);
					}
					finally {
						mPos= FilterPosition.ANY;
					}
				}

				@Override
				public Object visit(ASTObjectList node, Object data) throws VisitorException {
					mPos= FilterPosition.OBJECT;
					try {
						return super.visit(node, data);
					}
					finally {
						mPos= FilterPosition.ANY;
					}
				}

				@Override
				public Object visit(ASTVar node, Object data) throws VisitorException {
					node.setName(obfuscateVarName(node.getName()));
					return node.childrenAccept(this, data);
				}

				@Override
				public Object visit(ASTQName node, Object data) throws VisitorException {
					// Prefixed names are expanded to full IRIs first so the filters see the same
					// string as they would for data, then the node is replaced by a full IRI node
					// holding the result.
					IRI uri= Values.iri(aPrefixes.uri(node.getValue()));
					String aObf= obfuscateValue(uri, mPos).toString();

					ASTIRI iri= new ASTIRI(0);
					iri.setValue(aObf);
					node.jjtReplaceWith(iri);
					return node.childrenAccept(this, data);
				}

				@Override
				public Object visit(ASTIRI node, Object data) throws VisitorException {
					IRI uri= Values.iri(node.getValue());
					node.setValue(obfuscateValue(uri, mPos).toString());
					return node.childrenAccept(this, data);
				}

				@Override
				public Object visit(ASTRDFLiteral node, Object data) throws VisitorException {
					String label= node.getLabel().getValue();
					String lang= node.getLang();
					ASTIRI datatypeNode= node.getDatatype();

					Literal literal;

					if (datatypeNode != null) {
						IRI datatype;
						try {
							datatype= Values.iri(datatypeNode.getValue());
						}
						catch (IllegalArgumentException e) {
							throw new VisitorException(e.getMessage());
						}
						literal= Values.literal(label, datatype);
					}
					else if (lang != null) {
						literal= Values.literal(label, lang);
					}
					else {
						literal= Values.literal(label);
					}

					// The literal follows the same datatype and filter rules as in data; only the
					// label is written back, and this visit does not descend into child nodes.
					literal= obfuscateValue(literal, mPos);
					node.getLabel().setValue(literal.label());

					return literal;
				}

				// Variables are renamed x0, x1 and so on in first-seen order, reusing the name on
				// repeats, e.g. ?p ?n ?p become x0 x1 x0; the mapping lasts for one call.
				private String obfuscateVarName(String theVar) {
					String aName= mVars.get(theVar);
					if (aName == null) {
						aName= "x" + mVars.size();
						mVars.put(theVar, aName);
					}

					return aName;
				}

			}, null);

			// The tree was changed in place, so rendering it gives the rewritten text.
			return new ASTSPARQLRenderer().render(aQC);
		}
		catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
