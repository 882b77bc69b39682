package com.drasator.starrocks.metrics;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads the memory use of the server process from the operating system. On Linux it is read from
 * {@code /proc/self/status} (and the mapped regions from {@code /proc/self/maps}); elsewhere only the
 * sizes the JVM knows are reported and the others are -1.
 */
public final class NativeOSMetrics {
    private static final Path STATUS = Paths.get("/proc/self/status");
    private static final Path MAPS = Paths.get("/proc/self/maps");
    private static final Path MEMINFO = Paths.get("/proc/meminfo");
    private static final long DEFAULT_PAGE_SIZE = 4096;

    private NativeOSMetrics() {
        throw new AssertionError("no instances");
    }

    /**
     * @return the current memory use of the process
     */
    public static OSMemory getMemorySnapshot() {
        if (Files.isReadable(STATUS)) {
            try {
                final List<String> aLines = Files.readAllLines(STATUS, StandardCharsets.UTF_8);
                long aRegions = -1;
                if (Files.isReadable(MAPS)) {
                    try (java.util.stream.Stream<String> aMaps = Files.lines(MAPS, StandardCharsets.UTF_8)) {
                        aRegions = aMaps.count();
                    }
                }
                long aTotal = -1;
                long aAvailable = -1;
                if (Files.isReadable(MEMINFO)) {
                    final List<String> aMemInfo = Files.readAllLines(MEMINFO, StandardCharsets.UTF_8);
                    aTotal = kilobytes(aMemInfo, "MemTotal:");
                    aAvailable = kilobytes(aMemInfo, "MemAvailable:");
                }
                return new OSMemory(kilobytes(aLines, "VmRSS:"), kilobytes(aLines, "VmHWM:"), kilobytes(aLines, "VmSize:"),
                                    DEFAULT_PAGE_SIZE, aRegions, kilobytes(aLines, "VmLck:"), aTotal, aAvailable);
            }
            catch (IOException theE) {
                // fall back to what the JVM knows
            }
        }
        final Runtime aRuntime = Runtime.getRuntime();
        long aTotal = -1;
        long aAvailable = -1;
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
            final com.sun.management.OperatingSystemMXBean aOS = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            aTotal = aOS.getTotalMemorySize();
            aAvailable = aOS.getFreeMemorySize();
        }
        return new OSMemory(aRuntime.totalMemory(), -1, -1, DEFAULT_PAGE_SIZE, -1, -1, aTotal, aAvailable);
    }

    /**
     * @return the value of the "name: N kB" line in bytes, -1 if there is none
     */
    private static long kilobytes(final List<String> theLines, final String theName) {
        for (String aLine : theLines) {
            if (aLine.startsWith(theName)) {
                final String[] aParts = aLine.substring(theName.length()).trim().split("\\s+");
                try {
                    return Long.parseLong(aParts[0]) * 1024L;
                }
                catch (NumberFormatException theE) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
