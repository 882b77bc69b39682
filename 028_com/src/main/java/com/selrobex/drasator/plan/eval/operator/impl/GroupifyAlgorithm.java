/*
 * Turns an iterator of input solutions into a resettable iterator of grouped solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;

interface GroupifyAlgorithm<I extends Iterator<Solution>> {

    ResettableIterator<Solution> groupify(I theSorted) throws OperatorException;

}
