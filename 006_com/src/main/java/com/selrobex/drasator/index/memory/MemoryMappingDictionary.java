/*
 * Keeps a two-way mapping between RDF values and positive long ids in memory, and can save it to a
 * file. Ids come from add, which hands out the next free id, or from the Builder, which places
 * values at chosen ids. Both update a list indexed by id and a hash map from value to id while
 * holding the object's lock. The file holds a long count followed by the values in id order,
 * written with ValueIO. The constructor replays the file through add, and persist appends only the
 * values added since the last write, using a temporary copy that then replaces the file.
 */
package com.selrobex.drasator.index.memory;

import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.collect.BigArrayList;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.dictionary.DirectMappingDictionaryBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * A MappingDictionary is used to convert from a long to a value and vice versa.
 * <br/>
 * <b>NB</b>: this is a main memory dictionary, optionally persisted to a file.
 * <br/>
 * Entries can be added with explicit ids through a MemoryMappingDictionary.Builder.
 */
public final class MemoryMappingDictionary implements MappingDictionary {

	/**
	 * Manages adding entries to a new dictionary
	 */
	public static final class Builder extends DirectMappingDictionaryBuilder<MemoryMappingDictionary> {
		
		/**
		 * The new dictionary opens on the given file, so any values already stored there are
		 * loaded before explicit mappings are added.
		 */
		public Builder(IOFile theFile) {
			super(new MemoryMappingDictionary(theFile));
		}

        /**
         * Forwards to the private map, so an explicit id must lie between 1 and the next
         * unassigned id.
         */
        @Override
        public void map(Value theValue, long theID) throws IllegalArgumentException {
            ((MemoryMappingDictionary)mDict).map(theValue, theID);
        }
	}

	
	/**
	 * The mapping from index to value
	 */
    private final BigArrayList<Value> mLongToValue;

    /**
     * The mapping from value to index
     */
    private final ObjectLongMap<Value> mValueToLong;

    /**
     * May be null, in which case nothing is read at construction and persist and close write
     * nothing.
     */
    private final IOFile mFile;

	/**
	 * Current position in the dictionary so far
	 */
	private long currentIndex = 1;

    /**
     * Id of the first value not yet written to the file; the values from here up to size() are
     * what the next persist appends.
     */
    private long nextPersistIndex = currentIndex;
    
    /**
     * Byte offset where the next value is written; it starts at 8 because the first 8 bytes of the
     * file hold the value count as a long.
     */
    private long nextWritePosition = 8;

    public MemoryMappingDictionary() {
        this(null);
    }

    public MemoryMappingDictionary(IOFile theFile) {
        mLongToValue = new BigArrayList<Value>();
        mValueToLong = new ObjectLongOpenHashMap<Value>();
        // Slot 0 holds null so that each value's id equals its list position. Ids therefore start
        // at 1, and 0 can mean "absent" in the hash map, whose get returns 0 for a missing key.
        mLongToValue.add(null);
        mFile = theFile;
        initFromFile();
    }

