/*
 * Characteristic set statistics whose sets are stored in a native database under a transaction id.
 * The constructor installs the supplied statistics components and registers the transaction with
 * the database's vacuuming manager as active. dispose closes, disposes the sets and always
 * deregisters the transaction; it then submits a vacuuming worker to the daemon executor when
 * other transactions are still registered. The nested Factory hands out loaders and builders bound
 * to one storage kernel.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.Flushable;
import java.io.IOException;
import java.util.List;

public class RocksCharacteristicSetsStatistics<T extends CharacteristicSets<LeanCharacteristicSet>> extends AbstractCharacteristicSetStatistics<LeanCharacteristicSet, T> implements Flushable {

	private final long mTxId;

	private final NativeDatabase mNativeDatabase;

	private final StatisticVacuumingManager mStatisticVacuumingManager;

	/**
	 * The factory for the disk backed characteristic sets statistics
	 *
	 */
	public static class Factory implements SelectivityStatistics.Factory {
		
		/**
		 * One kernel is shared by every loader and builder this factory creates.
		 */
		private final NativeStorageKernel mStorageKernel;

		@Inject
		public Factory(NativeStorageKernel theStorageKernel) {
			mStorageKernel = theStorageKernel;
		}
		
		@Override
		public RocksCharacteristicSetsStatisticsLoader loader() {
			return new RocksCharacteristicSetsStatisticsLoader(mStorageKernel);
		}
		
		@Override
		public RocksCharacteristicSetsStatisticsBuilder builder() {
			return new RocksCharacteristicSetsStatisticsBuilder(mStorageKernel);
		}
		
	}


	RocksCharacteristicSetsStatistics(T theDiskCharSets, Metadata theOptions, PropertyStatistics thePropStats, ObjectStatistics theObjectStats, IndexSizeStatistics theSizeStatistics, TriplePatternStatistics theTPStatistics, long theTxId, NativeDatabase theNativeDatabase) {
		super(theOptions);
		mTxId = theTxId;
		setCharacteristicSets(theDiskCharSets);
		setPropertyStatistics(thePropStats);
		setObjectStatistics(theObjectStats);
		setIndexSizeStatistics(theSizeStatistics);
		setTriplePatternStatistics(theTPStatistics);

		mNativeDatabase = theNativeDatabase;
		mStatisticVacuumingManager = theNativeDatabase.getStatisticVacuumingManager();
		// Add transaction to statistics for updates and vacuuming
		mStatisticVacuumingManager.getActiveTransactions().add(theTxId);
	}

	@Override
	public void flush() {
		//noop
	}

	@Override
	public void dispose() {
		try {
			close();
			// Skipped when no characteristic sets were supplied to the constructor.
			if (mCharacteristicSets != null) {
				mCharacteristicSets.dispose();
			}
		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
		finally {
			// Placed in finally so the transaction is deregistered even if close or disposing the
			// sets throws.
			handleStatisticsDispose();
		}
	}

	private void handleStatisticsDispose() {
		List<Long> aArray = mStatisticVacuumingManager.getActiveTransactions();
		// mTxId is a long, so it is boxed and remove(Object) removes the first matching value, not
		// the element at an index.
		aArray.remove(mTxId);
		//Vacuum re-built statistics only within StatisticVacuumingWorker after its closure.
		if (aArray.size() > 0) {
			mStatisticVacuumingManager.submitVacuuming(DaemonExecutor.get(), new StatisticVacuumingWorker(mNativeDatabase));
		}
	}
}
