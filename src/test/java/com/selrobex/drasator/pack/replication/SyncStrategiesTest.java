/*
 * Drives the shared round-robin chooser from roundRobin() across the int overflow of its position.
 * Three active mock members are offered, and each pick must stay valid after the position wraps.
 */
package com.selrobex.drasator.pack.replication;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableSet;
import org.junit.After;
import org.junit.Test;

/**
 * The node the built-in sync choosers of {@link SyncStrategies} pick.
 */
public class SyncStrategiesTest {

	@After
	public void resetRoundRobin() throws Exception {
		// The position persists across roundRobin() calls, so it is put back to zero to keep one
		// test's position out of the next.
		SyncStrategies.roundRobin().resetPosition(0);
	}

	private static ClusterMember member(final String theId) {
		ClusterMember aMember = mock(ClusterMember.class);
		when(aMember.getId()).thenReturn(theId);
		when(aMember.isActive()).thenReturn(true);
		return aMember;
	}

	@Test
	public void roundRobinGoesOnPastTheIntMaximum() throws Exception {
		ClusterMember aFirst = member("a"), aSecond = member("b"), aThird = member("c");
		Cluster aCluster = mock(Cluster.class);
		// ImmutableSet keeps insertion order, so the members sit at indexes 0, 1, 2 as a, b, c.
		when(aCluster.allMembers()).thenReturn(ImmutableSet.of(aFirst, aSecond, aThird));

		SyncStrategies.roundRobin().resetPosition(Integer.MAX_VALUE);

		// Integer.MAX_VALUE is 1 modulo 3, and so is Integer.MIN_VALUE, where the position wraps to next
		assertEquals(aSecond, SyncStrategies.roundRobin().chooseNode(aCluster));
		// This pick reads the wrapped position, Integer.MIN_VALUE, and must land on b again rather
		// than fail or skip a member.
		assertEquals(aSecond, SyncStrategies.roundRobin().chooseNode(aCluster));
	}
}
