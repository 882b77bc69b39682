package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * An xsd:integer literal backed by an int value.
 */
final class DrasatorIntIntegerLiteral extends AbstractDrasatorIntLiteral {

	DrasatorIntIntegerLiteral(final int theValue) {
		super(theValue);
	}

	DrasatorIntIntegerLiteral(String theLabel) {
		super(theLabel);
	}

   /**
    * Stored as an int like DrasatorIntLiteral; only the reported datatype differs.
    */
   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.INTEGER;
   }
}
