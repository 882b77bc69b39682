/*
 * An immutable prefix-and-name pair implementing the openrdf Namespace interface. Both fields are
 * required to be non-null at construction, so hashCode, equals and compareTo use them without null
 * checks.
 */
package com.selrobex.common.rdf.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import org.openrdf.model.Namespace;

/**
 * Represents a namespace in Drasator.
 */

final class DrasatorNamespace implements Namespace {

   private final String mPrefix;
   private final String mName;

   DrasatorNamespace(final String thePrefix, final String theName) {
      Preconditions.checkNotNull(thePrefix, "Prefix cannot be null");
      Preconditions.checkNotNull(theName, "Namespace URI cannot be null");
      mPrefix = thePrefix;
      mName = theName;
   }

   @Override
   public String getName() {
      return mName;
   }

   @Override
   public String getPrefix() {
      return mPrefix;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Mixes name, then prefix, with multiplier 31; both are the fields equals compares, so equal
      // namespaces of this class hash alike.
      result = prime * result + mName.hashCode();
      result = prime * result + mPrefix.hashCode();
      return result;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      // Any Namespace implementation can be equal to this one if its prefix and name match.
      if (obj instanceof Namespace) {
         Namespace other = (Namespace) obj;
         return mPrefix.equals(other.getPrefix()) && mName.equals(other.getName());
      }
      else {
         return false;
      }
   }

   @Override
   public String toString() {
      return mPrefix + " :: " + mName;
   }

   @Override
   public int compareTo(final Namespace theNamespace) {
      // Orders by prefix, then by name, so ("a", "z") sorts before ("b", "a").
      return ComparisonChain.start().compare(mPrefix, theNamespace.getPrefix())
                                    .compare(mName, theNamespace.getName())
                                    .result();
   }
}
