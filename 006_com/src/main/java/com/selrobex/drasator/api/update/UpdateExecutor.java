package com.selrobex.drasator.api.update;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Remover;
import com.google.common.base.Preconditions;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * <p>This handler is a wrapper around a {@link Connection}, adding or removing the handled
 * statements according to the current operation.</p>
 * 
 */
public class UpdateExecutor extends RDFHandlerBase implements UpdateHandler {

	/**
	 * Database for this handler
	 */
	private final Connection mConnection;
	private final Adder mAdder;
	private final Remover mRemover;

	/**
	 * The current operation being done
	 */
	protected UpdateOperation.Type mOperation = null;
	
	/**
	 * Creates a new {@link UpdateExecutor}.
	 * 
	 */
	public UpdateExecutor(Connection theConnection) throws DrasatorException {
		mConnection = theConnection;
		// The adder and remover are obtained once here and reused for every transaction this
		// handler runs.
		mAdder = theConnection.add();
		mRemover = theConnection.remove();
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		try {
			// Each RDF stream runs in one transaction, begun here and committed in endRDF.
			// DrasatorException is wrapped because handler methods may only throw
			// RDFHandlerException.
			mConnection.begin();
		}
		catch(DrasatorException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			mConnection.commit();
		}
		catch(DrasatorException e) {
			throw new RDFHandlerException(e);
		}		
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		try {
			// Statements are only valid between startOperation and endOperation. Outside them
			// mOperation is null and switching on it throws NullPointerException.
			switch(mOperation) {
				case ADD:
					mAdder.statement(st);
					break;
				case REMOVE:
					mRemover.statement(st);
					break;
				default:
					throw new IllegalArgumentException("Invalid action type.");
			}
		}
		catch(DrasatorException e) {
			throw new RDFHandlerException("There was a problem executing the operation", e);
		}

	}
	
	@Override
	public void startOperation(UpdateOperation theOperation) {
		// Only one operation may be open at a time. Operations with any unbound parameter are
		// rejected with IllegalArgumentException.
		Preconditions.checkState(mOperation == null, "%s have already been started", mOperation);
		Preconditions.checkArgument(theOperation.getUnboundParameters().isEmpty(), "Unbound parameters", theOperation.getUnboundParameters());

		mOperation = theOperation.getType();
	}

	@Override
	public void endOperation(UpdateOperation theOperation) {
		// Only the type is compared, so a different operation of the same type also closes the
		// open one.
		Preconditions.checkState(mOperation == theOperation.getType(), "%s have not been started yet", theOperation);
		mOperation = null;
	}
}
