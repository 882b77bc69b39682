/*
 * Exposes the host operating system's figures to a Dropwizard metric registry as a set of named
 * gauges. Each gauge is a method reference on one shared platform MXBean, so the value is read
 * again each time the gauge is read. Five gauges are always present. When the JVM provides the
 * Unix-specific bean, gauges for file descriptors, memory, swap and CPU are added as well.
 */
package com.drasator.common.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.Map;

public class OperatingSystemGaugeSet implements MetricSet {

    /**
     * Obtained once per instance and shared by every gauge this set hands out.
     */
    private final OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();

    @Override
    public Map<String, Metric> getMetrics() {

        Map<String, Metric> gauges = new HashMap<>();

        // The cast to Gauge turns each method reference into a lambda that queries the bean on
        // every read, not a snapshot taken here.
        gauges.put("arch", (Gauge<String>) mxBean::getArch);
        gauges.put("processors.available", (Gauge<Integer>) mxBean::getAvailableProcessors);
        gauges.put("name", (Gauge<String>) mxBean::getName);
        gauges.put("system.load.average", (Gauge<Double>) mxBean::getSystemLoadAverage);
        gauges.put("version", (Gauge<String>) mxBean::getVersion);

        // These entries appear only on JVMs whose bean implements the com.sun.management Unix
        // interface. On other platforms the map holds just the five entries above.
        if (mxBean instanceof UnixOperatingSystemMXBean) {

            UnixOperatingSystemMXBean aBean =  (UnixOperatingSystemMXBean) mxBean;

            gauges.put("file-descriptors.open", (Gauge<Long>) aBean::getOpenFileDescriptorCount);
            gauges.put("file-descriptors.max", (Gauge<Long>) aBean::getMaxFileDescriptorCount);

            gauges.put("memory.virtual.committed", (Gauge<Long>) aBean::getCommittedVirtualMemorySize);
            gauges.put("memory.physical.total", (Gauge<Long>) aBean::getTotalPhysicalMemorySize);
            gauges.put("memory.physical.free", (Gauge<Long>) aBean::getFreePhysicalMemorySize);
            gauges.put("memory.swap.free", (Gauge<Long>) aBean::getFreeSwapSpaceSize);
            gauges.put("memory.swap.total", (Gauge<Long>) aBean::getTotalSwapSpaceSize);

            gauges.put("process.cpu.load", (Gauge<Double>) aBean::getProcessCpuLoad);
            gauges.put("process.cpu.time", (Gauge<Long>) aBean::getProcessCpuTime);

            gauges.put("system.cpu.load", (Gauge<Double>) aBean::getSystemCpuLoad);
            // A HashMap keeps one value per key, so this put replaces the earlier
            // "system.load.average" entry. Both read the same bean object.
            gauges.put("system.load.average", (Gauge<Double>) aBean::getSystemLoadAverage);
        }

        return gauges;
    }
}
