package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * <p>Simple class for performing read/write operations for different types.</p>
 * 
 */
public abstract class TextIO<T> {

	/**
	 * Writes the specific value to it's string representation.
	 * 
	 * @param theValue
	 *            the value to write
	 * @return the string representation of the value
	 */
	public String write(T theValue) {
		// A null value is written as the empty string, and read turns the empty string back into
		// null, so null survives a round trip and _write never receives null.
		return (theValue == null) ? "" : _write(theValue);
	}

	/**
	 * Internal write operation which actually transforms the value. Default implementation uses
	 * {@link Object#toString()} for writing the value.
	 * 
	 * @param theValue
	 *            the value
	 * @return the string representation
	 */
	protected String _write(T theValue) {
		return theValue.toString();
	}

	/**
	 * Reads the specific value from it's string representation.
	 * 
	 * @param theValue
	 *            the string representation of the value
	 * @return the value
	 */
	public T read(String theValue) {
		// The empty string becomes null without reaching _read. A null argument throws
		// NullPointerException here. Whitespace-only text is passed to _read unchanged.
		return theValue.equals("") ? null : _read(theValue);
	}

	/**
	 * Internal read operation which actually transforms the value. Necessary to override for trimming and handling
	 * empty values.
	 * 
	 * @param theValue
	 *            the string representation of the value.
	 * @return the value
	 */
	protected abstract T _read(String theValue);

	// mapping datatypes to conversion classes
	private static final Map<Class<?>, TextIO<?>>     TYPES = Maps.newHashMap();
	/**
	 * These cache the collection readers/writers built without a caller-supplied element IO, one
	 * per element class. Lists and sets are kept in separate maps because they differ in ordering
	 * and duplicate handling.
	 */
	private static final Map<Class<?>, TextIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, TextIO<Collection<?>>> SETS = Maps.newHashMap();

