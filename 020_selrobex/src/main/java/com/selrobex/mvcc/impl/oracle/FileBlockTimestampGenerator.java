package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.primitives.Serializers;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A timestamp generator which uses a single file to store the end of the allocated block.
 *
 */
public class FileBlockTimestampGenerator extends BlockTimestampGenerator {

    /**
     * Block file
     */
    private final Path blockLocation;

    public FileBlockTimestampGenerator(Path tsBlockLocation, long theBlockSize, long theInitialValue) throws IOException {
        super(theBlockSize, theInitialValue);
        blockLocation = tsBlockLocation;
        // Must run after blockLocation is set, because allocateBlock writes to it.
        initializeFile(theBlockSize, theInitialValue);
    }

    /**
     * Constructor for the block
     */
    @Inject
    public FileBlockTimestampGenerator(
            @Named("mvcc.timestamp.block.location") File tsBlockLocation,
            @Named("mvcc.timestamp.block.size") long theBlockSize) throws IOException {
        super(theBlockSize, 0);
        blockLocation = tsBlockLocation.toPath();
        initializeFile(theBlockSize, 0);
    }

    @Override
    protected void allocateBlock(long nextBlockStart, long theBlockSize) throws IOException {
        // The file stores the end of the reserved block. For example, start 200 with size 100
        // stores 300.
        // The value goes to a synced sibling file first, then atomically replaces the block file.
        Path tmpLocation = blockLocation.resolveSibling(blockLocation.getFileName() + ".tmp");
        Files.write(tmpLocation, Serializers.LONG.serialize(nextBlockStart + theBlockSize),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        Files.move(tmpLocation, blockLocation, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private void initializeFile(long blockSize, long theInitialValue) throws IOException {

        // The initial value is floored at 1.
        long initialBlockLocation = Math.max(1, theInitialValue);

        if (Files.exists(blockLocation)) {
            // On restart, the stored end of the last reservation becomes the new start, so every
            // new timestamp exceeds all earlier ones. theInitialValue is ignored in that case.
            initialBlockLocation = Serializers.LONG.deserialize(Files.readAllBytes(blockLocation));
            allocateBlock(initialBlockLocation, blockSize);
        }
        else {
            // CREATE_NEW makes this throw if the file was created in the meantime.
            Files.write(blockLocation, Serializers.LONG.serialize(initialBlockLocation + blockSize), StandardOpenOption.CREATE_NEW);
        }

        this.initialize(initialBlockLocation);
    }
}
