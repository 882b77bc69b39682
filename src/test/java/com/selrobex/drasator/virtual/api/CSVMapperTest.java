/*
 * Maps a two-row CSV through a Turtle mapping whose {column} placeholders refer to header columns,
 * and collects the output in a graph builder.
 */
package com.selrobex.drasator.virtual.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Set;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;
import org.junit.Test;

/**
 * CSV rows are turned into RDF by a mapping: each row fills the column templates of the mapping's statements.
 */
public class CSVMapperTest {

    @Test
    public void csvRowsBecomeStatementsOfTheMapping() throws Exception {
        // The header line supplies the column names id, name and age that the placeholders refer
        // to.
        String aCsv = "id,name,age\n1,Alice,30\n2,Bob,41\n";
        String aMapping = "@prefix ex: <http://example.com/> .\n"
                          + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                          + "<http://example.com/person/{id}> a ex:Person ;\n"
                          + "    ex:name \"{name}\" ;\n"
                          + "    ex:age \"{age}\"^^xsd:integer .\n";

        RDFHandlers.GraphBuilder aBuilder = RDFHandlers.toGraph();
        // map writes into aBuilder, and graph() is read only after it returns.
        new CSVMapper().map(new StringReader(aCsv), aMapping, aBuilder);
        Set<Statement> aGraph = aBuilder.graph();

        // Two rows times three statements each (type, name and age) gives 6.
        assertEquals(6, aGraph.size());
        assertTrue(aGraph.contains(Values.statement(Values.iri("http://example.com/person/1"), RDF.TYPE,
                                                    Values.iri("http://example.com/Person"))));
        assertTrue(aGraph.contains(Values.statement(Values.iri("http://example.com/person/2"), Values.iri("http://example.com/name"),
                                                    Values.literal("Bob"))));
        // The age keeps the mapping's xsd:integer datatype, so it is "30" typed as integer, not a
        // plain string.
        assertTrue(aGraph.contains(Values.statement(Values.iri("http://example.com/person/1"), Values.iri("http://example.com/age"),
                                                    Values.literal("30", XSD.INTEGER))));
    }
}
