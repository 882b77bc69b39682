package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Java object that owns a native object, known by its address. Disposing it, once, from any thread,
 * releases the native object through {@link #disposeInternal()}; the address must not be used after that.
 */
public abstract class ThreadSafeNativeObject implements Disposable {
    /**
     * The address of the native object.
     */
    protected final long nativeAddress;

    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    protected ThreadSafeNativeObject(final long theNativeAddress) {
        nativeAddress = theNativeAddress;
    }

    /**
     * @return the address of the native object
     * @throws IllegalStateException if the object is disposed
     */
    public long nativeAddress() {
        if (mDisposed.get()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is disposed");
        }
        return nativeAddress;
    }

    public boolean isDisposed() {
        return mDisposed.get();
    }

    /**
     * @return whether the native object can be used: it has an address and is not disposed
     */
    public boolean isValid() {
        return nativeAddress != 0 && !mDisposed.get();
    }

    /**
     * Release the native object; later calls do nothing.
     */
    @Override
    public void dispose() {
        if (mDisposed.compareAndSet(false, true)) {
            disposeInternal();
        }
    }

    /**
     * Release the native object at {@link #nativeAddress}. Called once.
     */
    protected abstract void disposeInternal();
}
