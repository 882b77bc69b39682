/*
 * Checks that asking for a single proof passes a count limit of 1 to proofs without changing the
 * limit set for later calls. A subclass records the COUNT_LIMIT option of each proofs call and
 * returns no proofs. After countLimit(5), proof sees 1 and a later proofs sees 5 again. On a fresh
 * explainer, proofs after a proof sees the default limit.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AbstractDrasatorExplainerTest {

	/**
	 * Remembers the count limit each proofs call was given.
	 */
	private static final class LimitRecordingExplainer extends AbstractDrasatorExplainer<String> {
		private Integer mLastLimit;

		LimitRecordingExplainer() {
			super("expression");
		}

		@Override
		protected Iterable<Proof> proofs(final String theExpression, final Options theOptions) {
			mLastLimit = theOptions.get(DrasatorExplainerOptions.COUNT_LIMIT);
			return Collections.emptyList();
		}
	}

	@Test
	public void proofDoesNotChangeTheLimitOfLaterProofs() throws Exception {
		final LimitRecordingExplainer aExplainer = new LimitRecordingExplainer();
		aExplainer.countLimit(5);

		aExplainer.proof();
		assertEquals(Integer.valueOf(1), aExplainer.mLastLimit);

		aExplainer.proofs();
		assertEquals(Integer.valueOf(5), aExplainer.mLastLimit);

		final LimitRecordingExplainer aDefaultExplainer = new LimitRecordingExplainer();
		aDefaultExplainer.proof();
		aDefaultExplainer.proofs();
		assertEquals(Integer.valueOf(DrasatorExplainerOptions.DEFAULT_COUNT_LIMIT), aDefaultExplainer.mLastLimit);
	}
}
