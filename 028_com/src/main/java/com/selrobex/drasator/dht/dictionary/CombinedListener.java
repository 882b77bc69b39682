/*
 * Fans each removal event out to two listeners, left before right, and detaches a listener by
 * returning the other side when it is a direct child, or else rebuilding the pair from each side's
 * own remove result.
 */
package com.selrobex.drasator.dht.dictionary;

import java.nio.ByteBuffer;

/**
 * A combined listener.
 */
class CombinedListener implements DictionaryListener {

    private final DictionaryListener mLeft;
    private final DictionaryListener mRight;

    CombinedListener(DictionaryListener theLeft, DictionaryListener theRight) {
        mLeft = theLeft;
        mRight = theRight;
    }

    @Override
    public void onEntryRemoved(long theId, ByteBuffer theByteBufferValue) {
        mLeft.onEntryRemoved(theId, theByteBufferValue);
        mRight.onEntryRemoved(theId, theByteBufferValue);
    }

    @Override
    public DictionaryListener remove(DictionaryListener theListener) {
        // Removing a direct child collapses the pair to the remaining listener instead of keeping
        // a wrapper.
        if (mLeft == theListener) return mRight;
        if (mRight == theListener) return mLeft;
        else return new CombinedListener(mLeft.remove(theListener), mRight.remove(theListener));
    }
}
