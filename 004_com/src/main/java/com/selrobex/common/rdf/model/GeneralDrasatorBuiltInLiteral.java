package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

/**
 * A literal of a built-in datatype whose label is kept as given and parsed only when a value is
 * asked for, so an invalid label fails on use rather than on creation.
 */
public class GeneralDrasatorBuiltInLiteral extends AbstractDrasatorLiteral implements DrasatorBuiltInLiteral {

   private static final long serialVersionUID = -1325488310297591040L;

   private final Datatype mDatatype;

   GeneralDrasatorBuiltInLiteral(final String theLabel, final Datatype theDatatype) {
      super(theLabel);
      mDatatype = theDatatype;
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return mDatatype;
   }
}
