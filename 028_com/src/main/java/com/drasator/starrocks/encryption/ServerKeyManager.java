package com.drasator.starrocks.encryption;

/**
 * The server key of a native kernel: the key that encrypts the data files of its databases, set up
 * from the server key file and pass phrase of the kernel options. It works on the kernel's native
 * object, so it is usable only while the kernel is open.
 */
public final class ServerKeyManager {
    private final long mKernelAddress;

    public ServerKeyManager(final long theKernelAddress) {
        mKernelAddress = theKernelAddress;
    }

    /**
     * @return the address of the native kernel whose key this is
     */
    public long getKernelAddress() {
        return mKernelAddress;
    }
}
