/*
 * Disposes by forwarding the call to the buffer that subclasses return from delegate().
 */
package com.selrobex.common.memory.buffer;

public abstract class DelegatingLongByteBuffer extends AbstractLongByteBuffer {

	public DelegatingLongByteBuffer(long theLength) {
		super(theLength);
	}

	protected abstract LongByteBuffer delegate();

	@Override
	protected void _dispose() {
		delegate().dispose();
	}
}
