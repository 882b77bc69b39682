package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;

import java.io.IOException;

/**
 * An interface for {@link com.selrobex.drasator.index.NaryCountIndex} implementations that allow for mutation.
 */
@SuppressWarnings("unchecked")
public interface MutableCountIndex<T extends IndexCount> extends NaryCountIndex<T>, MutableNaryIndex<T> {

	/**
	 * Return an updater, specific to this index type.
	 *
	 * @return An index updater.
	 *
	 */
	IndexUpdater<T> update(Options theOptions) throws IOException;
}
