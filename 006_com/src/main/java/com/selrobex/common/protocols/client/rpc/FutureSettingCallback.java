package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.rpc.Callback;
import com.google.common.util.concurrent.SettableFuture;

/**
 * <p>Callback which will set the result or exception of a future based on the callback that was received. </p>
 */
final class FutureSettingCallback<Type, ID> implements Callback<Type, ID> {

	private final SettableFuture<Type> mCmdFuture;

	public FutureSettingCallback(SettableFuture<Type> theCmdFuture) {
		mCmdFuture = theCmdFuture;
	}

	public void handleResult(Type theCommand) {
		// set returns false if the future has already completed. The assert catches a second
		// result or error for one request, but only when assertions are enabled.
		boolean set = mCmdFuture.set(theCommand);
		assert set;
	}

	public void handleThrowable(ID theId, Throwable theThrowable) {
		boolean set = mCmdFuture.setException(theThrowable);
		assert set;
	}
}
