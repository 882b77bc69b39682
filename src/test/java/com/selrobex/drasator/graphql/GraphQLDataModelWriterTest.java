/*
 * Checks that writing a data model to a GraphQL schema keeps two properties whose IRIs share the
 * local name name, one on a class and one on its subclass, as separate fields of the subclass's
 * type.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Options;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;

import graphql.schema.GraphQLSchema;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GraphQLDataModelWriterTest {

	@Test
	public void propertiesWithTheSameLocalNameOnATypeAndItsSuperBothBecomeFields() {
		DataModelBuilder aBuilder = DataModel.builder();
		aBuilder.newClass("http://ex.org/Thing").newProperty("http://ex.org/name");
		aBuilder.newClass("http://ex.org/Person").addSuper("http://ex.org/Thing").newProperty("http://other.org/name");

		GraphQLSchema aSchema = new GraphQLDataModelWriter().write(aBuilder.build(), Options.empty());

		// iri, name and name0
		assertEquals(aSchema.getObjectType("Person").getFieldDefinitions().toString(), 3, aSchema.getObjectType("Person").getFieldDefinitions().size());
	}
}
