package com.selrobex.drasator.plan.optimizer;

/**
 * An OrderLabel is a little label wrapping an {@link ORDER}.
 *
 */
class OrderLabel {

	/**
	 * toString delegates to this field, so it must not be null.
	 */
	ORDER order;

	OrderLabel(ORDER theOrder) {
		order = theOrder;
	}

	@Override
	public String toString() {
		return order.toString();
	}
}
