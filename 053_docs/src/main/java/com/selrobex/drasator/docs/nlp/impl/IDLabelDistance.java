/*
 * Adds two string-similarity features to a candidate mention. One compares the lowercased mention
 * text with the entity's IRI local name, or with the lexical form of a blank node. The other takes
 * the best match between the mention and the entity's labels. accept fetches those labels with a
 * single SELECT over the configured contexts and label properties, then passes them to
 * addFeatures, which does the scoring. Contexts changed with setContexts take effect on the next
 * query.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.FeatureGenerator;
import com.selrobex.drasator.docs.nlp.utils.SPARQLUtils;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.DC;
import com.drasator.stark.vocabs.DCTERMS;
import com.drasator.stark.vocabs.FOAF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SKOS;

import java.util.Objects;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.lucene.search.spell.JaroWinklerDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * <p>Generate feature based on the Jaro-Winkler (or any other user-provided
 * string distance measure) edit distance between the mention and various
 * kinds of entity identifiers and labels.</p>
 *
 */
public class IDLabelDistance implements FeatureGenerator {

	/**
	 * Feature name for the similarity between the mention and the entity's identifier; every
	 * candidate gets this feature and LABEL_DISTANCE together.
	 */
	public static final String ID_DISTANCE = "id_distance";

	public static final String LABEL_DISTANCE = "label_distance";

	/**
	 * Lucene's Jaro-Winkler measure returns a similarity between 0 and 1, where 1 means identical
	 * strings, so larger feature values mean closer matches.
	 */
	public static final StringDistance DEFAULT_STRING_DISTANCE = new JaroWinklerDistance();

	public static final IRI[] DEFAULT_CONTEXTS = {
		Contexts.ALL
	};

	/**
	 * Properties queried by default; each value found under any of them is one label compared with
	 * the mention.
	 */
	public static final IRI[] DEFAULT_LABEL_PROPERTIES = {
		RDFS.LABEL,
		FOAF.name,
		DC.title,
		DCTERMS.title,
		SKOS.prefLabel,
		SKOS.altLabel
	};

	private final Connection mConnection;

	private final IRI[] mLabelProperties;

	private final StringDistance mStringDistance;

	/**
	 * Not final, because setContexts replaces it; every later labels call builds its FROM clause
	 * from the current value.
	 */
	private IRI[] mContexts;


	public IDLabelDistance(final Connection theConnection) {
		this(theConnection, DEFAULT_STRING_DISTANCE, DEFAULT_LABEL_PROPERTIES);
	}

	public IDLabelDistance(final Connection theConnection, final StringDistance theStringDistance, final IRI... theLabelProperties) {
		// An empty property list would leave the WHERE clause with no patterns, so construction is
		// refused.
		Preconditions.checkArgument(theLabelProperties.length > 0,
		                            "At least one label property needed");
		mConnection = theConnection;
		mStringDistance = theStringDistance;
		mLabelProperties = theLabelProperties;
		mContexts = DEFAULT_CONTEXTS;
	}

	public IRI[] getContexts() {
		return mContexts;
	}

	public void setContexts(final IRI... theContexts) {
		mContexts = theContexts;
	}

	@Override
	public void accept(final CandidateMention theCandidate) {
		addFeatures(mStringDistance,
		            theCandidate,
		            labels(theCandidate.entity()));
	}

	/**
	 * Only the first result row is read. Each binding in it gives one label, unbound ones are
	 * dropped as null, and all labels are lowercased so the comparison ignores case. If there are
	 * no rows, the stream is empty.
	 */
	private Stream<String> labels(final Resource theResource) {
		final String aQueryStr = String.format("SELECT * %s WHERE { %s }",
		                                       SPARQLUtils.from(mContexts),
		                                       SPARQLUtils.numberedOptionals(mLabelProperties));
		final SelectQuery aQuery = mConnection.select(aQueryStr, "tag:drasator:api:");
		// Binds the query's subj parameter to the entity, so the patterns match only that entity's
		// labels.
		aQuery.parameter("subj", theResource);
		try (SelectQueryResult aRes = aQuery.execute()) {
			if (aRes.hasNext()) {
				return Streams.stream(aRes.next())
				              .map(Binding::get)
				              .filter(Objects::nonNull)
				              .map(Value::lex)
				              .map(String::toLowerCase);
			}
		}
		return Stream.empty();
	}


	/**
	 * Scores the lowercased mention against the ID and against each label, and keeps the highest
	 * label score. For example, mention "paris" against labels "paris" and "paris france" gives
	 * 1.0; with no labels the label feature is 0.
	 */
	static void addFeatures(final StringDistance theStringDistance,
	                        final CandidateMention theCandidate,
	                        final Stream<String> theLabels) {
		final String aMention = theCandidate.mention().text("").toLowerCase();
		final String aID = resourceToID(theCandidate.entity()).toLowerCase();

		final DoubleStream aLabelDistances = theLabels.map(aLabel -> theStringDistance.getDistance(aMention,
		                                                                                           aLabel))
		                                              .mapToDouble(Float::doubleValue);

		theCandidate.addFeature(ID_DISTANCE, theStringDistance.getDistance(aMention, aID));
		theCandidate.addFeature(LABEL_DISTANCE, aLabelDistances.max().orElse(0));
	}

	/**
	 * An IRI whose local name is "Paris" yields "Paris". Blank nodes have no local name, so their
	 * lexical form is used instead.
	 */
	private static String resourceToID(final Resource theResource) {
		if (theResource instanceof IRI) {
			return ((IRI) theResource).localName();
		}
		else {
			return Value.lex(theResource); // blank node
		}

	}

}
