package com.selrobex.drasator.plan.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;

import org.junit.Test;

/**
 * An SMS2 mapping is parsed to its source query and term maps: the triple patterns of TO, and the
 * template term map of the subject bound in WHERE.
 */
public class DatasourceMappingParseTest {

	@Test
	public void smsMappingParsedToTermMaps() {
		String aSms = "PREFIX ex: <http://example.com/>\n" +
		              "MAPPING\n" +
		              "FROM SQL {\n" +
		              "  SELECT id, name FROM person\n" +
		              "}\n" +
		              "TO {\n" +
		              "  ?person a ex:Person ;\n" +
		              "          ex:name ?name .\n" +
		              "} WHERE {\n" +
		              "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		              "}\n";

		List<DatasourceMapping> aMappings = new QueryParserImpl().parseDatasourceMappings(aSms, "tag:drasator:api:").second();
		assertEquals(1, aMappings.size());

		DatasourceMapping aMapping = aMappings.get(0);
		assertEquals(DatasourceMapping.Model.SQL, aMapping.getSourceModel());
		assertEquals("SELECT id, name FROM person", aMapping.getSourceQuery().trim());

		PlanVarInfo.Builder aVars = aMapping.getVarInfo();
		int aPerson = aVars.getVarId("person");

		// the subject term map: a template over the id column
		Expression aSubject = aMapping.getBinds().get(aPerson);
		assertTrue(aSubject instanceof TemplateFunction);
		assertEquals("http://example.com/person/{id}", ((TemplateFunction) aSubject).getTemplateString());

		// the predicate-object maps: both patterns share the subject; the name object is the column
		Set<ScanNode> aScans = aMapping.getProjScans().values().stream()
		                               .flatMap(Set::stream)
		                               .collect(Collectors.toSet());
		assertEquals(2, aScans.size());
		assertTrue(aScans.stream().allMatch(s -> s.getSubject().isVariable() && s.getSubject().getName() == aPerson));
		Set<String> aPredicates = aScans.stream()
		                                .map(s -> s.getPredicate().getValue().toString())
		                                .collect(Collectors.toSet());
		assertTrue(aPredicates.toString(), aPredicates.stream().anyMatch(p -> p.contains("http://example.com/name")));
		assertTrue(aPredicates.toString(), aPredicates.stream().anyMatch(p -> p.contains("22-rdf-syntax-ns#type")));
		assertTrue(aScans.stream().anyMatch(s -> s.getObject().isVariable() && s.getObject().getName() == aVars.getVarId("name")));
	}

	@Test
	public void aTypedColumnObjectRegistersItsColumnVariable() {
		String aSms = "PREFIX ex: <http://example.com/>\n" +
		              "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n" +
		              "MAPPING\n" +
		              "FROM SQL {\n" +
		              "  SELECT id, age FROM person\n" +
		              "}\n" +
		              "TO {\n" +
		              "  ?person ex:age \"?age\"^^xsd:integer .\n" +
		              "} WHERE {\n" +
		              "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		              "}\n";

		DatasourceMapping aMapping = new QueryParserImpl().parseDatasourceMappings(aSms, "tag:drasator:api:").second().get(0);

		// the column of the typed literal is a variable of the mapping, named without its leading ?
		assertTrue(aMapping.getVarInfo().getVarId("age") >= 0);
	}
}
