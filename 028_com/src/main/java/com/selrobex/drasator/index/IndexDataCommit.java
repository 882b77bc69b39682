/*
 * Mutable holder for a commit's outcome: the index data it started from, the data it produced, the
 * metadata changes and the commit result. Each is readable and replaceable through its accessors.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.metadata.Metadata;

public class IndexDataCommit {

    private IndexData mBaseData;
    private IndexData mNewData;
    private Metadata  mMetadataChanges;
    private CommitResult mResult;

    /**
     * No argument is checked, so any field may start as null; the setters can replace each value
     * after construction.
     */
    public IndexDataCommit(IndexData theBaseData, IndexData theNewData, Metadata theMetadataChanges, CommitResult theResult) {
        mBaseData = theBaseData;
        mNewData = theNewData;
        mMetadataChanges = theMetadataChanges;
        mResult = theResult;
    }

    public IndexData getBaseData() {
        return mBaseData;
    }

    public IndexData getNewData() {
        return mNewData;
    }

    public CommitResult getResult() {
        return mResult;
    }

    public void setBaseData(IndexData theBaseData) {
        mBaseData = theBaseData;
    }

    public void setNewData(IndexData theNewData) {
        mNewData = theNewData;
    }

    public void setMetadataChanges(Metadata theMetadataChanges) {
        mMetadataChanges = theMetadataChanges;
    }

    public void setResult(CommitResult theResult) {
        mResult = theResult;
    }

    public Metadata getMetadataChanges() {
        return mMetadataChanges;
    }
}
