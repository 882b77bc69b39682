package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.collect.Iterators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the disk version of the collision map.
 *
 */
public class DiskCollisionMap implements CollisionMap {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskCollisionMap.class);

    // starting from which version we include the hasher id
    private static final int VERSION_WITH_CONFIGURABLE_HASH = 4;

    private final int version;

    private final int hasherId;

    // identify the collision lists. A new map starts with one empty collision list.
    private final ObjectArrayList<LongArrayList> mCollisionMap;
    /**
     * Rewritten in full by persist and parsed back by read.
     */
    private final Path mCollisionFile;

    /**
     * Create a new DiskCollisionMap.
     *
     * @param theVersion the version number
     * @param theCollisionFile the collision map file
     * @param theHasherId the hasher id
     */
    public DiskCollisionMap(int theVersion, Path theCollisionFile, int theHasherId) {
        // Only this constructor seeds a single empty collision list, so index 0 exists in a new
        // map. The list-taking constructor uses its list as given.
        this(theVersion, new ObjectArrayList<>(), theCollisionFile, theHasherId);
        mCollisionMap.add(new LongArrayList());
    }

    /**
     * Create a new DiskCollisionMap.
     *  @param theVersion the version number
     * @param theCollisionList the collisions
     * @param theCollisionFile the collision map file
     * @param theHasherId the hasher id
     */
    public DiskCollisionMap(int theVersion, ObjectArrayList<LongArrayList> theCollisionList, Path theCollisionFile, int theHasherId) {
        version = theVersion;
        mCollisionMap = theCollisionList;
        mCollisionFile = theCollisionFile;
        hasherId = theHasherId;
    }

    @Override
    public int hasherId() {
        return hasherId;
    }

    @Override
    public int version() {
        return version;
    }

    /**
     * Persist this collision map with the provided hasher id.
     *
     * @param hasherId the hasher id
     * @throws IOException if writing fails
     */
    @Override
    public void persist(int hasherId) throws IOException {
        // File layout: int magic, int version, and a hasher-id byte only when version >= 4. Then
        // an int list count follows, and for each list an int length and that many longs.
        // Files.newOutputStream truncates an existing file.
        try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(mCollisionFile)))) {
            // write magic, version and collision map
            out.writeInt(0x548DF197);
            out.writeInt(version);
            if (version >= VERSION_WITH_CONFIGURABLE_HASH) {
                // The argument is written, not the hasherId field. Only the low 8 bits are kept,
                // and read returns a signed byte, so only ids from -128 to 127 round-trip
                // unchanged.
                out.writeByte(hasherId);
            }
            out.writeInt(mCollisionMap.size());
            for (ObjectCursor<LongArrayList> cursor : mCollisionMap) {
                LongArrayList list = cursor.value;
                // Uses elementsCount rather than buffer length, because the buffer may have spare
                // capacity past the live entries.
                out.writeInt(list.elementsCount);
                for (int i = 0; i < list.elementsCount; i++) {
                    long element = list.buffer[i];
                    out.writeLong(element);
                }
            }
        }
    }

    /**
     * Return the number of elements in the collision map
     */
    @Override
    public int size() {
        // Counts ids across all lists, while elementCount counts lists. Lists [a, b] and [] give
        // size 2 and elementCount 2.
        int size = 0;

        for (ObjectCursor<LongArrayList> cursor : mCollisionMap) {
            size += cursor.value.elementsCount;
        }
        return size;
    }


    /**
     * Return the number of collision lists.
     */
    @Override
    public int elementCount() {
        return mCollisionMap.elementsCount;
    }

    /**
     * Add the provided colision list to the collision map.
     *
     * @param theCollisionList the collision list
     */
    @Override
    public void add(LongArrayList theCollisionList) {
        mCollisionMap.add(theCollisionList);
    }

    /**
     * Return the collision list at the provided index.
     *
     * @param theCollisionIndex the index
     * @return the collision list
     */
    @Override
    public LongArrayList get(int theCollisionIndex) {
        return mCollisionMap.get(theCollisionIndex);
    }

    @Override
    public Iterator<LongArrayList> iterator() {
        Iterator<ObjectCursor<LongArrayList>> aIterator = mCollisionMap.iterator();
        // Yields the stored list objects themselves, not copies of them.
        return Iterators.transform(aIterator, cursor -> cursor.value);
    }

    /**
     * Create a new collision map from the provided collision file.
     *
     * @param theCollisionFile the collision map file
     * @return the collision map
     * @throws IOException if the file is invalid or cannot be read
     */
    public static DiskCollisionMap read(Path theCollisionFile) throws IOException {
        try {
            try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(theCollisionFile)))) {
                int magic = in.readInt();
                if (magic != 0x548DF197) {
                    throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magic);
                }
                int version = in.readInt();
                // Newer versions are rejected; older ones are accepted and simply carry no hasher
                // byte.
                if (version > VERSION_WITH_CONFIGURABLE_HASH) {
                    throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
                }

                // -128 is what callers see as hasherId for files older than version 4.
                byte hasherId = -128;
                if (version >= VERSION_WITH_CONFIGURABLE_HASH) {
                    hasherId = in.readByte();
                }

                int collisionMapSize = in.readInt();
                LOGGER.debug("Read Collision count {}", collisionMapSize);
                ObjectArrayList<LongArrayList> mCollisionMap = new ObjectArrayList<>(collisionMapSize);
                for (int i = 0; i < collisionMapSize; i++) {
                    int listSize = in.readInt();

                    // The list is sized for listSize entries, so the direct writes into buffer
                    // below stay in bounds.
                    LongArrayList list = new LongArrayList(listSize);
                    for (int j = 0; j < listSize; j++) {
                        list.buffer[j] = in.readLong();
                    }
                    // Without setting elementsCount after filling buffer, the list would look
                    // empty.
                    list.elementsCount = listSize;
                    mCollisionMap.add(list);
                }

                LOGGER.debug("Collision map {}", mCollisionMap);
                return new DiskCollisionMap(version, mCollisionMap, theCollisionFile, hasherId);
            }
        } catch (Exception e) {
            // Any failure, including bad magic, an unsupported version or a truncated file,
            // reaches the caller as an IOException carrying the original message.
            throw new IOException("Invalid dictionary file: " + e.getMessage());
        }
    }
}
