/*
 * Keeps the JVM's direct-memory accounting in step with memory that callers reserve and release by
 * size, by calling java.nio.Bits through reflection. At class load a Java version check picks
 * BitsJDK7Or8, or a stub that reports itself unavailable. When the stub is chosen or the
 * reflective lookup fails, reserveMemory and releaseMemory do nothing. Each release hands back
 * exactly the bytes given, so sizes must match earlier reservations for the count to stay right.
 * Setting drasator.resources.track to true records a stack trace per reservation and logs the
 * outstanding ones when a reservation fails.
 */
package com.selrobex.memory.util;

import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MMBits {
    private static final Logger LOGGER = LoggerFactory.getLogger(MMBits.class);

    /**
     * Read once at class load; any value other than true, ignoring case, leaves tracking off.
     */
    private static final boolean DEBUG = System.getProperty("drasator.resources.track", "false").equalsIgnoreCase("true");

    /**
     * Null unless tracking is on. reserveMemory pushes and releaseMemory pops, so it holds the
     * most recent unreleased traces, not ones matched by size.
     */
    public static final Deque<Exception> ALLOCATIONS = DEBUG ? new ArrayDeque<>() : null;

    private static IBits BITS;

    static {
        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7)) {
            BITS = new BitsJDK7Or8();
        } else {

            // TODO fall back to something else?
            BITS = new IBits() {
                @Override
                public boolean isAvailable() {
                    return false;
                }

                @Override
                public void reserveMemory(long size, long cap) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unreserveMemory(long size, long cap) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int pageSize() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    public static void reserveMemory(final long theSize) {

        // When Bits is unavailable this is a no-op, and the reservation is not counted against the
        // JVM's direct-memory limit.
        if (BITS.isAvailable()) {
            try {
                BITS.reserveMemory(theSize, theSize);

                // The trace is recorded only after a successful reservation, so a failed one never
                // shows as outstanding.
                if (DEBUG) {
                    Exception stackTrace = new Exception("reserve " + theSize);
                    LOGGER.info("reserve", stackTrace);
                    ALLOCATIONS.push(stackTrace);
                }
            }
            catch (OutOfMemoryException t) {

                if (DEBUG) {
                    LOGGER.warn("Possible memory leak", t);

                    // Logs every reservation still on the stack before rethrowing, to help find
                    // what was never released.
                    for (Exception e : ALLOCATIONS) {
                        LOGGER.warn("not released", e);
                    }
                }

                throw t;
            }
        }
    }

    public static void releaseMemory(final long theSize) {
        if (BITS.isAvailable()) {
            if (DEBUG) {
                LOGGER.info("release", new Exception("release " + theSize));
                // Removes the newest trace whatever its size.
                ALLOCATIONS.pop();
            }

            BITS.unreserveMemory(theSize, theSize);
        }
    }

    public static boolean isAvailable() {
        return BITS.isAvailable();
    }

    private interface IBits {

        public boolean isAvailable();

        public void reserveMemory(long size, long cap);

        public void unreserveMemory(long size, long cap);

        public int pageSize();
    }

    private static class BitsJDK7Or8 implements IBits {

        /**
         * True only if the class and all three methods were found. The other three methods check
         * it through Preconditions.checkState, and isAvailable returns it.
         */
        private static final boolean initialized;

        private static Class<?> BITS;

        private static Method RESERVE_MEMORY;

        private static Method UNRESERVE_MEMORY;

        private static Method PAGE_SIZE;

        private int mPageSize = -1;

        static {
            boolean aInitialized = false;

            try {
                // Uses the system class loader and looks up reserveMemory and unreserveMemory with
                // a (long, int) signature, plus pageSize. setAccessible is needed because Bits is
                // not public. Any exception here leaves initialized false.
                BITS = Class.forName("java.nio.Bits", true, ClassLoader.getSystemClassLoader());

                RESERVE_MEMORY = BITS.getDeclaredMethod("reserveMemory", long.class, int.class);
                RESERVE_MEMORY.setAccessible(true);

                UNRESERVE_MEMORY = BITS.getDeclaredMethod("unreserveMemory", long.class, int.class);
                UNRESERVE_MEMORY.setAccessible(true);

                PAGE_SIZE = BITS.getDeclaredMethod("pageSize");
                PAGE_SIZE.setAccessible(true);

                aInitialized = true;
            }
            catch (Exception e) {
                LOGGER.warn("java.nio.Bits was not found; direct memory usage might exceed MaxDirectMemoryLimit setting.", e);
            }

            initialized = aInitialized;
        }

        @Override
        public int pageSize() {
            Preconditions.checkState(initialized);
            // -1 marks the page size as not yet fetched; the first call caches it.
            if (mPageSize == -1) {
                try {
                    mPageSize = ((Number) PAGE_SIZE.invoke(BITS)).intValue();
                }
                catch (IllegalAccessException | InvocationTargetException e) {
                    throw new AssertionError();
                }
            }

            return mPageSize;
        }

        @Override
        public void reserveMemory(final long theSize, final long theCapacity) {
            Preconditions.checkState(initialized);
            try {
                reserveOrUnreserve(RESERVE_MEMORY, theSize, theCapacity);
            }
            catch (InvocationTargetException theE) {
                // An OutOfMemoryError from Bits becomes OutOfMemoryException, so
                // MMBits.reserveMemory can log outstanding reservations; any other failure becomes
                // an AssertionError.
                if (theE.getTargetException() instanceof OutOfMemoryError) {
                    throw new OutOfMemoryException(String.format("Unable to reserve %,d bytes, direct memory exhausted", theSize));
                }

                throw new AssertionError(theE);
            }
        }

        @Override
        public void unreserveMemory(final long theSize, final long theCapacity) {
            Preconditions.checkState(initialized);
            try {
                reserveOrUnreserve(UNRESERVE_MEMORY, theSize, theCapacity);
            }
            catch (InvocationTargetException theE) {
                throw new AssertionError(theE);
            }
        }

        private void reserveOrUnreserve(final Method theMethod, final long theSize, final long theCapacity)
                throws InvocationTargetException {
            try {
                // Limited to 1 GiB per call because the reflected methods take an int capacity;
                // 1024*1024*1024 = 1,073,741,824 still fits in an int.
                final long aChunkSizeLimit = 1024 * 1024 * 1024;
                // Example with 2.5 GiB (2,684,354,560 bytes): two calls pass 1 GiB each, leaving
                // 536,870,912. That equals the last chunk, so the final call passes the remaining
                // size and capacity. A capacity of zero or less makes no call.
                for (long aChunk, aSize = theSize, aCapacity = theCapacity; aCapacity > 0; ) {
                    aChunk = Math.min(aCapacity, aChunkSizeLimit);
                    if (aCapacity == aChunk) {
                        theMethod.invoke(null, aSize, (int) aCapacity);
                    }
                    else {
                        theMethod.invoke(null, aChunk, (int) aChunk);
                    }
                    aCapacity -= aChunk;
                    aSize -= aChunk;
                }
            }
            catch (IllegalAccessException theE) {
                throw new AssertionError(theE);
            }
        }

        @Override
        public boolean isAvailable() {
            return initialized;
        }
    }
}
