/*
 * Converts configuration option values to and from a byte stream. GENERIC writes an int type tag
 * from TYPE_MAP before each value, then a payload that depends on the type; on reading it takes
 * the tag first and chooses a decoder by it. LegacySerializableConversionByteIO reads the same
 * tagged format. For Java-serialized objects it rewrites class names under an old package prefix
 * to a new one, using TransformingObjectInputStream and Rename. For any other tag it pushes the
 * four tag bytes back with PushbackByteReader and passes the stream to a delegate. Writing never
 * renames and always goes through the delegate or GENERIC.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.io.impl.ByteReaderInputStream;
import com.selrobex.common.io.impl.ByteWriterOutputStream;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * <p>Reads and writes an option from a byte stream.</p>
 * 
 */
public abstract class ByteIO<T> {

	// NOTE: Any new supported types should be added to TYPE_MAP below, and the type number added to
	// GENERIC.

	/**
	 * Return a @{link ByteIO} that attempts to read and write all possible configuration options.
	 * @return
	 */
	public static ByteIO<Object> getGeneric() {
		// The returned instance is shared and holds no state, so every caller gets the same
		// encoder.
		return GENERIC;
	}	

	/**
	 * Returns a ByteIO for serializable objects that converts objects serialized with the package
	 * prefix of {@code theOld} to use {@code theNew} as the package prefix instead.
	 * <p/>
	 * @param theOld the old package prefix
	 * @param theNew the new package prefix
	 * @return the ByteIO
	 */
	public static <T> ByteIO<T> legacySerializable(String theOld, String theNew) {
		// With no delegate, non-object tags and all writes fall back to GENERIC.
		return legacySerializable(theOld, theNew, null);
	}
	
	/**
	 * The delegate, if given, decodes every value whose tag is not OBJECT and performs all writes.
	 */
	public static <T> ByteIO<T> legacySerializable(String theOld, String theNew, ByteIO<T> theNewByteIO) {
		return LegacySerializableConversionByteIO.create(theOld, theNew, theNewByteIO);
	}

	/**
	 * Read the next option from the stream.
	 * @param theReader the stream
	 * @return the option
	 * @throws IOException on error
	 */
	public abstract T read(ByteReader theReader) throws IOException;
	
	/**
	 * Write the option to the stream.
	 * @param theValue the value
	 * @param theByteWriter the stream
	 * @throws IOException on error
	 */
	public abstract void write(T theValue, ByteWriter theByteWriter) throws IOException;

	// NOTE: Usage of TYPE_MAP in GENERIC depends on the type being here. For the different types
	// registered below, if the Java type uses generics then the type explicitly needs to be stored
	// as the concrete type so that GENERIC works. For example, with DateTime below, the explicit
	// type is stored instead of the general type Date	
	static final int INT = 1;
	/**
	 * The tags are bit values, but one tag is written per value, so they are compared for equality
	 * and never combined.
	 */
	static final int BOOLEAN = 2;
	static final int DOUBLE = 4;
	static final int SHORT = 8;
	static final int LONG = 16;
	static final int FLOAT = 32;
	static final int BYTE = 64;
	static final int STRING = 128;
	static final int DATE = 256;
	static final int PERSISTABLE = 512;
	static final int FILE = 1024;
	static final int OBJECT = 2048;
	static final int DATETIME = 5092;

	/**
	 * Insertion order matters: write takes the first class the value is an instance of, so a File,
	 * which is also Serializable, is tagged FILE because File is registered before Serializable.
	 */
	private static final Map<Class<?>, Integer> TYPE_MAP = Maps.newLinkedHashMap();
	static {
		TYPE_MAP.put(Integer.class, INT);
		TYPE_MAP.put(Boolean.class, BOOLEAN);
		TYPE_MAP.put(Double.class, DOUBLE);
		TYPE_MAP.put(Short.class, SHORT);
		TYPE_MAP.put(Long.class, LONG);
		TYPE_MAP.put(Float.class, FLOAT);
		TYPE_MAP.put(Byte.class, BYTE);
		TYPE_MAP.put(String.class, STRING);
		TYPE_MAP.put(Date.class, DATE);
		TYPE_MAP.put(DateTime.class, DATETIME);
		TYPE_MAP.put(Persistable.class, PERSISTABLE);
		TYPE_MAP.put(java.io.File.class, FILE);
		TYPE_MAP.put(Serializable.class, OBJECT);
	}

