/*
 * Writes one merged element to a spill file by splicing a second element's value into the first.
 * The output is the first element's length as a header, then its bytes up to the value position,
 * then the functor's streamed merge of both values, then the first element's remaining bytes.
 * setElements must be called before write, and each call replaces the inputs held before.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.assembler.SpillingConsumer;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class BlobElementsMerger implements SpillingConsumer {

    protected final boolean mUseBigEndian;

    private TapeElementInput mDiskElementInput;

    private TapeElementInput mBlobElementInput;

    private Functor mFunctor;

    private long mValuePosition;

    public BlobElementsMerger(MemoryContext memoryContext) {
        this.mUseBigEndian = memoryContext.isUseBigEndian();
    }

    @Override
    public long write(FileWriter theSpillFileWriter) {
        try {
            // Rewinds the first input so the prefix copy starts at its byte 0.
            mDiskElementInput.setPosition(0L);

            //Write entire length.
            long anEntireWrittenBytes = mDiskElementInput.length();
            theSpillFileWriter.writeLong(anEntireWrittenBytes);

            //Write first bytes.
            theSpillFileWriter.writeByteReader(mDiskElementInput, mValuePosition);
            // Moves the second input to the same value offset, so the functor reads both values
            // from one position.
            mBlobElementInput.setPosition(mValuePosition);

            //Merge values.
            mFunctor.acceptStreamed(mDiskElementInput, mBlobElementInput, theSpillFileWriter, mUseBigEndian);

            //Write last bytes.
            theSpillFileWriter.writeByteReader(mDiskElementInput, mDiskElementInput.length() - mDiskElementInput.getPosition());
            // The returned count is the first element's length, the same value written as the
            // header.
            return anEntireWrittenBytes;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    public void setElements(TapeElementInput theDiskElementInput, TapeElementInput theBlobElementInput, Functor theFunctor,
                            long theValuePosition) {
        mFunctor = theFunctor;
        mValuePosition = theValuePosition;
        mDiskElementInput = theDiskElementInput;
        mBlobElementInput = theBlobElementInput;
    }
}
