package com.drasator.metrics;

import com.selrobex.drasator.KernelEventListener;

/**
 * A {@link Measurer} that records metrics from the kernel events passed to it.
 */
public interface EventMeasurer extends Measurer, KernelEventListener {
}