	private static final ByteIO<Object> GENERIC = new ByteIO<Object>() {
				// Writes the tag of the first matching TYPE_MAP class, followed by its payload;
				// the trailing break stops after one match, so each value is written once.
				@Override
				public void write(Object theValue, ByteWriter theByteWriter) throws IOException {
					// Stays false when no registered class matches, which leads to the IOException
					// below.
					boolean written = false;
					for (final Class<?> aCls : TYPE_MAP.keySet()) {
						if (!aCls.isInstance(theValue)) {
							continue;
						}

						written = true;

						theByteWriter.writeInt(TYPE_MAP.get(aCls));

						switch (TYPE_MAP.get(aCls).intValue()) {
							case INT:
								theByteWriter.writeInt(((Integer) theValue).intValue());
								break;
							case BOOLEAN:
								theByteWriter.writeByte(((Boolean) theValue).booleanValue() ? (byte) 1 : 0);
								break;
							case DOUBLE:
								theByteWriter.writeDouble(((Double) theValue).doubleValue());
								break;
							case SHORT:
								theByteWriter.writeShort(((Short) theValue).shortValue());
								break;
							case LONG:
								theByteWriter.writeLong(((Long) theValue).longValue());
								break;
							case FLOAT:
								theByteWriter.writeFloat(((Float) theValue).floatValue());
								break;
							case BYTE:
								theByteWriter.writeByte(((Byte) theValue).byteValue());
								break;
							case STRING:
								theByteWriter.writeString((String) theValue);
								break;
							case DATE:
								theByteWriter.writeLong(((Date) theValue).getTime());
								break;
							case DATETIME:
								theByteWriter.writeLong(((DateTime) theValue).getTime());
								break;
							// Stores the concrete class name before the object's own data, so read
							// can instantiate the same class reflectively.
							case PERSISTABLE:							
								theByteWriter.writeString(theValue.getClass().getName());
								((Persistable) theValue).write(theByteWriter);
								break;
							case FILE:
								// Only the absolute path is kept, so a relative File comes back as
								// an absolute one.
								theByteWriter.writeString(((File) theValue).getAbsolutePath());
								break;
							case OBJECT:
								// Each OBJECT value gets its own ObjectOutputStream and stream
								// header, which is why read opens a new ObjectInputStream for each
								// value.
								final ObjectOutputStream aOut = new ObjectOutputStream(new ByteWriterOutputStream(theByteWriter));

								aOut.writeObject(theValue);

								aOut.flush();
								aOut.close();
								break;
						};
						break;
					}

					if (!written) {
						throw new IOException("Unsupported class type for Option value persistence: " + theValue.getClass());
					}
				}

				// Reads the tag, then the payload for that tag; an unknown tag returns null
				// without consuming any further bytes.
				@Override
				public Object read(ByteReader aReader) throws IOException {
					final int aType = aReader.readInt();

					switch (aType) {
						case INT:
							return aReader.readInt();
						case BOOLEAN:
							// Any byte other than 1 reads as false, which matches write's 1/0
							// encoding.
							return aReader.readByte() == 1;
						case DOUBLE:
							return aReader.readDouble();
						case SHORT:
							return aReader.readShort();
						case LONG:
							return aReader.readLong();
						case FLOAT:
							return aReader.readFloat();
						case BYTE:
							return aReader.readByte();
						case STRING:
							return aReader.readString();
						case DATE:
							return new Date(aReader.readLong());
						case DATETIME:
							return new DateTime(aReader.readLong());
						case PERSISTABLE:
							try {
								final String aClassName = aReader.readString();
								final Class<?> aClass = Class.forName(aClassName);

								// The named class needs an accessible no-argument constructor;
								// read then fills the new instance from the stream.
								final Persistable aPersistable = (Persistable) aClass.newInstance();

								aPersistable.read(aReader);

								return aPersistable;
							}
							catch (IOException e) {
								// IOExceptions from the Persistable itself pass through unchanged;
								// every other reflective failure is wrapped below, keeping only
								// its message.
								throw e;
							}
							catch (Exception e) {
								throw new IOException(e.getMessage());
							}
						case FILE:
							return new File(aReader.readString());
						case OBJECT:
							try {
								final ObjectInputStream ois = new ObjectInputStream(new ByteReaderInputStream(aReader));

								return ois.readObject();
							}
							catch (ClassNotFoundException e) {
								throw new IOException(e.getMessage());
							}
						default:
							return null;
					}
				}
			};

