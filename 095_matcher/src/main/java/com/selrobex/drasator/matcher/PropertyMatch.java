/*
 * Specialises Match to pairs of data model properties, adding no state or behaviour.
 */
package com.selrobex.drasator.matcher;

import com.drasator.model.Property;

public class PropertyMatch extends Match<Property> {

	public PropertyMatch(Property theSource, Property theTarget, double theMatchScore) {
		super(theSource, theTarget, theMatchScore);
	}

}
