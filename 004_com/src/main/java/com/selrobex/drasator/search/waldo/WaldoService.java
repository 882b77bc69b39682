/*
 * Links the text-match service IRI to WaldoServiceQuery: canEvaluate accepts only
 * TEXTMATCH_SERVICE, and createQuery wraps the body in a new WaldoServiceQuery, whose constructor
 * parses and validates it.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.drasator.stark.IRI;

/**
 * Waldo (Full-Text Search) SPARQL 1.1 Query Federation endpoint service
 *
 */
public class WaldoService extends SingleQueryService {
    @Override
    public boolean canEvaluate(IRI theServiceIRI) {
        return WaldoVocabulary.TEXTMATCH_SERVICE.equals(theServiceIRI);
    }

    @Override
    public ServiceQuery createQuery(IRI theServiceIRI, PlanNode theBody) {
        return new WaldoServiceQuery(theBody);
    }
}
