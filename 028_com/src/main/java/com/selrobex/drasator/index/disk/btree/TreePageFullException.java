package com.selrobex.drasator.index.disk.btree;

/**
 * <p>
 * An exception indicating that a <code>TreePage</code> is full and must
 * be split.
 * </p>
 */
public class TreePageFullException extends RuntimeException {

    /**
     * The maximum number of elements that can be put into the page
     */
    private final int mMaxCount;

    /**
     * maxCount is the number of elements that did fit. AbstractTreePage passes the count actually
     * written.
     */
    public TreePageFullException(int maxCount) {
        mMaxCount = maxCount;
    }

    public int getMaxCount() {
        return mMaxCount;
    }

    @Override
    public String getMessage() {
        return "Cannot write more than " + mMaxCount + " elements in this page";
    }
}
