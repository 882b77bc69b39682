/*
 * Converts typed values to and from text through a registry of converters keyed by class. forClass
 * looks a class up in TYPES and, for an enum class, builds and caches an EnumIO on first request.
 * forList and forSet wrap that element converter in a CollectionIO, cached per element class in
 * LISTS or SETS. Each converter goes through write and read, which map null to "" and back, and
 * then call _write or _read.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * Utility to handle reading and writing of values from types
 */
public abstract class TextIO<T> {

	/**
	 * Write the value, handling null
	 */
	public String write(final T theValue) {
		// Null is written as "" so that read turns it back into null, which lets an absent value
		// survive a round trip.
		return theValue == null ? "": _write(theValue);
	}

	/**
	 * Override this to write values
	 */
	protected String _write(final T theValue) {
		// The default relies on toString producing text that _read accepts. Subclasses whose
		// toString is not parseable back override it.
		return theValue.toString();
	}

	/**
	 * Read the value, ensuring it's non-empty
	 */
	public T read(final String theValue) {
		// An empty string becomes null before _read runs, so a parser such as Integer.valueOf
		// never sees "", which it would reject.
		return theValue.equals("") ? null : _read(theValue);
	}

	/**
	 * Override this to read values
	 */
	protected abstract T _read(final String theValue);

	/**
	 * Lookup is by exact class. The static block fills fixed entries, and forClass adds enum
	 * entries while the program runs.
	 */
	private static final Map<Class<?>,TextIO<?>> TYPES = Maps.newHashMap();
	/**
	 * Lists and sets get separate caches because the same element class needs an ordered converter
	 * in one and an unordered converter in the other.
	 */
	private static final Map<Class<?>,TextIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>,TextIO<Collection<?>>> SETS = Maps.newHashMap();

	static {
		TYPES.put(Boolean.class, new BooleanIO());
		TYPES.put(Byte.class, new ByteIO());
		TYPES.put(Short.class, new ShortIO());
		TYPES.put(Integer.class, new IntIO());
		TYPES.put(Long.class, new LongIO());
		TYPES.put(Float.class, new FloatIO());
		TYPES.put(Double.class, new DoubleIO());
		TYPES.put(String.class, new StringIO());
		TYPES.put(File.class, new FileIO());
		TYPES.put(URI.class, new UriIO());
		TYPES.put(DateTime.class, new DateTimeIO());
		TYPES.put(Namespace.class, new NamespaceIO());
		TYPES.put(Duration.class, new DurationIO());
	}


	private static class BooleanIO extends TextIO<Boolean> {
		@Override
		public Boolean _read(final String theValue) {
			// The match ignores case, so "YES" reads as TRUE. Writing uses toString and gives
			// "true" or "false", which read back.
			if (theValue.equalsIgnoreCase("true") || theValue.equalsIgnoreCase("yes")) {
				return Boolean.TRUE;
			}
			else if (theValue.equalsIgnoreCase("false") || theValue.equalsIgnoreCase("no")) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Invalid boolean value: " + theValue);
		}
	}

	private static class ByteIO extends TextIO<Byte> {
		@Override
		public Byte _read(final String theValue) {
			// Byte.valueOf rejects out-of-range text such as "200" with a NumberFormatException.
			return Byte.valueOf(theValue);
		}
	}

	private static class ShortIO extends TextIO<Short> {
		@Override
		public Short _read(final String theValue) {
			return Short.valueOf(theValue);
		}
	}

	private static class IntIO extends TextIO<Integer> {
		@Override
		public Integer _read(final String theValue) {
			return Integer.valueOf(theValue);
		}
	}

	private static class LongIO extends TextIO<Long> {
		@Override
		public Long _read(final String theValue) {
			return Long.valueOf(theValue);
		}
	}

	private static class FloatIO extends TextIO<Float> {
		@Override
		public Float _read(final String theValue) {
			return Float.valueOf(theValue);
		}
	}

	private static class DoubleIO extends TextIO<Double> {
		@Override
		public Double _read(final String theValue) {
			return Double.valueOf(theValue);
		}
	}

	private static class StringIO extends TextIO<String> {
		@Override
		public String _read(final String theValue) {
			return theValue;
		}
	}

	private static class DateTimeIO extends TextIO<DateTime> {
		@Override
		public DateTime _read(final String theValue) {
			return DateTime.valueOf(theValue);
		}
	}

	private static class DurationIO extends TextIO<Duration> {
		@Override
		public Duration _read(final String theValue) {
			return Duration.valueOf(theValue);
		}
	}


	private static class FileIO extends TextIO<File> {
		@Override
		public File _read(final String theValue) {
			return new File(theValue);
		}
		@Override
		public String _write(final File theValue) {
			// A relative path read as "data" is written back resolved against the working
			// directory, so the text can differ from what was read.
			return theValue.getAbsolutePath();
		}
	}

