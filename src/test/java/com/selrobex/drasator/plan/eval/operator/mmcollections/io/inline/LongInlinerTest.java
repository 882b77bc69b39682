package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import com.drasator.stark.Datatype;
import com.drasator.stark.Values;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Checks that a BigEndianLongInliner writes the order key of an xsd:unsignedInt constant above
 * Integer.MAX_VALUE, here 3000000000, in a form from which readLong gets the same number back.
 */
public class LongInlinerTest {

	@Test
	public void unsignedIntAboveTheIntRangeIsInlinedAsItsValue() throws Exception {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		LongInliner aInliner = new BigEndianLongInliner();

		// The ordering is on a constant, so an empty ValueSolution is enough to evaluate it.
		aInliner.inlineArgumentLong(OrderBy.asc(Expressions.constant(Values.literal("3000000000", Datatype.UNSIGNED_INT))),
		                            new ValueSolution(), ByteWriters.asByteWriter(aOut));

		// The written bytes are read back as one long, big-endian as ByteBuffer reads by default,
		// before readLong turns it into the value.
		assertEquals(3000000000L, aInliner.readLong(ByteBuffer.wrap(aOut.toByteArray()).getLong()));
	}
}