	/**
	 * Reads values written by GENERIC while remapping serialized class names, so objects stored
	 * under an old package still load after those classes move to a new package.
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

		@SuppressWarnings("unchecked")
		public T read(ByteReader aReader) throws IOException {
			// The tag has to be read to choose a path, but the delegate expects to read it itself,
			// hence the pushback below.
			int aType = aReader.readInt();

			if (aType != OBJECT) {
				// Ints.toByteArray turns the tag back into its four bytes, and the
				// PushbackByteReader replays them before the rest of the stream.
				return (mNewByteIO != null)
						? mNewByteIO.read(new PushbackByteReader(aReader, Ints.toByteArray(aType)))
						: (T) ByteIO.getGeneric().read(new PushbackByteReader(aReader, Ints.toByteArray(aType)));
			}
			else {
				try {
					// Only stream classes whose names start with mOld are passed to Rename; all
					// other classes resolve normally.
					final ObjectInputStream ois = new TransformingObjectInputStream(new ByteReaderInputStream(aReader), isObjectInPackage(mOld), new Rename(mOld, mNew));

					return (T) ois.readObject();
				}
				catch (ClassNotFoundException e) {
					throw new IOException(e.getMessage());
				}
			}
		}

		/**
		 * Matches by name prefix, so with prefix "com.old", both "com.old.Foo" and "com.oldx.Bar"
		 * are selected; null descriptors are never selected.
		 */
		private Predicate<ObjectStreamClass> isObjectInPackage(final String thePkg) {
			return new Predicate<ObjectStreamClass>() {
				public boolean apply(ObjectStreamClass theObjectStreamClass) {
					return theObjectStreamClass != null && theObjectStreamClass.getName().startsWith(thePkg);
				}
			};
		}

		/**
		 * Values are always written in the current format, with no renaming.
		 */
		@SuppressWarnings("unchecked")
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

	/**
	 * Maps a stream class descriptor to the descriptor of the class whose name has every
	 * occurrence of mToFind replaced, e.g. "com.old.Foo" with "com.old" → "com.new" becomes
	 * "com.new.Foo".
	 */
	private static final class Rename implements Function<ObjectStreamClass, ObjectStreamClass> {
		private final String mToFind;
		private final String mReplace;

		private Rename(String theToFind, String theReplace) {
			mReplace = theReplace;
			mToFind = theToFind;
		}

		public ObjectStreamClass apply(ObjectStreamClass theObjectStreamClass) {
			try {
				// The renamed class must be loadable; if it is not, the ClassNotFoundException is
				// rethrown unchecked.
				return (theObjectStreamClass != null && theObjectStreamClass.getName().contains(mToFind))
						? ObjectStreamClass.lookup(Class.forName(theObjectStreamClass.getName().replace(mToFind, mReplace)))
						: theObjectStreamClass;
			}
			catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lets callers choose which serialized classes are remapped before normal class resolution.
	 */
	public static final class TransformingObjectInputStream extends ObjectInputStream {
		private final Predicate<ObjectStreamClass> mFilter;
		private final Function<ObjectStreamClass, ObjectStreamClass> mMapping;

		public TransformingObjectInputStream(InputStream theInputStream, Predicate<ObjectStreamClass> theFilter, Function<ObjectStreamClass, ObjectStreamClass> theMapping) throws IOException {
			super(theInputStream);
			mFilter = theFilter;
			mMapping = theMapping;
		}

		/**
		 * Descriptors that mFilter selects are mapped first, then resolved by the standard
		 * ObjectInputStream logic.
		 */
		protected Class<?> resolveClass(ObjectStreamClass theObjectStreamClass) throws IOException, ClassNotFoundException {
			if (mFilter.apply(theObjectStreamClass)) {
				return super.resolveClass(mMapping.apply(theObjectStreamClass));
			}
			else {
				return super.resolveClass(theObjectStreamClass);
			}
		}
	}

	/**
	 * Replays a fixed byte array before continuing with the wrapped reader; only single-byte reads
	 * and positions are handled here.
	 */
	private static final class PushbackByteReader extends AbstractByteReader {
		private final ByteReader mReader;
		private final byte[] mPushedBytes;
		/**
		 * Count of pushed bytes already replayed; once it equals the array length, reads go to
		 * mReader.
		 */
		private int mIndex;

		private PushbackByteReader(ByteReader theReader, byte[] thePushedBytes) {
			mReader = theReader;
			mPushedBytes = thePushedBytes;
			mIndex = 0;
		}

		public long length() throws IOException {
			return mReader.length();
		}

		public long getPosition() throws IOException {
			// The pushed bytes were already consumed from mReader, so the unread ones are
			// subtracted: with mReader at 104, four pushed bytes and mIndex 1, the position is 104
			// - 4 + 1 = 101.
			return mIndex == mPushedBytes.length
					? mReader.getPosition()
					: mReader.getPosition() - mPushedBytes.length + mIndex; 
		}

		/**
		 * Seeking is not supported, since the replay state could not follow an arbitrary jump.
		 */
		public void setPosition(long thePosition) throws IOException {
			throw new UnsupportedOperationException();
		}

		public byte readByte() throws IOException {
			return mIndex == mPushedBytes.length
					? mReader.readByte()
					: mPushedBytes[mIndex++];
		}
	}
			
}
