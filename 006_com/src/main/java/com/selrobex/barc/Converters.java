/*
 * Has three static-only nested classes: ToSNARL turns Sesame values into BARC messages, Stark
 * converts between the stark API and the BARC full form, and ToSesame turns BARC messages back
 * into Sesame values. The full form carries each value as text with its kind and its language or
 * datatype. The compressed form replaces namespaces and language tags with integer ids from a
 * BiMap that encoding grows as it goes. That mapping must reach the reader, through
 * buildDictionary, before the ids can be looked up. Null values become the NULL or CNULL markers,
 * and these decode back to null.
 */
package com.selrobex.barc;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Converts RDF values, statements, graphs and solutions between their Sesame form and their BARC (protobuf) form,
 * in full form ({@link BARC.Resource}: values as text) or compressed form ({@link BARC.CompressedValue}: namespaces
 * and language tags replaced by ids of a dictionary that is sent with them).
 */
public final class Converters {

	private Converters() {
		throw new AssertionError();
	}

	/**
	 * From Sesame to BARC.
	 */
	public static final class ToSNARL {

		/**
		 * An absent value, e.g. an unbound variable of a solution.
		 */
		public static final BARC.Resource VALUE_NULL = BARC.Resource.newBuilder().setType(BARC.Resource.Type.NULL).build();

		/**
		 * The compressed counterpart of VALUE_NULL; ToSesame decodes it to null, which is how
		 * unbound or absent values survive compression.
		 */
		public static final BARC.CompressedValue CVALUE_NULL = BARC.CompressedValue.newBuilder().setType(BARC.CValueType.CNULL).build();

		private ToSNARL() {
			throw new AssertionError();
		}

		/**
		 * The full form of the value; null gives {@link #VALUE_NULL}.
		 */
		public static BARC.Resource toValue(final Value theValue) {
			if (theValue == null) {
				return VALUE_NULL;
			}

			// stringValue gives the IRI text, the blank node id or the literal's label; the kind
			// and any tag or datatype are recorded separately below.
			final BARC.Resource.Builder aBuilder = BARC.Resource.newBuilder().setValue(theValue.stringValue());

			if (theValue instanceof URI) {
				aBuilder.setType(BARC.Resource.Type.URI);
			}
			else if (theValue instanceof BNode) {
				aBuilder.setType(BARC.Resource.Type.BNODE);
			}
			else if (theValue instanceof Literal) {
				final Literal aLiteral = (Literal) theValue;
				aBuilder.setType(BARC.Resource.Type.LITERAL);

				// A language tag takes precedence: a tagged literal is written with its tag and
				// never with its datatype.
				if (aLiteral.getLanguage().isPresent()) {
					aBuilder.setLanguage(aLiteral.getLanguage().get());
				}
				else if (aLiteral.getDatatype() != null && !XMLSchema.STRING.equals(aLiteral.getDatatype())) {
					aBuilder.setDatatype(aLiteral.getDatatype().stringValue());
				}
			}
			else {
				// Any Value that is not an IRI, blank node or literal is refused rather than sent
				// with no kind.
				throw new IllegalArgumentException("Not an RDF value: " + theValue);
			}

			return aBuilder.build();
		}

		/**
		 * Delegates to the value form; a null resource gives VALUE_NULL.
		 */
		public static BARC.Resource toResource(final Resource theResource) {
			return toValue(theResource);
		}

		public static BARC.Statement toStatement(final Statement theStatement) {
			final BARC.Statement.Builder aBuilder = BARC.Statement.newBuilder()
			                                                      .setSubject(toValue(theStatement.getSubject()))
			                                                      .setPredicate(toValue(theStatement.getPredicate()))
			                                                      .setObject(toValue(theStatement.getObject()));
			// Only a null context is omitted here; unlike the Stark version, no default-graph test
			// is made.
			if (theStatement.getContext() != null) {
				aBuilder.setContext(toValue(theStatement.getContext()));
			}
			return aBuilder.build();
		}