	private static class UriIO extends TextIO<URI> {
		@Override
		public URI _read(final String theValue) {
			// The keywords "default" and "*" stand for the Contexts constants, and _write maps
			// those constants back to the same keywords.
			if (theValue.equals("default")) {
				return Contexts.DEFAULT;
			}
			else if (theValue.equals("*")) {
				return Contexts.ALL;
			}
			else {
				return Values.uri(theValue);
			}
		}
		@Override
		public String _write(final URI theValue) {
			if (theValue.equals(Contexts.DEFAULT)) {
				return "default";
			}
			else if (theValue.equals(Contexts.ALL)) {
				return "*";
			}
			else {
				return theValue.toString();
			}
		}
	}

	private static class NamespaceIO extends TextIO<Namespace> {
		private static final Splitter mSplitter = Splitter.on('=').limit(2);

		@Override
		public Namespace _read(final String theValue) {
			String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);
			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}
			return Values.namespace(aStr[0], aStr[1]);
		}
		@Override
		public String _write(final Namespace theValue) {
			return theValue.getPrefix() + "=" +  theValue.getName();
		}
	}

	private static class EnumIO<T extends Enum<T>> extends TextIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(final Class<T> theEnum) {
			mEnumType = theEnum;
		}

		@Override
		public T _read(final String theValue) {
			// The scan ignores case, so "red" matches a constant named RED. Writing uses toString,
			// which gives the constant's name unless the enum overrides it.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(theValue)) {
					return aEnumConstant;
				}
			}
			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}
	}

	private static class CollectionIO<T> extends TextIO<Collection<T>> {
		private final TextIO<T> mBaseIO;
		private final boolean mOrdered;

		protected CollectionIO(final TextIO<T> theBaseIO, final boolean theOrdered) {
			mBaseIO = theBaseIO;
			mOrdered = theOrdered;
		}

		@Override
		public Collection<T> _read(final String theValue) {
			// A list keeps element order and duplicates. A set drops both.
			Collection<T> aColl = mOrdered ? Lists.<T>newArrayList() : Sets.<T>newHashSet();
			// Text containing char 2 is split on it. Otherwise it is split on " , " with the
			// spaces, so "a , b" gives two elements but "a,b" stays one. Each piece is trimmed and
			// then passed to read, so an empty piece becomes null.
			String[] aElems = theValue.contains(String.valueOf((char) 2)) ? theValue.split(String.valueOf((char) 2)) : theValue.split(" , ");
			for (String aElem : aElems) {
				aColl.add(mBaseIO.read(aElem.trim()));
			}
			return aColl;
		}

		@Override
		public String _write(final Collection<T> theValues) {
			// Elements are always joined with char 2 and each goes through the element converter's
			// write, so a null element is written as "".
			return Joiner.on((char) 2).join(Iterables.transform(theValues, new Function<T, String>() {
				@Override
				public String apply(final T theArg) {
					return mBaseIO.write(theArg);
				}
			}));
		}
	}

	/**
	 * Get an object for reading and writing the class
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> TextIO<T> forClass(final Class<T> theClass) {
		// An unregistered class that is not an enum gets null.
		TextIO<T> aResult = (TextIO<T>) TYPES.get(theClass);
		if (aResult == null && theClass.isEnum()) {
			aResult = new EnumIO(theClass);
			// Caching means later calls for the same enum get this instance.
			TYPES.put(theClass, aResult);
		}
		return aResult;
	}

	/**
	 * Get an object for reading and writing lists of the class
	 */
	@SuppressWarnings("unchecked")
	public static <T> TextIO<Collection<T>> forList(final Class<T> theClass) {
		// The raw cast bridges the registry's Collection<?> element type to Collection<T>.
		return (TextIO) forCollection(theClass, true);
	}
/**
	 * Get an object for reading and writing sets of the class
	 */
	@SuppressWarnings("unchecked")
	public static <T> TextIO<Collection<T>> forSet(final Class<T> theClass) {
		return (TextIO) forCollection(theClass, false);
	}

	@SuppressWarnings("unchecked")
	private static <T> TextIO<Collection<T>> forCollection(final Class<T> theClass, final boolean isList) {
		Map<Class<?>,TextIO<Collection<?>>> aRegistry = isList ? LISTS : SETS;
		// The registry is chosen by isList, so forList and forSet never share a converter.
		TextIO<Collection<T>> aResult = (TextIO) aRegistry.get(theClass);
		if (aResult == null) {
			// The element reader comes from forClass, so an enum reader is built and cached on
			// first use.
			TextIO<T> aBaseIO = forClass(theClass);
			aResult = new CollectionIO<T>(aBaseIO, isList);
			aRegistry.put(theClass, (TextIO) aResult);
		}

		return aResult;
	}
}
