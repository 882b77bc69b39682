/*
 * Listener told of each added and removed quad, then finished.
 */
package com.selrobex.drasator.index;

public interface IndexCounter extends IndexListener<Quad> {

	public void added(final Quad theQuad);

	public void removed(final Quad theQuad);

	@Override
	public void finish();
}
