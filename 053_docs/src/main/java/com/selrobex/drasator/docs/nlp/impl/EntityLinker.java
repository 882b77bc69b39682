/*
 * Links mentions to database entities through a pipeline of pluggable steps: parse the text, find
 * mentions, post-process each mention, generate candidates, add features, rank, and select. Each
 * selected candidate becomes a link from the mention span to its entity. A mention whose
 * processing throws is logged and skipped, and the remaining mentions are still linked. The
 * default setup needs a searchable database because candidates come from a full-text query.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.nlp.CandidateGenerator;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.CandidateSelector;
import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.DocumentParser;
import com.selrobex.drasator.docs.nlp.EntityExtractor;
import com.selrobex.drasator.docs.nlp.FeatureGenerator;
import com.selrobex.drasator.docs.nlp.MentionExtractor;
import com.selrobex.drasator.docs.nlp.Rank;
import com.selrobex.drasator.docs.nlp.RankingFunction;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Spans;
import com.selrobex.drasator.search.SearchOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.drasator.stark.Resource;

import java.io.Reader;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityLinker implements EntityExtractor<Spans> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityLinker.class);

    private final DocumentParser mParser;
    private final MentionExtractor mMentionExtractor;
    private final Function<Span, Span> mMentionProcessor;
    private final CandidateGenerator mCandidateGenerator;
    private final FeatureGenerator mFeatureGenerator;
    private final RankingFunction mRankingFunction;
    private final CandidateSelector mCandidateSelector;

    public EntityLinker(DocumentParser theParser,
                        MentionExtractor theMentionExtractor,
                        Function<Span, Span> theMentionProcessor,
                        CandidateGenerator theCandidateGenerator,
                        FeatureGenerator theFeatureGenerator,
                        RankingFunction theRankingFunction,
                        CandidateSelector theCandidateSelector) {
        mParser = theParser;
        mMentionExtractor = theMentionExtractor;
        mMentionProcessor = theMentionProcessor;
        mCandidateGenerator = theCandidateGenerator;
        mFeatureGenerator = theFeatureGenerator;
        mRankingFunction = theRankingFunction;
        mCandidateSelector = theCandidateSelector;
    }

    public static EntityLinker getDefault(Connection theConnection) {
        // Fails fast, because the default candidate generator relies on the database's text-match
        // function.
        Preconditions.checkArgument(theConnection.getOption(SearchOptions.SEARCHABLE), "Database must have search functionality enabled in order to use entity linker");

        DefaultCandidateFeatureGenerator aGenerator = new DefaultCandidateFeatureGenerator(theConnection);
        return new EntityLinker(OpenNLPDocumentParser.getDefault(theConnection),
                new NERMentionExtractor(),
                new OpenNLPMentionFixer(),
                aGenerator,
                c -> { },
                new MaxRanking(),
                new TopThresholdSelector(0.95));
    }

    /**
     * @see com.selrobex.drasator.docs.nlp.EntityExtractor#extract(java.io.Reader)
     */
    @Override
    public Spans extract(Reader theText) throws Exception {
        // Repeated links from a span to the same entity are kept only once.
        Multimap<Span, Resource> aLinked = HashMultimap.create();

        Document aDoc = mParser.apply(theText);

        List<Span> aMentions = mMentionExtractor.apply(aDoc);

        // The map is lazy, so each mention is processed only as forEach reaches it.
        Stream<Span> aMentionStream = aMentions.stream().map(mMentionProcessor);

        aMentionStream.forEach(aMention -> {
            try {
                List<CandidateMention> aCandidates = mCandidateGenerator.apply(aMention);
                // Feature generation works as a consumer, so it can only change the candidates in
                // place.
                aCandidates.forEach(mFeatureGenerator);
                List<Rank> aRanks = mRankingFunction.apply(aCandidates);
                // The selector narrows the ranked list, and every rank it keeps becomes a link.
                aRanks = mCandidateSelector.apply(aRanks);
                for (Rank aRank : aRanks) {
                    aLinked.put(aMention, aRank.candidate().entity());
                }
            }
            catch (Exception e) {
                // Catching per mention keeps one bad mention from aborting extraction for the
                // whole document.
                LOGGER.error("Problem while processing mention", e);
            }
        });

        // Mentions with no selected candidate never enter the multimap, so they are absent from
        // the result.
        return Spans.of(aLinked);
    }
}
