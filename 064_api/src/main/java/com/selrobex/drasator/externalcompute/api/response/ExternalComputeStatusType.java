package com.selrobex.drasator.externalcompute.api.response;

/**
 * Status enumeration for External compute jobs
 */
public enum ExternalComputeStatusType {
	/**
	 * Used both for the overall status and for each JobRunStatus entry.
	 */
	IN_PROGRESS,		// job started and is in progress
	COMPLETED,
	SKIPPED,
	ERROR,
	UNKNOWN,
	CANCELLED
}
