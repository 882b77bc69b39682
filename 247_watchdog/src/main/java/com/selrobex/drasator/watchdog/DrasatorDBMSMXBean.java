package com.selrobex.drasator.watchdog;

/**
 * Management bean for the whole DBMS. The platform server exposes each getter as an attribute
 * named without "get", so getHeapMax is read as HeapMax.
 */
public interface DrasatorDBMSMXBean {
	/**
	 * Returns the CPU usage by Drasator.
	 *
	 * @return the CPU usage by Drasator
	 */
	public double getCpuUsage();

	/**
	 * Returns the total uptime of the DBMS.
	 *
	 * @return the uptime
	 */
	public long getUptime();

	/**
	 * Returns the absolute path of the DRASATOR_HOME used by this instance.
	 *
	 * @return the home of the DBMS
	 */
	public String getHome();

	/**
	 * Returns a concise description of the system in use.
	 *
	 * @return a description of the system
	 */
	public String getSystemInfo();

	/**
	 * Returns a concise description of the version of Drasator in use.
	 *
	 * @return a description of the Drasator version in use
	 */
	public String getDrasatorInfo();

	/**
	 * Returns the used heap space of the JVM used by Drasator.
	 *
	 * @return the used heap size
	 */
	public long getHeapUsed();

	/**
	 * Returns the max heap size of the JVM used by Drasator.
	 *
	 * @return the max heap size
	 */
	public long getHeapMax();

	/**
	 * Returns the heap space committed by the JVM used by Drasator.
	 */
	public long getHeapAllocated();

	/**
	 * Returns the max non-heap size of the JVM used by Drasator.
	 */
	public long getNonHeapMax();

	/**
	 * Returns the used non-heap space of the JVM used by Drasator.
	 */
	public long getNonHeapUsed();

	/**
	 * Returns the non-heap space committed by the JVM used by Drasator.
	 */
	public long getNonHeapAllocated();
}
