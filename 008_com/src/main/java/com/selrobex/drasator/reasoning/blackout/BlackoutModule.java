/*
 * Guice module that installs the shared ReasoningModule and binds ReasonerFactory, as a singleton,
 * to a factory that creates a BlackoutReasoner per call. The factory receives its services once by
 * injection and passes them to every reasoner it creates, adding a per-database directory and the
 * current reasoning limit.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.disk.rocks.RocksIndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.Reasoner;
import com.selrobex.drasator.reasoning.ReasonerFactory;
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.function.Supplier;

public final class BlackoutModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	protected void configure() {
		install(new ReasoningModule());
		bind(ReasonerFactory.class).to(ReasonerFactoryImpl.class).in(Singleton.class);
	}

	/**
	 * Holds the injected services. The reasoning limit and transaction oracle arrive as providers,
	 * so they are not resolved when the factory is built.
	 */
	private static final class ReasonerFactoryImpl implements ReasonerFactory {

		private final File mHome;

		private final IndexLimit mIndexLimit;

		private final MetricRegistry mMetricRegistry;

		private final RocksIndexReader mRocksIndexReader;

		private final NativeStorageKernel mNativeStorageKernel;

		private final Provider<ReasoningLimit> mReasoningLimit;

		private final Provider<TransactionOracle> mTxnOracleProvider;

		private final CancellationManager mCancellationManager;

		/**
		 * Constructor injection; the home directory comes from the binding named "drasator.home"
		 * and may be null.
		 */
		@Inject
		public ReasonerFactoryImpl(final Provider<ReasoningLimit> theReasoningLimit,
				final @Named(value = "drasator.home") File theSystemDir, final NativeStorageKernel theNativeStorageKernel,
				final MetricRegistry theMetricRegistry, final Provider<TransactionOracle> theTxnOracleProvider,
				final RocksIndexReader theRocksIndexReader, final CancellationManager theCancellationManager, final IndexLimit theIndexLimit) {
			mHome = theSystemDir;
			mReasoningLimit = theReasoningLimit;
			mMetricRegistry = theMetricRegistry;
			mTxnOracleProvider = theTxnOracleProvider;
			mNativeStorageKernel = theNativeStorageKernel;
			mRocksIndexReader = theRocksIndexReader;
			mCancellationManager = theCancellationManager;
			mIndexLimit = theIndexLimit;
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theOptions, final String theSchema) {
			// Without a drasator.home directory the reasoner gets a null directory. Otherwise it
			// gets a subdirectory named after the database name option, so home /data and database
			// "db" give /data/db.
			final File aDir = mHome == null ? null : new File(mHome, theOptions.get().get(DatabaseOptions.NAME));
			// The reasoning limit provider is queried on every create call, so each reasoner gets
			// the limit in force at that moment. The oracle provider is passed on unresolved, and
			// the options supplier is also passed through after being read once here for the name.
			return new BlackoutReasoner(aDir, theOptions, mReasoningLimit.get(), theSchema, mMetricRegistry, mNativeStorageKernel, mTxnOracleProvider, mRocksIndexReader,
					mCancellationManager, mIndexLimit);
		}
	}
}
