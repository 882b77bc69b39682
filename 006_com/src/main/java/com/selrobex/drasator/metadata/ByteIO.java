/*
 * Defines paired read and write operations for one value type over ByteReader and ByteWriter
 * streams, plus ready-made codecs: a namespace codec, collection codecs that prefix an element
 * count, a generic codec that tags each value with a code from TYPE_MAP, and a converter for older
 * Java-serialized data whose class names have moved. Values are laid end to end with no framing,
 * so each read must consume exactly the bytes its write produced. The generic codec and the legacy
 * converter share the tag layout; the converter peeks at the tag and hands anything not
 * Java-serialized back to a delegate.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.io.impl.ByteReaderInputStream;
import com.selrobex.common.io.impl.ByteWriterOutputStream;
import com.selrobex.common.io.impl.PushbackByteReader;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.openrdf.model.Namespace;

/**
 * <p>Reads and writes some value to a ByteReader/ByteWriter raw binary stream.</p>
 *
 */
public abstract class ByteIO<T> {

	/**
	 * Maps each supported class to the int tag written ahead of its payload; the linked map keeps
	 * insertion order, which write relies on because the first matching entry wins.
	 */
	private static final Map<Class<?>, Integer> TYPE_MAP = Maps.newLinkedHashMap();

	static {
		TYPE_MAP.put(Integer.class, 0x01);
		TYPE_MAP.put(Boolean.class, 0x02);
		TYPE_MAP.put(Double.class, 0x04);
		TYPE_MAP.put(Short.class, 0x08);
		TYPE_MAP.put(Long.class, 0x10);
		TYPE_MAP.put(Float.class, 0x20);
		TYPE_MAP.put(Byte.class, 0x40);
		TYPE_MAP.put(String.class, 0x80);
		TYPE_MAP.put(Date.class, 0x100);
		TYPE_MAP.put(Persistable.class, 0x200);
		TYPE_MAP.put(File.class, 0x400);
		// Serializable comes after the specific types, so an Integer or a String, both also
		// Serializable, is tagged 0x01 or 0x80 rather than 0x800.
		TYPE_MAP.put(Serializable.class, 0x800);
		TYPE_MAP.put(DateTime.class, 0x13E4);
	}

	/**
	 * Stores the prefix and then the name, and read takes them back in that order.
	 */
	public static final ByteIO<Namespace> NAMESPACE = new ByteIO<Namespace>() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Namespace read(ByteReader theReader) throws IOException {
			return DrasatorValueFactory.instance().createNamespace(theReader.readString(), theReader.readString());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(Namespace theValue, ByteWriter theByteWriter) throws IOException {
			theByteWriter.writeString(theValue.getPrefix());
			theByteWriter.writeString(theValue.getName());
		}
	};

	public abstract T read(ByteReader theReader) throws IOException;

	public abstract void write(T theValue, ByteWriter theByteWriter) throws IOException;

	/**
	 * Set and list differ only in the builder: the set builder drops duplicates on read, so a
	 * written count of 3 holding two equal elements reads back as 2 elements.
	 */
	public static <T> ByteIO<Collection<T>> set(final ByteIO<T> theIO) {
		return new CollectionByteIO<T>(theIO) {
			@Override
			protected ImmutableCollection.Builder<T> newBuilder() {
				return ImmutableSet.builder();
			}
		};
	}

	public static <T> ByteIO<Collection<T>> list(final ByteIO<T> theIO) {
		return new CollectionByteIO<T>(theIO) {
			@Override
			protected ImmutableCollection.Builder<T> newBuilder() {
				return ImmutableList.builder();
			}
		};
	}

	/**
	 * Layout is an int count followed by each element in the element codec's format; read trusts
	 * the count, so a negative count yields an empty collection.
	 */
	private static abstract class CollectionByteIO<T> extends ByteIO<Collection<T>> {

		private final ByteIO<T> mElementIO;

		protected CollectionByteIO(ByteIO<T> theElementIO) {
			mElementIO = theElementIO;
		}

		/**
		 * Called once per read so every read fills a fresh builder.
		 */
		protected abstract ImmutableCollection.Builder<T> newBuilder();

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<T> read(ByteReader theReader) throws IOException {
			ImmutableCollection.Builder<T> aBuilder = newBuilder();

			int aNum = theReader.readInt();

			for (int i = 0; i < aNum; i++) {
				aBuilder.add(mElementIO.read(theReader));
			}

			return aBuilder.build();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(Collection<T> theValue, ByteWriter theByteWriter) throws IOException {
			theByteWriter.writeInt(theValue.size());
			for (T aObj : theValue) {
				mElementIO.write(aObj, theByteWriter);
			}
		}
	}

