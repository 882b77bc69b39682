package com.selrobex.drasator;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectionContext;
import org.junit.Test;

/**
 * Every connection a kernel opens goes through its options form: the transaction, reasoning and read-permission
 * arguments of the older form become the {@link ConnectionContext} options (reasoning: the default schema), so a
 * kernel that wraps another (the cluster's) sees every connection.
 */
public class KernelConnectionOptionsTest {

	@Test
	public void theArgumentFormOpensThroughTheOptionsForm() throws Exception {
		final AtomicReference<Options> aSeen = new AtomicReference<>();
		final Kernel aKernel = (Kernel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Kernel.class }, (theProxy, theMethod, theArgs) -> {
			if (theMethod.getName().equals("getConnection") && theArgs.length == 2) {
				aSeen.set((Options) theArgs[1]);
				return null;
			}
			throw new UnsupportedOperationException(theMethod.getName());
		});
		final UUID aTx = UUID.randomUUID();

		new ForwardingKernel(aKernel).getConnection("db", aTx, true, false);
		assertEquals(aTx, aSeen.get().get(ConnectionContext.TX));
		assertEquals(Schemas.DEFAULT, aSeen.get().get(ConnectionContext.REASONING_SCHEMA));
		assertEquals(false, aSeen.get().get(ConnectionContext.MUST_HAVE_READ_PERMISSION));

		new ForwardingKernel(aKernel).getConnection("db", null, false, true);
		assertEquals(null, aSeen.get().get(ConnectionContext.TX));
		assertEquals(Schemas.NULL, aSeen.get().get(ConnectionContext.REASONING_SCHEMA));
		assertEquals(true, aSeen.get().get(ConnectionContext.MUST_HAVE_READ_PERMISSION));
	}
}
