/*
 * Converts values to and from bytes on ByteReader and ByteWriter streams, with one ByteIO instance
 * for each kind of value. GENERIC writes an int type tag taken from TYPE_MAP, then the payload for
 * that tag, and on reading it switches on the tag. set and list wrap any element ByteIO and put an
 * element count before the elements. uplift passes read results through a function.
 * LegacySerializableConversionByteIO reads Java-serialized data and swaps one class-name prefix
 * for another while classes are resolved, using TransformingObjectInputStream and Rename. A value
 * must be read with a ByteIO that matches the one that wrote it, because the layout carries no
 * other type information.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.io.impl.ByteReaderInputStream;
import com.selrobex.common.io.impl.ByteWriterOutputStream;
import com.selrobex.common.io.impl.PushbackByteReader;
import com.selrobex.common.rdf.model.DrasatorIRI;
import com.selrobex.drasator.LoggedCommitResult;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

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
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class ByteIO<T> {

    /**
     * Maps each supported class to the int tag that GENERIC writes. It is a linked map, so
     * iteration follows insertion order, and GENERIC.write picks the first key the value is an
     * instance of. A value that matches several keys therefore gets the tag of the earliest one.
     */
    private static final Map<Class<?>, Integer> TYPE_MAP = Maps.newLinkedHashMap();

    /**
     * Stores a namespace as two strings, prefix and then IRI, with no tag in front.
     */
    public static final ByteIO<Namespace> NAMESPACE = new ByteIO<Namespace>() {
        @Override
        public Namespace read(final ByteReader theReader) throws IOException {
            // Java evaluates arguments from left to right, so the first string read becomes the
            // prefix, matching the order in which write stores them.
            return Values.namespace(theReader.readString(), theReader.readString());
        }

        @Override
        public void write(final Namespace theValue, final ByteWriter theByteWriter) throws IOException {
            theByteWriter.writeString(theValue.prefix());
            theByteWriter.writeString(theValue.iri());
        }
    };

    /**
     * Self-describing codec for the types listed in TYPE_MAP: an int tag followed by a payload
     * whose layout depends on the tag.
     */
    private static final ByteIO<Object> GENERIC = new ByteIO<Object>() {

        @Override
        public void write(final Object theValue, final ByteWriter theByteWriter) throws IOException {
            boolean written = false;
            // Stops at the first matching class. For example, an object that is both Persistable
            // and Serializable is written with tag 512 and never reaches the Java serialization
            // branch.
            for (Class<?> aCls : TYPE_MAP.keySet()) {
                if (aCls.isInstance(theValue)) {
                    written = true;

                    int aType = TYPE_MAP.get(aCls);
                    theByteWriter.writeInt(aType);
                    switch (aType) {
                        case 1:
                            theByteWriter.writeInt((Integer) theValue);
                            break;
                        case 2:
                            // Stores a boolean as a single byte, 1 for true and 0 for false.
                            theByteWriter.writeByte(((Boolean) theValue) ? (byte) 1 : (byte) 0);
                            break;
                        case 3:
                            // Stores three fields in a fixed order (transaction id string, added
                            // count, removed count), which read passes to the LoggedCommitResult
                            // constructor in the same order.
                            LoggedCommitResult aResult = (LoggedCommitResult) theValue;
                            theByteWriter.writeString(aResult.getTxId());
                            theByteWriter.writeLong(aResult.getAdded());
                            theByteWriter.writeLong(aResult.getRemoved());
                            break;
                        case 4:
                            theByteWriter.writeDouble((Double) theValue);
                            break;
                        case 5:
                            DataModelFormat aFormat = (DataModelFormat) theValue;
                            // Only the format's name is stored; read looks the format up again
                            // with DataModelFormat.forName.
                            theByteWriter.writeString(aFormat.getName());
                            break;
                        case 6:
                            MetaPropertyChange aChange = (MetaPropertyChange) theValue;
                            theByteWriter.writeString(aChange.getPropertyName());
                            theByteWriter.writeString(aChange.getNewValue());
                            break;
                        case 8:
                            theByteWriter.writeShort((Short) theValue);
                            break;
                        case 16:
                            theByteWriter.writeLong((Long) theValue);
                            break;
						case 32:
							theByteWriter.writeFloat((Float) theValue);
							break;
                        case 64:
                            theByteWriter.writeByte((Byte) theValue);
                            break;
                        case 128:
                            theByteWriter.writeString((String) theValue);
                            break;
                        case 256:
                            theByteWriter.writeLong(((Date) theValue).getTime());
                            break;
                        case 512:
                            // The concrete class name goes first so that read can create an
                            // instance of the same class before letting it read its own fields.
                            theByteWriter.writeString(theValue.getClass().getName());
                            ((Persistable) theValue).write(theByteWriter);
                            break;
                        case 1024:
                            theByteWriter.writeString(((File) theValue).getAbsolutePath());
                            break;
                        case 2048:
                            // Uses standard Java serialization, which writes its own stream header
                            // before the object.
                            ObjectOutputStream aOut = new ObjectOutputStream(new ByteWriterOutputStream(theByteWriter));
                            aOut.writeObject(theValue);
                            // Flushes before closing so that bytes held in the object stream's
                            // buffer reach the ByteWriter.
                            aOut.flush();
                            aOut.close();
                            break;
                        case 5092:
                            theByteWriter.writeLong(((DateTime) theValue).getTime());
                            break;
                    }
                    break;
                }
            }

            // Reached when no key in TYPE_MAP matches, for example for a class that is neither
            // Serializable nor any of the other listed types.
            if (!written) {
                throw new IOException("Unsupported class type for Option value persistence: " + theValue.getClass());
            }
        }

        @Override
        public Object read(final ByteReader aReader) throws IOException {
            // The tag decides how the following bytes are read. An unknown tag falls through to
            // the default branch and yields null without reading anything more.
            int aType = aReader.readInt();

            switch (aType) {
                case 1:
                    return aReader.readInt();
                case 2:
                    // Only a byte equal to 1 gives true; any other byte value reads as false.
                    return aReader.readByte() == 1;
                case 3:
                    return new LoggedCommitResult(aReader.readString(), aReader.readLong(), aReader.readLong());
                case 4:
                    return aReader.readDouble();
                case 5:
                    return DataModelFormat.forName(aReader.readString());
                case 6:
                    return new MetaPropertyChange(aReader.readString(), aReader.readString());
                case 8:
                    return aReader.readShort();
                case 16:
                    return aReader.readLong();
				case 32:
					return aReader.readFloat();
                case 64:
                    return aReader.readByte();
                case 128:
                    return aReader.readString();
                case 256:
                    return new Date(aReader.readLong());
                case 512:
                    try {
                        String aClassName = aReader.readString();

                        // The class has to be loadable by name here, and newInstance needs a
                        // no-argument constructor it can reach.
                        Class<?> aClass = Class.forName(aClassName);

                        Persistable aPersistable = (Persistable) aClass.newInstance();

                        aPersistable.read(aReader);

                        return aPersistable;
                    } catch (IOException e) {
                        // IOExceptions from the object's own read are rethrown as they are. Any
                        // other failure (class not found, cast, instantiation) becomes an
                        // IOException that keeps only the message.
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e.getMessage());
                    }
                case 1024:
                    return new File(aReader.readString());
                case 2048:
                    try {
                        // Creating the object stream reads the serialization header written by the
                        // 2048 branch of write.
                        ObjectInputStream ois = new ObjectInputStream(new ByteReaderInputStream(aReader));

                        Object obj = ois.readObject();
                        // Deserialized DrasatorIRI values, including those inside immutable lists
                        // and sets, are replaced so callers get Values.iri instances.
                        obj = mapLegacyIRIs(obj);
                        return obj;
                    } catch (ClassNotFoundException e) {
                        throw new IOException(e);
                    }
                case 5092:
                    return new DateTime(aReader.readLong());
                default:
                    return null;
            }
        }

        // Recurses only into ImmutableList and ImmutableSet. Other containers, maps included, are
        // returned as read, so IRIs inside them stay DrasatorIRI.
        private Object mapLegacyIRIs(Object obj) {

            if (obj instanceof DrasatorIRI) {
                return Values.iri(((DrasatorIRI) obj).stringValue());
            }
            if (obj instanceof ImmutableList) {
                // Rebuilds the list element by element, so nested immutable lists and sets are
                // mapped as well.
                return ((ImmutableList) obj).stream().map(this::mapLegacyIRIs).collect(ImmutableCollectors.toList());
            }
            if (obj instanceof ImmutableSet) {
                return ((ImmutableSet) obj).stream().map(this::mapLegacyIRIs).collect(ImmutableCollectors.toSet());
            }

            else {
                return obj;
            }
        }


    };


    static {
        // Insertion order here is the matching order used by GENERIC.write. Persistable comes
        // before Serializable, and the three classes added last are tested only after every
        // earlier key has failed to match.
        TYPE_MAP.put(Integer.class, 1);
        TYPE_MAP.put(Boolean.class, 2);
        TYPE_MAP.put(Double.class, 4);
        TYPE_MAP.put(Short.class, 8);
        TYPE_MAP.put(Long.class, 16);
		TYPE_MAP.put(Float.class, 32);
        TYPE_MAP.put(Byte.class, 64);
        TYPE_MAP.put(String.class, 128);
        TYPE_MAP.put(Date.class, 256);
        TYPE_MAP.put(Persistable.class, 512);
        TYPE_MAP.put(File.class, 1024);
        TYPE_MAP.put(Serializable.class, 2048);
        TYPE_MAP.put(DateTime.class, 5092);

        TYPE_MAP.put(LoggedCommitResult.class, 3);
        TYPE_MAP.put(DataModelFormat.class, 5);
        TYPE_MAP.put(MetaPropertyChange.class, 6);
    }

    public abstract T read(ByteReader theReader) throws IOException;

    public abstract void write(T theValue, ByteWriter theByteWriter) throws IOException;

    /**
     * Reads the collection back into an ImmutableSet, which drops duplicate elements. A collection
     * written with repeats therefore reads back smaller than the count stored in the bytes.
     */
    public static <T> ByteIO<Collection<T>> set(final ByteIO<T> theIO) {
        return new CollectionByteIO<T>(theIO) {
            @Override
            protected ImmutableCollection.Builder<T> newBuilder() {
                return ImmutableSet.builder();
            }
        };
    }

    /**
     * Reads the collection back into an ImmutableList, which keeps element order and duplicates as
     * they were written.
     */
    public static <T> ByteIO<Collection<T>> list(final ByteIO<T> theIO) {
        return new CollectionByteIO<T>(theIO) {
            @Override
            protected ImmutableCollection.Builder<T> newBuilder() {
                return ImmutableList.builder();
            }
        };
    }

    /**
     * Layout: an int element count, then each element encoded by the element codec. Subclasses
     * only choose which kind of immutable collection read builds.
     */
    private abstract static class CollectionByteIO<T> extends ByteIO<Collection<T>> {
        private final ByteIO<T> mElementIO;

        protected CollectionByteIO(final ByteIO<T> theElementIO) {
            mElementIO = theElementIO;
        }

        protected abstract ImmutableCollection.Builder<T> newBuilder();

        @Override
        public Collection<T> read(final ByteReader theReader) throws IOException {
            ImmutableCollection.Builder<T> aBuilder = newBuilder();

            int aNum = theReader.readInt();

            // The stored count controls the loop. A count of zero or less reads no elements and
            // returns an empty collection.
            for (int i = 0; i < aNum; i++) {
                aBuilder.add(mElementIO.read(theReader));
            }

            return aBuilder.build();
        }

        @Override
        public void write(final Collection<T> theValue, final ByteWriter theByteWriter) throws IOException {
            theByteWriter.writeInt(theValue.size());

            for (T aObj : theValue) {
                mElementIO.write(aObj, theByteWriter);
            }
        }
    }

    /**
     * Checks classes rather than instances. Any subtype of a key counts, so every Serializable
     * class returns true.
     */
    public static boolean isGenericType(Class<?> type) {
        for (Class<?> aCls : TYPE_MAP.keySet()) {
            if (aCls.isAssignableFrom(type)) {
                return true;
            }
        }

        return false;
    }

    public static ByteIO<Object> getGeneric() {
        return GENERIC;
    }

    /**
     * Builds a read-only codec: read decodes with the given ByteIO and then applies the function,
     * while write always throws UnsupportedOperationException.
     */
    public static <T, V> ByteIO<T> uplift(final ByteIO<V> theByteIO, final Function<V, T> theFunc) {

        return new ByteIO<T>() {
            @Override
            public T read(final ByteReader theReader) throws IOException {
                return theFunc.apply(theByteIO.read(theReader));
            }

            @Override
            public void write(final T theValue, final ByteWriter theByteWriter) throws IOException {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Without a codec for new data, values that are not Java-serialized are read and written
     * through GENERIC.
     */
    public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew) {
        return legacySerializable(theOld, theNew, null);
    }

    public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew, final ByteIO<T> theNewByteIO) {
        return LegacySerializableConversionByteIO.create(theOld, theNew, theNewByteIO);
    }

    /**
     * Reads values written either with Java serialization (tag 2048) or in a newer layout. Only
     * the serialized case renames classes; write never produces the old layout.
     */
    public static final class LegacySerializableConversionByteIO<T> extends ByteIO<T> {
        private final String mOld;
        private final String mNew;
        private final ByteIO<T> mNewByteIO;

        private LegacySerializableConversionByteIO(final String theOld, final String theNew) {
            this(theOld, theNew, null);
        }

        private LegacySerializableConversionByteIO(final String theOld, final String theNew, final ByteIO<T> theNewByteIO) {
            mNewByteIO = theNewByteIO;
            mOld = theOld;
            mNew = theNew;
        }

        public static <T> LegacySerializableConversionByteIO<T> create(final String theOld, final String theNew) {
            return new LegacySerializableConversionByteIO<>(theOld, theNew);
        }

        public static <T> LegacySerializableConversionByteIO<T> create(final String theOld, final String theNew, final ByteIO<T> theNewIO) {
            return new LegacySerializableConversionByteIO<>(theOld, theNew, theNewIO);
        }

        @Override
        public T read(final ByteReader aReader) throws IOException {
            int aType = aReader.readInt();

            // Any tag other than 2048 has already been consumed, so its four bytes are put back in
            // front of the reader through Ints.toByteArray and PushbackByteReader. The delegate
            // can then read the tag itself.
            if (aType != 2048) {
                return mNewByteIO != null
                       ? mNewByteIO.read(new PushbackByteReader(aReader, Ints.toByteArray(aType)))
                       : (T) ByteIO.getGeneric().read(new PushbackByteReader(aReader, Ints.toByteArray(aType)));
            }

            try {
                // Only classes whose names start with mOld are renamed. For example, with mOld
                // "a.b" and mNew "c.d", a stream class "a.b.Foo" resolves as "c.d.Foo". Unlike
                // GENERIC, no IRI mapping is applied to the result.
                ObjectInputStream ois = new TransformingObjectInputStream(new ByteReaderInputStream(aReader),
                                                                          isObjectInPackage(mOld),
                                                                          new Rename(mOld, mNew));

                return (T) ois.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e.getMessage());
            }
        }

        private Predicate<ObjectStreamClass> isObjectInPackage(final String thePkg) {
            return theObjectStreamClass -> theObjectStreamClass != null && theObjectStreamClass.getName().startsWith(thePkg);
        }

        @Override
        public void write(final T theValue, final ByteWriter theByteWriter) throws IOException {
            // New values always take the non-serialized path, through the supplied codec or
            // through GENERIC when none was given.
            if (mNewByteIO == null) {
                getGeneric().write(theValue, theByteWriter);
            }
            else {
                mNewByteIO.write(theValue, theByteWriter);
            }
        }
    }

    /**
     * Maps a class descriptor to the descriptor of the class named by replacing every occurrence
     * of mToFind with mReplace. If the renamed class cannot be loaded, the ClassNotFoundException
     * is wrapped in a RuntimeException.
     */
    private static final class Rename implements Function<ObjectStreamClass, ObjectStreamClass> {
        private final String mToFind;
        private final String mReplace;

        private Rename(final String theToFind, final String theReplace) {
            mReplace = theReplace;
            mToFind = theToFind;
        }

        @Override
        public ObjectStreamClass apply(final ObjectStreamClass theObjectStreamClass) {
            try {
                // Descriptors whose name does not contain mToFind, and null descriptors, are
                // returned unchanged.
                return theObjectStreamClass != null && theObjectStreamClass.getName().contains(mToFind)
                                                   ? ObjectStreamClass.lookup(Class.forName(theObjectStreamClass.getName().replace(mToFind, mReplace)))
                                                   : theObjectStreamClass;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Object stream that lets a predicate choose which class descriptors are passed through a
     * mapping before the class is loaded. resolveClass is called for each class descriptor met in
     * the stream.
     */
    public static final class TransformingObjectInputStream extends ObjectInputStream {
        private final Predicate<ObjectStreamClass> mFilter;
        private final Function<ObjectStreamClass, ObjectStreamClass> mMapping;

        public TransformingObjectInputStream(final InputStream theInputStream,
                                             final Predicate<ObjectStreamClass> theFilter,
                                             final Function<ObjectStreamClass, ObjectStreamClass> theMapping) throws IOException {
            super(theInputStream);
            mFilter = theFilter;
            mMapping = theMapping;
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass theObjectStreamClass) throws IOException, ClassNotFoundException {
            if (mFilter.test(theObjectStreamClass)) {
                // Loads the class named by the mapped descriptor, so the object's data is read
                // into the renamed class.
                return super.resolveClass(mMapping.apply(theObjectStreamClass));
            }

            return super.resolveClass(theObjectStreamClass);
        }
    }
}
