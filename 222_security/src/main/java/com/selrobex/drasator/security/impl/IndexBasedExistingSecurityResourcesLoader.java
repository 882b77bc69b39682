/*
 * Loads the users already stored in the index by running a SPARQL select for every resource typed
 * sec:User that has a sec:name. Each binding row becomes a User built by the resource factory from
 * its name, and the user's IRI is the map key. Both factories are fields inherited from the base
 * loader. A query evaluation failure is rethrown as SecurityManagerException, and the result is
 * closed in every case.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;
import com.google.common.collect.Maps;

import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

public final class IndexBasedExistingSecurityResourcesLoader extends AbstractExistingSecurityResourcesLoader {

	public IndexBasedExistingSecurityResourcesLoader(final Index theIndex, final SecurityResourceFactory theResourceFactory) {
		super(theIndex, theResourceFactory);
	}

	@Override
	protected Map<IRI, User> usersMap() throws SecurityManagerException {
		Map<IRI, User> aUsersMap = Maps.newHashMap();

		// These names must match the projected variables ?user and ?username in the query text
		// below, or getBinding and getValue find nothing.
		String varURI = "user";
		String varName = "username";

		String aQuery = String.format("prefix sec: <%s>\n" +
	                                          "select ?user ?username\n" +
	                                          "where {\n" +
	                                          "  ?user a sec:User ; sec:name ?username .\n" +
	                                          "}", SecurityConstantsVocabulary.ontology().uri());
		Query<TupleQueryResult> aIndexQuery = mQueryFactory.createQuery(aQuery, "tag:drasator:api:");

		TupleQueryResult aResult = null;

		try {
			aResult = aIndexQuery.execute();
			while (aResult.hasNext()) {
				BindingSet aBS = aResult.next();
				String name = aBS.getBinding(varName).getValue().stringValue();
				User aUser = mResourceFactory.createUser(name);
				// The map is keyed by IRI, so a user with two sec:name values keeps only the User
				// built from whichever row comes last.
				aUsersMap.put((IRI)aBS.getValue(varURI), aUser);
			}
		}
		catch (QueryEvaluationException aE) {
			throw new SecurityManagerException(aE);
		}
		finally {
			// This runs in finally, so the query result is released after a normal loop, after an
			// early exception, or when execute itself throws.
			AdunaIterations.closeQuietly(aResult);
		}

		return aUsersMap;
	}
}
