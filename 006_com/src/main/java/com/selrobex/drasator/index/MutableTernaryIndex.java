package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

/**
 * <p>Contract for an index over {@link com.selrobex.drasator.index.Quad}s that can be modified, see
 * {@link MutableNaryIndex}.</p>
 *
 */
public interface MutableTernaryIndex extends TernaryIndex, MutableNaryIndex<Quad>, Copyable<MutableTernaryIndex> {

	/**
	 * <p>Returns an {@link IndexUpdater} for inserting into this index</p>
	 *
	 * @return the inserter({@link IndexUpdater}) for this index
	 */
	IndexUpdater<Quad> insert();

	/**
	 * <p>Returns an {@link IndexUpdater} for deleting from this index</p>
	 *
	 * @return the deleter({@link IndexUpdater}) for this index
	 */
	IndexUpdater<Quad> delete();
}
