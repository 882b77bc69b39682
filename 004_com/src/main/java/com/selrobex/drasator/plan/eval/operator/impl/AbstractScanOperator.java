/*
 * Base for scan operators; it adds nothing beyond passing the execution context and sort order up
 * to AbstractOperator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;

abstract class AbstractScanOperator extends AbstractOperator implements ScanOperator {

    protected AbstractScanOperator(ExecutionContext theConn, SortType theSortType) {
        super(theConn, theSortType);
    }
}
