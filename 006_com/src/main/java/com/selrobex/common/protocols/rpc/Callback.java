package com.selrobex.common.protocols.rpc;

/**
 * <p>A simple callback interface to handle a result or a possible exception</p>
 *
 *
 * @param <Type> the type of result handled by the callback
 * @param <ID> the type of id associated with the callback
 */
public interface Callback<Type, ID> {

	/**
	 * <p>Handle the result of a given request</p>
	 *
	 *
	 * @param theResult the result to be handled
	 */
	public void handleResult(Type theResult);

	/**
	 * <p>Handle the result of a given request that resulted in a thrown exception by the server</p>
	 *
	 *
	 * @param theId the id of the command
	 * @param theThrowable the thrown exception
	 */
	public void handleThrowable(ID theId, Throwable theThrowable);
}
