package com.selrobex.drasator.index;

import com.google.common.base.Supplier;

/**
 * <p>Supplies an {@link IndexReader} and tells whether or not it is open (ie valid).</p>
 *
 */
public interface IndexReaderSupplier extends Supplier<IndexReader> {

	/**
	 * Whether or not the supplier is open.
	 */
	boolean isOpen();
}
