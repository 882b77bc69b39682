/*
 * Ties MemoryBlockChain data to spill files on disk. It creates temporary files on demand, points
 * a FileReader or FileWriter at them, closes those, and deletes files. The chain-based
 * openDiskWriter records the file on the chain, so later calls on that chain reuse it. The
 * id-based openDiskWriter always makes a new file and returns it for the caller to keep.
 * IOExceptions are rethrown through Utilities.rethrow.
 */
package com.selrobex.memory.util;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.OperationTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class SpillingUtil {

    public static void openDiskReader(final FileReader<FileInputStream> theDefaultFileReader, final MemoryBlockChain theDataMemoryBlockChain) {
        // A chain that never spilled has no file, and the reader is left unchanged.
        if (theDataMemoryBlockChain.getSpilledFile() != null) {
            try {
                theDefaultFileReader.setInput(theDataMemoryBlockChain.getSpilledFile());
            }
            catch (FileNotFoundException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    public static void openDiskWriter(final File baseDir, final int theId, final FileWriter<FileOutputStream> theDefaultFileWriter, final MemoryBlockChain theDataMemoryBlockChain) {
        // Reuses the chain's spill file if it has one, otherwise creates a new one.
        final File aSpillingFile = ensureFile(baseDir, theId, theDataMemoryBlockChain.getSpilledFile());

        try {
            // Append mode keeps data already spilled to a reused file, so new blocks go after it.
            theDefaultFileWriter.setOutput(new FileOutputStream(aSpillingFile, true));
        }
        catch (FileNotFoundException theE) {
            throw Utilities.rethrow(theE);
        }

        // Recorded only after the stream has opened successfully.
        theDataMemoryBlockChain.setSpilledFile(aSpillingFile);
    }

    public static File ensureFile(final File theBaseDir, final int theId, final File theSpilledFile) {
        try {
            if (theSpilledFile != null) {
                return theSpilledFile;
            }

            // The name is tmp, then a random part chosen by File.createTempFile, then the suffix:
            // thread 12 with id 3 gives a name ending in spilling_12_3. A null base directory
            // means the system temp directory.
            return File.createTempFile("tmp", "spilling_" + Thread.currentThread().getId() + "_" + theId, theBaseDir);
        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    public static File openDiskWriter(final FileWriter<FileOutputStream> theDefaultFileWriter, final int theId, final File theBaseDir) {
        // This overload passes no existing spill file, so a new file is created on every call.
        final File aFile = SpillingUtil.ensureFile(theId, theBaseDir);
        try {
            theDefaultFileWriter.setOutput(new FileOutputStream(aFile));
        }
        catch (FileNotFoundException theE) {
            throw Utilities.rethrow(theE);
        }

        return aFile;
    }

    public static File ensureFile(final int theId, final File theBaseDir) {
        return ensureFile(theId, theBaseDir, null);
    }

    /**
     * Behaves like the (File, int, File) overload with its parameters in another order.
     */
    public static File ensureFile(final int theId, final File theBaseDir, File spilledFile) {
        try {
            if (spilledFile != null) {
                return spilledFile;
            }

            return File.createTempFile("tmp", "spilling_" + Thread.currentThread().getId() + "_" + theId, theBaseDir);
        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    public static void close(FileReader theDiskDataBlocksReader) {
        // Unlike the writer overload, exceptions from the reader's close are not wrapped.
        theDiskDataBlocksReader.close();
    }

    public static void close(FileWriter theDiskDataBlocksWriter) {
        try {
            theDiskDataBlocksWriter.close();
        }
        catch (Exception theE) {
            throw Utilities.rethrow(theE);
        }
    }

    public static void deleteFile(final File theFile) {
        if (theFile != null) {
            try {
                // A null or already missing file is not an error.
                Files.deleteIfExists(theFile.toPath());
            }
            catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    public static OperationTracker resolveTracker(OperationTracker theTracker) {
        // Lets callers pass null and get OperationTracker.DEFAULT instead.
        return theTracker != null ? theTracker : OperationTracker.DEFAULT;
    }
}
