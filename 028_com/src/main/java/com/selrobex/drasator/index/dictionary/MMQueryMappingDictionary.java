package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.hash.JenkinsHash;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.ByteArrayReader;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.drasator.stark.Value;
import com.drasator.stark.io.LanguageHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * <p>MemoryMappingDictionary for Query-time Dictionary</p>
 *
 */
public class MMQueryMappingDictionary extends DelegatingQueryMappingDictionary {

    /**
     * <P>DEFAULT_TYPE represents a value type defined in ValueIO.
     * Information for read/write default value types is handled outside MMQueryMappingDictionary.
     */
    private static final int DEFAULT_TYPE = 0;

    /**
     * <p>PATH_LITERAL_TYPE - exclusive constant for deserializing path literal values.</p>
     */
    private static final int PATH_LITERAL_TYPE = ValueIO.ValueType.values().length + 1;

    /**
     * <p>ARRAY_LITERAL_TYPE - exclusive constant for deserializing array literal values.</p>
     */
    private static final int ARRAY_LITERAL_TYPE = PATH_LITERAL_TYPE + 1;

    /**
     * <p>DATA_BUFFER_SIZE - size of buffer used for serialization/deserialization. </p>
     */
    private static final int DATA_BUFFER_SIZE = 1024;

    /**
     * <p>START_ID - starting value of local ids (ids added to dictionary during the scope of instance
     * lifetime). </p>
     */
    private static final int START_ID = -10;

    static {
        // The path and array literal type numbers sit past every ValueIO type, so deserializeValue
        // can tell them from DEFAULT_TYPE entries. Class loading fails if ValueIO counts either
        // number as a valid type.
        Preconditions.checkArgument(!ValueIO.isValidType(PATH_LITERAL_TYPE), "PATH_LITERAL_TYPE must be exclusive of ValueIO.ValueType enum");
        Preconditions.checkArgument(!ValueIO.isValidType(ARRAY_LITERAL_TYPE), "ARRAY_LITERAL_TYPE must be exclusive of ValueIO.ValueType enum");
    }

    private boolean isClosed = false;

    /**
     * <p>Static factory method for creating {@link MMQueryMappingDictionary}</p>
     *
     * @param theMemoryContext  data structures manager
     * @param theBaseDictionary exteral dictionary (base dictionary)
     * @param theLangHandler    language handler
     * @param theEdgeProperties whether edge properties support is enbled
     * @return new MMQueryMappingDictionary instance
     */
    public static MMQueryMappingDictionary create(MemoryContext theMemoryContext,
                                                  MappingDictionary theBaseDictionary,
                                                  LanguageHandler theLangHandler,
                                                  boolean theEdgeProperties) {
        // The id:value table orders and hashes entries on the leading 8-byte id only.
        DefaultHashTable theIdToValue = new DefaultHashTable(theMemoryContext.getBlockSize(), theMemoryContext,
                MemoryTypeUsageStrategy.HEAP_NATIVE, IdComparator.INSTANCE);
        // Each table is switched to a newly created hash table before the dictionary uses it.
        theIdToValue.gotoHashTable(theIdToValue.createHashTable());

        // The value:id table compares and hashes past the id, so it is keyed by value bytes.
        DefaultHashTable theValueToId = new DefaultHashTable(theMemoryContext.getBlockSize(), theMemoryContext,
                MemoryTypeUsageStrategy.HEAP_NATIVE, new EntryValueComparator());
        theValueToId.gotoHashTable(theValueToId.createHashTable());

        ValueIO theValueIO = new ValueIO(true, true, DiskOptions.DICT_COMPRESS_LITERAL.getDefaultValue(), theLangHandler,
                theEdgeProperties);

        return new MMQueryMappingDictionary(theBaseDictionary, theIdToValue, theValueIO, theValueToId);
    }

    private final HashTable mIdToValue;

    /**
     * <p>mValueIO - ValueIO instance for serializing/deserializing Value values.</p>
     */
    private final ValueIO mValueIO;

    /**
     * <p>mBytes - This array is used as a data buffer for serialization/deserialization.</p>
     */
    private final byte[] mBytes = new byte[DATA_BUFFER_SIZE];

    /**
     * Records whether a read session is started on mIdToValue, so start is not called twice.
     */
    private boolean mIdToValueOpen = false;

    private final HashTable mValueToId;

    private boolean mValueToIdOpen = false;

    /**
     * <p>mByteArrayReader - utility for writing Long ID values in the hash table.</p>
     */
    private final ByteArrayReader mByteArrayReader = new ByteArrayReader(new byte[Long.BYTES]);
    /**
     * <p>mNamespaceDict - dictionary used in serialization/deserialization.</p>
     */
    private final MappingDictionary mNamespaceDict = new MemoryMappingDictionary();

