package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.openrdf.model.Literal;

/**
 * Representation of a literal with a language tag.
 */
final class DrasatorLanguageLiteral extends DrasatorStringLiteral {

   /**
    * The language tag
    */
   private final String mLang;

   /**
    * Unlike a {@link DrasatorStringLiteral} with an XSD string datatype, a {@link DrasatorLanguageLiteral}
    * is never equal to a regular "String".
    * 
    * @param theLabel
    *           The label of the literal
    * @param theLang
    *           The non-null language tag of the literal.
    */
   DrasatorLanguageLiteral(final String theLabel, final String theLang) {
      super(theLabel);
      Preconditions.checkArgument(theLang != null, "Language tag should not be null");

      // The tag is lowercased so "EN" and "en" compare equal. The other literal's tag is compared
      // as returned, so it must also be lowercase to match.
      mLang = theLang.toLowerCase();
   }

   @Override
   public Datatype getBuiltInDatatype() {
      return Datatype.LANG_STRING;
   }

   @Override
   public int hashCode() {
     // Hashes only the label, which is consistent with equals because equal literals share a
     // label.
     return getLabel().hashCode();
   }

   @Override
   public boolean equals(final Object theObject) {
      if (this == theObject) {
         return true;
      }
      else if (theObject instanceof Literal) {
         Literal aLiteral = (Literal) theObject;
         Optional<String> aLang = aLiteral.getLanguage();
         // A language tag must be present on the other side, so a plain string with the same label
         // is unequal.
         return aLang.isPresent()
                && getLabel().equals(aLiteral.getLabel()) && mLang.equals(aLang.get());
         
      }
      else {
         return false;
      }
   }

   @Override
   public Optional<String> getLanguage() {
     return Optional.of(mLang);
   }
   
   @Override
   public String toString() {
      // Produces, for example, "chat"@fr.
      return String.format("\"%s\"@%s", getLabel(), mLang);
   }
}
