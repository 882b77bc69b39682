/*
 * Checks that MixedChangeCollector hands changes to the connection in the order they were applied,
 * when a single-statement addition is followed by a removal of a list of statements. The mocked
 * applyChanges records the type of every change in every list it receives, so aApplied holds all
 * changes that reached the connection across calls.
 */
package com.selrobex.drasator.api.impl;

import java.util.List;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

/**
 * The order in which buffered and batch changes reach the connection.
 */
public class MixedChangeCollectorTest {

	private static final IRI S = Values.iri("http://example.org/s");
	private static final IRI P = Values.iri("http://example.org/p");

	@Test
	public void aBatchRemovalFollowsTheBufferedAddition() {
		final List<ConnectionChangeType> aApplied = Lists.newArrayList();
		final AbstractConnection aConn = mock(AbstractConnection.class);
		doAnswer(theCall -> {
			for (Change<ConnectionChangeType, Object> aChange : theCall.<ChangeList<ConnectionChangeType, Object>>getArgument(0)) {
				aApplied.add(aChange.getChangeType());
			}
			return null;
		}).when(aConn).applyChanges(any(), anyBoolean());

		final Statement aStmt = Values.statement(S, P, Values.literal("a"));
		final MixedChangeCollector aCollector = new MixedChangeCollector(aConn, 1);
		aCollector.apply(ConnectionChangeType.Add, aStmt);
		aCollector.apply(ConnectionChangeType.Remove, ImmutableList.of(aStmt, Values.statement(S, P, Values.literal("b"))));
		// pushOutstanding sends whatever is still held; the expected list of exactly one Add
		// followed by one Remove requires the removal, which includes the added statement, to
		// reach the connection after the addition.
		aCollector.pushOutstanding(false);

		assertEquals(ImmutableList.of(ConnectionChangeType.Add, ConnectionChangeType.Remove), aApplied);
	}
}
