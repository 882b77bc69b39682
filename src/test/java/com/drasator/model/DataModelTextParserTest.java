/*
 * Checks that the data model text parser does not mistake a property whose name starts with the
 * word prefix for a PREFIX declaration. The text is parsed into a DataModel builder, and the
 * single property of the Person class is read back.
 */
package com.drasator.model;

import com.selrobex.common.base.Options;

import java.io.StringReader;

import com.google.common.collect.Iterables;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A data model read from its text form.
 */
public class DataModelTextParserTest {

    @Test
    public void propertyNamedLikePrefixIsAProperty() {
        // The property name begins with prefix, so a parser that matched the keyword only by its
        // start would misread this line.
        final DataModel aModel = new DataModelTextParser(new StringReader("PREFIX : <http://example.org/>\n"
                                                                          + "Class Person\n"
                                                                          + "  prefixName <http://www.w3.org/2001/XMLSchema#string>\n"))
                                         .generate(DataModel.builder(), Options.empty()).build();

        final Property aProperty = Iterables.getOnlyElement(aModel.getType("http://example.org/Person").getProperties());
        // The name is resolved against the default prefix declared on the first line.
        assertEquals("http://example.org/prefixName", aProperty.getName());
    }
}
