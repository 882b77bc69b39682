package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * A long-backed literal of a datatype other than xsd:integer and xsd:long.
 */
final class GeneralDrasatorLongLiteral extends AbstractDrasatorLongLiteral {

   private static final long serialVersionUID = -4668211702543021766L;

   private final Datatype mDatatype;

   GeneralDrasatorLongLiteral(final long theValue, final Datatype theDatatype) {
      super(theValue);
      mDatatype = theDatatype;
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return mDatatype;
   }
}
