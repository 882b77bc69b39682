package com.selrobex.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Basic component lifecycle management class.
 *
 */
public class Lifecycle implements AutoCloseable {

	/**
	 * Flips once, from false to true, and is never reset; a hook added after that point runs at
	 * once instead of being queued.
	 */
	private final AtomicBoolean isShutdown = new AtomicBoolean(false);
	private final List<ShutdownHook> toShutdown = new CopyOnWriteArrayList<>();

	public synchronized void addShutdownHook(ShutdownHook theShutdownHook) {
		if (isShutdown.get()) {
			// Just immediately shutdown, under the assumption that whatever we were passed is
			// thread safe with respect to its owner.
			try {
				theShutdownHook.shutdown();
			}
			catch (Exception theE) {
				// we don't want any exceptions swallowed on adding
				throw new RuntimeException(theE);
			}
		}
		else {
			// add new hooks at index 0 to ensure that they're shut down before earlier hooks.
			// this is "usually" the correct thing in a dependency graph combined with other
			// managed shutdown hooks, since you typically want to lock down a component before
			// its children.
			toShutdown.add(0, theShutdownHook);
		}
	}

	public void addShutdownHook(final AutoCloseable theCloseable) {
		addShutdownHook((ShutdownHook) theCloseable::close);
	}

	@Override
	public void close() throws Exception {
		// compareAndSet lets only one caller run the hooks, even under concurrent close calls;
		// every later call returns without running anything or throwing.
		synchronized (this) {
			if (!isShutdown.compareAndSet(false, true)) {
				// we've already been shutdown.
				return;
			}
		}

		Exception e = null;

		// This only makes sense to occur if we still have exclusive modification privileges
		for (ShutdownHook sh : this.toShutdown) {
			try {
				sh.shutdown();
			}
			catch (Exception ee) {
				// Every hook runs even if earlier ones fail; the first exception is rethrown at
				// the end and later ones are attached to it as suppressed.
				if (e == null) {
					e = ee;
				}
				else {
					e.addSuppressed(ee);
				}
			}
		}

		this.toShutdown.clear();

		if (e != null) {
			throw e; //pass it on
		}
	}

	@FunctionalInterface
	public interface ShutdownHook {
		void shutdown() throws Exception;
	}
}
