package com.selrobex.drasator.versioning;

import com.selrobex.common.base.DateTime;

/**
 * Metadata about Commit
 */
public interface CommitMetadata {

	/**
	 * Get the committer for this commit.
	 * 
	 * @return - the committer for this commit.
	 */
	String getCommitter();
	
	/**
	 * Get the commit time for this commit.
	 * 
	 * @return - the commit time for this commit.
	 */
	DateTime getTime();
	
	/**
	 * Get the message associated with this commit.
	 * 
	 * @return - the message associated with this commit.
	 */
	String getMessage();
}