    private void initFromFile() {
        try {
            if (mFile == null || mFile.length() == 0L)
                return;

            mFile.setPosition(0);
            // The file begins with the number of stored values. Reading them back through add
            // assigns ids 1, 2, 3 and so on in file order, which matches the ids they had when
            // written.
            long size = mFile.readLong();

            for (long i = 0L; i < size; i++) {
                Value value =  ValueIO.read(mFile);
                add(value);
            }

            // The list size counts the null slot, so after loading 3 values this is 4, the id of
            // the first value not yet on disk.
            nextPersistIndex = mLongToValue.size();
            // The next append continues at the end of the data just read; for a file whose count
            // is 0, the offset stays at 8.
            nextWritePosition = Math.max(mFile.getPosition(), 8);

            assert size == size();
        }
        catch (IOException e) {
            // A constructor path cannot throw IOException here, so read failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public boolean hasIndex(Value value) {
        // Relies on 0 never being an assigned id.
        return mValueToLong.get(value) != 0;
    }

    public boolean hasValue(long theIndex) {
        // Id 0 and slots that were never set are both reported as having no value.
        return theIndex < mLongToValue.size() && mLongToValue.get(theIndex) != null;
    }

    @Override
    public long add(Value theValue) {
        Preconditions.checkNotNull(theValue);

        long index = 0;
        // The lookup and the insert run under one lock, so two threads adding the same new value
        // get the same id.
        synchronized (this) {
            index = mValueToLong.get(theValue);

            if (index == 0) {
                // Example: in an empty dictionary add(x) returns 1, add(y) returns 2, and add(x)
                // again returns 1 without growing the list.
                index = currentIndex++;

                mValueToLong.put(theValue, index);
                mLongToValue.add(theValue);
            }
        }

        return index;
    }

	/**
	 * Add the mapping to the dictionary
	 * 
	 * @param theValue Value to map
	 * @param index index to wich the value maps
	 * @throws IllegalArgumentException if the index is not an assignable value in the dictionary
	 */
	private void map(final Value theValue, final long index) throws IllegalArgumentException {
        Preconditions.checkNotNull(theValue);
        // An index equal to currentIndex appends a new slot, and a smaller one overwrites an
        // existing slot. Example: with currentIndex 4, map(v, 4) appends and moves currentIndex to
        // 5, map(v, 2) replaces slot 2, and map(v, 6) is rejected.
        Preconditions.checkArgument(index > 0 && index <= currentIndex);

		synchronized (this) {
            if (index == currentIndex) {
                currentIndex += 1;
                mLongToValue.add(theValue);
            }
            else {
                mLongToValue.set(index, theValue);
            }
            mValueToLong.put(theValue, index);
		}
	}

    @Override
    public long getID(Value value) {
        Preconditions.checkNotNull(value);

        long index = 0;
        synchronized(this) {
            index = mValueToLong.get(value);
            // A value with no id gives -3 rather than 0.
            index = (index == 0) ? -3 : index;
        }

        return index;
    }

    @Override
    public Value getValue(long index) {
        // Out-of-range ids, including negative ones, give null instead of an exception; id 0 gives
        // the null placeholder.
        return (index >= 0 && index < mLongToValue.size()) ? mLongToValue.get(index) : null;
    }

    @Override
    public Value getValue(long index, boolean theUseCache) {
        // The cache flag has no effect here.
        return getValue(index);
    }

    @Override
    public long size() {
        // Counts the entries in the value-to-id map, so the null placeholder is not included.
        return mValueToLong.size();
    }

	@Override
    public Iterator<Value> iterator() {
	    Iterator<Value> result = mLongToValue.iterator();
        // Skips the null placeholder in slot 0.
        result.next();
        return result;
    }

    @Override
    public Iterator<ObjectLongCursor<Value>> entries() {
        // Every call to next returns the same cursor object, so callers that keep entries must
        // copy them. cursor.value carries the id, cursor.key the value and cursor.index a 0-based
        // position; with size 3 the ids visited are 1, 2 and 3 at positions 0, 1 and 2.
        return new UnmodifiableIterator<ObjectLongCursor<Value>>() {
            private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();
            // The size is read once when the iterator is created, so entries added later are not
            // visited.
            private final long size = size();

            {
               cursor.value = 0;
               cursor.index = -1;
            }

            @Override
            public boolean hasNext() {
                return cursor.value < size;
            }

            @Override
            public ObjectLongCursor<Value> next() {
                cursor.value++;
                cursor.key = mLongToValue.get(cursor.value);
                cursor.index++;
                return cursor;
            }
        };
    }

    @Override
    public void persist() throws IOException {

        // Nothing is done without a file, or when every id up to size() has already been written.
        if (mFile == null || nextPersistIndex > size())
            return;

        IOFile aTmpFile = null;
        Directory aDir = mFile.getDirectory();
        final String aTmpFileName = "." + mFile.getName();

        // The existing file is copied first, so the temporary file already holds the earlier
        // values and only the new ones need to be appended.
        if (aDir.fileExists(mFile.getName())) {
            aDir.copyFile(mFile.getName(), aTmpFileName);
        }

        aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);

        try {
            persist(aTmpFile);
        }
        finally {
            aTmpFile.close();
        }

        // The move happens only after writing and closing succeed; if writing throws, the original
        // file is left as it was.
        aDir.moveFile(aTmpFileName, mFile.getName());
    }

