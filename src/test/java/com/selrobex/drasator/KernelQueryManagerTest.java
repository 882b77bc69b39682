package com.selrobex.drasator;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.query.Query;

import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.ThreadContext;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

public class KernelQueryManagerTest {

	/**
	 * The kernel shuts down (closes the query manager) while a query ends, after its operator is done and before its ID
	 * is free: there is nothing left to cancel, and the close goes on.
	 */
	@Test
	public void closeWhileQueryEndsCancelsNothing() {
		ThreadContext.bind(mock(DelegatingSubject.class));
		try {
			final KernelProcessManagerImpl aProcesses = new KernelProcessManagerImpl("kernel", mock(CancellationManager.class));
			final KernelQueryManager aQueries = KernelQueryManager.builder().processManager(aProcesses).build();
			// the query's process ends inside the end of the query, before its slot is freed
			aProcesses.registerListener(new ProcessListener() {
				@Override
				public void onStart(final ProcessInfo theInfo) {
				}

				@Override
				public void onEnd(final ProcessInfo theInfo) {
					aQueries.close();
				}
			});
			final ExecutionMonitor aMonitor = aQueries.newExecutionMonitor("kernel", mock(Query.class), "db", "admin", false, null);
			final Operator aOp = mock(Operator.class);

			aMonitor.executionStarted(aOp);
			aMonitor.executionEnded(aOp);

			verify(aOp, never()).cancel(any());
			assertTrue(aQueries.getAllQueries().isEmpty());
		}
		finally {
			ThreadContext.unbindSubject();
		}
	}
}
