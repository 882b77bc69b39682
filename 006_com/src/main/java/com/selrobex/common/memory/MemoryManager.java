package com.selrobex.common.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the use of the heap's largest (tenured) pool and tells listeners when it passes a threshold.
 */
public enum MemoryManager {
	Instance;

	private static final Logger LOGGER = LoggerFactory.getLogger(MemoryManager.class);

	/**
	 * Told when the heap use passes the threshold.
	 */
	public interface MemoryListener {
		/**
		 * @param theUsage the bytes in use in the watched pool
		 * @param theMax the most bytes of the pool
		 */
		void lowMemory(long theUsage, long theMax);
	}

	private final List<MemoryListener> mListeners = new CopyOnWriteArrayList<>();

	private final MemoryPoolMXBean mPool = findTenuredPool();

	MemoryManager() {
		if (ManagementFactory.getMemoryMXBean() instanceof NotificationEmitter) {
			((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener((theNotification, theHandback) -> {
				if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(theNotification.getType())) {
					MemoryNotificationInfo aInfo = MemoryNotificationInfo.from((CompositeData) theNotification.getUserData());
					notifyListeners(aInfo.getUsage().getUsed(), aInfo.getUsage().getMax());
				}
			}, null, null);
		}
	}

	/**
	 * The heap pool that supports a usage threshold and is the largest, which is the tenured generation.
	 */
	private static MemoryPoolMXBean findTenuredPool() {
		MemoryPoolMXBean aResult = null;
		for (MemoryPoolMXBean aPool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (aPool.getType() == MemoryType.HEAP && aPool.isUsageThresholdSupported()
			    && (aResult == null || aPool.getUsage().getMax() > aResult.getUsage().getMax())) {
				aResult = aPool;
			}
		}
		return aResult;
	}

	private void notifyListeners(long theUsage, long theMax) {
		for (MemoryListener aListener : mListeners) {
			try {
				aListener.lowMemory(theUsage, theMax);
			}
			catch (RuntimeException e) {
				LOGGER.warn("Memory listener failed", e);
			}
		}
	}

	/**
	 * Sets the share (0 to 1) of the watched pool whose use makes listeners be told.
	 */
	public void setUsageThreshold(float theThreshold) {
		if (theThreshold <= 0f || theThreshold > 1f) {
			throw new IllegalArgumentException("The threshold must be in (0, 1]: " + theThreshold);
		}
		if (mPool != null) {
			final long aMax = mPool.getUsage().getMax() > 0 ? mPool.getUsage().getMax() : Runtime.getRuntime().maxMemory();
			mPool.setUsageThreshold((long) (aMax * (double) theThreshold));
		}
	}

	/**
	 * The share (0 to 1) of the watched pool in use, or of the heap where no pool is watched.
	 */
	public float getUsage() {
		if (mPool != null) {
			final MemoryUsage aUsage = mPool.getUsage();
			if (aUsage.getMax() > 0) {
				return (float) aUsage.getUsed() / aUsage.getMax();
			}
		}
		final Runtime aRuntime = Runtime.getRuntime();
		return (float) (aRuntime.totalMemory() - aRuntime.freeMemory()) / aRuntime.maxMemory();
	}

	public void addListener(MemoryListener theListener) {
		mListeners.add(theListener);
	}

	public void removeListener(MemoryListener theListener) {
		mListeners.remove(theListener);
	}
}
