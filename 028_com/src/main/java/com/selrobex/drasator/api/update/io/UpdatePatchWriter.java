/*
 * Writes update statements as line-based patch records, one line per statement. Each line starts
 * with A for an addition or D for a removal, followed by subject, predicate, object and, when
 * present, context, and ends with a dot. A position equal to the same position of the previous
 * statement is written as R, so the output depends on statement order. Statements are accepted
 * only while an operation is started through the inherited startOperation.
 */
package com.selrobex.drasator.api.update.io;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.vocabs.RDF;

/**
 * <p>
 * RDF writer to write a {@link UpdateOperation} into a RDF patch format in turtle format.
 * </p>
 * 
 */
public class UpdatePatchWriter extends UpdateTurtleWriter {

	/**
	 * The last statement (used for abbreviating)
	 */
	protected Statement lastStatement = Values.statement(RDF.TYPE, RDF.TYPE, RDF.TYPE);

	public UpdatePatchWriter(final OutputStream out) {
		// Passing false makes namespace declarations use the inherited Turtle form instead of
		// PREFIX lines.
		super(out, false);
	}

	@Override
	public void end() throws RDFHandlerException {

		try {
			mWriter.write("\n");
			mWriter.flush();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}

		super.end();
	}

	@Override
	public void handle(final Statement st) throws RDFHandlerException {

		Preconditions.checkState(mOperation != null, "Additions or removals need to be started explicitly before handling statements");

		final Resource subj = st.subject();
		final IRI pred = st.predicate();
		final Value obj = st.object();
		final Resource context = st.hasContext() ? st.context() : null;

		try {
			mWriter.write("\n");
			mWriter.write(mOperation.getType() == UpdateOperation.Type.ADD ? "A " : "D ");

			// Example: after A :s :p :o . the statement :s :p :o2 is written as A R R :o2 .
			if (Objects.equal(subj, lastStatement.subject())) {
				mWriter.write("R");
			}
			else {
				writeValue(subj);
			}
			mWriter.write(" ");

			if (Objects.equal(pred, lastStatement.predicate())) {
				mWriter.write("R");
			}
			else {
				writeIRI(pred);
			}

			mWriter.write(" ");

			if (Objects.equal(obj, lastStatement.object())) {
				mWriter.write("R");
			}
			else {
				writeValue(obj);
			}
			mWriter.write(" ");

			// A statement without a context writes nothing for the fourth position.
			if (context != null) {
				if (Objects.equal(context, lastStatement.context())) {
					mWriter.write("R");
				}
				else {
					writeValue(context);
				}
				mWriter.write(" ");
			}

			mWriter.write(".");

			// Updated only after the whole line was written without an IOException.
			lastStatement = st;
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}


	}

}
