package com.selrobex.common.curator.framework.locks;

import com.google.common.annotations.Beta;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * Extends {@link org.apache.curator.framework.recipes.locks.InterProcessLock} by providing the ability to read and write data
 * to the implementation's lease node.
 *
 */
@Beta
public interface InterProcessLockWithData extends InterProcessLock {

	/**
	 * Reads the data stored for this lock's lease node; what comes back without a held lease
	 * depends on the implementation.
	 */
	byte[] getData() throws Exception;

	/**
	 * The shown implementations pass the bytes to InterProcessSemaphoreV2.setNodeData, which
	 * applies to lease nodes created by later acquires.
	 */
	void setData(byte[] theData) throws Exception;
}
