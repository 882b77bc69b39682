/*
 * A blank node whose only identity is its id string: the id is its string value, the source of its
 * hash and the one thing equality compares, and it prints as _:id.
 */
package com.selrobex.common.rdf.model;

import org.openrdf.model.BNode;

/**
 * A blank node identified by its id. Blank nodes with the same id are equal.
 */
final class DrasatorBNode implements BNode, DrasatorValue {

   private static final long serialVersionUID = -3092390457153285217L;

   private final String mID;

   DrasatorBNode(final String theID) {
      if (theID == null) {
         throw new NullPointerException("BNode id cannot be null");
      }
      mID = theID;
   }

   @Override
   public String getID() {
      return mID;
   }

   @Override
   public String stringValue() {
      return mID;
   }

   @Override
   public int hashCode() {
      return mID.hashCode();
   }

   @Override
   public boolean equals(final Object theObj) {
      // Any BNode implementation with the same id is equal, not only this class, and hashCode uses
      // the id's hash so the two agree.
      return theObj == this || (theObj instanceof BNode && mID.equals(((BNode) theObj).getID()));
   }

   @Override
   public String toString() {
      return "_:" + mID;
   }
}
