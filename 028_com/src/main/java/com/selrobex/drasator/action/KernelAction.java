/*
 * Defines an action run with a kernel context and process monitor that returns an R and is
 * closeable.
 */
package com.selrobex.drasator.action;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.ProcessMonitor;

public interface KernelAction<R> extends AutoCloseable {

	R execute(KernelActionContext theKernelCtx, ProcessMonitor theMonitor) throws DrasatorException;

}