	private static final ByteIO<Object> GENERIC = new ByteIO<Object>() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void write(Object theValue, ByteWriter theByteWriter) throws IOException {
			// Scans TYPE_MAP in insertion order, writes the tag of the first class the value is an
			// instance of, then its payload; written stays false only when no class matched.
			boolean written = false;
			for (Class<?> aCls : TYPE_MAP.keySet()) {
				if (aCls.isInstance(theValue)) {
					written = true;
					theByteWriter.writeInt(TYPE_MAP.get(aCls));

					switch (TYPE_MAP.get(aCls)) {
						case 0x01:
							theByteWriter.writeInt((Integer) theValue);
							break;
						case 0x02:
							// Booleans take one byte, 1 for true and 0 for false; read treats only
							// 1 as true.
							theByteWriter.writeByte(((Boolean) theValue) ? (byte) 1 : 0);
							break;
						case 0x04:
							theByteWriter.writeDouble((Double) theValue);
							break;
						case 0x08:
							theByteWriter.writeShort((Short) theValue);
							break;
						case 0x10:
							theByteWriter.writeLong((Long) theValue);
							break;
						case 0x20:
							theByteWriter.writeFloat((Float) theValue);
							break;
						case 0x40:
							theByteWriter.writeByte((Byte) theValue);
							break;
						case 0x80:
							theByteWriter.writeString((String) theValue);
							break;
						case 0x100:
							// Only the millisecond time is stored, and read rebuilds a Date from
							// it.
							theByteWriter.writeLong(((Date) theValue).getTime());
							break;
						case 0x200:
							// The class name goes first so read can load the class and create it
							// with its no-argument constructor before calling Persistable.read on
							// the same stream.
							theByteWriter.writeString(theValue.getClass().getName());
							((Persistable)theValue).write(theByteWriter);
							break;
						case 0x400:
							// Only the absolute path is stored, so a relative File reads back as
							// absolute.
							theByteWriter.writeString(((File)theValue).getAbsolutePath());
							break;
						case 0x800:
							// Java serialization writes straight into the same ByteWriter, and the
							// flush pushes buffered object bytes through before the stream is
							// closed.
							ObjectOutputStream aOut = new ObjectOutputStream(new ByteWriterOutputStream(theByteWriter));
							aOut.writeObject(theValue);
							aOut.flush();
							aOut.close();
							break;
						case 0x13E4:
							theByteWriter.writeLong(((DateTime)theValue).getTime());
							break;
						default:
							break;
					}
					// Stops at the first match so the value is written only once.
					break;
				}
			}

			if (!written) {
				throw new IOException("Unsupported class type for Option value persistence: " + theValue.getClass());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object read(ByteReader aReader) throws IOException {
			// The tag selects the payload layout write used; an unknown tag returns null without
			// reading further.
			int aType = aReader.readInt();
			switch (aType) {
				case 0x01:
					return aReader.readInt();
				case 0x02:
					return aReader.readByte() == 1;
				case 0x04:
					return aReader.readDouble();
				case 0x08:
					return aReader.readShort();
				case 0x10:
					return aReader.readLong();
				case 0x20:
					return aReader.readFloat();
				case 0x40:
					return aReader.readByte();
				case 0x80:
					return aReader.readString();
				case 0x100:
					return new Date(aReader.readLong());
				case 0x200:
					try {
						// The class needs a public no-argument constructor; reflective failures
						// become IOException carrying only the message, while IOExceptions from
						// Persistable.read pass through unchanged.
						String aClassName = aReader.readString();
						Class<?> aClass = Class.forName(aClassName);
						Persistable aPersistable = (Persistable) aClass.newInstance();
						aPersistable.read(aReader);
						return aPersistable;
					}
					catch (IOException e) {
						throw e;
					}
					catch (Exception e) {
						throw new IOException(e.getMessage());
					}
				case 0x400:
					return new File(aReader.readString());
				case 0x800:
					try {
						// Reads one serialized object from the rest of the stream;
						// ClassNotFoundException becomes IOException.
						ObjectInputStream ois = new ObjectInputStream(new ByteReaderInputStream(aReader));
						return ois.readObject();
					}
					catch (ClassNotFoundException e) {
						throw new IOException(e.getMessage());
					}
				case 0x13E4:
					return new DateTime(aReader.readLong());
			}
			return null;
		}
	};

	public static ByteIO<Object> getGeneric() {
		return GENERIC;
	}
	
	public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew) {
		// Without a new codec, values whose tag is not 0x800 fall back to the generic codec.
		return legacySerializable(theOld, theNew, null);
	}
	
