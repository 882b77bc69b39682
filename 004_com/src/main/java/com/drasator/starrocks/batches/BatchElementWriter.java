package com.drasator.starrocks.batches;

/**
 * Writes one record (key, then value) straight into a batch buffer.
 */
public interface BatchElementWriter {

    /**
     * Reserves room for a record with the given key and value sizes, flushing the batch if needed.
     *
     * @return {@code false} if the record does not fit even in an empty batch
     */
    boolean startBufferWriting(int theKeySizeInBytes, int theValueSizeInBytes);

    BatchByteWriter startKeyWriting();

    BatchByteWriter startValueWriting();

    void stopBufferWriting();
}
