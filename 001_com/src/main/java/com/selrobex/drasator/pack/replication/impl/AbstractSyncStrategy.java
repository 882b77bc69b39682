/*
 * Base for sync strategies that keeps the kernel and system info for subclasses and hands node
 * selection to the chooser it was given. It also snapshots local state as a map from each database
 * name to its last committed transaction id as text, plus a "system" entry taken from the last
 * admin transaction.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSyncStrategy implements SyncStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSyncStrategy.class);

    protected final Kernel mKernel;
    protected final SystemInfo mInfo;
    private final SyncChooser mSyncChooser;

    /**
     * Package-private, so only classes in this package can call it directly; the arguments are
     * stored as given.
     */
    AbstractSyncStrategy(final Kernel theKernel, final SystemInfo theInfo, final SyncChooser theChooser) {
        mKernel = theKernel;
        mInfo = theInfo;
        mSyncChooser = theChooser;
    }

    /**
     * Delegates entirely to the chooser supplied at construction.
     */
    protected ClusterMember chooseNode(final Cluster theCluster) throws DrasatorException {
        return mSyncChooser.chooseNode(theCluster);
    }

    /**
     * Builds a new mutable map on each call; with no databases listed it holds only the "system"
     * entry.
     */
    protected Map<String, String> getLocalDatabaseList() throws DrasatorException {
        final Map<String, String> aMap = Maps.newHashMap();

        final String aSystemTx = mInfo.getLastAdminTx().toString();

        aMap.put("system", aSystemTx);

        for (String aDb : mKernel.list()) {
            UUID aTx = mKernel.getAllOptions(aDb).get(IndexOptions.LAST_COMMITTED_TX);

            // no committed transaction recorded: use a fresh id so it never matches another node
            if (aTx == null) {
                aTx = UUID.randomUUID();
            }

            aMap.put(aDb, String.valueOf(aTx));
        }

        return aMap;
    }
}
