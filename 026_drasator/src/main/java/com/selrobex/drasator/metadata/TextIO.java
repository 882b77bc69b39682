/*
 * Converts values to and from single strings, one converter subclass per value type, with empty or
 * null values mapped to and from the empty string. The static maps act as shared registries: TYPES
 * is filled by the static block, and forClass adds enum converters to it the first time they are
 * requested. forList and forSet route to forCollection, which wraps an element converter in a
 * CollectionIO. A CollectionIO joins elements with the control character of code 2 and splits on
 * that character, or on commas when it is in backwards mode.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;

public abstract class TextIO<T> {

	/**
	 * A null value becomes "" without calling _write, so subclasses never receive null.
	 */
	public String write(final T theValue) {
		return theValue == null
			   ? ""
			   : _write(theValue);
	}

	protected String _write(final T theValue) {
		return theValue.toString();
	}

	/**
	 * The value must not be null, since equals is called on it. "" is routed to emptyValue, so
	 * _read never sees an empty string, and null written then read comes back as emptyValue().
	 */
	public T read(final String theValue) {
		return theValue.equals("")
			   ? emptyValue()
			   : _read(theValue);
	}

	/**
	 * Returns null by default; StringIO and CollectionIO override this so that "" reads back as ""
	 * or as an empty collection.
	 */
	public T emptyValue() {
		return null;
	}

	protected abstract T _read(String theValue);

	/**
	 * Maps a value class to its shared converter; enum entries are added lazily by forClass.
	 */
	private static final Map<Class<?>, TextIO<?>> TYPES = Maps.newHashMap();
	/**
	 * Caches collection converters built without an explicit element converter, keyed only by
	 * element class.
	 */
	private static final Map<Class<?>, TextIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, TextIO<Collection<?>>> SETS = Maps.newHashMap();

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
		TYPES.put(IRI.class, new UriIO());
		TYPES.put(DateTime.class, new DateTimeIO());
		TYPES.put(Namespace.class, new NamespaceIO());
		TYPES.put(Duration.class, new DurationIO());
		TYPES.put(UUID.class, new UuidIO());
	}

	private static class BooleanIO extends TextIO<Boolean> {
		@Override
		public Boolean _read(final String theValue) {
			// Matching ignores case, so "YES" reads as true, but writing uses toString and always
			// produces "true" or "false".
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

	private static class ByteIO extends TextIO<Byte> {
		@Override
		public Byte _read(final String theValue) {
			// Byte.valueOf throws NumberFormatException for text that is not a decimal in byte
			// range, such as "200".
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
		public String emptyValue() {
			return "";
		}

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
			// The absolute path is written, so a file read from "a.txt" is written back resolved
			// against the working directory.
			return theValue.getAbsolutePath();
		}
	}

	private static class UriIO extends TextIO<IRI> {
		@Override
		public IRI _read(final String theValue) {
			// "default" and "*" are reserved tokens for Contexts.DEFAULT and Contexts.ALL; _write
			// maps them back, so both survive a round trip.
			if (theValue.equals("default")) {
				return Contexts.DEFAULT;
			} else if (theValue.equals("*")) {
				return Contexts.ALL;
			}
			else {
				return Values.iri(theValue);
			}
		}

		@Override
		public String _write(final IRI theValue) {
			if (theValue.equals(Contexts.DEFAULT)) {
				return "default";
			} else if (theValue.equals(Contexts.ALL)) {
				return "*";
			}
			else {
				return theValue.toString();
			}
		}
	}

	private static class NamespaceIO extends TextIO<Namespace> {
		private static final Splitter mSplitter = Splitter.on('=')
			.limit(2);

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
			return theValue.getPrefix() + "=" + theValue.getName();
		}
	}

	private static class EnumIO<T extends Enum<T>> extends TextIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(final Class<T> theEnum) {
			this.mEnumType = theEnum;
		}

		@Override
		public T _read(final String theValue) {

			// Scans the constants linearly and compares names ignoring case; writing uses the
			// inherited toString.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(theValue)) {
					return aEnumConstant;
				}
			}
			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}
	}
	private static class UuidIO extends TextIO<UUID> {
		@Override
		protected UUID _read(final String theValue) {
			return UUID.fromString(theValue);
		}
	}
	/**
	 * Delegates each element to mBaseIO. mOrdered selects a list or a set, and mBackwards enables
	 * the comma fallback when reading.
	 */
	private static class CollectionIO<T> extends TextIO<Collection<T>> {

		private final TextIO<T> mBaseIO;
		private final boolean mOrdered;
		private final boolean mBackwards;

		protected CollectionIO(final TextIO<T> theBaseIO, final boolean theOrdered, final boolean theBackwards) {
			this.mBaseIO = theBaseIO;
			this.mOrdered = theOrdered;
			this.mBackwards = theBackwards;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Collection<T> _read(final String theValue) {
			// The set builder drops duplicates and keeps first-seen order; the list builder keeps
			// duplicates.
			ImmutableCollection.Builder<T> aColl = mOrdered
												   ? ImmutableList.builder()
												   : ImmutableSet.builder();

			// backwards-compatible mode falls back to comma separation when the separator char is absent
			final char aSplitChar = mBackwards
									? (theValue.contains(String.valueOf((char) 2))
							   		   ? (char) 2
							   		   : ',')
									: (char) 2;

			// Results are trimmed and empty pieces are dropped. For example, in backwards mode "a,
			// ,b" with no code-2 character gives the elements a and b, while in strict mode "a,b"
			// stays one element.
			for (String aElem : Splitter.on(aSplitChar)
									 .omitEmptyStrings()
									 .trimResults()
									 .split(theValue)) {

				aColl.add(mBaseIO.read(aElem.trim()));
			}

			return aColl.build();
		}

		@Override
		public String _write(final Collection<T> theValues) {
			// Always joins with the code-2 character, even in backwards mode, so the output reads
			// back in either mode. An empty collection writes "", which reads back as
			// emptyValue().
			return Joiner.on((char) 2).join(Iterables.transform(theValues, mBaseIO::write));
		}

		@Override
		public Collection<T> emptyValue() {
			return mOrdered
				   ? (Collection<T>) Collections.EMPTY_LIST
				   : (Collection<T>) Collections.EMPTY_SET;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> TextIO<T> forClass(final Class<T> theClass) {
		TextIO<T> aResult = (TextIO<T>) TYPES.get(theClass);

		// Only enums are created on demand; any other class missing from TYPES returns null.
		if (aResult == null && theClass.isEnum()) {
			aResult = new EnumIO(theClass);
			TYPES.put(theClass, aResult);
		}

		return aResult;
	}

	public static <T> TextIO<Collection<T>> forList(final Class<T> theClass) {
		// The single-argument overloads default to backwards mode and use the cached converter for
		// the class.
		return forCollection(theClass, null, true, true);
	}

	public static <T> TextIO<Collection<T>> forList(final Class<T> theClass, final TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, true, true);
	}

	public static <T> TextIO<Collection<T>> forList(final Class<T> theClass, final TextIO<T> theBaseIO, final boolean isBackwards) {
		return forCollection(theClass, theBaseIO, true, isBackwards);
	}

	public static <T> TextIO<Collection<T>> forSet(final Class<T> theClass) {
		return forCollection(theClass, null, false, true);
	}

	public static <T> TextIO<Collection<T>> forSet(final Class<T> theClass, final TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, false, true);
	}

	public static <T> TextIO<Collection<T>> forSet(final Class<T> theClass, final TextIO<T> theBaseIO, final boolean isBackwards) {
		return forCollection(theClass, theBaseIO, false, isBackwards);
	}

	@SuppressWarnings("unchecked")
	private static <T> TextIO<Collection<T>> forCollection(final Class<T> theClass, final TextIO<T> theBaseIO, final boolean isList, final boolean isBackwards) {
		TextIO<Collection<T>> aResult;

		// A caller-supplied element converter gets a fresh, uncached CollectionIO on each call.
		if (theBaseIO != null) {
			aResult = new CollectionIO<>(theBaseIO, isList, isBackwards);
		}
		else {
			final Map<Class<?>, TextIO<Collection<?>>> aRegistry = isList
																   ? LISTS
																   : SETS;

			// The cache key ignores isBackwards, so a cached converter keeps the mode it was first
			// built with.
			aResult = (TextIO<Collection<T>>)(TextIO) aRegistry.get(theClass);

			if (aResult == null) {
				// The class must be in TYPES or be an enum. Otherwise the
				// base IO is null and reading a non-empty value fails.
				TextIO<T> aBaseIO = forClass(theClass);
				aResult = new CollectionIO<>(aBaseIO, isList, isBackwards);
				aRegistry.put(theClass, (TextIO<Collection<?>>)(TextIO) aResult);
			}
		}

		return aResult;
	}
}