	public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew, final ByteIO<T> theNewByteIO) {
		return LegacySerializableConversionByteIO.create(theOld, theNew, theNewByteIO);
	}

	/**
	 * Reads values that may have been stored as Java-serialized objects under an old class-name
	 * prefix, resolving those classes under the new name; writes go through the new codec when one
	 * is given, otherwise the generic codec.
	 */
	public static final class LegacySerializableConversionByteIO<T> extends ByteIO<T> {

		private final String mOld;
		private final String mNew;
		private final ByteIO<T> mNewByteIO;

		private LegacySerializableConversionByteIO(String theOld, String theNew) {
			this(theOld, theNew, null);
		}

		private LegacySerializableConversionByteIO(String theOld, String theNew, ByteIO<T> theNewByteIO) {
			mNewByteIO = theNewByteIO;

			mOld = theOld;
			mNew = theNew;
		}

		public static <T> LegacySerializableConversionByteIO<T> create(String theOld, String theNew) {
			return new LegacySerializableConversionByteIO<T>(theOld, theNew);
		}

		public static <T> LegacySerializableConversionByteIO<T> create(String theOld, String theNew, ByteIO<T> theNewIO) {
			return new LegacySerializableConversionByteIO<T>(theOld, theNew, theNewIO);
		}

		@Override
		public T read(ByteReader aReader) throws IOException {
			int aType = aReader.readInt();

			// anything other than a java serialized object is read with the new or the generic reader, with the type pushed back
			if (aType != 0x800) {
				return (mNewByteIO != null) ? mNewByteIO.read(new PushbackByteReader(aReader, Ints.toByteArray(aType)))
				                            : (T) ByteIO.getGeneric().read(new PushbackByteReader(aReader, Ints.toByteArray(aType)));
			}

			try {
				// Only classes whose names start with the old text are remapped through Rename;
				// all others resolve normally.
				ObjectInputStream ois = new TransformingObjectInputStream(new ByteReaderInputStream(aReader),
				                                                          isObjectInPackage(mOld),
				                                                          new Rename(mOld, mNew));

                return (T) ois.readObject();
			}
			catch (ClassNotFoundException e) {
				throw new IOException(e.getMessage());
			}
		}

		private Predicate<ObjectStreamClass> isObjectInPackage(final String thePkg) {
			return new Predicate<ObjectStreamClass>() {
				@Override
				public boolean apply(ObjectStreamClass theObjectStreamClass) {
					// A null descriptor never matches.
					return theObjectStreamClass != null &&
					       theObjectStreamClass.getName().startsWith(thePkg);
				}
			};
		}

		@Override
		public void write(T theValue, ByteWriter theByteWriter) throws IOException {
			if (mNewByteIO == null) {
				ByteIO.getGeneric().write(theValue, theByteWriter);
			}
			else {
				mNewByteIO.write(theValue, theByteWriter);
			}
		}
	}

	private static final class Rename implements Function<ObjectStreamClass, ObjectStreamClass> {

		private final String mToFind;
		private final String mReplace;

		private Rename(String theToFind, String theReplace) {
			mReplace = theReplace;
			mToFind = theToFind;
		}

		@Override
		public ObjectStreamClass apply(ObjectStreamClass theObjectStreamClass) {
			try {
				// Replaces each occurrence of the search text in the class name, so a.b.X with
				// find a.b and replace c.d becomes c.d.X, then looks up that class's descriptor; a
				// missing target class surfaces as a RuntimeException.
				return theObjectStreamClass != null &&
				       theObjectStreamClass.getName().contains(mToFind) ? ObjectStreamClass.lookup(Class.forName(theObjectStreamClass.getName().replace(mToFind, mReplace))) : theObjectStreamClass;
			}
			catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static final class TransformingObjectInputStream extends ObjectInputStream {

		private final Predicate<ObjectStreamClass> mFilter;
		private final Function<ObjectStreamClass, ObjectStreamClass> mMapping;

		public TransformingObjectInputStream(InputStream theInputStream, Predicate<ObjectStreamClass> theFilter, Function<ObjectStreamClass, ObjectStreamClass> theMapping) throws IOException {
			super(theInputStream);
			mFilter = theFilter;
			mMapping = theMapping;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass theObjectStreamClass) throws IOException, ClassNotFoundException {
			// Filtered descriptors resolve to the mapped class, so data written under an old class
			// name loads as the renamed class.
			if (mFilter.apply(theObjectStreamClass)) {
				return super.resolveClass(mMapping.apply(theObjectStreamClass));
			}

			return super.resolveClass(theObjectStreamClass);
		}
	}
}
