/*
 * Joins the solution serializer type with the fixed-size object serializer, for solution formats
 * whose records all have one byte length.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.FixedSizeObjectSerializer;
import com.selrobex.drasator.plan.eval.operator.Solution;

public interface FixedSizeSolutionSerializer extends SolutionSerializer, FixedSizeObjectSerializer<Solution> {

}
