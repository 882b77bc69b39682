package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

/**
 * Options of a new native database: which index orders it has (groups of a ternary order with the
 * binary and unary orders that depend on it, and whether it has a context index), its compression,
 * whether write conflicts are always checked and whether its writes go through the write-ahead log.
 * They are held by a native object the database manager is given.
 */
public final class NativeDatabaseOptions extends ThreadUnsafeNativeObject implements AutoCloseable {

    private NativeDatabaseOptions(final long theNativeAddress) {
        super(theNativeAddress);
    }

    /**
     * @return options with no index dependency, the native default compression, write conflicts
     * checked as the database's strategy says and the write-ahead log on
     */
    public static NativeDatabaseOptions create() {
        return new NativeDatabaseOptions(newOptions());
    }

    /**
     * Add a ternary index and the binary and unary indexes that depend on it.
     *
     * @param theBinaryOrder null for none
     * @param theUnaryOrder  null for none
     * @param theHasContext  whether the database has a context index
     */
    public NativeDatabaseOptions withIndexDependency(final TernaryOrder theTernaryOrder, final BinaryOrder theBinaryOrder,
                                                     final UnaryOrder theUnaryOrder, final boolean theHasContext) {
        addIndexDependency(nativeAddress(), theTernaryOrder.ordinal(),
                           theBinaryOrder == null ? -1 : theBinaryOrder.ordinal(),
                           theUnaryOrder == null ? -1 : theUnaryOrder.ordinal(),
                           theHasContext);
        return this;
    }

    /**
     * @param theCompression the native code of the compression
     */
    public NativeDatabaseOptions withCompression(final byte theCompression) {
        setCompression(nativeAddress(), theCompression);
        return this;
    }

    public NativeDatabaseOptions setForceWriteConflictChecking(final boolean theForce) {
        setForceWriteConflictCheckingInternal(nativeAddress(), theForce);
        return this;
    }

    public NativeDatabaseOptions withWALEnabled(final boolean theEnabled) {
        setWALEnabled(nativeAddress(), theEnabled);
        return this;
    }

    @Override
    public void close() {
        dispose();
    }

    @Override
    protected void disposeInternal(final long theNativeAddress) {
        disposeOptions(theNativeAddress);
    }

    private static native long newOptions();

    private static native void addIndexDependency(long theNativeAddress, int theTernaryOrder, int theBinaryOrder, int theUnaryOrder, boolean theHasContext);

    private static native void setCompression(long theNativeAddress, byte theCompression);

    private static native void setForceWriteConflictCheckingInternal(long theNativeAddress, boolean theForce);

    private static native void setWALEnabled(long theNativeAddress, boolean theEnabled);

    private static native void disposeOptions(long theNativeAddress);
}
