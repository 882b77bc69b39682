/*
 * Checks that two separate int arrays with equal contents hash alike from SEED, so the hash goes
 * by elements and not by array identity.
 */
package com.selrobex.common.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashCodeUtilTest {

	@Test
	public void equalPrimitiveArraysHashAlike() {
		assertEquals(HashCodeUtil.hash(HashCodeUtil.SEED, new int[] { 1, 2 }), HashCodeUtil.hash(HashCodeUtil.SEED, new int[] { 1, 2 }));
	}
}
