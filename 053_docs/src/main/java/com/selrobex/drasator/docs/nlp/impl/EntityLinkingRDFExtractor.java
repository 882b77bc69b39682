/*
 * Links each mention in a document's text to existing resources before recording it as an entity.
 * For every mention span, candidates are generated, the feature generator runs on each of them,
 * the ranking function scores them and the selector filters the ranks. Each kept rank gives a
 * (mention text, entity IRI) pair, and a mention with no kept rank is recorded as unlinked. Both
 * are gathered in sets, so repeated mentions collapse before addEntity runs.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.nlp.CandidateGenerator;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.CandidateSelector;
import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.FeatureGenerator;
import com.selrobex.drasator.docs.nlp.Rank;
import com.selrobex.drasator.docs.nlp.RankingFunction;
import com.selrobex.drasator.docs.nlp.Span;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;

public class EntityLinkingRDFExtractor extends EntityExtractor {


    /**
     * These factory hooks are called inside the mention loop, so each mention gets fresh instances
     * unless an override reuses them.
     */
    protected CandidateGenerator candidateGenerator(DatabaseConnection theConnection) {
        return new WaldoCandidateGenerator(theConnection, 5);
    }
    protected FeatureGenerator featureGenerator(DatabaseConnection theConnection) {
        return new IDLabelDistance(theConnection);
    }
    protected RankingFunction rankingFunction(DatabaseConnection theConnection) {
        return new MaxRanking();
    }

    protected CandidateSelector candidateSelector(DatabaseConnection theConnection) {
        return new TopThresholdSelector(0.95);
    }

    @Override
    protected StatementSource extractFromText(DatabaseConnection theConnection, IRI theDocIri, Reader theText) throws Exception {
        Set<Pair<String, IRI>> aLinked = Sets.newHashSet();
        Set<String> aUnlinked = Sets.newHashSet();

        Document aDoc = parser(theConnection).apply(theText);
        List<Span> aMentions = mentionExtractor(theConnection).apply(aDoc);

        for (Span aMention : aMentions) {

            List<CandidateMention> aCandidates = candidateGenerator(theConnection).apply(aMention);

            // The feature generator runs on every candidate before ranking, so whatever it
            // produces must be available when the ranking function reads the candidates.
            aCandidates.forEach(featureGenerator(theConnection));

            List<Rank> aRanks = rankingFunction(theConnection).apply(aCandidates);
            aRanks = candidateSelector(theConnection).apply(aRanks);

            for (Rank aRank : aRanks) {
                // A mention text that keeps two ranks gives two pairs and therefore two entities,
                // each with one reference.
                aLinked.add(Pair.create(aMention.text(), aRank.candidate().entity()));
            }

            // The unlinked set is keyed by text alone, so if "Paris" links at one occurrence and
            // not at another, both a linked and an unlinked "Paris" entity are added.
            if (aRanks.isEmpty()) {
                aUnlinked.add(aMention.text());
            }
        }

        Model aModel = Models2.newModel();

        aLinked.forEach(aEntity -> addEntity(aModel, theDocIri, aEntity.first, aEntity.second));
        aUnlinked.forEach(aUnlinkedMention -> addEntity(aModel, theDocIri, aUnlinkedMention));
        return MemoryStatementSource.of(aModel);
    }
}
