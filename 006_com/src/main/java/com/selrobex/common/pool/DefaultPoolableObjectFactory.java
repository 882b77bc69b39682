package com.selrobex.common.pool;

import java.util.function.Supplier;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * A commons-pool factory of {@link Poolable} objects: it activates, deactivates and closes them.
 * Objects are made by the given supplier, or by {@link #makeObject()} in subclasses.
 */
public class DefaultPoolableObjectFactory implements PoolableObjectFactory {

	private final Supplier<?> mSupplier;

	public DefaultPoolableObjectFactory(final Supplier<?> theSupplier) {
		mSupplier = theSupplier;
	}

	@Override
	public Object makeObject() throws Exception {
		if (mSupplier == null) {
			throw new IllegalStateException("No supplier of objects given and makeObject() not overridden");
		}
		return mSupplier.get();
	}

	@Override
	public void destroyObject(final Object theObj) throws Exception {
		if (theObj instanceof AutoCloseable) {
			((AutoCloseable) theObj).close();
		}
	}

	@Override
	public boolean validateObject(final Object theObj) {
		return theObj != null;
	}

	@Override
	public void activateObject(final Object theObj) throws Exception {
		if (theObj instanceof Poolable) {
			((Poolable<?>) theObj).activate();
		}
	}

	@Override
	public void passivateObject(final Object theObj) throws Exception {
		if (theObj instanceof Poolable) {
			((Poolable<?>) theObj).deactivate();
		}
	}
}
