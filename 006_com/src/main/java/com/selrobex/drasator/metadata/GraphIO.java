/*
 * Converts Java values to and from RDF values inside a Graph, with one converter per Java class
 * held in static maps. A static block fills TYPES with typed-literal converters for boxed
 * primitives, String, DateTime and Duration, plus converters for URI and Namespace. forClass looks
 * converters up there and adds one for an enum class on first request. forList and forSet wrap a
 * TYPES entry in a collection converter cached in LISTS or SETS. That converter writes each
 * element as an rdf:value statement on a fresh blank node and reads the elements back from that
 * node.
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
 * @param <T>
 *          the type of value which will be mapped from an RDF graph.
 */
public abstract class GraphIO<T> {

	/**
	 * Element converters keyed by Java class, filled by the static block and extended by forClass
	 * for enums.
	 */
	private static final Map<Class<?>, GraphIO<?>> TYPES = Maps.newHashMap();
	/**
	 * List and set converters keyed by element class, created on first request by forCollection so
	 * that repeated calls return the same instance.
	 */
	private static final Map<Class<?>, GraphIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> SETS = Maps.newHashMap();


	/**
	 * Returns the RDF value for theValue; converters that need more than one node, such as
	 * collections, add extra statements to theGraph and return the node that links them.
	 */
	public abstract Value write(T theValue, Graph theGraph);

	/**
	 * Inverse of write: builds the Java value from theValue and follows statements in theGraph
	 * when theValue is a node rather than a literal.
	 */
	public abstract T read(Value theValue, Graph theGraph);


	/**
	 * Stores values as literals tagged with a fixed XSD datatype and parses them with the TextIO
	 * for the class; read uses only the lexical form and ignores the literal's datatype.
	 */
	private static class TypedLiteralIO<T> extends GraphIO<T> {

		private final URI mDatatype;

		private final TextIO<T> mBaseIO;

		private TypedLiteralIO(URI theDatatype, Class<T> theClass) {
			mDatatype = theDatatype;
			mBaseIO = TextIO.forClass(theClass);
		}

		@Override
		public T read(Value theValue, Graph theGraph) {
			return mBaseIO.read(theValue.stringValue());
		}

		@Override
		public Value write(T theValue, Graph theGraph) {
			// The lexical form is the value's toString, so Integer 42 becomes "42" typed xsd:int.
			return Values.literal(theValue.toString(), mDatatype);
		}
	}


	/**
	 * URIs are already RDF values, so both directions pass them through; read throws
	 * ClassCastException for a literal or a blank node.
	 */
	private static class UriIO extends GraphIO<URI> {

		@Override
		public URI read(Value theValue, Graph theGraph) {
			return (URI) theValue;
		}

		@Override
		public Value write(URI theValue, Graph theGraph) {
			return theValue;
		}
	}


	private static class NamespaceIO extends GraphIO<Namespace> {

		@Override
		public Namespace read(Value theValue, Graph theGraph) {
			// A namespace is one literal: the prefix is its label and the namespace name is its
			// datatype URI. A value that is not a literal throws ClassCastException.
			Literal aLiteral = (Literal) theValue;
			String aPrefix = aLiteral.getLabel();
			String aNamespace = aLiteral.getDatatype().toString();
			return Values.namespace(aPrefix, aNamespace);
		}

		@Override
		public Value write(Namespace theValue, Graph theGraph) {
			return Values.literal(theValue.getPrefix(), Values.uri(theValue.getName()));
		}
	}


	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {

		private final Class<T> mEnumType;

		private EnumIO(Class<T> theEnumType) {
			mEnumType = theEnumType;
		}

		@Override
		public T read(Value theValue, Graph theGraph) {
			String theName = theValue.stringValue();
			// Matching ignores case, so "red", "RED" and "Red" all read as a constant named RED;
			// the first match in declaration order wins, and no match throws
			// IllegalArgumentException.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(theName)) {
					return aEnumConstant;
				}
			}
			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}

		@Override
		public Value write(T theValue, Graph theGraph) {
			return Values.literal(theValue.name());
		}
	}


	private static class CollectionIO<T> extends GraphIO<Collection<T>> {

		private final GraphIO<T> mBaseIO;

		private final boolean mOrdered;

		private CollectionIO(GraphIO<T> theBaseIO, boolean theOrdered) {
			mBaseIO = theBaseIO;
			mOrdered = theOrdered;
		}

		@Override
		public Collection<T> read(Value theValue, Graph theGraph) {
			// Ordered converters build an ImmutableList in the order the graph returns the
			// statements; the others build an ImmutableSet, which drops duplicate elements.
			ImmutableCollection.Builder<T> aBuilder = mOrdered ? ImmutableList.<T>builder() : ImmutableSet.<T>builder();
			// theValue must be a Resource, such as the node that write returned; a node with no
			// rdf:value statements yields an empty collection.
			Iterator<Statement> i = Graphs.filter(theGraph, (Resource) theValue, RDF.VALUE, null).iterator();
			while (i.hasNext()) {
				Value aElement = i.next().getObject();
				aBuilder.add(mBaseIO.read(aElement, theGraph));
			}
			return aBuilder.build();
		}

		@Override
		public Value write(Collection<T> theValues, Graph theGraph) {
			// Each call creates a new blank node, so writing the same collection twice gives two
			// separate nodes. The element statements go into theGraph before the node is returned.
			Resource theResult = Values.bnode();
			for (T theValue : theValues) {
				theGraph.add(theResult, RDF.VALUE, mBaseIO.write(theValue, theGraph));
			}
			return theResult;
		}
	}

	private static <T> void addTypedLiteralIO(Class<T> theClass, URI theDatatype) {
		TYPES.put(theClass, new TypedLiteralIO<T>(theDatatype, theClass));
	}

	/**
	 * Returns null for a class that has no registered converter and is not an enum.
	 */
	public static <T> GraphIO<T> forClass(Class<T> theClass) {
		GraphIO<T> aResult = (GraphIO<T>) TYPES.get(theClass);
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
		Map<Class<?>, GraphIO<Collection<?>>> ioMap = isList ? LISTS : SETS;
		GraphIO<Collection<T>> aResult = (GraphIO) ioMap.get(theClass);
		if (aResult == null) {
			// The element converter comes straight from TYPES, so for an enum element type it is
			// present only once forClass has registered that enum.
			GraphIO<T> aBaseIO = (GraphIO<T>) TYPES.get(theClass);
			aResult = new CollectionIO<T>(aBaseIO, isList);
			ioMap.put(theClass, (GraphIO) aResult);
		}
		return aResult;
	}

	static {
		// Each mapping fixes the XSD datatype written on literals for that Java type.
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
}
