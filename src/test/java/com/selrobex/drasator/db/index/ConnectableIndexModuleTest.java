/*
 * Inspects the bindings of ConnectableIndexModule through Guice's Elements.getElements, without
 * creating an injector. The test passes if any linked binding points to
 * ConnectableLiteralIndexFactory under a key whose string form contains ConnectableFactory.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.index.literals.ConnectableLiteralIndexFactory;
import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.LinkedKeyBinding;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The literal index factory is among the connectable factories every database attaches.
 */
public class ConnectableIndexModuleTest {

	@Test
	public void literalIndexFactoryIsAConnectableFactory() {
		boolean aBound = false;
		for (Element aElement : Elements.getElements(new ConnectableIndexModule())) {
			// The key is matched by its string form, so any binding key that names
			// ConnectableFactory counts.
			if (aElement instanceof LinkedKeyBinding
			    && ((LinkedKeyBinding<?>) aElement).getLinkedKey().equals(Key.get(ConnectableLiteralIndexFactory.class))
			    && ((Binding<?>) aElement).getKey().toString().contains("ConnectableFactory")) {
				aBound = true;
			}
		}
		assertTrue(aBound);
	}
}
