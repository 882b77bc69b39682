/*
 * Exposes the byte range from startOffset to endOffset of a log file as a stream that starts with
 * a freshly written header. For example, offsets 100 and 400 give a length of 300, so the stream
 * holds the header bytes followed by at most 300 bytes of the file.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

@SuppressWarnings("ConstantConditions")
public class SkippingFileTxLogReader extends BaseDiskTxLogReader<File> {
	
	private final long startOffset;
    private final long length;

	private long remaining;
	private boolean terminated = false;

	/**
	 * The constructor is private, so instances come only from asStream.
	 */
	private SkippingFileTxLogReader(long theSkipBytes, long theEndOffset) {
		startOffset = theSkipBytes;
		length = theEndOffset - startOffset;

		remaining = length;
	}

    @Override
	public void read(File theInput, LogHandler theHandler) throws IOException {
        init(theInput, startOffset);

		_read(theHandler);
	}

    public static InputStream asStream(File theInput, long startOffset) throws IOException {
        // The file's current length is used as the end offset.
        return asStream(theInput, startOffset, theInput.length());
    }

    public static InputStream asStream(File theInput, long startOffset, long endOffset) throws IOException {
		SkippingFileTxLogReader aReader = new SkippingFileTxLogReader(startOffset, endOffset);
        aReader.init(theInput, startOffset);
        
		ByteArrayDataOutput aDataOutput = ByteStreams.newDataOutput();
		// The header is taken from the one init read from the file and written again into memory.
		LogFormats.writeHeader((LogHeader) aReader.mHeader, aDataOutput);

		// ByteStreams.limit stops reading after length bytes even if the file has grown since.
		return new SequenceInputStream(new ByteArrayInputStream(aDataOutput.toByteArray()), ByteStreams.limit(aReader.mStream, aReader.length));
	}

}
