/*
 * Converts property values to and from RDF terms held in a set of statements, choosing a handler
 * by Java class. A static registry maps value classes to scalar handlers; forClass reads it and
 * adds enum handlers on first request, while forList and forSet wrap a scalar handler in a
 * CollectionIO cached per element class and kind. The public write builds a counting IRI supplier
 * and hands it to _write, which collection handlers use to mint one node per collection and link
 * each element to it with rdf:value statements. read walks those statements back. Scalar handlers
 * ignore both the graph and the supplier.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Durations;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;


/**
 * <p>Handler for serializing a value to RDF and reading it from RDF.</p>
 *
 */

public abstract class GraphIO<T> {
	/**
	 * 
	 * Writes a value to an RDF node.
	 * 
	 * @param theValue
	 *            the value returned by the method
	 *            {@link #read(Value, Set)}
	 * @param theGraph
	 *            the model in which to write the value
	 * @param theUniquePrefix
	 *            the prefix used for the IRIs generated while writing the value
	 * @return the RDF term written for the value
	 */
	public Value write(T theValue, Set<Statement> theGraph, String theUniquePrefix) {
		

		// A new supplier is made on every write call, so its counter starts at zero each time and
		// the same prefix yields the same IRIs again on a later call.
		Supplier<IRI> theValueGenerator = new Supplier<IRI>() {
			private int mGenerated = 0;

			@Override
			public IRI get() {

				// Pre-increment makes the first IRI end in _1: prefix "opt" gives opt_1, then
				// opt_2 for a collection nested inside it.
				return Values.iri(theUniquePrefix + "_" + ++mGenerated);
			}
		};
		// The supplier, not the prefix, is passed down so that nested collection handlers draw
		// from one shared counter and never repeat an IRI within this call.
		return _write(theValue, theGraph, theValueGenerator);
	}

	protected abstract Value _write(T theValue, Set<Statement> theGraph,
			Supplier<IRI> theValueGenerator);

	/**
	 * <p>
	 * Reads the value represented by an RDF node.
	 * </p>
	 * 
	 * @param theNode
	 *            the node to read
	 * @param theGraph
	 *            the graph from which the node was read.
	 * @return the option value represented by the node
	 */
	public abstract T read(Value theNode, Set<Statement> theGraph);

	/**
	 * TYPES holds scalar handlers and also gains enum handlers from forClass; LISTS and SETS cache
	 * collection handlers keyed by element class.
	 */
	private static final Map<Class<?>, GraphIO<?>> TYPES = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> LISTS = Maps
			.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> SETS = Maps
			.newHashMap();


	static {
		// Each of these classes becomes a typed literal whose text is parsed back by the TextIO
		// for that class.
		addTypedLiteralIO(Boolean.class, XSD.BOOLEAN);
		addTypedLiteralIO(Byte.class, XSD.BYTE);
		addTypedLiteralIO(Short.class, XSD.SHORT);
		addTypedLiteralIO(Integer.class, XSD.INT);
		addTypedLiteralIO(Long.class, XSD.LONG);
		addTypedLiteralIO(Float.class, XSD.FLOAT);
		addTypedLiteralIO(Double.class, XSD.DOUBLE);
		addTypedLiteralIO(String.class, XSD.STRING);
		addTypedLiteralIO(DateTime.class, XSD.DATETIME);

		TYPES.put(Duration.class, new DurationIO());
		TYPES.put(IRI.class, new UriIO());
		TYPES.put(Namespace.class, new NamespaceIO());
		TYPES.put(UUID.class, new UUIDIO());
	}

	

	private static <T> void addTypedLiteralIO(Class<T> theClass, IRI theDatatype) {
		TYPES.put(theClass, new TypedLiteralIO<T>(theDatatype, theClass));
	}

	private static class TypedLiteralIO<T> extends GraphIO<T> {
		private final IRI mDatatype;
		private final TextIO<T> mBaseIO;

		private TypedLiteralIO(IRI theDatatype, Class<T> theClass) {
			mDatatype = theDatatype;
			mBaseIO = TextIO.forClass(theClass);
		}

		@Override
		public T read(Value theValue, Set<Statement> theGraph) {

			// Only the node's text is used; its datatype is not compared with mDatatype.
			return mBaseIO.read(Value.lex(theValue));
		}

		@Override
		public Value _write(T theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			// The literal text is toString(), so reading back relies on the class's TextIO
			// accepting that form.
			return Values.literal(theValue.toString(), mDatatype);


		}


	}

