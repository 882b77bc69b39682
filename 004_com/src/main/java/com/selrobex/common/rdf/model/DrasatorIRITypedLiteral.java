package com.selrobex.common.rdf.model;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * A literal with a non-standard datatype IRI.
 */
class DrasatorIRITypedLiteral extends AbstractDrasatorLiteral {

   /**
    * The datatype for this literal.
    */
   private final IRI mDatatype;

   /**
    * Create a new DrasatorIRITypedLiteral.
    * 
    * @param theLabel
    *           The label for the literal.
    * @param theDatatype
    *           The datatype for the literal.
    */
   DrasatorIRITypedLiteral(final String theLabel, final IRI theDatatype) {
      super(theLabel);
      // The datatype is stored as given and is not checked against the built-in datatypes.
      mDatatype = theDatatype;
   }

   @Override
   public IRI getDatatype() {
      return mDatatype;
   }

   @Override
   public boolean equals(final Object o) {
      if (o == null)
         return false;
      if (o == this)
         return true;
      if (o instanceof Literal) {
         Literal aLiteral = (Literal) o;
         try {
            // Hash codes are compared first for quick rejection. After that, label text and
            // datatype IRI must both match exactly. Accessors that throw IllegalArgumentException
            // make the literals unequal.
            return hashCode() == aLiteral.hashCode() && getLabel().equals(aLiteral.getLabel()) && getDatatype().equals(aLiteral.getDatatype());
         }
         catch (IllegalArgumentException e) {
            return false;
         }
      }
      return false;
   }
}
