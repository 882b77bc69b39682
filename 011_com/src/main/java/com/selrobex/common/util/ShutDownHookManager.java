package com.selrobex.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs registered actions when the JVM shuts down, in one hook thread: by priority (lower first),
 * then in the order they were registered.
 */
public final class ShutDownHookManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShutDownHookManager.class);

	private static final class Hook {
		final String mName;

		final Runnable mAction;

		final int mPriority;

		Hook(final String theName, final Runnable theAction, final int thePriority) {
			mName = theName;
			mAction = theAction;
			mPriority = thePriority;
		}
	}

	private static final List<Hook> HOOKS = new ArrayList<>();

	private static boolean sInstalled = false;

	private ShutDownHookManager() {
		throw new AssertionError();
	}

	/**
	 * Register the action with the lowest priority
	 */
	public static void register(final String theName, final Runnable theAction) {
		register(theName, theAction, Integer.MAX_VALUE);
	}

	/**
	 * Register the action; actions of lower priority values run first
	 */
	public static synchronized void register(final String theName, final Runnable theAction, final int thePriority) {
		HOOKS.add(new Hook(theName, theAction, thePriority));
		if (!sInstalled) {
			sInstalled = true;
			Runtime.getRuntime().addShutdownHook(new Thread(ShutDownHookManager::runAll, "ShutDownHookManager"));
		}
	}

	private static void runAll() {
		final List<Hook> aHooks;
		synchronized (ShutDownHookManager.class) {
			aHooks = new ArrayList<>(HOOKS);
		}
		aHooks.sort(Comparator.comparingInt(h -> h.mPriority));
		for (Hook aHook : aHooks) {
			try {
				aHook.mAction.run();
			}
			catch (Throwable e) {
				LOGGER.error("Shutdown action {} failed", aHook.mName, e);
			}
		}
	}
}