	private static class UriIO extends GraphIO<IRI> {
		@Override
		public IRI read(Value theValue, Set<Statement> theGraph) {
			// A node that is not an IRI makes this cast throw ClassCastException.
			return (IRI) theValue;
		}

		@Override
		public Value _write(IRI theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			return theValue;
		}
	}

	private static class DurationIO extends GraphIO<Duration> {

		/**
		 * Serves as the start instant for getTimeInMillis, because a duration in months or years
		 * has a length in milliseconds that depends on where it starts.
		 */
		private static final Calendar CAL = GregorianCalendar.getInstance();

		@Override
		public Duration read(Value theValue, Set<Statement> theGraph) {
			// Text beginning with "P" is taken as an xsd:duration, e.g. PT1H30M gives 5400000 ms;
			// any other text goes to Durations.parse.
			if (Value.lex(theValue).startsWith("P")) {
				javax.xml.datatype.Duration aDuration = null;
				// Literals use the library's own duration conversion; other node kinds are parsed
				// from their text.
				if (theValue instanceof Literal) {
					aDuration = Literal.durationValue((Literal) theValue);
				} else {
					aDuration = Values.DATATYPE_FACTORY.newDuration(Value.lex(theValue));
				}
				return new Duration(aDuration.getTimeInMillis(CAL));
			}
			return new Duration(Durations.parse(Value.lex(theValue)));
		}

		@Override
		public Value _write(Duration theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			// Written as an xsd:duration literal built from the millisecond count.
			return Values.literal(Values.DATATYPE_FACTORY.newDuration(theValue.getMillis()).toString(), XSD.DURATION);

		}

	}

	private static class UUIDIO extends GraphIO<UUID> {
		@Override
		public UUID read(Value theValue, Set<Statement> theGraph) {
			// UUID.fromString throws IllegalArgumentException on malformed text.
			return UUID.fromString(Value.lex(theValue));
		}

		@Override
		public Value _write(UUID theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			// A plain literal with no datatype; read accepts any node whose text parses as a UUID.
			return Values.literal(theValue.toString());
		}
	}

	private static class NamespaceIO extends GraphIO<Namespace> {
		@Override
		public Namespace read(Value theValue, Set<Statement> theGraph) {
			// A namespace is packed into one literal: the label carries the prefix and the
			// datatype IRI carries the namespace IRI, which _write below produces and this
			// reverses.
			Literal aLiteral = (Literal) theValue;
			String aPrefix = aLiteral.label();
			String aNamespace = aLiteral.datatypeIRI().toString();
			return Values.namespace(aPrefix, aNamespace);
		}

		@Override
		public Value _write(Namespace theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			
			return Values.literal(theValue.prefix(), Values.iri(theValue.iri()));
		}

	}


	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(Class<T> theEnum) {
			this.mEnumType = theEnum;
		}

		@Override
		public T read(Value theValue, Set<Statement> theGraph) {
			String theName = Value.lex(theValue);
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				// The match ignores case, so "red" finds RED; if two constants differ only in
				// case, the first declared wins.
				if (aEnumConstant.name().equalsIgnoreCase(theName)) {
					return aEnumConstant;
				}
			}

