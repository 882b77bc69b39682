package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * A subclass of AbstractDrasatorLongLiteral to handle XSD:integer-ness.
 */
public final class DrasatorLongIntegerLiteral extends AbstractDrasatorLongLiteral {

	DrasatorLongIntegerLiteral(final long theValue) {
		super(theValue);
	}

	DrasatorLongIntegerLiteral(final String theLabel) {
		super(theLabel);
	}

   /**
    * Stored as a long like DrasatorLongLiteral, but reports xsd:integer.
    */
   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.INTEGER;
   }
}
