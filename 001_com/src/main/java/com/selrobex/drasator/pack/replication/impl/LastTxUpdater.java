/*
 * When this node becomes coordinator, writes into the cluster state the last committed transaction
 * id for a "system" entry and for each database that SystemInfo lists. The system value is the
 * last commit id turned into a string; each database's value comes from its LAST_COMMITTED_TX
 * option.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.CoordinatorChangeListener;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LastTxUpdater implements CoordinatorChangeListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(LastTxUpdater.class);

	private static final String SYSTEM = "system";
	
    private final SystemInfo mInfo;
    private final ClusterState mState;

    public LastTxUpdater(final SystemInfo theInfo, final ClusterState theState) {
        mInfo = theInfo;
        mState = theState;
    }

    @Override
    public void becameCoordinator() {
    	final String aId = mState.getParticipant().getId();
    	LOGGER.debug("[{}] updating last committed tx ids...", aId);
    	try {
    		mState.setLastTransaction(SYSTEM, String.valueOf(mInfo.getLastCommitId()), true);
    		if (LOGGER.isTraceEnabled()) LOGGER.trace("[{}] last tx: {} - {}", aId, SYSTEM, mState.getLastTransaction(SYSTEM));
    	
    		for (final String aDb : mInfo.list()) {
    			final IndexInfo aIndexInfo = mInfo.getInfo(aDb);
    			// The raw MetaProperty cast lets the lookup compile whatever the option's declared
    			// type. The value is then cast to String, so a non-String value throws
    			// ClassCastException, which is handled by the catch below.
    			final String aTxId = (String)aIndexInfo.getOptions().get((MetaProperty) DatabaseOptions.LAST_COMMITTED_TX);
    			mState.setLastTransaction(aDb, aTxId, true);
    			if (LOGGER.isTraceEnabled()) LOGGER.trace("[{}] last tx: {} - {}", aId, aDb,  mState.getLastTransaction(aDb));
    		}
    	}
    	catch (Exception anE) {
    		LOGGER.warn("Could not set last transaction.", anE);
    		// Runtime exceptions are rethrown as they are and checked ones are wrapped, so the
    		// caller sees the failure after the warning; entries written before it stay in the
    		// cluster state.
    		Throwables.propagate(anE);
    	}
    }
}
