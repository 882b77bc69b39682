/*
 * Marks groupify algorithms whose input is a skipping iterator of solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

interface SortedGroupifyAlgorithm<I extends SkippingIterator<Solution>> extends GroupifyAlgorithm<I> {
}