		/**
		 * Statements are added in the iterable's order, and no duplicates are removed.
		 */
		public static BARC.Graph toGraph(final Iterable<? extends Statement> theStatements) {
			final BARC.Graph.Builder aBuilder = BARC.Graph.newBuilder();
			for (Statement aStatement : theStatements) {
				aBuilder.addStatements(toStatement(aStatement));
			}
			return aBuilder.build();
		}

		/**
		 * The compressed form of the value: namespaces (of IRIs and datatypes) and language tags become their ids
		 * in {@code theDictionary}, where new ones are added with the next id (from 1). Null gives
		 * {@link #CVALUE_NULL}.
		 */
		public static BARC.CompressedValue toValue(final Value theValue, final BiMap<String, Integer> theDictionary) {
			if (theValue == null) {
				return CVALUE_NULL;
			}

			final BARC.CompressedValue.Builder aBuilder = BARC.CompressedValue.newBuilder();

			if (theValue instanceof URI) {
				final URI aURI = (URI) theValue;
				aBuilder.setType(BARC.CValueType.QNAME)
				        .setValue(BARC.QName.newBuilder()
				                            .setNsid(id(aURI.getNamespace(), theDictionary))
				                            .setName(aURI.getLocalName())
				                            .build().toByteString());
			}
			else if (theValue instanceof BNode) {
				// Blank node ids are sent as plain text; nothing about them is put in the
				// dictionary.
				aBuilder.setType(BARC.CValueType.BNODE)
				        .setValue(BARC.BNodeOrLiteral.newBuilder().setValue(theValue.stringValue()).build().toByteString());
			}
			else if (theValue instanceof Literal) {
				final Literal aLiteral = (Literal) theValue;

				// The same precedence as the full form applies: language first, then a datatype
				// other than xsd:string, then untyped.
				if (aLiteral.getLanguage().isPresent()) {
					aBuilder.setType(BARC.CValueType.LANG_LITERAL)
					        .setValue(BARC.LangLiteral.newBuilder()
					                                  .setLang(id(aLiteral.getLanguage().get(), theDictionary))
					                                  .setValue(aLiteral.getLabel())
					                                  .build().toByteString());
				}
				else if (aLiteral.getDatatype() != null && !XMLSchema.STRING.equals(aLiteral.getDatatype())) {
					aBuilder.setType(BARC.CValueType.TYPED_LITERAL)
					        .setValue(BARC.TypedLiteral.newBuilder()
					                                   .setNsid(id(aLiteral.getDatatype().getNamespace(), theDictionary))
					                                   .setName(aLiteral.getDatatype().getLocalName())
					                                   .setValue(aLiteral.getLabel())
					                                   .build().toByteString());
				}
				else {
					// Plain literals and those typed xsd:string both land here, with only their
					// label.
					aBuilder.setType(BARC.CValueType.UNTYPED_LITERAL)
					        .setValue(BARC.BNodeOrLiteral.newBuilder().setValue(aLiteral.getLabel()).build().toByteString());
				}
			}
			else {
				throw new IllegalArgumentException("Not an RDF value: " + theValue);
			}

			return aBuilder.build();
		}

		/**
		 * Namespaces and language tags share one id space. The next id is size plus one, which
		 * stays unique only while the dictionary holds exactly the ids 1 to size. A BiMap refuses
		 * a put whose id is already bound to a different token.
		 */
		private static int id(final String theToken, final BiMap<String, Integer> theDictionary) {
			Integer aId = theDictionary.get(theToken);
			if (aId == null) {
				aId = theDictionary.size() + 1;
				theDictionary.put(theToken, aId);
			}
			return aId;
		}

