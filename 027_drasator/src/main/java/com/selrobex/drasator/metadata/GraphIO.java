/*
 * Converts option values to and from RDF values, adding to a Graph any statements a value needs.
 * forClass returns a converter from TYPES. Scalars are stored as typed literals parsed through
 * TextIO, URIs are passed through unchanged, namespaces are stored as specially shaped literals,
 * and enums are stored by name. forList and forSet wrap an element converter in CollectionIO,
 * which links each element to a blank node through rdf:value statements. Enum and collection
 * converters are built on first request and cached in TYPES, LISTS and SETS.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.openrdf.Graphs;
import com.selrobex.common.rdf.model.Values;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
 * <p>Reads and writes an option into a RDF graph</p>
 *
 */
public abstract class GraphIO<T> {
	
	/**
	 * Returns the value that stands for theValue; implementations may also add statements to
	 * theGraph that this value points to.
	 */
	public abstract Value write(T theValue, Graph theGraph);

	public abstract T read(Value theValue, Graph theGraph);

	/**
	 * Starts with the classes registered below, and enum classes are added lazily by forClass.
	 */
	private static final Map<Class<?>, GraphIO<?>> TYPES = Maps.newHashMap();

	/**
	 * Collection converters are kept in two caches keyed by element class, one for lists and one
	 * for sets.
	 */
	private static final Map<Class<?>, GraphIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> SETS = Maps.newHashMap();
	
	static {
		//
		// Configure the various types
		//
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
	
	private static <T> void addTypedLiteralIO(final Class<T> theClass, final URI theDatatype) {
		TYPES.put(theClass, new TypedLiteralIO<T>(theDatatype, theClass));
	}

	/**
	 * Writes toString() as a literal with a fixed datatype, e.g. Integer 42 becomes "42" typed
	 * xsd:int; reading ignores the datatype and parses only the label.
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
			return Values.literal(theValue.toString(), mDatatype);
		}		
	}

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
			// Reverses write: the label holds the prefix and the datatype URI holds the namespace
			// name; any value that is not such a Literal fails the cast.
			final Literal aLiteral = (Literal) theValue;
			final String aPrefix = aLiteral.getLabel();
			final String aNamespace = aLiteral.getDatatype().toString();
			
			return Values.namespace(aPrefix, aNamespace);
		}

		@Override
		public Value write(Namespace theValue, Graph theGraph) {
			// Stores the namespace name as the literal's datatype, so one literal carries both
			// parts.
			return Values.literal(theValue.getPrefix(), Values.uri(theValue.getName()));
		}		
		
	}

	/**
	 * Stores an enum constant as a plain literal of its name.
	 */
	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {
		
		private final Class<T> mEnumType;
		
		private EnumIO(Class<T> mEnum) {
			mEnumType = mEnum;
		}
		
		public T read(Value theValue, Graph theGraph) {
			String theName = theValue.stringValue();
			
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				// Matching ignores case, so "disk" reads as a constant named Disk; with no match,
				// an IllegalArgumentException is thrown.
				if (aEnumConstant.name().equalsIgnoreCase(theName)) {
					return aEnumConstant;
				}
			}
			
			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}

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
			// The ordered flag only picks the container, a list or a HashSet; the set drops equal
			// elements.
			final Collection<T> aList = mOrdered ? Lists.<T>newArrayList() : Sets.<T>newHashSet();
			
			// theValue must be the Resource that write returned; every rdf:value object on it
			// becomes one element.
			for (final Iterator<Statement> i = Graphs.filter(theGraph, (Resource)theValue, RDF.VALUE, null).iterator(); i.hasNext(); ) {
				final Value aElem = i.next().getObject();
			
				aList.add(mBaseIO.read(aElem, theGraph));
			}
			
			return aList;
		}

		@Override
		public Value write(Collection<T> theValues, Graph theGraph) {
			// A new blank node is created on each write, so collections written separately never
			// share statements.
			final BNode node = Values.bnode();
			
			for (final T theValue : theValues) {
				theGraph.add(node, RDF.VALUE, mBaseIO.write(theValue, theGraph));
			}
			
			return node;
		}
		
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> GraphIO<T> forClass(Class<T> theClass) {
		// Returns null when the class is neither registered nor an enum.
		GraphIO<T> aResult = (GraphIO<T>) TYPES.get(theClass);
		
		if (aResult == null && theClass.isEnum()) {
			// raw construction, the enum bound of T cannot be expressed here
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> GraphIO<Collection<T>> forCollection(Class<T> theClass, boolean isList) {
		// Picks the list or set cache so that a list and a set of the same element class get
		// separate converters.
		final Map<Class<?>, GraphIO<Collection<?>>> TestIO = isList ? LISTS : SETS;

		GraphIO<Collection<T>> aResult = (GraphIO<Collection<T>>) (GraphIO) TestIO.get(theClass);

		if (aResult == null) {
			// The element converter comes from forClass, so enum elements are registered in TYPES
			// along the way.
			final GraphIO<T> aBaseIO = forClass(theClass);

			aResult = new CollectionIO<T>(aBaseIO, isList);

			TestIO.put(theClass, (GraphIO) aResult);
		}

		return aResult;
}	

}