    /**
     * The parameter shadows the field, so all writes here go to the temporary file passed in.
     */
    private void persist(IOFile mFile) throws IOException {
        long count = size();

        mFile.setPosition(0);
        // The count at offset 0 is rewritten each time so that it matches the appended values.
        // Example: with 3 values on disk and 2 added, the count becomes 5 and ids 4 and 5 are
        // appended at nextWritePosition.
        mFile.writeLong(count);

        mFile.setPosition(nextWritePosition);
        // Assumes ids run without gaps from 1 to size(), so the ids up to count are exactly the
        // values not yet written.
        while(nextPersistIndex <= count) {
            Value value = mLongToValue.get(nextPersistIndex++);
            ValueIO.write(value, mFile);
        }

        nextWritePosition = mFile.getPosition();

        mFile.flush();
    }

    @Override
    public void close() throws IOException {
        // Pending values are written before the file is closed.
        persist();

        if (mFile != null) mFile.close();
    }

    public static class ValueIO {
        private static final ValueFactory FACTORY = DrasatorValueFactory.instance();

        /**
         * Each value starts with one of these header bytes, which decides how many strings follow
         * and how they are read back.
         */
        private static final byte URI = 0;
        private static final byte BNODE = 1;
        private static final byte LITERAL = 1<<1;
        private static final byte TYPED_LITERAL = 1<<2;
        private static final byte LANG_LITERAL = 1<<3;

        public static byte[] from(Value theValue) throws IOException {
            MemoryByteWriter writer = new MemoryByteWriter();
            write(theValue, writer);
            return writer.toArray();
        }

        public static Value from(byte[] theValue) throws IOException {
            MemoryByteReader reader = new MemoryByteReader(theValue);
            return read(reader);
        }

        /**
         * An unrecognised header gives null, and the reader is left just past that byte.
         */
        public static Value read(ByteReader theReader) throws IOException {
            byte aHeader = theReader.readByte();

            Value aValue = null;
            if (aHeader == URI) {
                aValue = FACTORY.createURI(theReader.readString());
            }
            else if (aHeader == BNODE) {
                aValue = FACTORY.createBNode(theReader.readString());
            }
            else if (aHeader == TYPED_LITERAL) {
                aValue = FACTORY.createLiteral(theReader.readString(),
                                                FACTORY.createURI(theReader.readString()));
            }
            else if (aHeader == LANG_LITERAL) {
                aValue = FACTORY.createLiteral(theReader.readString(), theReader.readString());
            }
            else if (aHeader == LITERAL) {
                aValue = FACTORY.createLiteral(theReader.readString());
            }
            return aValue;
        }

        public static void write(Value theValue, ByteWriter theWriter) throws IOException {
            if (theValue instanceof URI) {
                writeURI((URI) theValue, theWriter);
            }
            else if (theValue instanceof BNode) {
                writeBNode((BNode)theValue, theWriter);
            }
            else {
                // Any value that is neither a URI nor a blank node is treated as a literal.
                writeLiteral((Literal) theValue, theWriter);
            }
        }

        private static void writeURI(URI theURI, ByteWriter theWriter) throws IOException {
            theWriter.writeByte(URI);
            theWriter.writeString(theURI.stringValue());
        }

        private static void writeBNode(BNode theNode, ByteWriter theWriter) throws IOException {
            theWriter.writeByte(BNODE);
            theWriter.writeString(theNode.getID());
        }

        private static void writeLiteral(Literal theLiteral, ByteWriter theWriter) throws IOException {
            // The datatype is checked first, so a literal with a datatype is written as typed and
            // any language tag it has is not stored.
            if (theLiteral.getDatatype() != null) {
                theWriter.writeByte(TYPED_LITERAL);
                theWriter.writeString(theLiteral.getLabel());
                theWriter.writeString(theLiteral.getDatatype().stringValue());
            }
            else if (theLiteral.getLanguage() != null) {
                theWriter.writeByte(LANG_LITERAL);
                theWriter.writeString(theLiteral.getLabel());
                theWriter.writeString(theLiteral.getLanguage());
            }
            else {
                theWriter.writeByte(LITERAL);
                theWriter.writeString(theLiteral.getLabel());
            }
        }
    }
}
