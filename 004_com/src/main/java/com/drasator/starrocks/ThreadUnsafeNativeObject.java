package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;

/**
 * A Java object that owns a native object, known by its address, and is used by one thread at a
 * time. Disposing it, once, releases the native object through {@link #disposeInternal(long)}.
 */
public abstract class ThreadUnsafeNativeObject implements Disposable {
    /**
     * The address of the native object.
     */
    protected final long nativeAddress;

    private boolean mDisposed;

    protected ThreadUnsafeNativeObject(final long theNativeAddress) {
        nativeAddress = theNativeAddress;
    }

    /**
     * @return the address of the native object
     * @throws IllegalStateException if the object is disposed
     */
    public long nativeAddress() {
        if (mDisposed) {
            throw new IllegalStateException(getClass().getSimpleName() + " is disposed");
        }
        return nativeAddress;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    /**
     * @return whether the native object can be used: it has an address and is not disposed
     */
    public boolean isValid() {
        return nativeAddress != 0 && !mDisposed;
    }

    /**
     * Release the native object; later calls do nothing.
     */
    @Override
    public void dispose() {
        if (!mDisposed) {
            mDisposed = true;
            disposeInternal(nativeAddress);
        }
    }

    /**
     * Release the native object at the given address. Called once.
     */
    protected abstract void disposeInternal(long theNativeAddress);
}