		public static BARC.CompressedStatement toStatement(final Statement theStatement, final BiMap<String, Integer> theDictionary) {
			final BARC.CompressedStatement.Builder aBuilder = BARC.CompressedStatement.newBuilder()
			                                                                          .setSubject(toValue(theStatement.getSubject(), theDictionary))
			                                                                          .setPredicate(toValue(theStatement.getPredicate(), theDictionary))
			                                                                          .setObject(toValue(theStatement.getObject(), theDictionary));
			if (theStatement.getContext() != null) {
				// The context shares the same dictionary, so its namespace may reuse an id
				// assigned while encoding the subject.
				aBuilder.setContext(toValue(theStatement.getContext(), theDictionary));
			}
			return aBuilder.build();
		}

		/**
		 * The dictionary message of ids to namespaces and language tags.
		 */
		public static BARC.Dictionary buildDictionary(final Map<Integer, String> theDictionary) {
			// This takes ids to tokens, the inverse direction of the BiMap that toValue fills, and
			// writes one mapping per entry in the map's iteration order.
			final BARC.Dictionary.Builder aBuilder = BARC.Dictionary.newBuilder();
			for (Map.Entry<Integer, String> aEntry : theDictionary.entrySet()) {
				aBuilder.addMappings(Core.IntStringMapEntry.newBuilder().setKey(aEntry.getKey()).setValue(aEntry.getValue()));
			}
			return aBuilder.build();
		}

		public static BARC.BindingSet toBindingSet(final BindingSet theBindings) {
			final BARC.BindingSet.Builder aBuilder = BARC.BindingSet.newBuilder();
			// A null binding set gives an empty message rather than failing.
			if (theBindings != null) {
				for (Binding aBinding : theBindings) {
					// Bindings use the full form; no dictionary is involved.
					aBuilder.addBindings(BARC.Binding.newBuilder().setName(aBinding.getName()).setValue(toValue(aBinding.getValue())));
				}
			}
			return aBuilder.build();
		}

		public static List<BARC.BindingSet> toBindingSets(final Iterable<? extends BindingSet> theBindingSets) {
			final List<BARC.BindingSet> aResult = new ArrayList<>();
			for (BindingSet aBindings : theBindingSets) {
				aResult.add(toBindingSet(aBindings));
			}
			return aResult;
		}

		/**
		 * The reference to a file the server reads itself: its path, the MIME type of its RDF format, its
		 * compression (if any, by name: GZIP, BZIP2, ZIP) and the named graph its data goes to.
		 */
		public static BARC.RDFFileReference toFileReference(final RDFFileReference theReference) {
			// The path is made absolute, so the name does not depend on this process's working
			// directory. The format is the MIME type of the base format, with compression sent in
			// a separate field.
			final BARC.RDFFileReference.Builder aBuilder = BARC.RDFFileReference.newBuilder()
			                                                                    .setName(theReference.get().toAbsolutePath().toString())
			                                                                    .setFormat(RDFFormats.baseFormat(theReference.format()).defaultMimeType());

			final FileFormat.Compression aCompression = RDFFormats.compressionOf(theReference.format());
			// A null or NONE compression leaves the field unset, so the reader sees no
			// compression.
			if (aCompression != null && aCompression != FileFormat.Compression.NONE) {
				aBuilder.setCompression(aCompression.name());
			}
			// The default graph is sent as no context, matching Stark.toStatement.
			if (theReference.getContext() != null && !Values.isDefaultGraph(theReference.getContext())) {
				// The context is a stark value, so it goes through the Stark conversion rather
				// than the Sesame one.
				aBuilder.setContext(Stark.toValue(theReference.getContext()));
			}
			return aBuilder.build();
		}
	}

	/**
	 * Between the product's RDF API ({@code com.drasator.stark}) and BARC, in full form; a statement in the default
	 * graph has no context.
	 */
	public static final class Stark {

		private Stark() {
			throw new AssertionError();
		}

