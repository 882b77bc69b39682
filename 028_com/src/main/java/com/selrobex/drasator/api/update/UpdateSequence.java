package com.selrobex.drasator.api.update;

/**
 * <p>Interface for a collections of {@link UpdateOperation}s.</p>
 *
 */
public interface UpdateSequence extends Iterable<UpdateOperation>{
	
	/**
	 * @param theOp
	 * 			the operation to check
	 * @return whether the sequence contains the operation
	 */
	boolean contains(UpdateOperation theOp);
	
	/**
	 * @return returns the number of operations in the sequence
	 */
	int size();	
}