	static {
		// populate the datatypes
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

	/**
	 * Boolean conversion.
	 */
	private static class BooleanIO extends TextIO<Boolean> {
		public Boolean _read(String theValue) {
			// Case is ignored, and yes/no are accepted alongside true/false. Anything else throws,
			// including values with surrounding spaces. Writing goes through toString, so it
			// always produces "true" or "false", which read back.
			if (theValue.equalsIgnoreCase("true") || theValue.equalsIgnoreCase("yes")) {
				return Boolean.TRUE;
			}
			else if (theValue.equalsIgnoreCase("false") || theValue.equalsIgnoreCase("no")) {
				return Boolean.FALSE;
			}
			else {
				throw new IllegalArgumentException("Invalid boolean value: " + theValue);
			}
		}
	}

	/**
	 * Byte conversion.
	 */
	private static class ByteIO extends TextIO<Byte> {
		public Byte _read(String theValue) {
			// Out-of-range or non-numeric text throws NumberFormatException. For example, "200"
			// does not fit in a byte. The other numeric readers follow the same rule.
			return Byte.valueOf(theValue);
		}
	}

	/**
	 * Short conversion.
	 */
	private static class ShortIO extends TextIO<Short> {
		public Short _read(String theValue) {
			return Short.valueOf(theValue);
		}
	}

	/**
	 * Integer conversion.
	 */
	private static class IntIO extends TextIO<Integer> {
		public Integer _read(String theValue) {
			return Integer.valueOf(theValue);
		}
	}

	/**
	 * Long conversion.
	 */
	private static class LongIO extends TextIO<Long> {
		public Long _read(String theValue) {
			return Long.valueOf(theValue);
		}
	}

	/**
	 * Float conversion.
	 */
	private static class FloatIO extends TextIO<Float> {
		public Float _read(String theValue) {
			return Float.valueOf(theValue);
		}
	}

	/**
	 * Double conversion.
	 */
	private static class DoubleIO extends TextIO<Double> {
		public Double _read(String theValue) {
			return Double.valueOf(theValue);
		}
	}

	/**
	 * String conversion.
	 */
	private static class StringIO extends TextIO<String> {
		public String _read(String theValue) {
			return theValue;
		}
	}

	/**
	 * Date conversion.
	 */
	private static class DateTimeIO extends TextIO<DateTime> {
		public DateTime _read(String theValue) {
			return DateTime.valueOf(theValue);
		}
	}

    /**
     * Duration conversion.
     */
    private static class DurationIO extends TextIO<Duration> {
        public Duration _read(String theValue) {
            return Duration.valueOf(theValue);
        }
    }

	/**
	 * File conversion.
	 */
	private static class FileIO extends TextIO<File> {

		public File _read(String theValue) {
			return new File(theValue);
		}

		@Override
		public String _write(File theValue) {
			// Files are written as absolute paths, so reading the value back does not depend on
			// the working directory at read time.
			return theValue.getAbsolutePath();
		}
	}

	/**
	 * URI conversion - checks for magic "default" and "*" URIs.
	 */
	private static class UriIO extends TextIO<URI> {
		public URI _read(String theValue) {
			// "default" and "*" are reserved, case-sensitive words. _write maps the same two
			// constants back to them, so the round trip holds. Any other text becomes an ordinary
			// URI.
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
		public String _write(URI theValue) {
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

	/**
	 * Namespace conversion.
	 */
	private static class NamespaceIO extends TextIO<Namespace> {

		private final static Splitter mSplitter = Splitter.on('=').limit(2);

		@Override
		public Namespace _read(String theValue) {
			String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);

			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}

			return Values.namespace(aStr[0], aStr[1]);
		}

		@Override
		public String _write(Namespace theValue) {
			return theValue.getPrefix() + "=" + theValue.getName();
		}
	}

	/**
	 * Enumeration conversion.
	 */
	private static class EnumIO<T extends Enum<T>> extends TextIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(Class<T> theEnum) {
			mEnumType = theEnum;
		}

		@Override
		public T _read(String theValue) {
			// Constant names are matched ignoring case, by a linear scan. Writing uses the
			// inherited toString.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(theValue)) {
					return aEnumConstant;
				}
			}
			throw new IllegalArgumentException("The value '" + theValue
					+ "' is not a valid enumeration for " + mEnumType.getName());
		}
	}

	/**
	 * Generic collection conversion.
	 */
	private static class CollectionIO<T> extends TextIO<Collection<T>> {
		private final TextIO<T> mBaseIO;
		private final boolean          mOrdered;
		private final boolean          mBackwards;

		protected CollectionIO(TextIO<T> theBaseIO, boolean theOrdered, boolean theBackwards) {
			mBaseIO = theBaseIO;
			mOrdered = theOrdered;
			mBackwards = theBackwards;
		}

		@Override
		public Collection<T> _read(String theValue) {
			// When ordered, the result is a list that keeps order and duplicates. Otherwise it is
			// an immutable set, which drops duplicates and keeps first-seen order.
			ImmutableCollection.Builder<T> aColl = (mOrdered) ? ImmutableList.<T>builder() : ImmutableSet.<T>builder();

			// 0x02 is the separator _write emits. In backwards mode, a value containing no 0x02 at
			// all is read as the older comma-separated form. For example, "a,b" reads as [a, b] in
			// backwards mode but as the single element "a,b" otherwise.
			char aSplitChar = 0x02; // default split character
			if (mBackwards) {
				// backwards compatibility
				// new separator is non-printable character
				if (theValue.contains(String.valueOf(aSplitChar))) {
					aSplitChar = 0x02;
				}
				else {
					// use old separator in order to read in old values
					aSplitChar = ',';
				}
			}

			// Empty pieces are dropped and each piece is trimmed. Elements written as "" (null)
			// therefore do not come back, and surrounding spaces on elements are lost.
			for (String aElem : Splitter.on(aSplitChar).omitEmptyStrings().trimResults().split(theValue)) {
				aColl.add(mBaseIO.read(aElem.trim()));
			}

			return aColl.build();
		}

		@Override
		public String _write(Collection<T> theValues) {
			// Each element goes through the element IO's write, so null elements become empty
			// strings.
			return Joiner.on((char) 0x02).join(Iterables.transform(theValues, new Function<T, String>() {
				public String apply(T theArg) {
					return mBaseIO.write(theArg);
				}
			}));
		}
	}

	/**
	 * Return a {@link TextIO} instance for the given class which can perform string reading/writing.
	 * 
	 * @param theClass
	 *            the type class
	 * @return the correct IO instance
	 */
	@SuppressWarnings("unchecked")
	public static <T> TextIO<T> forClass(Class<T> theClass) {
		// The lookup uses the exact class, so subclasses of registered types are not found. Enum
		// types are built on first request and cached in TYPES. Any other unregistered class
		// yields null.
		TextIO<T> aResult = (TextIO<T>) TYPES.get(theClass);

		if (aResult == null && theClass.isEnum()) {
			// TODO maybe do the enum lookup in the map
			aResult = new EnumIO(theClass);
			TYPES.put(theClass, aResult);
		}

		return aResult;
	}

	/*
	 * LIST
	 */
	/**
	 * Return a new {@link TextIO} instance for the given element type of a collection which can perform string reading/writing
	 * for a list
	 * 
	 * @param theClass
	 *            the type class
	 * @return the correct IO instance
	 */
	public static <T> TextIO<Collection<T>> forList(Class<T> theClass) {
		// Without an element IO, the instance comes from a shared per-class cache.
		return forCollection(theClass, null, true, true);
	}

	/**
	 * Returns a new collection text reader/writer for lists, using the specified base text IO for each element of the list.
	 * 
	 * @param theClass
	 *            the element class
	 * @param theBaseIO
	 *            the text reader/writer for the element type
	 * @return a new collection text reader/writer using the text reader/writer as a base
	 */
	public static <T> TextIO<Collection<T>> forList(Class<T> theClass, TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, true, true);
	}

	/**
	 * Returns a new collection text reader/writer for lists, using the specified base text IO for each element of the list.
	 * 
	 * @param theClass
	 *            the element class
	 * @param theBaseIO
	 *            the text reader/writer for the element type
	 * @param isBackwards
	 *            if backwards compatibility check encabled
	 * @return a new collection text reader/writer using the text reader/writer as a base
	 */
	public static <T> TextIO<Collection<T>> forList(Class<T> theClass, TextIO<T> theBaseIO, boolean isBackwards) {
		return forCollection(theClass, theBaseIO, true, isBackwards);
	}

	/*
	 * SET
	 */
	/**
	 * Return a new {@link TextIO} instance for the given element type of a collection which can perform string reading/writing
	 * for a set
	 * 
	 * @param theClass
	 *            the type class
	 * @return the correct IO instance
	 */
	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass) {
		return forCollection(theClass, null, false, true);
	}

	/**
	 * Returns a new collection text reader/writer for sets, using the specified base text IO for each element of the list
	 * 
	 * @param theClass
	 *            the element class
	 * @param theBaseIO
	 *            the text reader/writer for the element type
	 * @return a new collection text reader/writer using the text reader/writer as a base
	 */
	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass, TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, false, true);
	}

	/**
	 * Returns a new collection text reader/writer for sets, using the specified base text IO for each element of the list.
	 * 
	 * @param theClass
	 *            the element class
	 * @param theBaseIO
	 *            the text reader/writer for the element type
	 * @param isBackwards
	 *            if backwards compatibility check encabled
	 * @return a new collection text reader/writer using the text reader/writer as a base
	 */
	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass, TextIO<T> theBaseIO, boolean isBackwards) {
		return forCollection(theClass, theBaseIO, false, isBackwards);
	}

	/*
	 * COLLECTION
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> TextIO<Collection<T>> forCollection(Class<T> theClass, TextIO<T> theBaseIO, boolean isList, boolean isBackwards) {
		TextIO<Collection<T>> aResult;
		// A caller-supplied element IO gets a fresh, uncached instance on every call, since the
		// result depends on that IO.
		if (theBaseIO != null) {
			aResult = new CollectionIO<T>(theBaseIO, isList, isBackwards);
		}
		else {
			Map<Class<?>, TextIO<Collection<?>>> aRegistry = isList ? LISTS : SETS;
			// The cache is keyed only by element class and list/set kind. The backwards flag of
			// the first request for a class is kept for all later ones.
			aResult = (TextIO<Collection<T>>) (TextIO) aRegistry.get(theClass);

			if (aResult == null) {
				// The element IO is taken from forClass, so an enum element class is registered
				// here on first use.
				TextIO<T> aBaseIO = forClass(theClass);
				aResult = new CollectionIO<T>(aBaseIO, isList, isBackwards);
				aRegistry.put(theClass, (TextIO) aResult);
			}
		}

		return aResult;
	}
}
