package com.drasator.starrocks;

import java.nio.ByteBuffer;

/**
 * Told by the native dictionary vacuum of each entry it removes.
 */
@FunctionalInterface
public interface NativeDictionaryListener {
    /**
     * @param theId    the id of the removed entry
     * @param theValue the value it mapped to
     */
    void onEntryRemoved(long theId, ByteBuffer theValue);
}
