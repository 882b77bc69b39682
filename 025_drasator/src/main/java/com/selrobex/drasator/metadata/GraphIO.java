/*
 * Converts Java values to and from RDF graph nodes, picking a converter by Java class from three
 * static caches. Scalar converters for the boxed primitives, String, DateTime, Duration, URI and
 * Namespace are registered when the class loads, and forClass creates and caches an enum converter
 * the first time one is requested. forList and forSet wrap the element converter in a collection
 * converter, cached separately per element class for ordered and unordered use. A collection is
 * written as a new blank node with one rdf:value statement per element, and read back by filtering
 * the graph for those statements.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.model.Values;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Class for reading/writing RDF as specified by metadata being stored inside a graph.
 * </p>
 */
public abstract class GraphIO<T> {

	/**
	 * Lookups match the exact class, so a subclass of a registered class finds no entry here.
	 */
	private static final Map<Class<?>, GraphIO<?>> TYPES = Maps.newHashMap();
	/**
	 * Lists and sets use separate maps because one element class needs both an ordered and an
	 * unordered converter, keyed by the element class.
	 */
	private static final Map<Class<?>, GraphIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> SETS = Maps.newHashMap();
	
	static {
		addTypedLiteralIO(Boolean.class, XMLSchema.BOOLEAN);
		addTypedLiteralIO(Byte.class, XMLSchema.BYTE);
		addTypedLiteralIO(Short.class, XMLSchema.SHORT);
		addTypedLiteralIO(Integer.class, XMLSchema.INT);
		addTypedLiteralIO(Long.class, XMLSchema.LONG);
		addTypedLiteralIO(Float.class, XMLSchema.FLOAT);
		addTypedLiteralIO(Double.class, XMLSchema.DOUBLE);
		addTypedLiteralIO(String.class, XMLSchema.STRING);
		addTypedLiteralIO(DateTime.class, XMLSchema.DATETIME);
		addTypedLiteralIO(Duration.class, XMLSchema.DURATION);
		TYPES.put(URI.class, new UriIO());
		TYPES.put(Namespace.class, new NamespaceIO());

	}

	/**
	 * The datatype is used only when writing; reading goes through the TextIO for the class.
	 */
	private static <T> void addTypedLiteralIO(Class<T> theClass, URI theDatatype) {
		TYPES.put(theClass, new TypedLiteralIO<T>(theDatatype, theClass));
	}

	/**
	 * Return value to be printed to graph.
	 */
	public abstract Value write(T theValue, Graph theGraph);
	/**
	 * Read value from graph.
	 */
	public abstract T read(Value theValue, Graph theGraph);
	
	private static class TypedLiteralIO<T> extends GraphIO<T> {
		private final URI mDatatype;
		private final TextIO<T> mBaseIO;

		private TypedLiteralIO(URI theDatatype, Class<T> theClass) {
			mDatatype = theDatatype;
			mBaseIO = TextIO.forClass(theClass);
		}

		@Override
		public T read(Value theValue, Graph theGraph) {
			// The literal's datatype is ignored here; only its lexical form is parsed by the
			// class's TextIO.
			return mBaseIO.read(theValue.stringValue());
		}

		@Override
		public Value write(T theValue, Graph theGraph) {
			// The lexical form is toString(), so Integer 42 becomes the literal "42" typed
			// xsd:int.
			return Values.literal(theValue.toString(), mDatatype);
		}
	}

	private static class UriIO extends GraphIO<URI> {
		@Override
		public URI read(Value theValue, Graph theGraph) {
			// A literal or blank node here causes a ClassCastException.
			return (URI) theValue;
		}

		@Override
		public Value write(URI theValue, Graph theGraph) {
			return theValue;
		}
	}

	private static class NamespaceIO extends GraphIO<Namespace> {
		@Override
		public Namespace read( Value theValue, Graph theGraph) {
			// A namespace is packed into one literal: the prefix is the label and the namespace
			// name is stored as the datatype URI, reversing write below.
			Literal aLiteral = (Literal) theValue;
			String aPrefix =  aLiteral.getLabel();
			String aNamespace = aLiteral.getDatatype().toString();
			return Values.namespace(aPrefix, aNamespace);
		}

