/*
 * Guards an HttpServer with a running flag, so repeated start or stop calls reach the wrapped
 * server only when the state changes. start and stop are synchronized against each other.
 * isRunning reads the volatile flag without taking the lock.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerException;
import com.drasator.http.server.HttpServer;

import java.net.SocketAddress;

/**
 * The {@link Server} made by {@link UndertowServerFactory}: runs an {@link HttpServer} at the address it was created for.
 */
final class UndertowHttpServer implements Server {

	private final HttpServer mServer;

	private final SocketAddress mAddress;

	private volatile boolean mRunning = false;

	UndertowHttpServer(final HttpServer theServer, final SocketAddress theAddress) {
		mServer = theServer;
		mAddress = theAddress;
	}

	@Override
	public synchronized Server start() throws ServerException {
		if (!mRunning) {
			try {
				mServer.start();
			}
			catch (RuntimeException e) {
				throw new ServerException("Could not start the HTTP server on " + mAddress, e);
			}
			// The flag is set only after the wrapped start returns, so a failed start leaves it
			// false and a later call tries again.
			mRunning = true;
		}
		return this;
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public synchronized void stop() {
		if (mRunning) {
			// The flag is cleared before stopping, so isRunning already reports false while the
			// wrapped server shuts down.
			mRunning = false;
			mServer.stop();
		}
	}

	@Override
	public SocketAddress address() {
		return mAddress;
	}
}
