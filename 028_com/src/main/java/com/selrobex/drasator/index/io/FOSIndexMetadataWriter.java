package com.selrobex.drasator.index.io;

import com.selrobex.common.io.mem.MemoryByteWriter;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * A writer which writes to an {@link OutputStream} obtained anew for each flush
 *
 */
public class FOSIndexMetadataWriter extends AbstractIndexMetadataWriter {

	private final Supplier<OutputStream> mStream;

	/**
	 * Files.newOutputStream truncates on each flush, so the file holds only the latest metadata.
	 * Open failures become IllegalStateException because a Supplier cannot throw IOException.
	 */
	public static FOSIndexMetadataWriter create(final Path theFile) {
		return new FOSIndexMetadataWriter(() -> {
            try {
                return Files.newOutputStream(theFile);
            } catch (IOException e) {
                throw new IllegalStateException("I/O error while opening " + theFile.toAbsolutePath(), e);
            }
        });
	}

	FOSIndexMetadataWriter(Supplier<OutputStream> theStream) {
		mStream = theStream;
	}

	@Override
	protected void flush(MemoryByteWriter theWriter) throws IOException {
		try (OutputStream aStream = mStream.get()) {
            // Only bytes up to the position are current; the reused buffer may hold stale bytes
            // past it.
            aStream.write(theWriter.toArray());
        }
	}

	/**
	 * no-op since the stream is already closed after each flush.
	 * 
	 */
	@Override
	public void close() throws IOException {
		
	}
}