		/**
		 * The full form of the value; null gives {@link ToSNARL#VALUE_NULL}.
		 */
		public static BARC.Resource toValue(final com.drasator.stark.Value theValue) {
			if (theValue == null) {
				return ToSNARL.VALUE_NULL;
			}

			// Value.lex gives the text form; as in the Sesame version, the kind and any tag or
			// datatype are set separately.
			final BARC.Resource.Builder aBuilder = BARC.Resource.newBuilder().setValue(com.drasator.stark.Value.lex(theValue));

			if (theValue instanceof com.drasator.stark.IRI) {
				aBuilder.setType(BARC.Resource.Type.URI);
			}
			else if (theValue instanceof com.drasator.stark.BNode) {
				aBuilder.setType(BARC.Resource.Type.BNODE);
			}
			else if (theValue instanceof com.drasator.stark.Literal) {
				final com.drasator.stark.Literal aLiteral = (com.drasator.stark.Literal) theValue;
				aBuilder.setType(BARC.Resource.Type.LITERAL);

				if (aLiteral.lang().isPresent()) {
					aBuilder.setLanguage(aLiteral.lang().get());
				}
				else if (aLiteral.datatypeIRI() != null && !XMLSchema.STRING.stringValue().equals(aLiteral.datatypeIRI().toString())) {
					aBuilder.setDatatype(aLiteral.datatypeIRI().toString());
				}
			}
			else {
				throw new IllegalArgumentException("Not an RDF value: " + theValue);
			}

			return aBuilder.build();
		}

		public static BARC.Statement toStatement(final com.drasator.stark.Statement theStatement) {
			final BARC.Statement.Builder aBuilder = BARC.Statement.newBuilder()
			                                                      .setSubject(toValue(theStatement.subject()))
			                                                      .setPredicate(toValue(theStatement.predicate()))
			                                                      .setObject(toValue(theStatement.object()));
			// A default-graph context is dropped, so reading the message back gives a statement
			// without a context, which fromStatement places in the default graph.
			if (theStatement.context() != null && !Values.isDefaultGraph(theStatement.context())) {
				aBuilder.setContext(toValue(theStatement.context()));
			}
			return aBuilder.build();
		}

		/**
		 * The value of the full form; {@link ToSNARL#VALUE_NULL} gives null.
		 */
		public static com.drasator.stark.Value fromValue(final BARC.Resource theValue) {
			// Mirrors ToSesame.toValue but builds stark values. A literal with neither a language
			// nor a datatype is built untyped, which includes those that were typed xsd:string.
			switch (theValue.getType()) {
				case NULL:
					return null;
				case URI:
					return Values.iri(theValue.getValue());
				case BNODE:
					return Values.bnode(theValue.getValue());
				case LITERAL:
					if (theValue.hasLanguage()) {
						return Values.literal(theValue.getValue(), theValue.getLanguage());
					}
					else if (theValue.hasDatatype()) {
						return Values.literal(theValue.getValue(), Values.iri(theValue.getDatatype()));
					}
					return Values.literal(theValue.getValue());
				default:
					throw new IllegalArgumentException("Unknown value type: " + theValue.getType());
			}
		}

		/**
		 * The statement; without a context it is in the default graph.
		 */
		public static com.drasator.stark.Statement fromStatement(final BARC.Statement theStatement) {
			// The casts assume a resource subject and an IRI predicate; a literal subject throws
			// ClassCastException, and a NULL subject passes through as null.
			return statement((com.drasator.stark.Resource) fromValue(theStatement.getSubject()),
			                 (com.drasator.stark.IRI) fromValue(theStatement.getPredicate()),
			                 fromValue(theStatement.getObject()),
			                 theStatement.hasContext() ? (com.drasator.stark.Resource) fromValue(theStatement.getContext()) : null);
		}

