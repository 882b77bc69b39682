/*
 * Query-planning service that accepts only the text-cluster service IRI.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.drasator.stark.IRI;

/**
 * <p>Service for Text Clustering</p>
 */
public class TextClusterService extends SingleQueryService {

    @Override
    public boolean canEvaluate(IRI iri) {
        return WaldoVocabulary.TEXTCLUSTER_SERVICE.equals(iri);
    }

    @Override
    public ServiceQuery createQuery(IRI uri, PlanNode body) {
        // The IRI is not passed on; the query is built from the plan body alone.
        return new TextClusterServiceQuery(body);
    }


}
