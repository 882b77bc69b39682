/*
 * Lets a literal built on a Datatype constant get its Literal datatype IRI from that constant
 * through the default getDatatype.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.common.rdf.model.DrasatorValueFactory.Datatype;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public interface DrasatorBuiltInLiteral extends Literal, DrasatorValue {

   public Datatype getBuiltInDatatype();

   @Override
   public default IRI getDatatype() {
      return getBuiltInDatatype().iri();
   }
}
