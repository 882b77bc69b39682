/*
 * Read-only JMX attributes for the database server process: uptime, home, CPU, heap, non-heap and
 * version information.
 */
package com.selrobex.drasator.watchdog;

public interface DrasatorDBMSMXBean {

	long getUptime();

	String getHome();

	double getCpuUsage();

	long getHeapUsed();

	long getHeapMax();

	long getHeapAllocated();

	long getNonHeapMax();

	long getNonHeapUsed();
	
	long getNonHeapAllocated();

	String getSystemInfo();

	String getDrasatorInfo();
}
