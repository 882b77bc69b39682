/*
 * Names the extended object serializer for solutions as one type shared by solution formats.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.selrobex.drasator.plan.eval.operator.Solution;

public interface SolutionSerializer extends ExtendedObjectSerializer<Solution> {}
