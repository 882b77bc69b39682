package com.selrobex.drasator.api.update;

import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

/**
 * <p>A class to handle update operations (i.e., adds and removes).</p>
 *
 */
public interface UpdateHandler extends RDFHandler {
	
	/**
	 * Objects should call startOperation before issuing the statements;
	 * otherwise the handleStatement(Statement) will throw an exception.
	 * 
	 * @param theOperation
	 * 			the operation to start
	 * @throws RDFHandlerException
	 */
	public void startOperation(UpdateOperation theOperation) throws RDFHandlerException;
	
	/**
	 * Objects must call endOperation with the operation they just ended
	 * otherwise further statements will be added to that prior operation.
	 * 
	 * @param theOperation
	 * @throws RDFHandlerException
	 */
	public void endOperation(UpdateOperation theOperation) throws RDFHandlerException;
}