		private static com.drasator.stark.Statement statement(final com.drasator.stark.Resource theSubject, final com.drasator.stark.IRI thePredicate,
		                                                      final com.drasator.stark.Value theObject, final com.drasator.stark.Resource theContext) {
			// A null context picks the three-argument form, which puts the statement in the
			// default graph.
			return theContext == null
			       ? Values.statement(theSubject, thePredicate, theObject)
			       : Values.statement(theSubject, thePredicate, theObject, theContext);
		}

		/**
		 * The statement of the compressed form, whose ids are looked up in the dictionary.
		 */
		public static com.drasator.stark.Statement fromStatement(final BARC.CompressedStatement theStatement, final Map<Integer, String> theDictionary) {
			// The compressed form is read through Sesame first, and each value is then re-encoded
			// to the full form and decoded as a stark value, so every value is converted twice.
			final Statement aStatement = ToSesame.toStatement(theStatement, theDictionary);
			return statement((com.drasator.stark.Resource) fromSesame(aStatement.getSubject()),
			                 (com.drasator.stark.IRI) fromSesame(aStatement.getPredicate()),
			                 fromSesame(aStatement.getObject()),
			                 aStatement.getContext() == null ? null : (com.drasator.stark.Resource) fromSesame(aStatement.getContext()));
		}

		private static com.drasator.stark.Value fromSesame(final Value theValue) {
			// A null Sesame value becomes VALUE_NULL and then null again.
			return fromValue(ToSNARL.toValue(theValue));
		}
	}

	/**
	 * From BARC to Sesame.
	 */
	public static final class ToSesame {

		private static final ValueFactory FACTORY = SimpleValueFactory.getInstance();

		private ToSesame() {
			throw new AssertionError();
		}

		/**
		 * The value of the full form; {@link ToSNARL#VALUE_NULL} gives null.
		 */
		public static Value toValue(final BARC.Resource theValue) {
			switch (theValue.getType()) {
				case NULL:
					return null;
				case URI:
					return FACTORY.createIRI(theValue.getValue());
				case BNODE:
					return FACTORY.createBNode(theValue.getValue());
				case LITERAL:
					if (theValue.hasLanguage()) {
						return FACTORY.createLiteral(theValue.getValue(), theValue.getLanguage());
					}
					else if (theValue.hasDatatype()) {
						return FACTORY.createLiteral(theValue.getValue(), FACTORY.createIRI(theValue.getDatatype()));
					}
					return FACTORY.createLiteral(theValue.getValue());
				default:
					throw new IllegalArgumentException("Unknown value type: " + theValue.getType());
			}
		}

		public static Resource toResource(final BARC.Resource theValue) {
			final Value aValue = toValue(theValue);
			// A NULL marker passes through as null; only a non-resource value such as a literal is
			// refused.
			if (aValue != null && !(aValue instanceof Resource)) {
				throw new IllegalArgumentException("Not a resource: " + aValue);
			}
			return (Resource) aValue;
		}

		public static Statement toStatement(final BARC.Statement theStatement) {
			final Resource aSubject = toResource(theStatement.getSubject());
			final IRI aPredicate = (IRI) toValue(theStatement.getPredicate());
			final Value aObject = toValue(theStatement.getObject());

			// A context that decodes to null, from the NULL marker, is treated as no context and
			// gives a statement without one.
			return theStatement.hasContext() && toResource(theStatement.getContext()) != null
			       ? FACTORY.createStatement(aSubject, aPredicate, aObject, toResource(theStatement.getContext()))
			       : FACTORY.createStatement(aSubject, aPredicate, aObject);
		}

		public static Function<BARC.Statement, Statement> toStatementFunction() {
			// A Guava Function, for lazy transforms such as Iterables.transform.
			return ToSesame::toStatement;
		}

		public static Model toGraph(final BARC.Graph theGraph) {
			final Model aModel = new LinkedHashModel();
			for (BARC.Statement aStatement : theGraph.getStatementsList()) {
				// A LinkedHashModel keeps insertion order; a statement that repeats one already
				// added is not stored twice.
				aModel.add(toStatement(aStatement));
			}
			return aModel;
		}

