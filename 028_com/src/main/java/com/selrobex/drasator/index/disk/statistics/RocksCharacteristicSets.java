/*
 * Stores characteristic sets for one transaction id in the native database's characteristic-sets
 * store and keeps a RocksTrie over their key signatures. addAll batches each set as a record whose
 * key is the transaction id followed by the signature's longs, all big-endian, and whose value is
 * the compressed set; the batch is written out before the trie is updated. start rebuilds trie
 * entries from records already stored for the transaction id, finish flushes the batch and then
 * the trie, and dispose releases both.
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
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.CharacteristicStatsBufferedReader;

import java.io.IOException;
import java.util.Collection;

final class RocksCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet> {

	/**
	 * Buffer size in bytes (1 MiB) for the batch created in the constructor.
	 */
	private static final int BATCH_SIZE = 1048576;
	private final long mTxId;
	private final RocksTrie mTrie;
	private final NativeKVStore mNativeKVStore;
	private final NativeDatabase mNativeDatabase;
	private final BatchElementWriter mBatchWriter;
	private final RocksBatchManager mBatch;
	private final LeanCharacteristicSetCompressor mCompressor;

	RocksCharacteristicSets(NativeDatabase theNativeDatabase, long theTxId) {
		mTxId = theTxId;
		mTrie = new RocksTrie(theNativeDatabase, theTxId);
		mNativeDatabase = theNativeDatabase;
		mCompressor = new LeanCharacteristicSetCompressor();
		mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
		mBatch = mNativeKVStore.newBatch(BATCH_SIZE, false, false);
		mBatchWriter = mBatch.getByteWriter();
	}

	@Override
	public void addAll(Collection<LeanCharacteristicSet> theSets) {
		try {
			for (LeanCharacteristicSet aCharacteristicSet : theSets) {
				// Example: a signature with 3 keys gives a key of 8 + (3 << 3) = 32 bytes.
				long[] aKeys = aCharacteristicSet.signature().getKeys();

				int aKeySize = Long.BYTES + (aKeys.length << 3); //key size: the transaction id plus one long per key
				int aValueSize = aCharacteristicSet.valueSizeInBytes(); //value size is needed up front to allocate the buffer

				if (!mBatchWriter.startBufferWriting(aKeySize, aValueSize)) { //this method verifies if the current buffer has enough space for the operation
					mBatch.write(); //not enough space, write out the current batch

					// After the flush the record is not checked against the buffer again. It is
					// built in two exact-size ByteArrayWriters and added as arrays, and continue
					// skips stopBufferWriting because this path writes nothing into the buffer.
					appendRecord(aCharacteristicSet, aKeys, aKeySize, aValueSize); //adds the record to the batch from separately serialized arrays

					continue;
				}

				serializeToBuffer(aCharacteristicSet, mBatchWriter, aKeys); //we can serialize directly to the buffer

				mBatchWriter.stopBufferWriting(); //we finish writing to the buffer

			}
			// Final flush for records still in the buffer, so the trie below only gains signatures
			// whose records were passed to a batch write.
			mBatch.write();
			updateTrie(theSets); //the trie is updated only after all writes
		}
		catch (IOException e) {
			throw Utilities.rethrow(e);
		}
	}

	private void updateTrie(Collection<LeanCharacteristicSet> theSets) {
		for (LeanCharacteristicSet aCharacteristicSet : theSets) {
			mTrie.add(aCharacteristicSet.signature().getKeys(), aCharacteristicSet);
		}
	}

	private void appendRecord(LeanCharacteristicSet aCharacteristicSet, long[] theKeys, int theKeySize, int theValueSize) throws IOException {
		ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(theKeySize);
		ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);

		serializeKey(aKeyByteWriter, theKeys);
		serializeValue(aValueByteWriter, aCharacteristicSet);

		mBatch.add(mNativeKVStore, aKeyByteWriter.asArray(), aValueByteWriter.asArray());
	}

	private void serializeToBuffer(LeanCharacteristicSet aCharacteristicSet, BatchElementWriter theBatchWriter, long[] theKeys) throws IOException {
		final BatchByteWriter aKeyWriter = theBatchWriter.startKeyWriting();

		serializeKey(aKeyWriter, theKeys);

		final BatchByteWriter aValueWriter = theBatchWriter.startValueWriting();

		serializeValue(aValueWriter, aCharacteristicSet);
	}

	private void serializeKey(BatchByteWriter aKeyWriter, long[] theKeys) throws IOException {
		// The transaction id leads the key, so records of different transaction ids have distinct
		// keys even when their signatures are equal.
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
	 * Flushes the batch before finishing the trie; the batch is not disposed here, since dispose
	 * does that.
	 */
	protected void finish() throws IOException {
		mBatch.write();
		mTrie.finish();
	}

	@Override
	public void dispose() {
		mBatch.dispose();
		mTrie.dispose();
	}

	/**
	 * Walks the records the buffered reader returns for mTxId and puts each key into the trie with
	 * a null value, so only signatures are restored. The reader is disposed even if reading fails,
	 * and an IOException is rethrown unchecked.
	 */
	public RocksCharacteristicSets start() {
		final CharacteristicStatsBufferedReader aBufferedReader = new CharacteristicStatsBufferedReader(mTxId, mNativeDatabase, mNativeKVStore);

		try {
			while (aBufferedReader.next()) {

				ByteReader aByteBuffer = aBufferedReader.key();
				//align to longs
				int aLongNumber = (int) (aByteBuffer.length() >> 3);
				long[] aKey = new long[aLongNumber];
				for (int i = 0; i < aLongNumber; i++) {
					aKey[i] = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, aByteBuffer, aByteBuffer.getPosition(), true);
				}

				mTrie.put(aKey, null);
			}

		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
		finally {
			aBufferedReader.dispose();
		}

		return this;
	}
}