    /**
     * <p>mElementByteReader - ByteReader instance used for writing (putIfAbsent(id, value)) value and id in the
     * hash table.</p>
     */
    private final IdValuePairByteReader mElementByteReader;

    /**
     * <p>mLocalId - local index generator for values that are not found in the base dictionary.</p>
     */
    private int mLocalId = START_ID;

    /**
     * <p>MMQueryMappingDictionary - main constructor</p>
     *
     * @param theDictionary base dictionary
     * @param theIdToValue  hash table for Long ID:Value bindings
     * @param theValueIO    IO instance
     * @param theValueToId  hash table for Value:Long ID bindings
     */
    private MMQueryMappingDictionary(MappingDictionary theDictionary, HashTable theIdToValue, ValueIO theValueIO, HashTable theValueToId) {
        super(theDictionary);

        mIdToValue = theIdToValue;
        mValueIO = theValueIO;
        mValueToId = theValueToId;

        // The byte reader shares the superclass list of path serialization contexts, so contexts
        // registered there are seen when paths are serialized and read back.
        mElementByteReader = new IdValuePairByteReader(mPathSerializationContexts);
    }

    /**
     * <p>putIfAbsent - put binding (pair ID:Value in the hash table. In addition it will fairly distribute Values in
     * both hash tables (id:value and value:id).</p>
     *
     * @param theId    new ID from {@link DelegatingQueryMappingDictionary} or locally generated one.
     * @param theValue value to be registered.
     * @return ID previously stored for given value or the new ID.
     */
    private long putIfAbsent(int theId, Value theValue) {
        try {
            // Read sessions left open by lookups or iterators are stopped before writing. The
            // flags are cleared so the next read starts a fresh session.
            if (mIdToValueOpen) {
                // exit current mIdToValue session
                mIdToValue.stop();
                mIdToValueOpen = false;
            }

            if (mValueToIdOpen) {
                // exit current mValueToId session
                mValueToId.stop();
                mValueToIdOpen = false;
            }

            // fill the mElementByteReader with new binding
            mElementByteReader.setValue(theId, theValue, mNamespaceDict, mValueIO);

            // check if value already written
            try {
                // The value:id table is written first. A non-null reader means an equal value is
                // already stored. Its leading 8 bytes are that value's id, which is returned, and
                // nothing goes into the id:value table.
                mValueToId.start();
                mElementByteReader.setPosition(0L);
                ByteReader aByteReader = mValueToId.putIfAbsent(mElementByteReader);
                if (aByteReader != null) {
                    // value already written
                    return aByteReader.readLong();
                }
            } finally {
                //exit current mValueToId session
                mValueToId.stop();
            }

            // write id:value binding in mIdToValue
            mElementByteReader.setPosition(0L);
            // Only a new value gets here. The same serialized bytes, rewound, are stored keyed by
            // id, so both tables hold identical entries.
            mIdToValue.put(mElementByteReader);

            return theId;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>putDirect - wrapper for putIfAbsent method using specified ID</p>
     *
     * @param theId    specific ID (negative number)
     * @param theValue value to be registered.
     */
    void putDirect(int theId, Value theValue) {
        // Local ids must be negative. mLocalId is then moved below theId: with mLocalId -10,
        // putDirect(-20) leaves -21 for the next add. If mLocalId is already lower it is kept.
        Preconditions.checkArgument(theId < 0);
        //If the local ID use by this dictionary is >= to theID passed, flip to the smallest local ID available, so that
        //no duplicate ID is generated later.
        mLocalId = Math.min(theId - 1, mLocalId);
        this.putIfAbsent(theId, theValue);
    }

    /**
     * <p>getLocal - retrieves the id associated with the given value from local storage(probably) instead from external
     * dictionary (base dictionary).</p>
     *
     * @param theValue requested value
     * @return -3 (not found) if there is no value; ID else (what ID is associated to the value)
     */
    private long getLocal(Value theValue) {
        if (isClosed) {
            throw new IllegalStateException("Dictionary is closed");
        }
        // if this dictionary is empty return not_found constants
        if (mLocalId == START_ID) {
            // mLocalId leaves START_ID only once something is stored locally, so an unchanged
            // value means there is nothing to probe. -3 is the not-found result shared with getID
            // and add.
            return -3L;
        }

        // The read session stays open across lookups. Only putIfAbsent or the end of an iteration
        // stops it.
        if (!mValueToIdOpen) {
            // if mValueToId is not opened then open it
            mValueToId.start();
            mValueToIdOpen = true;
        }

        // The id -3 is only a placeholder: EntryValueComparator and its hasher skip the id, so the
        // probe matches on value bytes alone.
        mElementByteReader.setValue(-3L, theValue, mNamespaceDict, mValueIO);
        try (TapeIterator aEntry = mValueToId.lookUpByKey(mElementByteReader)) {
            if (aEntry.hasNext()) {
                TapeElementInput entryBytes = aEntry.next();
                // Returns the id stored at the front of the matching entry.
                return entryBytes.readLong();
            }
            return -3L;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * <p>getLocal - retrieves the value associated with the given ID from local storage.</p>
     *
     * @param theId must be negative number
     * @return null if there is no ID:value binding; value corresponding to ID else;
     */
    private Value getLocal(long theId) {
        // Local ids start at START_ID and only go down, so any id above -10, including -9..-1 and
        // every non-negative id, cannot be local.
        if (theId > START_ID) {
            return null;
        }

        if (!mIdToValueOpen) {
            // if mIdToValue is closed then open it for reading.
            mIdToValue.start();
            mIdToValueOpen = true;
        }

        // serialize ID
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mByteArrayReader.mBytes, 0L,
                theId, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        // The 8-byte key holds only the id, in the platform byte order. IdComparator and its
        // hashers read only those 8 bytes.
        try (TapeIterator aEntry = mIdToValue.lookUpByKey(mByteArrayReader)) {
            if (aEntry.hasNext()) {
                ByteReader aInputByteReader = aEntry.next();
                return deserializeValue(aInputByteReader, mNamespaceDict);
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        return null;
    }

    /**
     * <p>add - if local ID for given value not found the method generates local id for the new value and stores the
     * binding in the local storage otherwise returns previously calculated id.</p>
     *
     * @param theValue value to add
     * @return local id associated with the given value
     */
    @Override
    public long add(Value theValue) throws NullPointerException {
        // Local entries are checked first, then the base dictionary unless the value is transient.
        // A hit in either returns without using up a local id.
        long aId = getID(theValue);
        if (aId == -3L) {
            // Post-decrement: the first new value gets -10, the next -11, and so on.
            return putIfAbsent(mLocalId--, theValue);
        }
        else {
            return aId;
        }
    }


    /**
     * <p>getID - retrieves the id of the value either locally or in the base dictionary; if not found then returns
     * -3.</p>
     *
     * @param theValue value to get id from (it is used as dictionary key)
     * @return id of the value (or -3 if not found)
     */
    @Override
    public long getID(Value theValue) {
        long aId = getLocal(theValue);
        // A TransientValue is only looked up locally, never in the base dictionary.
        if (aId == -3L &&
                !(theValue instanceof TransientValue)) {
            return super.getID(theValue);
        }
        return aId;
    }

    /**
     * <p>getValue - retrieves the value of the ID either locally or in the base dictionary; if not found then returns
     * null.</p>
     *
     * @param theIndex    id of the value (it is used as dictionary key)
     * @param theUseCache if true then use cache, otherwise not
     * @return value present at given theIndex
     */
    @Override
    public Value getValue(long theIndex, boolean theUseCache) throws NullPointerException {
        Value aValue = getLocal(theIndex);
        if (aValue != null) {
            return aValue;
        }
        else if (theIndex > START_ID) {
            // Ids above START_ID belong to the base dictionary. An id at or below START_ID that is
            // not stored locally gives null without asking the base.
            return super.getValue(theIndex, theUseCache);
        }
        else {
            return null;
        }
    }

    private Iterator<TapeElementInput> entryIterator() {
        if (!mIdToValueOpen) {
            // if mIdToValue is closed open it
            mIdToValue.start();
            mIdToValueOpen = true;
        }

        TapeIterator entries = mIdToValue.keys();

        return new AbstractIterator<TapeElementInput>() {
            @Override
            protected TapeElementInput computeNext() {
                // When the keys run out, the session is stopped and the flag cleared so later
                // lookups reopen it.
                if (!entries.hasNext()) {
                    mIdToValue.stop();
                    mIdToValueOpen = false;
                    return endOfData();
                }
                return entries.next();
            }
        };
    }

    @Override
    public CloseableIterator<Value> iterator() {
        return CloseableIterator.toCloseable(Iterators.transform(entryIterator(), theElement -> deserializeValue(theElement, mNamespaceDict)));
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        MutableInt index = new MutableInt(0);
        return CloseableIterator.toCloseable(Iterators.transform(entryIterator(), theElement -> {
            TapeElementInput theInput = theElement;
            ObjectLongCursor<Value> cursor = new ObjectLongCursor<>();
            cursor.index = index.getAndIncrement();
            // The cursor value is the id from the first 8 bytes and the key is the value;
            // deserializeValue moves to offset 8 itself. The index counts from 0 for each call to
            // entries.
            cursor.value = theInput.readLong();
            cursor.key = deserializeValue(theInput, mNamespaceDict);
            return cursor;
        }));
    }

    @Override
    public long size() {
        // Counts the local ids handed out plus the base size. Example: after three adds mLocalId
        // is -13, giving 3 plus the base size.
        return START_ID - mLocalId + super.size();
    }

    @Override
    public void dispose() {
        // Only the first call releases both tables; later calls, including close, do nothing.
        if (!isClosed) {
            mIdToValue.dispose(mIdToValue.getId());
            mValueToId.dispose(mValueToId.getId());
            isClosed = true;
        }
    }

    @Override
    public void close() throws IOException {
        this.dispose();
    }

    /**
     * <p>readArrayLiteral - deserialization procedure for ArrayLiteral class values</p>
     *
     * @param theInputByteReader ByteReader instance containing serialized data
     * @return deserialized ArrayLiteral value
     * @throws IOException if there is I/O exception
     */
    private Value readArrayLiteral(ByteReader theInputByteReader) throws IOException {
        int aLength = theInputByteReader.readInt();
        long[] aArray = new long[aLength];
        // The payload is an int count followed by that many longs, and multiplying by 2^3 gives
        // the byte count. Example: 5 values read 40 bytes.
        theInputByteReader.readBuffer(aArray, 0L, Utilities.multiplyIntPowerOfTwoAsInt(aLength, 3));
        return new ArrayLiteral(aArray);
    }

    /**
     * <p>readPathLiteral - deserialization procedure for PathLiteral class values</p>
     *
     * @param theInputByteReader ByteReader instance containing serialized data
     * @return deserialized PathLiteral value
     * @throws IOException if there is I/O exception
     */
    private Value readPathLiteral(ByteReader theInputByteReader) throws IOException {
        int aPathContextKey = theInputByteReader.readInt();

        // The key indexes the same shared context list that serializePathLiteral checked and
        // wrote, so the path is rebuilt with the factory and start/end variables it was stored
        // with.
        PathSerializationContext aPathEntry = mElementByteReader.mPathSerializationContexts.get(aPathContextKey);

        SolutionIO<Solution> aEdgeIO = aPathEntry.getEdgeSolutionFactory().getSolutionIO();

        int aLength = theInputByteReader.readInt();
        Solution[] aPath = new Solution[aLength];
        for (int aIndex = 0; aIndex < aLength; aIndex++) {
            Solution aEdge = aPathEntry.getEdgeSolutionFactory().newSolution();
            aEdgeIO.writeTo(theInputByteReader, aEdge);
            aPath[aIndex] = aEdge;
        }

        return new PathLiteral(aPath, aPathEntry.getStartVar(), aPathEntry.getEndVar(), aPathContextKey);
    }


    /**
     * <p>deserializeValue - deserialization from ByteReader to Stark Value instance.</p>
     *
     * @param theInputByteReader ByteReader instance containing serialized Value data
     * @param theNamespaceDict   external dictionary for URIs compression
     * @return Stark Value instance
     */
    private Value deserializeValue(ByteReader theInputByteReader,
                                   MappingDictionary theNamespaceDict) {
        Value value = null;
        try {
            // Every stored entry is an 8-byte id, one type byte, then that type's payload; the id
            // is skipped here.
            theInputByteReader.setPosition(8L);
            byte aType = theInputByteReader.readByte();

            if (aType == PATH_LITERAL_TYPE) {
                value = readPathLiteral(theInputByteReader);
            }
            else if (aType == ARRAY_LITERAL_TYPE) {
                value = readArrayLiteral(theInputByteReader);
            }
            else {
                value = readDefault(theInputByteReader, theNamespaceDict);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return value;
    }

    private Value readDefault(final ByteReader theInputByteReader, final MappingDictionary theNamespaceDict) throws IOException {
        // The payload is everything after the id and the type byte. Example: a 30-byte entry
        // leaves 21 bytes for ValueIO.
        int aLength = (int) theInputByteReader.length() - 8 - 1;
        // mBytes is reused when it is large enough, otherwise a one-off array is made. Only the
        // first aLength bytes are wrapped, so leftovers from earlier reads are never seen.
        byte[] aBuffer = mBytes;
        if (aBuffer.length < aLength) {
            aBuffer = new byte[aLength];
        }
        theInputByteReader.read(aBuffer, 0, aLength);
        ByteBuffer aByteBuffer = ByteBuffer.wrap(aBuffer, 0, aLength);
        aByteBuffer.order(ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        return mValueIO.read(aByteBuffer, theNamespaceDict);
    }


    /**
     * <p>EntryValueComparator - class containing methods for comparing TapeElementInput elements and hashing them. Note
     * that first 8 bytes are used in MMDictionary for storing IDs.</p>
     */
    private static class EntryValueComparator implements com.selrobex.memory.structure.Comparator {

        /**
         * <p>compare - lexicographic comparator for TapeElementInput containing words in MM-Dictionary structures.
         * Note that first 8 bytes are used for storing IDs.</p>
         *
         * @param theLeftTapeElementInput  left element to test
         * @param theRightTapeElementInput right element to test
         * @return -1 ifLeftTapeElementInput is lexicographically smaller, 1 if RightTapeElementInput is greater, 0
         * if they are equal
         */
        @Override
        public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
            try {
                // Both sides skip the 8-byte id, so the value:id table treats entries as equal
                // whenever their serialized values match, whatever ids they carry. This is what
                // lets getLocal(Value) probe with the placeholder id -3.
                theLeftTapeElementInput.setPosition(8L);
                theRightTapeElementInput.setPosition(8L);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }

            long aLeftLength = theLeftTapeElementInput.getElementLength() - 8L;
            long aRightLength = theRightTapeElementInput.getElementLength() - 8L;
            long aLimit = Math.min(aLeftLength, aRightLength);

            // Bytes compare as signed values. If one value is a prefix of the other, the shorter
            // one sorts first.
            for (int aIndex = 0; aIndex < aLimit; aIndex++) {
                byte aLeftByte = theLeftTapeElementInput.readByte();
                byte aRightByte = theRightTapeElementInput.readByte();

                if (aLeftByte != aRightByte) {
                    return Byte.compare(aLeftByte, aRightByte);
                }
            }

            if (aLeftLength == aRightLength) {
                return 0;
            }
            else return aLeftLength > aRightLength ? 1 : -1;
        }

        public Hasher getHasher() {
            return theByteReader -> {
                try {
                    // Only the bytes after the id are hashed, for the same reason as in compare:
                    // equal values must reach the same bucket whatever their ids.
                    theByteReader.setPosition(8);

                    return fnv1(theByteReader, (int) (theByteReader.length() - theByteReader.getPosition()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }

        public Hasher getPartitionHasher() {
            return theByteReader -> {
                try {
                    theByteReader.setPosition(8);
                    // Partition hashing also ignores the id, running JenkinsHash over the length
                    // minus 8 bytes.
                    return JenkinsHash.hash(theByteReader, (int) (theByteReader.length() - 8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    /**
     * This is FNV-1 over size bytes from the reader's current position: multiply by the prime,
     * then xor the unsigned byte. Doing the multiply before the xor is what separates it from
     * FNV-1a. int overflow wraps, as the hash expects.
     */
    private static int fnv1(ByteReader theByteReader, int size) {
        try {
            int hash = FNV1_32_INIT;

            for (int i = 0; i < size; i++) {
                hash *= FNV1_PRIME_32;
                hash ^= Byte.toUnsignedInt(theByteReader.readByte());
            }

            return hash;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * These are the 32-bit FNV offset basis and prime.
     */
    private static final int FNV1_32_INIT = 0x811c9dc5;
    private static final int FNV1_PRIME_32 = 16777619;

    /**
     * <p>IdComparator - Class used for ordering elements in Hash Table depending on their numeric ID (first byte
     * sequence of elements in DefaultHashTable.</p>
     */
    private static class IdComparator implements Comparator {

        static final Comparator INSTANCE = new IdComparator();

        /**
         * compare - ordering method used for ordering elements as per their IDs(first 8 bytes of element)/
         *
         * @param theLeftTapeElementInput  element containing ID ahead of value
         * @param theRightTapeElementInput element containing ID ahead of value
         * @return result of comparing the two IDs
         */
        @Override
        public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
            // Only the leading 8-byte id is compared and the value bytes are ignored, so an 8-byte
            // key such as mByteArrayReader matches a full entry.
            long aLeftValue = theLeftTapeElementInput.readLong();
            long aRightValue = theRightTapeElementInput.readLong();
            return Long.compare(aLeftValue, aRightValue);
        }

        public Hasher getHasher() {
            return theByteReader -> {
                try {
                    theByteReader.setPosition(0);
                    long aId = theByteReader.readLong();
                    // Long.hashCode xors the high and low halves. For id -10 (0xFFFFFFFFFFFFFFF6)
                    // that is 0xFFFFFFFF ^ 0xFFFFFFF6 = 9.
                    return Long.hashCode(aId);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }

        public Hasher getPartitionHasher() {
            return theByteReader -> {
                try {
                    theByteReader.setPosition(0);

                    // The partition hash runs FNV-1 over just the 8 id bytes.
                    return fnv1(theByteReader, 8);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    /**
     * <p>IdValuePairByteReader - This class represents a ByteReader built for providing method for writing Value values
     * and ID bindings in MM-dictionary.</p>
     */
    private static class IdValuePairByteReader extends AbstractByteReader {

        private static final int PREFETCHED_BUFFER_SIZE = 1024 * 16;

        /**
         * <p>mPos - current position in ByteReader buffer.</p>
         */
        private int mPos = 0;

        /**
         * <p>mLength - length of data in this readers buffer.</p>
         */
        private int mLength = -1;

        /**
         * <p>mId - stored ID for current Value.</p>
         */
        private long mId;

        /**
         * <p>mValue - stored Value instance</p>
         */
        private Value mValue;

        /**
         * <p>mValueIO - ValueIO for serialization of complex values</p>
         */
        private ValueIO mValueIO;

        /**
         * <p>mStringValue - text representation of Value instance</p>
         */
        private String mStringValue;

        /**
         * <p>mNamespaceDict - external dictionary used for compression URIs</p>
         */
        private MappingDictionary mNamespaceDict;

        /**
         * <p>mByteBuffer - data buffer where data is stored linearly.</p>
         */
        private final byte[] mByteBuffer = new byte[PREFETCHED_BUFFER_SIZE];

        /**
         * <p>mByteBufferAccessor - accessor used for easier access to data in data buffer.</p>
         */
        private final BufferMemoryAccessor mByteBufferAccessor;

        /**
         * <p>mPrefetchedBufferPosition - current read position within the prefetched data.</p>
         */
        private int mPrefetchedBufferPosition = 0;

        /**
         * <p>mPrefetchedBytesCount - number of serialized bytes.</p>
         */
        private int mPrefetchedBytesCount = 0;

        /**
         * <p>mSizeDataOutput - BaseDataOutput implementation used for determining how much space is need for storing
         * values in underlying data structure without writing data.</p>
         */
        private final CalculateDataOutput mSizeDataOutput = new CalculateDataOutput();

        /**
         * <p>mHeapDataOutput - BaseDataOutput implementation used for writing serialized Value values into the
         * internal buffer.</p>
         */
        private final HeapDataOutput mHeapDataOutput = new HeapDataOutput();

        /**
         * <p>mNativeDataOutput - other oen BaseDataOutput implementation used for serialization of Value values, but in
         * this case used for writing data directly to specified offset in the native off-heap memory.</p>
         */
        private final NativeDataOutput mNativeDataOutput = new NativeDataOutput();

        /**
         * <p>mPathSerializationContexts - list of PathSerializationCOntext used for deserialization of path literals.</p>
         */
        private final List<PathSerializationContext> mPathSerializationContexts;

        /**
         * <p>IdValuePairByteReader - main and the only one constructor for this class that stores list of
         * PathSerializationContexts values as reference (there is no copy op). mLength is stored as -1 in order to
         * indicate that the ByteReader does not have data.</p>
         *
         * @param thePathSerializationContexts list of PathSerializationContext values containing information about
         *                                     all path serialization contexts
         */
        private IdValuePairByteReader(List<PathSerializationContext> thePathSerializationContexts) {
            mByteBufferAccessor = new BufferMemoryAccessor(mByteBuffer);
            mPathSerializationContexts = thePathSerializationContexts;
        }

        // writes the id, followed by the serialized value if theSize leaves room for it
        private void serialize(BaseDataOutput theOutput, int theSize) throws IOException {
            theOutput.writeLong(mId);

            // When the size leaves 8 bytes or fewer, only the id is produced; the type byte and
            // value are not written.
            if (theSize <= 8) {
                return;
            }

            if (mValue instanceof PathLiteral) {
                serializePathLiteral(theOutput);
            }
            else if (mValue instanceof ArrayLiteral) {
                serializeArrayLiteral(theOutput);
            }
            else {
                serializeDefault(theOutput);
            }
        }

        private void serializeDefault(BaseDataOutput theOutput) throws IOException {
            // Layout: type byte 0, then ValueIO's own encoding. readDefault gives ValueIO
            // everything after the type byte.
            theOutput.writeByte((byte) DEFAULT_TYPE);
            mValueIO.write(theOutput, mStringValue, mValue, mNamespaceDict, true);
        }

        private void serializeArrayLiteral(BaseDataOutput theOutput) {
            ArrayLiteral aArray = (ArrayLiteral) mValue;
            long[] aValues = aArray.getValues();

            // Layout: type byte, int count, then count × 8 bytes of longs, as readArrayLiteral
            // expects.
            theOutput.writeByte((byte) ARRAY_LITERAL_TYPE);
            theOutput.writeInt(aValues.length);

            theOutput.copyFromLongArray(aValues, 0, Utilities.multiplyIntPowerOfTwoAsInt(aValues.length, 3));
        }

        private void serializePathLiteral(BaseDataOutput theOutput) {
            PathLiteral aPath = (PathLiteral) mValue;
            Solution[] aEdges = aPath.getEdges();

            int aPathContextKey = aPath.getSerializationContextKey();

            // The key must name an entry of the shared list, since readPathLiteral looks it up by
            // the same index.
            Preconditions.checkArgument(aPathContextKey >= 0 && aPathContextKey < mPathSerializationContexts.size(),
                    "Missing structural information for adding path literals to the query-time dictionary");

            PathSerializationContext aEntry = mPathSerializationContexts.get(aPathContextKey);

            SolutionIO<Solution> aEdgeIO = aEntry.getEdgeSolutionFactory().getSolutionIO();

            // Layout: type byte, int context key, int edge count, then each edge's bytes from its
            // SolutionIO reader.
            theOutput.writeByte((byte) PATH_LITERAL_TYPE);
            theOutput.writeInt(aPathContextKey);
            theOutput.writeInt(aEdges.length);

            for (Solution aSolution : aEdges) {
                ByteReader r = aEdgeIO.getReader(aSolution);
                theOutput.read(r);
            }
        }

        /**
         * <p>length - returns the length of the serialized id:value pair</p>
         *
         * @return number of bytes
         */
        @Override
        public long length() {
            return mLength;
        }

        /**
         * <p>getPosition - gets the position in the readable bytes.
         *
         * @return the position within this reader
         */
        @Override
        public long getPosition() {
            return mPos;
        }

        /**
         * <p>setPosition - sets the position in the readable bytes</p>
         *
         * @param thePosition - theNewPosition  the new position
         */
        @Override
        public void setPosition(long thePosition) {
            // Any move drops the prefetch window, because its bytes start at the old position.
            mPrefetchedBytesCount = 0;
            mPrefetchedBufferPosition = 0;
            mPos = (int) thePosition;
        }

        /**
         * <p>readLong - method for reading 8 bytes from ByteReader data buffer, starting at mPos. </p>
         *
         * @return long value found at position mPos in ByteReader's buffer
         */
        @Override
        public long readLong() {
            try {
                // Entries no longer than the buffer are read straight from it at mPos. Larger ones
                // go through the prefetch window, which holds serialized bytes starting at the
                // mPos where it was filled.
                if (mLength <= mByteBuffer.length) {
                    long aValue = mByteBufferAccessor.getLong(mPos);
                    mPos += 8;
                    return aValue;
                }
                prefetch();

                if (mPrefetchedBytesCount > 0) {
                    long aValue = mByteBufferAccessor.getLong(mPrefetchedBufferPosition);
                    mPos += 8;
                    mPrefetchedBufferPosition += 8;
                    mPrefetchedBytesCount -= 8;
                    return aValue;
                }
                else {
                    throw new IllegalStateException("not enough bytes for read");
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * The window is refilled only when it is used up. A refill runs serialize again from the
         * start of the entry and skips the first mPos bytes, so every refill costs a
         * re-serialization up to the new window.
         */
        private void prefetch() throws IOException {
            if (mPrefetchedBytesCount == 0) {
                // wrap intermediate buffer
                mHeapDataOutput.mPosition = 0;
                mHeapDataOutput.mWrittenBytes = 0;
                mHeapDataOutput.mBufferMemoryAccessor.setMemory(mByteBuffer);
                mHeapDataOutput.mWriteLimit = mByteBuffer.length;
                mHeapDataOutput.mSkippedBytes = mPos;

                serialize(mHeapDataOutput, mByteBuffer.length);
                mPrefetchedBytesCount = mHeapDataOutput.mWrittenBytes;
                mPrefetchedBufferPosition = 0;
            }
        }

        /**
         * <p>readByte - reads 1 byte from ByteReader data buffer</p>
         *
         * @return byte read
         */
        @Override
        public byte readByte() {
            try {
                if (mLength <= mByteBuffer.length) {
                    byte aValue = mByteBufferAccessor.getByte(mPos);
                    mPos += 1;
                    return aValue;
                }
                prefetch();

                if (mPrefetchedBytesCount > 0) {
                    byte aValue = mByteBufferAccessor.getByte(mPrefetchedBufferPosition);
                    mPos += 1;
                    mPrefetchedBytesCount -= 1;
                    mPrefetchedBufferPosition++;
                    return aValue;
                }
                else {
                    throw new IllegalStateException("not enough bytes for read");
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * <p>read - reads theLength bytes from the ByteReader data buffer</p>
         *
         * @param theData       destination byte array on the Java heap
         * @param theOffset     offset within theData where to start writing
         * @param theLength     number of bytes to read
         * @return number of bytes read
         * @throws IOException if serialization fails
         */
        @Override
        public int read(byte[] theData, int theOffset, int theLength) throws IOException {
            if (mLength <= mByteBuffer.length) {
                mByteBufferAccessor.copyToByteArray(mPos, theData, theOffset, theLength);
                mPos += theLength;
                return theLength;
            }

            // For large entries a bulk read bypasses the window. It serializes straight into the
            // caller's array, skipping mPos bytes and writing at most theLength of them. It also
            // clears the window, since mPos moves past it.
            mPrefetchedBytesCount = 0;
            mPrefetchedBufferPosition = 0;

            mHeapDataOutput.mPosition = theOffset;
            mHeapDataOutput.mWrittenBytes = 0;
            mHeapDataOutput.mBufferMemoryAccessor.setMemory(theData);
            mHeapDataOutput.mWriteLimit = theLength;
            mHeapDataOutput.mSkippedBytes = mPos;

            serialize(mHeapDataOutput, theLength);
            mPos += theLength;
            return mHeapDataOutput.mWrittenBytes;
        }

        /**
         * <p>readNative - reads theLength bytes of data from the ByteReader data buffer into the native off-heap
         * memory.</p>
         *
         * @param theAddress native memory address to write to
         * @param theLength  number of bytes to read
         * @return number of bytes read
         */
        @Override
        public int readNative(long theAddress, int theLength) {
            try {
                if (mLength <= mByteBuffer.length) {
                    mByteBufferAccessor.copyToNativeMemory(mPos, theAddress, theLength);
                    mPos += theLength;
                    return theLength;
                }

                // This works like the heap read for large entries, except the serialized bytes go
                // to native memory at theAddress.
                mPrefetchedBytesCount = 0;
                mPrefetchedBufferPosition = 0;

                mNativeDataOutput.mPosition = 0;
                mNativeDataOutput.mWrittenBytes = 0;
                mNativeDataOutput.mBufferMemoryAccessor.setAddress(theAddress);
                mNativeDataOutput.mWriteLimit = theLength;
                mNativeDataOutput.mSkippedBytes = mPos;

                serialize(mNativeDataOutput, theLength);
                mPos += theLength;
                return mNativeDataOutput.mWrittenBytes;
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * <p>setValue - is a one of the most important method for this class. It sets all instance variables to given
         * values calculates bytes count and fill ByteReaders data buffer. If data is larger than PREFETCHED_BUFFER_SIZE
         * data will be truncated and actual serialization will be made when needed.</p>
         *
         * @param theId            new ID that will be associated with theValue
         * @param theValue         Value to be registered
         * @param theNamespaceDict external dictionary for URI
         * @param theValueIO       ValueIO instance for serialization
         */
        void setValue(long theId, Value theValue, MappingDictionary theNamespaceDict, ValueIO theValueIO) {
            //clear current state
            reset();

            mId = theId;
            mValue = theValue;
            mValueIO = theValueIO;
            mNamespaceDict = theNamespaceDict;
            // The lexical form is computed once per setValue and reused on every serialize,
            // including the re-serializations done by reads of large entries.
            mStringValue = Value.lex(mValue);

            try {
                // wrap intermediate buffer
                mHeapDataOutput.mPosition = 0;
                mHeapDataOutput.mWrittenBytes = 0;
                mHeapDataOutput.mBufferMemoryAccessor.setMemory(mByteBuffer);
                mHeapDataOutput.mWriteLimit = mByteBuffer.length;
                mHeapDataOutput.mSkippedBytes = 0;

                // The first pass serializes into the 16 KiB buffer, limited to its length. If the
                // id and value fit, this buffer is the whole entry and mLength is exact, so reads
                // index it directly.
                serialize(mHeapDataOutput, mByteBuffer.length);

                if (mHeapDataOutput.mWrittenBytes < mByteBuffer.length) {
                    mPrefetchedBytesCount = 0;
                    mPrefetchedBufferPosition = 0;
                    mLength = mHeapDataOutput.mWrittenBytes;
                    return;
                }

                // Reaching here means the output filled the whole buffer (exactly 16384 bytes
                // counts too), so the entry is treated as large. The buffer keeps the first window
                // as prefetched data, and later reads re-serialize on demand.
                mPrefetchedBytesCount = mHeapDataOutput.mWrittenBytes;
                mPrefetchedBufferPosition = 0;

                // The size pass picks up after the bytes already written and skips them, so
                // mWrittenBytes ends as the full entry length without copying anything. Example:
                // 16384 bytes already written plus 5000 more gives mLength 21384.
                mSizeDataOutput.mPosition = 0;
                mSizeDataOutput.mWrittenBytes = mHeapDataOutput.mWrittenBytes;
                mSizeDataOutput.mWriteLimit = Integer.MAX_VALUE;
                mSizeDataOutput.mSkippedBytes = mHeapDataOutput.mWrittenBytes;

                serialize(mSizeDataOutput, mByteBuffer.length);

                mLength = mSizeDataOutput.mWrittenBytes;
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        private void reset() {
            // An mLength of -1 marks the reader as empty until setValue fills it.
            mLength = -1;
            mPrefetchedBufferPosition = 0;
            mPrefetchedBytesCount = 0;

            mHeapDataOutput.reset();
            mNativeDataOutput.reset();
            setPosition(0);
        }
    }
}
