package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.query.RDFValueColumn;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.Namespace;
import com.drasator.stark.Value;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * <p>A base class for data exporter output.</p>
 *
 *
 */
public abstract class AbstractDataExporterQueryResultWriter implements SelectQueryResultWriter {

	/**
	 * The output buffer
	 */
	protected final PrintStream mOut;

	/**
	 * The data exporter to use for output.
	 */
	protected TextTabularOutput mExporter;

	/**
	 * Number of columns
	 */
	protected int mColCount;

	/**
	 * The columns
	 */
	protected RDFValueColumn[] mColumns;

	/**
	 * Utility buffer for the current result
	 */
	protected Object[] mResult;

	/**
	 * Namespaces seen so far.
	 */
	private final NamespacesImpl mNamespaces = new NamespacesImpl();

    /**
     * The format to output too
     */
    private final QueryResultFormat mFormat;

    /**
     * The options to format the result with
     */
    private final Options mOptions;

    /**
     * Create a new {@link AbstractDataExporterQueryResultWriter}.
     *
     * @param theOut     the output buffer
     * @param theOptions the options for the output
     * @param theFormat  the format to write the result out
     */
    protected AbstractDataExporterQueryResultWriter(final OutputStream theOut, final Options theOptions, final QueryResultFormat theFormat) {
        mFormat = theFormat;
        mOptions = theOptions;
        // A null stream falls back to System.out. An existing PrintStream is used as is, and any
        // other stream is wrapped. Subclass exporters write through this same mOut.
        mOut = theOut == null ? System.out : (theOut instanceof PrintStream) ? (PrintStream) theOut : new PrintStream(theOut);
	}

    @Nonnull
    @Override
    public QueryResultFormat format() {
        return mFormat;
    }

    @Override
    public void links(@Nonnull final List<String> theList) {
		// NO-OP
    }

	@Override
	public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws ResultWritingFailed {
        mNamespaces.add(thePrefix, theIRI);
    }

    @Override
    public void addNamespaces(final Iterable<Namespace> theNamespaces) {
        theNamespaces.forEach(mNamespaces::add);
    }

	@Override
	public void start() {
		// NO-OP
	}

    @Override
    public void variables(@Nonnull final List<String> theSelectVars) {
        mColCount = theSelectVars.size();
        // One row buffer is reused for every binding set. Its slots hold only Values or null, one
        // per selected variable.
        mResult = new Value[mColCount];

        // All columns share one value writer, built over the namespaces collected by namespace()
        // and addNamespaces().
        final TurtleValueWriter aWriter = new TurtleValueWriter(mNamespaces, mOptions);

        mColumns = new RDFValueColumn[mColCount];
        for (int i = 0; i < mColCount; i++) {
            mColumns[i] = new RDFValueColumn(theSelectVars.get(i), aWriter);
        }

        mExporter = new TextTabularOutput(createExporter(), Arrays.asList(mColumns));
    }

    /**
     * Create a new data exporter.
     *
     * @return the new exporter
     */
    protected abstract DataExporter createExporter();

    @Override
    public void handle(@Nonnull final BindingSet theBinding) {
        // Cells are looked up by column name, so bindings for names outside the selected variables
        // are ignored.
        for (int i = 0; i < mColCount; i++) {
            // An unbound variable becomes a null cell rather than an error.
            mResult[i] = theBinding.value(mColumns[i].getName()).orElse(null);
        }

        mExporter.addRow(mResult);
    }

    public void end() {
        // mExporter stays null until variables() has run, so calling end() or handle() before it
        // throws.
        mExporter.output();
    }

}
