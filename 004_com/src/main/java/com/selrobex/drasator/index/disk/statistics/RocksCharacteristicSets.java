/*
 * Stores characteristic sets in the database's characteristic set key-value store through a byte
 * batch and mirrors each one into a RocksTrie. Each record's key is the transaction id followed by
 * the set's signature keys, and its value is the compressed set. addAll writes and flushes every
 * record before adding the sets to the trie, and finish flushes the batch and finishes the trie.
 * start fills the trie with the stored keys for this transaction, each with a null value, and
 * dispose releases the batch and the trie.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.trie.Trie;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetCompressor;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.DefaultRocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.CharacteristicStatsBufferedReader;

import java.io.IOException;
import java.util.Collection;

final class RocksCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet> {

   /**
    * Buffer capacity of the batch: 1024*1024 = 1,048,576 bytes.
    */
   private static final int BATCH_SIZE = 1024*1024; //1 MB batch

   private final long mTxId;

   private final RocksTrie mTrie;

   private final NativeKVStore mNativeKVStore;

   private final NativeDatabase mNativeDatabase;

   private final BatchElementWriter mBatchWriter;

   private final DefaultRocksBatchManager mBatch;

   private final LeanCharacteristicSetCompressor mCompressor;

   RocksCharacteristicSets(NativeDatabase theNativeDatabase, long theTxId) {
      mTxId = theTxId;
      mTrie = new RocksTrie(theNativeDatabase, theTxId);
      mNativeDatabase = theNativeDatabase;
      mCompressor = new LeanCharacteristicSetCompressor();
      //cs_store
      mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
      mBatch = mNativeKVStore.newBatch(BATCH_SIZE, false, false);
      mBatchWriter = mBatch.getByteWriter();
   }

   void addAll(Collection<LeanCharacteristicSet> theSets) throws IOException {
      for (LeanCharacteristicSet aCharacteristicSet : theSets) {
         final long[] aKeys = aCharacteristicSet.signature().getKeys();
         // 8 bytes for the transaction id plus 8 per signature key; for example, 3 keys give 8 +
         // 24 = 32 bytes.
         final int aKeySize = 8 + (aKeys.length << 3);
         final int aValueSize = aCharacteristicSet.valueSizeInBytes();

         //if there is enough space in a buffer to record a value then do it
         if (mBatchWriter.startBufferWriting(aKeySize, aValueSize)) {
            serializeToBuffer(aCharacteristicSet, mBatchWriter, aKeys);

            mBatchWriter.stopBufferWriting();

         } else { //Current buffer is full or next item was greater than buffer
            //Flush the batch so current batch data has been recorded
            mBatch.flush();

            // A record that did not fit is built in byte arrays of exactly its key and value size
            // and added to the batch after the flush, so earlier buffered records go first.
            appendRecord(aCharacteristicSet, aKeys, aKeySize, aValueSize);
         }
      }
      //Ensure any pending writes are recorded on disk
      mBatch.flush();
      // The trie is updated only after every record is flushed, so if a write throws, none of this
      // call's sets reach the trie.
      updateTrie(theSets);
   }

   private void updateTrie(Collection<LeanCharacteristicSet> theSets) {
      for (LeanCharacteristicSet aCharacteristicSet : theSets) {
         // Trie keys are the signature keys alone, without the transaction id prefix used in the
         // store.
         mTrie.add(aCharacteristicSet.signature().getKeys(), aCharacteristicSet);
      }
   }

   private void appendRecord(LeanCharacteristicSet aCharacteristicSet, long[] theKeys, int theKeySize, int theValueSize) throws IOException {
      ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(theKeySize);
      ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);
      serializeKey(aKeyByteWriter, theKeys);
      serializeValue(aValueByteWriter, aCharacteristicSet);
      // The array lengths are passed explicitly along with the arrays.
      mBatch.add(aKeyByteWriter.asArray(), theKeySize, aValueByteWriter.asArray(), theValueSize);
   }

   private void serializeToBuffer(LeanCharacteristicSet aCharacteristicSet, BatchElementWriter theBatchWriter, long[] theKeys) throws IOException {
      BatchByteWriter aKeyWriter = theBatchWriter.startKeyWriting();
      serializeKey(aKeyWriter, theKeys);
      BatchByteWriter aValueWriter = theBatchWriter.startValueWriting();
      serializeValue(aValueWriter, aCharacteristicSet);
   }

   private void serializeKey(BatchByteWriter aKeyWriter, long[] theKeys) throws IOException {
      // Putting the transaction id first keeps records with the same signature but different
      // transactions under distinct keys.
      aKeyWriter.writeLongB(mTxId);
      for (long aKey : theKeys) {
         aKeyWriter.writeLongB(aKey);
      }
   }

   private void serializeValue(ByteWriter theByteWriter, LeanCharacteristicSet aCharacteristicSet) throws IOException {
      mCompressor.compress(aCharacteristicSet, theByteWriter);
   }

   @Override
   public Trie<LeanCharacteristicSet> getTrie() {
      return mTrie;
   }

   /**
    * Buffered records are flushed before the trie is finished.
    */
   protected void finish() throws IOException {
      mBatch.flush();

      mTrie.finish();
   }

   @Override
   public void dispose() {
      mBatch.dispose();
      mTrie.dispose();
   }

   /**
    * Returns this for chaining. The reader is disposed even when reading fails, and an IOException
    * is rethrown unchecked.
    */
   public RocksCharacteristicSets start() {
      CharacteristicStatsBufferedReader aBufferedReader =
            new CharacteristicStatsBufferedReader(mTxId, mNativeDatabase, mNativeKVStore);
      try {
         while (aBufferedReader.next()) {
            ByteReader aByteBuffer = aBufferedReader.key();
            // The key length in bytes divided by 8 gives the number of longs; for example, a
            // 24-byte key gives 3.
            int aLongNumber = (int) (aByteBuffer.length() >> 3); // it's 64 bits = 8 bytes
            //TODO perform lazy read of keys from rocks
            long[] aKey = new long[aLongNumber];
            for (int i = 0; i < aLongNumber; i++) {
               aKey[i] = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, aByteBuffer, aByteBuffer.getPosition(), true);
            }
            mTrie.put(aKey, null);
         }
      } catch (IOException theE) {
         throw Utilities.rethrow(theE);
      } finally {
         aBufferedReader.dispose();
      }
      return this;
   }

}
