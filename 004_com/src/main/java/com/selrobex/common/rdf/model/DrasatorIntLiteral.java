package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * An xsd:int literal backed by an int value.
 */
final class DrasatorIntLiteral extends AbstractDrasatorIntLiteral {

	DrasatorIntLiteral(final int theValue) {
		super(theValue);
	}

	DrasatorIntLiteral(final String theLabel) {
		super(theLabel);
	}

   /**
    * Reports xsd:int; storage and conversions are in AbstractDrasatorIntLiteral.
    */
   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.INT;
   }
}