		@Override
		public Value write(Namespace theValue, Graph theGraph) {
			return Values.literal(theValue.getPrefix(), Values.uri(theValue.getName()));
		}
	}

	/**
	 * Class for handling String <=> Enum(Option) conversion.
	 * <p>
	 * {@code t.name()} is used when converting from {@code Enum} to {@code String}; converting from {@code String}
	 * to {@code Enum} matches the constant names ignoring case.
	 * </p>
	 */
	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {

		/**
		 * The class of the {@link Enum} type
		 */
		private final Class<T> mEnumType;

		private EnumIO(Class<T> mEnum) {
			mEnumType = mEnum;
		}

		@Override
		public T read( Value theValue, Graph theGraph) {
			String theName = theValue.stringValue();
			// Names are compared ignoring case, and the first constant that matches is returned.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(theName)) {
					return aEnumConstant;
				}
			}
			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}

		@Override
		public Value write( T theValue, Graph theGraph) {
			// Written as a plain literal without a datatype; read accepts any case.
			return Values.literal(theValue.name());
		}
	}

	private static class CollectionIO<T> extends GraphIO<Collection<T>> {
		private final GraphIO<T> mBaseIO;
		private final boolean mOrdered;

		private CollectionIO(GraphIO<T> theBaseIO,  boolean theOrdered) {
			mBaseIO = theBaseIO;
			mOrdered = theOrdered;
		}

		@Override
		public Collection<T> read( Value theValue, Graph theGraph) {
			// A list keeps the graph's iteration order and any duplicates, while a set builder
			// drops repeated elements.
			ImmutableCollection.Builder<T> aList = mOrdered
			                                       ? ImmutableList.<T>builder()
			                                       : ImmutableSet.<T>builder();
			// The value must be a resource, such as the blank node made by write, and the null
			// object matches every rdf:value statement of that node.
			Iterator<Statement> i = Graphs.filter(theGraph, (Resource) theValue, RDF.VALUE, null).iterator();			
			while (i.hasNext()) {
				Value aElem = i.next().getObject();
				aList.add(mBaseIO.read(aElem, theGraph));
			}
			return aList.build();
		}

		/**
		 * Writes each element as an rdf:value of a new blank node; the kind of collection is not recorded.
		 */
		@Override
		public Value write( Collection<T> theValues, Graph theGraph) {
			// Each call makes a fresh blank node, so writing the same collection twice yields two
			// unrelated nodes.
			BNode node = Values.bnode();
			for (T theValue : theValues) {
				theGraph.add( (Resource) node, RDF.VALUE, mBaseIO.write(theValue, theGraph));
			}
			return node;
		}
	}

	public static <T> GraphIO<T> forClass(Class<T> theClass) {
		GraphIO<T> aResult = (GraphIO<T>) TYPES.get(theClass);
		// Other unregistered classes leave aResult null, and null is returned.
		if (aResult == null && theClass.isEnum()) {
			aResult = new EnumIO(theClass);
		    TYPES.put(theClass, aResult);
		}
		return aResult;
	}
	
	public static <T> GraphIO<Collection<T>> forList(Class<T> theClass) {
		return forCollection(theClass, true);
	}

	
	public static <T> GraphIO<Collection<T>> forSet(Class<T> theClass) {
		return forCollection(theClass, false);
	}

	private static <T> GraphIO<Collection<T>> forCollection(Class<T> theClass, boolean isList) {
		Map<Class<?>, GraphIO<Collection<?>>> TestIO = isList ? LISTS : SETS;
		// The double cast through raw GraphIO is needed because the maps hold values typed
		// GraphIO<Collection<?>>.
		GraphIO<Collection<T>> aResult = (GraphIO<Collection<T>>) (GraphIO) TestIO.get(theClass);
		if (aResult == null) {
			// For an unregistered non-enum class aBaseIO is null, yet the collection converter is
			// still built and cached; the null is only used once an element is read or written.
			GraphIO<T> aBaseIO = forClass(theClass);
			aResult = new CollectionIO<T>(aBaseIO, isList);
		    TestIO.put(theClass, (GraphIO) aResult);
		}
		return aResult;			
	}
}
