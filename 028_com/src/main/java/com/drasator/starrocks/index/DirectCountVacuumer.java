/*
 * Drives a native vacuum job through its address, either all at once with vacuum or in steps with
 * vacuumNext until isDone reports no rows left. close disposes the native object, so the class can
 * be used with try-with-resources.
 */
package com.drasator.starrocks.index;

import com.google.common.base.Preconditions;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

/**
 * A class which maintains a native pointer to a CountVacuumer instance
 */
public class DirectCountVacuumer extends ThreadUnsafeNativeObject implements AutoCloseable {

    public DirectCountVacuumer(long theNativeAddress) {
        super(theNativeAddress);
    }

    void vacuum() {
        vacuumInternal(nativeAddress);
    }

    void vacuumNext(long numRows) {
        // Negative counts throw IllegalArgumentException; zero returns without a native call.
        Preconditions.checkArgument(numRows >= 0, "Cannot vacuum negative rows!");
        if (numRows == 0) {
            return;
        }

        vacuumInternal(nativeAddress, numRows);
    }

    boolean isDone() {
        return !hasMoreRows(nativeAddress);
    }

    @Override
    public void close() {
        dispose();
    }

    private native void vacuumInternal(long theNativeAddress);

    private native void vacuumInternal(long theNativeAddress, long theNumRows);

    @Override
    protected native void disposeInternal(long theNativeAddress);

    private native boolean hasMoreRows(long theNativeAddress);
}
