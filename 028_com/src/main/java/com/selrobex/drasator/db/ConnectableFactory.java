package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

/**
 * <p>A factory which can create instances of the implementing {@link Connectable} type given the necessary
 * meta data, index, etc.</p>
 *
 */
public interface ConnectableFactory<T extends Connectable> extends Initializable {

    /**
     * Does nothing by default, so a factory holding no resources only has to implement create and
     * restore. Neither of those is called through this method.
     */
    default void initialize() throws Exception {
    }

    /**
     * Nothing to release by default. A factory that acquires resources in initialize has to
     * override this to release them, since the default leaves them in place.
     */
    default void close() throws Exception {
    }

    /**
     * Create an instance of the connectable component for the provided database. Must return {@link Optional#empty()}
     * if there is no reasonable component that can be created. If the inputs are malformed, this method may chose
     * to throw an exception or return an empty value, but the outcome should be the same, that is a database should not be
     * successfully created.
     *
     * @param theMeta the meta data used to determine what can be created
     * @param theIndex the index to back the creation of the module
     *
     * @return the created instance
     *
     * @throws Exception in case of a problem with the creation
     */
    Optional<T> create(ConnectableMetadata theMeta, Index theIndex) throws Exception;

    /**
     * Restore the provided module from the data in the provided {@code Backup}. Must return {@link Optional#empty()}
     * if invoked with a backup type that it does not know how to understand. This method should initialize the
     * module, but not open any connections (the caller {@link #create(ConnectableMetadata, Index)} should do that).
     *
     * @param theMeta the meta data used to determine what can be created
     * @param theIndex the index to back the creation of the module
     * @param theBackup the backup to create the module off of
     *
     * @return the instance created using the provided backup data
     *
     * @throws Exception
     */
    Optional<T> restore(ConnectableMetadata theMeta, Index theIndex, Backup theBackup, PrintStream theReport) throws Exception;

    /**
     * Verify that the options provided to the factory are valid for the type of module, as opposed to valid
     * for the particular database being operated on. May be called in order to verify the options before
     * actually calling {@link #create(ConnectableMetadata, Index)}.
     *
     * @param theOpts
     *
     * @throws IllegalArgumentException in case of an invalid configuration is detected
     */
    default void validateOptions(final Metadata theOpts) throws IllegalArgumentException {
    }
}
