package com.selrobex.drasator.index;

/**
 * Commit data object.
 *  
 */
public class IndexDataCommit {

    /**
     * Holds references only; this object neither copies nor closes either data set.
     */
    private final IndexData mBaseData;
    private final IndexData mNewData;
    private final long mChangeCount;
    /**
     * The writer is not covered by the constructor parameter docs; it is stored as given, like the
     * other fields.
     */
    private final IndexWriter mWriter;
    
    /**
     * Creates new commit data object.
     * 
     * @param theBaseData index data set
     * @param theNewData index data set to commit
     * @param theChangeCount statement diff count
     */
    public IndexDataCommit(final IndexData theBaseData,
                           final IndexData theNewData,
                           final long theChangeCount, 
                           final IndexWriter theWriter) {
        mBaseData = theBaseData;
        mNewData = theNewData;
        mChangeCount = theChangeCount;
        mWriter = theWriter;
    }

    /**
     * Returns index data for base 
     * @return
     */
    public IndexData getBaseData() {
        return mBaseData;
    }
    
    /**
     * Returns new index data to commit.
     * @return
     */
    public IndexData getNewData() {
        return mNewData;
    }
    

    /**
     * Returns the number of statements that have been affected by this transaction.
     * @return
     */
    public long getChangeCount() {
        return mChangeCount;
    }

    /**
     * Writer associated with this index transaction.
     * @return
     */
    public IndexWriter getWriter() {
        return mWriter;
    }

}