		/**
		 * The value of the compressed form, whose ids are looked up in the dictionary; {@link ToSNARL#CVALUE_NULL}
		 * gives null.
		 */
		public static Value toValue(final BARC.CompressedValue theValue, final Map<Integer, String> theDictionary) {
			// The cast to IntFunction selects the private overload; Map.get boxes each id, and a
			// missing id gives null, which lookup rejects.
			return toValue(theValue, (IntFunction<String>) theDictionary::get);
		}

		public static Value toValue(final BARC.CompressedValue theValue, final IntObjectMap<String> theDictionary) {
			// This overload reads the id from an hppc primitive map without boxing it.
			return toValue(theValue, (IntFunction<String>) theDictionary::get);
		}

		private static Value toValue(final BARC.CompressedValue theValue, final IntFunction<String> theDictionary) {
			try {
				switch (theValue.getType()) {
					case CNULL:
						return null;
					case QNAME: {
						// The value bytes are parsed according to the declared kind; bytes that do
						// not parse end in the IllegalArgumentException below.
						final BARC.QName aName = BARC.QName.parseFrom(theValue.getValue());
						// The namespace and the local name are joined back into one IRI, reversing
						// the split made by ToSNARL.
						return FACTORY.createIRI(lookup(aName.getNsid(), theDictionary), aName.getName());
					}
					case BNODE:
						return FACTORY.createBNode(BARC.BNodeOrLiteral.parseFrom(theValue.getValue()).getValue());
					case UNTYPED_LITERAL:
						return FACTORY.createLiteral(BARC.BNodeOrLiteral.parseFrom(theValue.getValue()).getValue());
					case LANG_LITERAL: {
						final BARC.LangLiteral aLiteral = BARC.LangLiteral.parseFrom(theValue.getValue());
						return FACTORY.createLiteral(aLiteral.getValue(), lookup(aLiteral.getLang(), theDictionary));
					}
					case TYPED_LITERAL: {
						final BARC.TypedLiteral aLiteral = BARC.TypedLiteral.parseFrom(theValue.getValue());
						return FACTORY.createLiteral(aLiteral.getValue(),
						                             FACTORY.createIRI(lookup(aLiteral.getNsid(), theDictionary), aLiteral.getName()));
					}
					default:
						throw new IllegalArgumentException("Unknown value type: " + theValue.getType());
				}
			}
			catch (InvalidProtocolBufferException e) {
				throw new IllegalArgumentException("Malformed compressed value", e);
			}
		}

		private static String lookup(final int theId, final IntFunction<String> theDictionary) {
			final String aToken = theDictionary.apply(theId);
			// An unknown id fails here, so no IRI or tag is ever built from a null token.
			if (aToken == null) {
				throw new IllegalArgumentException("Id not in the dictionary: " + theId);
			}
			return aToken;
		}

		public static Statement toStatement(final BARC.CompressedStatement theStatement, final Map<Integer, String> theDictionary) {
			// The casts assume a resource subject and an IRI predicate; a CNULL subject or
			// predicate passes through as null.
			final Resource aSubject = (Resource) toValue(theStatement.getSubject(), theDictionary);
			final IRI aPredicate = (IRI) toValue(theStatement.getPredicate(), theDictionary);
			final Value aObject = toValue(theStatement.getObject(), theDictionary);
			// A CNULL context decodes to null and so gives a statement without a context.
			final Resource aContext = theStatement.hasContext() ? (Resource) toValue(theStatement.getContext(), theDictionary) : null;

			return aContext != null
			       ? FACTORY.createStatement(aSubject, aPredicate, aObject, aContext)
			       : FACTORY.createStatement(aSubject, aPredicate, aObject);
		}

		public static Function<BARC.CompressedStatement, Statement> toStatementFunction(final Map<Integer, String> theDictionary) {
			return theStatement -> toStatement(theStatement, theDictionary);
		}

