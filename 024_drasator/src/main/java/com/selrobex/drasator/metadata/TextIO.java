package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.drasator.Contexts;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Responsible for converting values to and from their textual form.</p>
 */
public abstract class TextIO<T> {
	public String write(T theValue) {
		return theValue == null ? "" : _write(theValue);
	}

	protected String _write(T theValue) {
		return theValue.toString();
	}

	public T read(String theValue) {
		return theValue.equals("") ? emptyValue() : _read(theValue);
	}

	/**
	 * <p>Returns the value which represents an empty string read by this TextIO. By default this is
	 * just null, but for wrappers like CollectionIO it may be empty instead.</p>
	 */
	public T emptyValue() {
		return null;
	}

	protected abstract T _read(String theValue);

	private static final Map<Class<?>, TextIO<?>> TYPES = Maps.newHashMap();
	private static final Map<Class<?>, TextIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, TextIO<Collection<?>>> SETS = Maps.newHashMap();

	// Conversion to iri with different values for the wildcard representation.
	public static final UriIO URI_IO_WILDCARD_LOCAL = new UriIO(Contexts.LOCAL);
	public static final UriIO URI_IO_WILDCARD_ALL = new UriIO(Contexts.ALL);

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
		TYPES.put(IRI.class, URI_IO_WILDCARD_LOCAL);
		TYPES.put(DateTime.class, new DateTimeIO());
		TYPES.put(Namespace.class, new NamespaceIO());
		TYPES.put(Duration.class, new DurationIO());
		TYPES.put(UUID.class, new UuidIO());
		TYPES.put(DataModelFormat.class, new DataModelFormatIO());
	}

	private static class ByteIO extends TextIO<Byte> {
		@Override
		public Byte _read(String theValue) {
			return Byte.valueOf(theValue);
		}
	}

	private static class BooleanIO extends TextIO<Boolean> {
		@Override
		public Boolean _read(String theValue) {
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

	private static class ShortIO extends TextIO<Short> {
		@Override
		public Short _read(String theValue) {
			return Short.valueOf(theValue);
		}
	}

	private static class IntIO extends TextIO<Integer> {
		@Override
		public Integer _read(String theValue) {
			return Integer.valueOf(theValue);
		}
	}

	private static class LongIO extends TextIO<Long> {
		@Override
		public Long _read(String theValue) {
			return Long.valueOf(theValue);
		}
	}

	private static class FloatIO extends TextIO<Float> {
		@Override
		public Float _read(String theValue) {
			return Float.valueOf(theValue);
		}
	}

	private static class DoubleIO extends TextIO<Double> {
		@Override
		public Double _read(String theValue) {
			return Double.valueOf(theValue);
		}
	}

	private static class StringIO extends TextIO<String> {
		@Override
		public String emptyValue() {
			return "";
		}

		@Override
		public String _read(String theValue) {
			return theValue;
		}
	}

	private static class DateTimeIO extends TextIO<DateTime> {
		@Override
		public DateTime _read(String theValue) {
			return DateTime.valueOf(theValue);
		}
	}

	private static class DurationIO extends TextIO<Duration> {
		@Override
		public Duration _read(String theValue) {
			return Duration.valueOf(theValue);
		}
	}

	private static class FileIO extends TextIO<File> {
		@Override
		public File _read(String theValue) {
			return new File(theValue);
		}
		@Override
		public String _write(File theValue) {
			return theValue.getAbsolutePath();
		}
	}

	private static class UriIO extends TextIO<IRI> {
		private final IRI mWildcardValue;

		private UriIO(IRI wildcardValue) {
			this.mWildcardValue = wildcardValue;
		}

		@Override
		public IRI _read(String theValue) {
			if (theValue.equals("default")) {
				return Contexts.DEFAULT;
			}
			else if (theValue.equals("*")) {
				return mWildcardValue;
			}
			else {
				return Values.iri(theValue);
			}
		}

		@Override
		public String _write(IRI theValue) {
			return theValue.toString();
		}
	}

	private static class NamespaceIO extends TextIO<Namespace> {
		private static final Splitter mSplitter = Splitter.on('=').limit(2);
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
			return theValue.prefix() + "=" + theValue.iri();
		}
	}

	private static class EnumIO<T extends Enum<T>> extends TextIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(Class<T> theEnum) {
			this.mEnumType = theEnum;
		}

		@Override
		public T _read(String theValue) {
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

	private static class DataModelFormatIO extends TextIO<DataModelFormat> {
		@Override
		protected DataModelFormat _read(final String theValue) {
			return DataModelFormat.forName(theValue);
		}
	}

	/**
	 * <p>TextIO wrapper for a collection of values, either ordered or unordered.</p>
	 */
	public static class CollectionIO<T> extends TextIO<Collection<T>> {
		private final TextIO<T> mBaseIO;
		private final boolean mOrdered;
		private final boolean mBackwards;

		public CollectionIO(TextIO<T> theBaseIO, boolean theOrdered, boolean theBackwards) {
			this.mBaseIO = theBaseIO;
			this.mOrdered = theOrdered;
			this.mBackwards = theBackwards;
		}

		@Override
		public Collection<T> _read(String theValue) {
			ImmutableCollection.Builder<T> aColl = mOrdered ? ImmutableList.<T> builder()
			                                               : ImmutableSet.<T> builder();

			char aSplitChar = mBackwards
			                  ? theValue.contains(String.valueOf('\u0002')) ? '\u0002' : ','
			                  : '\u0002';

			for (String aElem : Splitter.on(aSplitChar).omitEmptyStrings().trimResults().split(theValue)) {
				aColl.add(mBaseIO.read(aElem.trim()));
			}

			return aColl.build();
		}

		@Override
		public String _write(Collection<T> theValues) {
			return Joiner.on('\u0002').join(Iterables.transform(theValues, mBaseIO::write));
		}

		@Override
		public Collection<T> emptyValue() {
			return mOrdered ? Collections.<T>emptyList() : Collections.<T>emptySet();
		}
	}

	/**
	 * <p>Returns an instance capable of reading and writing values of a given type.</p>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> TextIO<T> forClass(Class<T> theClass) {
		TextIO<T> aResult = (TextIO<T>) TYPES.get(theClass);
		if (aResult == null && theClass.isEnum()) {
			aResult = new EnumIO(theClass);
			TYPES.put(theClass, aResult);
		}
		return aResult;
	}

	/**
	 * Returns a text IO for a list of values of type <code>T</code>. Values with direct serializations
	 * in the TYPES map are mapped directly.
	 */
	@SuppressWarnings("unchecked")
	public static <T> TextIO<Collection<T>> forList(Class<T> theClass) {
		return forCollection(theClass, null, true, true);
	}

	public static <T> TextIO<Collection<T>> forList(Class<T> theClass, TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, true, true);
	}

	public static <T> TextIO<Collection<T>> forList(Class<T> theClass, TextIO<T> theBaseIO, boolean isBackwards) {
		return forCollection(theClass, theBaseIO, true, isBackwards);
	}

	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass) {
		return forCollection(theClass, null, false, true);
	}

	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass, TextIO<T> theBaseIO) {
		return forCollection(theClass, theBaseIO, false, true);
	}

	public static <T> TextIO<Collection<T>> forSet(Class<T> theClass, TextIO<T> theBaseIO, boolean isBackwards) {
		return forCollection(theClass, theBaseIO, false, isBackwards);
	}

	/**
	 * Returns a text IO for a collection of values of type <code>T</code>. Values with direct serializations
	 * in the TYPES map are mapped directly.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> TextIO<Collection<T>> forCollection(Class<T> theClass, TextIO<T> theBaseIO, boolean isList, boolean isBackwards) {
		TextIO<Collection<T>> aResult;
		if (theBaseIO != null) {
			aResult = new CollectionIO<T>(theBaseIO, isList, isBackwards);
		}
		else {
			Map<Class<?>, TextIO<Collection<?>>> aRegistry = isList ? LISTS : SETS;
			aResult = (TextIO<Collection<T>>) (TextIO) aRegistry.get(theClass);
			if (aResult == null) {
				TextIO<T> aBaseIO = forClass(theClass);
				aResult = new CollectionIO<T>(aBaseIO, isList, isBackwards);
				aRegistry.put(theClass, (TextIO) aResult);
			}
		}
		return aResult;
	}
}
