package com.selrobex.drasator;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
}
