/*
 * Parses a Turtle mapping into R2RML statements, imports them with an R2RML mapping manager, then
 * checks the logical table, the subject map and each predicate-object map. The objectMap helper
 * finds a predicate-object map by the full IRI of its predicate.
 */
package com.selrobex.drasator.virtual.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collection;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.vocabs.XSD;

import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.SQLTable;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.TermMap.TermMapType;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;
import org.junit.Test;

/**
 * A mapping in SMS syntax is parsed into the term maps of its triples map.
 */
public class DrasatorMappingSyntaxParserTest {

    /**
     * One subject template with a class, three properties and a block naming table EMP; each
     * placeholder names one of its columns.
     */
    private static final String SMS = "@prefix ex: <http://example.com/> .\n"
                                      + "@prefix sms: <tag:drasator:api:mapping:> .\n"
                                      + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                                      + "<http://example.com/emp/{EMPNO}> a ex:Employee ;\n"
                                      + "    ex:name \"{ENAME}\" ;\n"
                                      + "    ex:age \"{AGE}\"^^xsd:integer ;\n"
                                      + "    ex:dept <http://example.com/dept/{DEPTNO}> ;\n"
                                      + "    sms:map [ sms:table \"EMP\" ] .\n";

    @Test
    public void smsMappingParsesToTermMaps() throws Exception {
        // parse returns a pair whose second element holds the R2RML statements.
        Set<Statement> aR2RML = new DrasatorMappingSyntaxParser().parse(new StringReader(SMS), RDFFormats.TURTLE).second();
        Collection<TriplesMap> aMaps = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager().importMappings(aR2RML);
        assertEquals(1, aMaps.size());
        TriplesMap aMap = aMaps.iterator().next();

        // The table name comes from the sms:table value; the cast expects a plain table, not a
        // query.
        assertEquals("EMP", ((SQLTable) aMap.getLogicalTable()).getSQLTableName());

        SubjectMap aSubject = aMap.getSubjectMap();
        assertEquals(TermMapType.TEMPLATE_VALUED, aSubject.getTermMapType());
        assertEquals("http://example.com/emp/{EMPNO}", aSubject.getTemplateString());
        assertEquals(Values.iri("http://example.com/Employee"), aSubject.getClasses(IRI.class).get(0));

        // name, age and dept give three maps; the a ex:Employee triple becomes a subject class and
        // adds none.
        assertEquals(3, aMap.getPredicateObjectMaps().size());
        ObjectMap aName = objectMap(aMap, "name");
        // A literal made of a single placeholder, such as "{ENAME}", becomes a column-valued map
        // with no datatype.
        assertEquals(TermMapType.COLUMN_VALUED, aName.getTermMapType());
        assertEquals("ENAME", aName.getColumn());
        assertNull(aName.getDatatype(IRI.class));

        ObjectMap aAge = objectMap(aMap, "age");
        assertEquals("AGE", aAge.getColumn());
        assertEquals(XSD.INTEGER, aAge.getDatatype(IRI.class));

        ObjectMap aDept = objectMap(aMap, "dept");
        // An IRI holding a placeholder stays a template, with DEPTNO as its first column and the
        // R2RML IRI term type.
        assertEquals(TermMapType.TEMPLATE_VALUED, aDept.getTermMapType());
        assertEquals("DEPTNO", aDept.getTemplate().getColumnName(0));
        assertEquals(Values.iri("http://www.w3.org/ns/r2rml#IRI"), aDept.getTermType(IRI.class));
    }

    /**
     * Compares each map's first predicate constant with the expanded IRI and returns its first
     * object map; throws AssertionError when none match.
     */
    private static ObjectMap objectMap(TriplesMap theMap, String theLocalName) {
        for (PredicateObjectMap aPom : theMap.getPredicateObjectMaps()) {
            if (aPom.getPredicateMap(0).getConstant().equals("http://example.com/" + theLocalName)) {
                return aPom.getObjectMap(0);
            }
        }
        throw new AssertionError("No predicate-object map for " + theLocalName);
    }
}
