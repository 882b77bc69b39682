package com.selrobex.drasator.index;

/**
 * Whether and how selectivity statistics are computed when a database is bulk loaded
 * ({@link IndexOptions#STATISTICS_ON_DB_CREATION}).
 */
public enum StatisticsStrategy {
	/**
	 * Statistics are computed before the database creation completes.
	 */
	Sync,

	/**
	 * Statistics computation is started in the background and the database is available before it ends.
	 */
	Async,

	/**
	 * No statistics are computed on database creation.
	 */
	None
}
