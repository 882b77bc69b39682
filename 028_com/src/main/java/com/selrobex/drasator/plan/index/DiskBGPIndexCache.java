package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

/**
 * Implementation of BGPIndexCache which uses Disk for persisting the index data.
 *
 */
public final class DiskBGPIndexCache extends AbstractBGPIndexCache {

    /**
     * The directory where the data will be stored on Disk.
     */
    private final Path mDir;

    /**
     * Create a new disk index.
     *
     * @param theFile            the file to store the data in
     * @param theFactory         the solution factory
     * @param theVariables       the variables
     * @throws IOException
     */
    public DiskBGPIndexCache(final Path theFile, final SolutionFactory<?> theFactory, final Collection<Integer> theVariables) throws IOException {
        super(theFactory, theVariables);

        // The path must be an existing directory. A missing path also fails this check.
        if (!Files.isDirectory(theFile)) {
            throw new IOException("Cannot create a DiskQueryIndex against a file");
        }

        mDir = theFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DiskDirectory createDirectory() throws IOException {
        // Each index gets its own randomly named subdirectory, so indexes in one cache never share
        // files.
        return new DiskDirectory(mDir.resolve(UUID.randomUUID().toString()), new ChannelFile.Factory());
    }
}
