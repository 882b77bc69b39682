/*
 * Defines one statistics computation that reads an index, can be cancelled through a supplier,
 * reports progress to a monitor and exposes its result.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.drasator.index.IndexReader;

import java.util.function.BooleanSupplier;

interface StatisticsComputation<T> {
	T compute(IndexReader theReader, BooleanSupplier theCancelled, ProgressMonitor theMonitor);
	long getMaxProgress(IndexReader theReader, long theLimit);
	T getResult();
}
