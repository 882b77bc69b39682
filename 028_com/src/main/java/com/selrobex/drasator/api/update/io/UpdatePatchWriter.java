package com.selrobex.drasator.api.update.io;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFHandlerException;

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
	protected Statement lastStatement = Values.statement(DrasatorValueFactory.RDF.TYPE, DrasatorValueFactory.RDF.TYPE, DrasatorValueFactory.RDF.TYPE);

	public UpdatePatchWriter(final OutputStream out) {
		super(out, false);
	}

	@Override
	public void endRDF() throws RDFHandlerException {

		try {
			writer.writeEOL();
			writer.flush();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}

		super.endRDF();
	}

	@Override
	public void handleStatement(final Statement st) throws RDFHandlerException {

		// Statements are accepted only between startOperation and endOperation.
		Preconditions.checkState(mOperation != null, "Additions or removals need to be started explicitly before handling statements");

		final Resource subj = st.getSubject();
		final IRI pred = st.getPredicate();
		final Value obj = st.getObject();
		final Resource context = st.getContext();

		try {
			writer.writeEOL();
			writer.write(mOperation.getType() == UpdateOperation.Type.ADD ? "A " : "D ");

			// "R" repeats the term at the same position in the previous statement. For example,
			// after "A <s> <p> <o> .", the statement <s> <p> <o2> is written as "A R R <o2> .".
			// The first statement is compared with the initial rdf:type triple.
			if (Objects.equal(subj, lastStatement.getSubject())) {
				writer.write("R");
			}
			else {
				writeResource(subj);
			}
			writer.write(" ");

			if (Objects.equal(pred, lastStatement.getPredicate())) {
				writer.write("R");
			}
			else {
				writeURI(pred);
			}

			writer.write(" ");

			if (Objects.equal(obj, lastStatement.getObject())) {
				writer.write("R");
			}
			else {
				writeValue(obj);
			}
			writer.write(" ");

			// A context is written only when present. It is compared with the previous statement's
			// context, which may be null.
			if (context != null) {
				if (Objects.equal(context, lastStatement.getContext())) {
					writer.write("R");
				}
				else {
					writeResource(context);
				}
				writer.write(" ");
			}

			writer.write(".");

			// This is updated only after a successful write, so the next statement abbreviates
			// against the last one written.
			lastStatement = st;
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}


	}

}
