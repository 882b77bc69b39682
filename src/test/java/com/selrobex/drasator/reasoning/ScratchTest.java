package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.Test;

import static com.selrobex.drasator.reasoning.CLIReasoningTest.*;

public class ScratchTest extends com.selrobex.drasator.ServerTestBase {
	@Test
	public void scratch() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("reason").create(trig("<tag:drasator:api:context:schema> {\n" + SCHEMA + "}\n" + DATA));
		}
		drasator("data", "add", "-g", "urn:test:students", db("reason"), trig(":Student rdfs:subClassOf :Human .\n").toString());
		drasator("reasoning", "schema", "--add", "students", "--graphs", "urn:test:students", "--", db("reason"));
		final String aQuery = "select ?p { ?p a <urn:test:Human> } order by ?p";
		drasator("query", "execute", "--schema", "students", "-f", "CSV", db("reason"), aQuery);
		drasator("query", "explain", "--schema", "students", db("reason"), aQuery);
		drasator("query", "execute", "-f", "CSV", db("reason") + ";schema=students", aQuery);
		drasator("reasoning", "explain", "--schema", "students", db("reason"), "<urn:test:alice> a <urn:test:Human>");
	}
}
