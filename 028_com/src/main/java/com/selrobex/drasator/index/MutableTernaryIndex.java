package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Options;

import java.io.IOException;

/**
 * A marker interface to indicate the ternary index can be modified
 */
public interface MutableTernaryIndex extends TernaryIndex, MutableNaryIndex<Quad>, Copyable<MutableTernaryIndex> {
	/**
	 * Return an updater, specific to this index type.
	 *
	 * @return An index updater.
	 *
	 */
	IndexUpdater<Quad> update(Options theOptions) throws IOException;
}