			// No constant matched, so the text cannot be turned into a value of this enum.
			throw new IllegalArgumentException("The value '" + theValue
					+ "' is not a valid enumeration for " + mEnumType.getName());
		}

		@Override
		public Value _write(T theValue, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {
			// Writes the exact constant name, which read matches again regardless of case.
			return Values.literal(theValue.name());
		}
	}

	/**
	 * Collects stream elements into a Guava immutable list or set through that collection's
	 * builder.
	 */
	private static final class ImmutableCollectionCollector<T, A extends ImmutableCollection.Builder<T>, R extends ImmutableCollection<T>>
			implements Collector<T, A, R> {

		private final Supplier<A> mBuilderSupplier;

		public ImmutableCollectionCollector(Supplier<A> theBuilderSupplier) {
			this.mBuilderSupplier = theBuilderSupplier;
		}

		public static <T> Collector<T, ImmutableSet.Builder<T>, ImmutableSet<T>> toSet() {
			return new ImmutableCollectionCollector<T, ImmutableSet.Builder<T>, ImmutableSet<T>>(
					ImmutableSet.Builder<T>::new);
		}

		public static <T> Collector<T, ImmutableList.Builder<T>, ImmutableList<T>> toList() {
			return new ImmutableCollectionCollector<T, ImmutableList.Builder<T>, ImmutableList<T>>(
					ImmutableList.Builder<T>::new);
		}

		@Override
		public Supplier<A> supplier() {
			return mBuilderSupplier;
		}

		@Override
		public BiConsumer<A, T> accumulator() {
			return A::add;
		}

		@Override
		public BinaryOperator<A> combiner() {
			// Merges by building the second builder and adding its contents to the first.
			return (theBuilder, theOtherBuilder) -> {
				theBuilder.addAll(theOtherBuilder.build());
				return theBuilder;
			};
		}

		@SuppressWarnings("unchecked")
		@Override
		public Function<A, R> finisher() {
			return (theBuilder) -> (R) theBuilder.build();
		}

		@Override
		public Set<Characteristics> characteristics() {
			return ImmutableSet.<Collector.Characteristics> of(
					Collector.Characteristics.UNORDERED);
		}

	}

	public static class CollectionIO<T> extends
			GraphIO<Collection<T>> {
		private final GraphIO<T> mBaseIO;
		private final boolean mOrdered;

		public CollectionIO(GraphIO<T> theBaseIO, boolean theOrdered) {
			this.mBaseIO = theBaseIO;
			this.mOrdered = theOrdered;
		}

		@Override
		public Collection<T> read(Value theValue, Set<Statement> theGraph) {
			// Lists keep repeated elements; the set builder drops duplicates.
			Collector<T, ? extends ImmutableCollection.Builder<T>, ? extends ImmutableCollection<T>> aCollector = mOrdered ? ImmutableCollectionCollector
					.toList() : ImmutableCollectionCollector.toSet();

			// Picks every statement whose subject is this node and predicate rdf:value, any
			// object; element order is the graph set's iteration order.
			return theGraph
					.stream()
					.filter(Statements.matches((Resource) theValue, RDF.VALUE,
							null))
					.map(Statement::object)
					.map((v) -> mBaseIO.read(v, theGraph))
					.collect(aCollector);

		}

		@Override
		public Value _write(Collection<T> theValues, Set<Statement> theGraph,
				Supplier<IRI> theValueGenerator) {

			// Each collection gets one fresh node; an empty collection adds no statements and
			// reads back as empty.
			Resource theResult = theValueGenerator.get();
			for (T theValue : theValues) {
				// The element is written before the link statement is added, so any statements a
				// nested element adds come first.
				theGraph.add(Values.statement(theResult, RDF.VALUE, mBaseIO._write(theValue,
						theGraph, theValueGenerator)));
			}
			return theResult;
		}
	}

	/**
	 * <p>
	 * Returns a value handler for the given class. Available
	 * classes are:
	 * <ul>
	 * <li>{@link Boolean}</li>
	 * <li>{@link Byte}</li>
	 * <li>{@link Short}</li>
	 * <li>{@link Integer}</li>
	 * <li>{@link Long}</li>
	 * <li>{@link Float}</li>
	 * <li>{@link Double}</li>
	 * <li>{@link String}</li>
	 * <li>{@link DateTime}</li>
	 * <li>{@link Duration}</li>
	 * <li>{@link IRI}</li>
	 * <li>{@link Namespace}</li>
	 * <li>{@link UUID}</li>
	 * <li>Any {@link Enum}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param theClass
	 *            the class
	 * @return the graph value handler for the class
	 */
	@SuppressWarnings("unchecked")
	public static <T> GraphIO<T> forClass(Class<T> theClass) {
		// Non-enum classes not registered in the static block yield null.
		GraphIO<T> aResult = (GraphIO<T>) TYPES.get(theClass);
		if (aResult == null && theClass.isEnum()) {
			// Enum handlers are made on first request and cached in TYPES for later calls.
			aResult = (GraphIO<T>) new EnumIO(theClass);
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

	private static <T> GraphIO<Collection<T>> forCollection(Class<T> theClass,
			boolean isList) {
		Map<Class<?>, GraphIO<Collection<?>>> aTypes = isList ? LISTS : SETS;
		@SuppressWarnings("unchecked") GraphIO<Collection<T>> aResult = (GraphIO<Collection<T>>) (GraphIO) aTypes
				.get(theClass);
		if (aResult == null) {
			// Element handling follows forClass, so list and set elements support the same classes
			// as scalars.
			final GraphIO<T> aBaseIO = forClass(theClass);
			aResult = new CollectionIO<T>(aBaseIO, isList);
			// Caching here means later calls for the same class and kind return this same handler
			// instance.
			aTypes.put(theClass, (GraphIO) aResult);
		}
		return aResult;
	}
}
