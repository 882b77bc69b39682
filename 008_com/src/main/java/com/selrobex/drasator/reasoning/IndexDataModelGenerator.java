package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.reasoning.blackout.BlackoutReasonerUtils;
import com.google.common.collect.Sets;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelOwlParser;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 *     A {@link DataModelGenerator} for OWL input without reasoning: the RDFS/OWL statements of the input graphs, as they
 *     are stored, read by a {@link DataModelOwlParser}; for SHACL input their shapes, read by a
 *     {@link ShaclBasedDataModelGenerator}. The input graphs are {@link DataModelGeneratorOptions#INPUT_GRAPHS},
 *     else those of the default schema. With {@link DataModelGeneratorOptions#INPUT_SIZE_LIMIT} at most that many
 *     statements are read, and input graphs holding more fail the generation.
 * </p>
 */
public final class IndexDataModelGenerator implements DataModelGenerator {

	private final IndexConnection mConn;

	public IndexDataModelGenerator(final IndexConnection theConn) {
		mConn = theConn;
	}

	@Override
	public DataModelFormat getFormat() {
		return DataModelFormat.OWL;
	}

	@Override
	public DataModelBuilder generate(final DataModelBuilder theModel, final Options theOptions) {
		final Set<IRI> aInputGraphs = theOptions.get(DataModelGeneratorOptions.INPUT_GRAPHS);
		final Collection<IRI> aGraphs = aInputGraphs.isEmpty()
		                                ? BlackoutReasonerUtils.getSchemaGraphs(mConn.getOptions(), Schemas.DEFAULT)
		                                : aInputGraphs;
		final int aLimit = theOptions.get(DataModelGeneratorOptions.INPUT_SIZE_LIMIT);

		final Set<Statement> aStatements = IndexUtils.readInTx(mConn, theReader -> {
			// a graph the index does not know holds no statements
			final long[] aContexts = Arrays.stream(BlackoutReasonerUtils.getNamedGraphs(theReader, aGraphs))
			                               .filter(theContext -> theContext != ID.UNKNOWN)
			                               .toArray();
			if (aContexts.length == 0) {
				return Collections.<Statement>emptySet();
			}

			try (CloseableIterator<Statement> aIter = Indexes.statements(theReader, null, null, null, aContexts)) {
				return read(aIter, aLimit);
			}
		});

		return (DataModelFormat.SHACL.equals(theOptions.get(DataModelGeneratorOptions.INPUT_FORMAT))
		        ? new ShaclBasedDataModelGenerator(aStatements)
		        : new DataModelOwlParser(aStatements)).generate(theModel, theOptions);
	}

	/**
	 * The statements of the iterator. With a limit of one or more, at most that many are read: a statement beyond the
	 * limit fails the reading.
	 */
	static Set<Statement> read(final Iterator<Statement> theStatements, final int theLimit) {
		final Set<Statement> aStatements = Sets.newHashSet();
		int aCount = 0;
		while (theStatements.hasNext()) {
			if (theLimit > 0 && aCount == theLimit) {
				throw new IllegalArgumentException("The input graphs hold more statements than the input size limit, " + theLimit);
			}
			aStatements.add(theStatements.next());
			aCount++;
		}
		return aStatements;
	}
}