		public static Model toGraph(final BARC.CompressedGraph theGraph, final Map<Integer, String> theDictionary) {
			final Model aModel = new LinkedHashModel();
			for (BARC.CompressedStatement aStatement : theGraph.getStatementsList()) {
				aModel.add(toStatement(aStatement, theDictionary));
			}
			return aModel;
		}

		/**
		 * The solution whose values are given in the order of the variables; unbound variables are left out.
		 */
		public static BindingSet toBindingSet(final List<String> theVariables, final BARC.LiteBindingSet theBindings) {
			final MapBindingSet aResult = new MapBindingSet(theVariables.size());
			// Values are matched to variables by position, and the loop stops at the shorter of
			// the two lists. With variables s, p, o and two values, o stays unbound; extra values
			// are ignored.
			for (int i = 0; i < theVariables.size() && i < theBindings.getBindingsCount(); i++) {
				final Value aValue = toValue(theBindings.getBindings(i));
				// NULL markers hold a position without binding a variable, so each later value
				// still lines up with its variable.
				if (aValue != null) {
					aResult.addBinding(theVariables.get(i), aValue);
				}
			}
			return aResult;
		}

		public static BindingSet toBindingSet(final List<String> theVariables, final Map<Integer, String> theDictionary, final BARC.CompressedBindingSet theBindings) {
			final MapBindingSet aResult = new MapBindingSet(theVariables.size());
			// The same positional rule as the full form applies, with values looked up in the
			// dictionary.
			for (int i = 0; i < theVariables.size() && i < theBindings.getBindingsCount(); i++) {
				final Value aValue = toValue(theBindings.getBindings(i), theDictionary);
				if (aValue != null) {
					aResult.addBinding(theVariables.get(i), aValue);
				}
			}
			return aResult;
		}

		public static BindingSet toBindingSet(final BARC.BindingSet theBindings) {
			final MapBindingSet aResult = new MapBindingSet(theBindings.getBindingsCount());
			for (BARC.Binding aBinding : theBindings.getBindingsList()) {
				// Here each binding carries its own name, so order does not matter, and NULL
				// values are skipped.
				final Value aValue = toValue(aBinding.getValue());
				if (aValue != null) {
					aResult.addBinding(aBinding.getName(), aValue);
				}
			}
			return aResult;
		}

		public static List<BindingSet> toBindingSets(final Collection<BARC.BindingSet> theBindingSets) {
			// Iterables.transform is lazy; copying into a new list converts every binding set
			// immediately.
			return Lists.newArrayList(Iterables.transform(theBindingSets, ToSesame::toBindingSet));
		}

		public static Function<BARC.LiteBindingSet, BindingSet> toBindingSetFunction(final List<String> theVariables) {
			return theBindings -> toBindingSet(theVariables, theBindings);
		}

		public static Function<BARC.CompressedBindingSet, BindingSet> toBindingSetFunction(final List<String> theVariables, final Map<Integer, String> theDictionary) {
			return theBindings -> toBindingSet(theVariables, theDictionary, theBindings);
		}

		/**
		 * The IRIs of the given strings; no strings give {@code theDefault} alone (e.g. all graphs).
		 */
		@SuppressWarnings("unchecked")
		public static <T extends URI> List<T> toURIs(final Collection<String> theURIs, final URI theDefault) {
			// The unchecked cast trusts the caller's T; the factory creates IRIs, so any other T
			// can fail at the caller's first use.
			final List<T> aResult = new ArrayList<>();
			for (String aURI : theURIs) {
				aResult.add((T) FACTORY.createIRI(aURI));
			}
			// The default is added only when no strings were given; a null default then gives an
			// empty list.
			if (aResult.isEmpty() && theDefault != null) {
				aResult.add((T) theDefault);
			}
			return aResult;
		}
	}
}
