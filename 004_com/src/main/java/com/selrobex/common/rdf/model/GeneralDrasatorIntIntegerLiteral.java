package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * An int-backed literal of one of the restricted integer datatypes (xsd:positiveInteger,
 * xsd:unsignedShort, ...). A label outside the datatype's range is refused with an
 * {@link IllegalArgumentException}.
 */
final class GeneralDrasatorIntIntegerLiteral extends AbstractDrasatorIntLiteral {

   private static final long serialVersionUID = 3355087233718011046L;

   private final Datatype mDatatype;

   GeneralDrasatorIntIntegerLiteral(final String theLabel, final Datatype theDatatype) {
      super(theLabel);
      checkValid(getLabel(), theDatatype);
      mDatatype = theDatatype;
   }

   GeneralDrasatorIntIntegerLiteral(final int theValue, final Datatype theDatatype) {
      super(theValue);
      checkValid(getLabel(), theDatatype);
      mDatatype = theDatatype;
   }

   private static void checkValid(final String theLabel, final Datatype theDatatype) {
      if (!XMLDatatypeUtil.isValidValue(theLabel.trim(), theDatatype.iri())) {
         throw new IllegalArgumentException("Invalid value for " + theDatatype.iri() + ": " + theLabel);
      }
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return mDatatype;
   }
}
