/*
 * Stores characteristic sets in an in-memory trie and persists them as a count followed by each
 * set in compressed form.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.trie.Trie;

import java.io.IOException;

public class MemCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet>, Persistable {
    private final Trie<LeanCharacteristicSet> mCharSetsTrie;

    public MemCharacteristicSets() {
        mCharSetsTrie = new Trie<>();
    }

    @Override
    public Trie<LeanCharacteristicSet> getTrie() {
        return mCharSetsTrie;
    }

    @Override
    public void write(final ByteWriter theWriter) throws IOException {
        // Writes a variable-length count, then one compressed record per trie value in iteration
        // order.
        LeanCharacteristicSetCompressor aCompressor = new LeanCharacteristicSetCompressor();
        theWriter.writeVLong(mCharSetsTrie.size());
        for (LeanCharacteristicSet aSet : mCharSetsTrie.values()) {
            aCompressor.compressTo(theWriter, aSet);
        }
    }

    @Override
    public void read(final ByteReader theReader) throws IOException {
        LeanCharacteristicSetCompressor aCompressor = new LeanCharacteristicSetCompressor();
        long aSize = theReader.readVLong();
        // Existing sets are discarded first, so reading replaces the contents rather than merging
        // into them; each decoded set is then inserted through add.
        mCharSetsTrie.clear();
        for (int i = 0; i < aSize; i++) {
            add(aCompressor.decompressFrom(theReader));
        }
    }

    @Override
    public void dispose() {
        // Disposal only empties the trie.
        mCharSetsTrie.clear();
    }
}
