/*
 * Builds a Connectable from existing metadata and an index, either new or restored from a backup
 * with a PrintStream for output; both return an Optional.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

public interface ConnectableFactory<T extends Connectable> {

	Optional<T> create(final ConnectableMetadata theExistingMetadata, Index theIndex) throws Exception;

	Optional<T> restore(final ConnectableMetadata theExistingMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception;
}
