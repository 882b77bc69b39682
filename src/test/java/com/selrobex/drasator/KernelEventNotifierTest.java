package com.selrobex.drasator;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A listener the kernel registers (as the KG metrics module does at install) receives the kernel's events.
 */
public class KernelEventNotifierTest {

	@Test
	public void registeredListenerReceivesEvents() {
		final KernelEventNotifier aNotifier = new KernelEventNotifier(new EventBus(), OptionalConstructorParam.create(null), OptionalConstructorParam.create(null));
		final List<KernelEvent<?>> aEvents = new ArrayList<>();

		aNotifier.register(aEvents::add);
		aNotifier.notifyListeners(KernelEvent.builder(KernelEventType.CreateDatabase).db("db").create());

		assertEquals(1, aEvents.size());
		assertEquals("db", aEvents.get(0).getDB());
	}

	@Test
	public void listenerRegisteredTwiceReceivesEachEventOnce() {
		final KernelEventNotifier aNotifier = new KernelEventNotifier(new EventBus(), OptionalConstructorParam.create(null), OptionalConstructorParam.create(null));
		final List<KernelEvent<?>> aEvents = new ArrayList<>();
		final KernelEventListener aListener = aEvents::add;

		aNotifier.register(aListener);
		aNotifier.register(aListener);
		aNotifier.notifyListeners(KernelEvent.builder(KernelEventType.CreateDatabase).db("db").create());

		assertEquals(1, aEvents.size());
	}

	/**
	 * The kernel closes its databases once the Shutdown event is sent: a handler still running on the executor (the KG
	 * metrics' explain of a query) has ended by then.
	 */
	@Test
	public void shutdownWaitsForRunningHandlers() throws Exception {
		final KernelEventNotifier aNotifier = new KernelEventNotifier(new AsyncEventBus(DrasatorExecutor.get()), OptionalConstructorParam.create(null), OptionalConstructorParam.create(null));
		final CountDownLatch aStarted = new CountDownLatch(1);
		final AtomicBoolean aEnded = new AtomicBoolean();

		aNotifier.register(theEvent -> {
			if (theEvent.getType() == KernelEventType.QueryEnd) {
				aStarted.countDown();
				Uninterruptibles.sleepUninterruptibly(200, TimeUnit.MILLISECONDS);
				aEnded.set(true);
			}
		});
		aNotifier.notifyListeners(KernelEvent.builder(KernelEventType.QueryEnd).db("db").create());
		aStarted.await();
		aNotifier.notifyListeners(KernelEvent.builder(KernelEventType.Shutdown).create());

		assertTrue(aEnded.get());

		// an event sent before the Shutdown event, whose handler has not started yet, is still handled (the audit log)
		final KernelEventNotifier aLate = new KernelEventNotifier(new AsyncEventBus(theTask -> new Thread(() -> {
			Uninterruptibles.sleepUninterruptibly(200, TimeUnit.MILLISECONDS);
			theTask.run();
		}).start()), OptionalConstructorParam.create(null), OptionalConstructorParam.create(null));
		final List<KernelEvent<?>> aEvents = new java.util.concurrent.CopyOnWriteArrayList<>();
		aLate.register(aEvents::add);
		aLate.notifyListeners(KernelEvent.builder(KernelEventType.QueryEnd).db("db").create());
		aLate.notifyListeners(KernelEvent.builder(KernelEventType.Shutdown).create());
		assertTrue(aEvents.stream().anyMatch(theEvent -> theEvent.getType() == KernelEventType.QueryEnd));
	}
}
