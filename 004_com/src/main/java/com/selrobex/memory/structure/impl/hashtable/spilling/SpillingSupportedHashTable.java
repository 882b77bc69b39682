/*
 * The lifecycle shared by spilling tables: an id and the states opened, active, iterating and
 * disposed, along with start, stop and spilling to disk.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.base.Disposable;

public interface SpillingSupportedHashTable extends Disposable {

	int getId();

	void setDisposed();

	void setOpened();

	void setActive();

	void setIterating();

	boolean isIterating();

	boolean isOpened();

	boolean isActive();

	boolean isDisposed();

	void spillToTheDisk();

	void reset();

	void start();

	void stop();

	void gotoId(int theId);

}
