package com.selrobex.common.rdf.model;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

/**
 * Helpers shared by the built-in literal classes.
 */
final class BuiltInLiteralUtils {

   private BuiltInLiteralUtils() {
   }

   /**
    * Whether the other literal has the datatype of the built-in literal. Datatype IRIs are compared by
    * their string form, so any IRI implementation matches.
    */
   static boolean datatypesEqual(final DrasatorBuiltInLiteral theLiteral, final Literal theOther) {
      if (theOther instanceof DrasatorBuiltInLiteral) {
         return theLiteral.getBuiltInDatatype() == ((DrasatorBuiltInLiteral) theOther).getBuiltInDatatype();
      }
      final IRI aDatatype = theOther.getDatatype();
      return aDatatype != null && theLiteral.getBuiltInDatatype() != null
             && theLiteral.getBuiltInDatatype().iri().stringValue().equals(aDatatype.stringValue());
   }
}
