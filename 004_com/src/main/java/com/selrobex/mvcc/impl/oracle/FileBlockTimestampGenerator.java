/*
 * Keeps the timestamp block boundary as a serialized long in a file, so a restarted generator
 * resumes beyond every timestamp it issued before. Construction reads or creates the file and
 * opens the first block; the parent class calls allocateBlock whenever a block fills.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.primitives.Serializers;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * {@link com.selrobex.mvcc.api.oracle.TimestampGenerator} which uses blocks of timestamps mapped to a file.
 *
 */
public class FileBlockTimestampGenerator extends BlockTimestampGenerator {

	private final Path blockLocation;

	public FileBlockTimestampGenerator(final Path tsBlockLocation, long theBlockSize, long theInitialValue) throws IOException {
		super(theBlockSize, theInitialValue);
		blockLocation = tsBlockLocation;
		initializeFile(theBlockSize, theInitialValue);
	}

	@Inject
	public FileBlockTimestampGenerator(@Named("mvcc.timestamp.block.location")  final File tsBlockLocation, @Named("mvcc.timestamp.block.size") long theBlockSize) throws IOException {
		super(theBlockSize, 0);
		blockLocation = tsBlockLocation.toPath();
		initializeFile(theBlockSize, 0);
	}

	@Override
	protected void allocateBlock(long previousBlockStart, long theBlockSize) throws IOException {
		// Stores the end of the block being opened. For example, opening the block from 100 with
		// size 50 writes 150, which is where a restart would begin.
		Files.write(blockLocation, Serializers.LONG.serialize(previousBlockStart + theBlockSize));
	}

	private void initializeFile(long blockSize, long theInitialValue) throws IOException {
		final long initialBlockLocation;
		if (Files.exists(blockLocation)) {
			initialBlockLocation = Serializers.LONG.deserialize(Files.readAllBytes(blockLocation));
		} else {
			initialBlockLocation = theInitialValue;
			Files.write(blockLocation, Serializers.LONG.serialize(initialBlockLocation), StandardOpenOption.CREATE_NEW);
		}
		// The file is written before counting starts, so the stored value always stays ahead of
		// issued timestamps. For example, with a new file, initial value 0 and size 1000, the file
		// holds 1000 and timestamps start at 0.
		allocateBlock(initialBlockLocation, blockSize);
		initialize(initialBlockLocation);
	}
}
