/*
 * Checks that a Variable returns the name, value and index it was built with, reports a value only
 * when one was given, and equals another Variable built from the same three fields.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Value;

public class ModelTests {

	@Test
	public void testVariable() {
		int aName = 1;
		long aIndex = 123L;
		Value aValue = DrasatorValueFactory.instance().createBNode();
		Variable aVar = new Variable(aName, aValue, aIndex);
		Assert.assertEquals(aName, aVar.getName());
		Assert.assertEquals(aValue, aVar.getValue());
		Assert.assertEquals(aIndex, aVar.getIndex());
		Assert.assertTrue(aVar.hasValue());
		// A Variable built from the name alone has no value, and is not equal to the valued one.
		Assert.assertFalse(new Variable(aName).hasValue());
		Assert.assertEquals(aVar, aVar);
		Assert.assertEquals(aVar, new Variable(aName, aValue, aIndex));
		Assert.assertFalse(aVar.equals(new Variable(aName)));
	}
}
