/*
 * Checks that a state latch releases only when every listed participant has reached a target
 * state. A second target state from the same node counts once, and a node outside the list counts
 * for nothing. A zero-timeout await returns at once, and false means participants are still
 * outstanding.
 */
package com.selrobex.drasator.pack.replication.tx;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;

import com.google.common.collect.ImmutableSet;
import com.selrobex.tx.api.TxState;
import org.junit.Test;

/**
 * The latches a coordinator waits on until every participant of a transaction reached a state.
 */
public class TxStateLatchTest {

	@Test
	public void aParticipantReachingTheTargetTwiceCountsOnce() {
		// Two participants, two target states and a third set of states.
		final TxStateLatch aLatch = new TxStateLatch(ImmutableSet.of("n1", "n2"), ImmutableSet.of(TxState.Prepared, TxState.Committed), ImmutableSet.of(TxState.Rolledback));
		aLatch.stateChanged(new TxStateChangedEvent("n1", TxState.Prepared));
		// n1 reaches a second target state but is still counted once, so n2 remains outstanding.
		aLatch.stateChanged(new TxStateChangedEvent("n1", TxState.Committed));

		assertFalse(aLatch.await(0, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aNodeThatIsNoParticipantDoesNotFinishTheWait() {
		final MultiTxStateLatch aLatch = new MultiTxStateLatch(ImmutableSet.of("n1"));
		// n2 is not in the participant set, so n1 still has to finish.
		aLatch.finish("n2");

		assertFalse(aLatch.await(0, TimeUnit.MILLISECONDS));
	}
}
