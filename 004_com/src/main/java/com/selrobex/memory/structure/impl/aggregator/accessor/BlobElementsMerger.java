/*
 * Streams one merged element to a spill file: it combines an element already on disk with a blob
 * element through a functor. setElements must run before write. Until then every field is null,
 * and write would throw a NullPointerException on its first call.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.impl.aggregator.assembler.SpillingConsumer;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class BlobElementsMerger implements SpillingConsumer {

    private Functor mFunctor;
    private long mValuePosition;
    private TapeElementInput mDiskElementInput;
    private TapeElementInput mBlobElementInput;

    @Override
    public long write(final FileWriter theSpillFileWriter) {
        // Output is a long header holding the disk element's length, then its bytes up to the
        // value position. Next comes whatever the functor writes from both inputs, then the disk
        // element's remaining bytes. For example, with a length of 100 and a value position of 16,
        // the header is 100, bytes 0 to 15 are copied, and the functor reads the blob from offset
        // 16.
        try {
            //  write the header
            mDiskElementInput.setPosition(0);
            long aWrittenBytes = mDiskElementInput.length();
            theSpillFileWriter.writeLong(aWrittenBytes);

            theSpillFileWriter.writeByteReader(mDiskElementInput, mValuePosition);

            mBlobElementInput.setPosition(mValuePosition);

            mFunctor.acceptStreamed(mDiskElementInput, mBlobElementInput, theSpillFileWriter);

            // The tail length is taken from wherever the disk input stands after the functor, so
            // only the bytes from that point to the end are copied.
            theSpillFileWriter.writeByteReader(mDiskElementInput, mDiskElementInput.length() - mDiskElementInput.getPosition());

            // Returns the disk element's original length, not the byte count written to the file.
            return aWrittenBytes;
        } catch (final IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    public void setElements(final TapeElementInput theDiskElementInput,
                            final TapeElementInput theBlobElementInput,
                            final Functor theFunctor, final long theValuePosition) {
        this.mFunctor = theFunctor;
        this.mValuePosition = theValuePosition;
        this.mDiskElementInput = theDiskElementInput;
        this.mBlobElementInput = theBlobElementInput;
    }
}
