/*
 * Combines an extended object serializer for solution table builders with a size function over
 * them, so one object writes and reads a builder and also serves as its size function.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

public interface SolutionTableBuilderSerializer
		extends ExtendedObjectSerializer<SolutionTable.SolutionTableBuilder>, SizeFunction<SolutionTable.SolutionTableBuilder> {

}
