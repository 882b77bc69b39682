/*
 * Guice module that wires the MVCC transaction layer. It binds the transaction oracle to
 * SimpleOracle as a singleton and provides one timestamp generator that keeps its blocks in a
 * txn_blocks directory under the configured home.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.base.Option;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.impl.oracle.FileBlockTimestampGenerator;
import com.selrobex.mvcc.impl.oracle.SimpleOracle;
import com.selrobex.drasator.DrasatorConfiguration;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

public class MvccModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(TransactionOracle.class).to(SimpleOracle.class).in(Singleton.class);
	}

	@Provides
	@Singleton
	public TimestampGenerator getTimestampGenerator(@Named("drasator.home") File theSystemDir, DrasatorConfiguration config) throws IOException {
		File blockLoc = new File(theSystemDir, "txn_blocks");
		// Block size comes from the mvcc.timestamp.block.size option and defaults to 1024.
		long blockSize = config.get(Option.create("mvcc.timestamp.block.size", 1024L));
		return new FileBlockTimestampGenerator(blockLoc, blockSize);
	}
}
