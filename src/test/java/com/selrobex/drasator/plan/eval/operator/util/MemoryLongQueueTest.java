package com.selrobex.drasator.plan.eval.operator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * Checks that MemoryLongQueue hands values back in the order they were added, including while its
 * storage grows and its head moves, and that poll on an empty queue throws NoSuchElementException.
 */
public class MemoryLongQueueTest {

	@Test
	public void pollReturnsValuesInInsertionOrderAcrossGrowthAndWrapAround() {
		MemoryLongQueue aQueue = new MemoryLongQueue();
		long aNextIn = 0, aNextOut = 0;
		// interleave adds and polls so that the head moves before the buffer grows
		for (int aRound = 0; aRound < 5; aRound++) {
			for (int i = 0; i < 30; i++) {
				aQueue.add(aNextIn++);
			}
			for (int i = 0; i < 20; i++) {
				assertEquals(aNextOut++, aQueue.poll());
			}
		}
		while (!aQueue.isEmpty()) {
			assertEquals(aNextOut++, aQueue.poll());
		}
		// Equal counts show that no value was lost or returned twice.
		assertEquals(aNextIn, aNextOut);
	}

	@Test(expected = NoSuchElementException.class)
	public void pollOnAnEmptyQueueFails() {
		MemoryLongQueue aQueue = new MemoryLongQueue();
		aQueue.add(1);
		// After clear the queue is empty even though it held a value, so the poll below has to
		// throw.
		aQueue.clear();
		assertTrue(aQueue.isEmpty());
		aQueue.poll();
	}
}
