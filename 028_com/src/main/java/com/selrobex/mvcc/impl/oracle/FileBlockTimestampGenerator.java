/*
 * Keeps the end of the reserved timestamp block in a file, so after a restart numbering resumes
 * from the last stored block end. On construction it reads that end, or creates the file holding
 * the start value, writes the next block's end and then passes the start to the parent's
 * initialize.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.io.Files2;
import com.selrobex.common.primitives.Serializers;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileBlockTimestampGenerator extends BlockTimestampGenerator {
	private final Path blockLocation;

	public FileBlockTimestampGenerator(Path tsBlockLocation, long theBlockSize, long theInitialValue) throws IOException {
		super(theBlockSize, theInitialValue);
		blockLocation = tsBlockLocation;
		initializeFile(theBlockSize, theInitialValue);
	}

	@Inject
	public FileBlockTimestampGenerator(@Named("mvcc.timestamp.block.location")
													   File tsBlockLocation,
									   @Named("mvcc.timestamp.block.size") long theBlockSize) throws IOException {
		super(theBlockSize, 0);

		// The path must be set before initializeFile runs, since every file step reads it.
		blockLocation = tsBlockLocation.toPath();
		initializeFile(theBlockSize, 0l);
	}


	@Override
	protected void allocateBlock(long previousBlockStart, long theBlockSize) throws IOException {
		// The value goes to a synced sibling file first, then atomically replaces the block file;
		// the move is forced to disk too, so a crash cannot bring back the old block end.
		Path tmpLocation = blockLocation.resolveSibling(blockLocation.getFileName() + ".tmp");
		Files.write(tmpLocation, Serializers.LONG.serialize(previousBlockStart + theBlockSize),
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.WRITE, StandardOpenOption.SYNC);
		Files2.movePersistently(tmpLocation, blockLocation);
	}

	private void initializeFile(long blockSize, long theInitialValue) throws IOException {
		// The start is at least 1, so an initial value of 0 becomes 1; an existing file replaces
		// it with the stored value.
		long initialBlockLocation = Math.max(1l, theInitialValue);
		if(Files.exists(blockLocation)) {
			initialBlockLocation = Serializers.LONG.deserialize(Files.readAllBytes(blockLocation));
		} else {
			Files.write(blockLocation, Serializers.LONG.serialize(initialBlockLocation), StandardOpenOption.CREATE_NEW);
		}

		// Stored 1000 with block size 500 writes 1500 before initialize(1000) is called.
		allocateBlock(initialBlockLocation, blockSize);
		initialize(initialBlockLocation);
	}
}
