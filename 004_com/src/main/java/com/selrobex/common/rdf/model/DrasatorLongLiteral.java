package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * A class to represent literal long values.
 */
final class DrasatorLongLiteral extends AbstractDrasatorLongLiteral {

	DrasatorLongLiteral(final long theValue) {
		super(theValue);
	}

   DrasatorLongLiteral(final String theLabel) {
      super(theLabel);
   }

   /**
    * Reports xsd:long; storage and conversions are in AbstractDrasatorLongLiteral.
    */
   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.LONG;
   }
}
