package com.selrobex.drasator.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.Test;

/**
 * The options a database builder of the embedded admin connection hands the kernel: a memory or disk index, the
 * name, options set on the builder, and the refusal of a missing or reserved name.
 */
public class DatabaseBuilderOptionsTest {

	/** The options of the last database the kernel was asked to create. */
	private final AtomicReference<Metadata> mCreated = new AtomicReference<>();

	private final AdminConnection mConn = new KernelAdminConnection(recordingKernel(),
	                                                                new Subject.Builder(new DefaultSecurityManager()).buildSubject(),
	                                                                Options.create(), Views.empty());

	/** A kernel that only records the options of createDatabase (the kernel itself needs the native storage). */
	private Kernel recordingKernel() {
		return (Kernel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Kernel.class }, (theProxy, theMethod, theArgs) -> {
			if (theMethod.getName().equals("createDatabase")) {
				mCreated.set(((Metadata) theArgs[0]).copy());
				return "created";
			}
			throw new UnsupportedOperationException(theMethod.getName());
		});
	}

	@Test
	public void memoryAndDiskBuildersSetTheIndexTypeAndTheName() throws Exception {
		mConn.memory("inmem").set(DatabaseOptions.ONLINE, false).create();
		assertEquals(IndexOptions.IndexType.Memory, mCreated.get().get(IndexOptions.INDEX_TYPE));
		assertEquals("inmem", mCreated.get().get(DatabaseOptions.NAME));
		assertEquals(false, mCreated.get().get(DatabaseOptions.ONLINE));

		mConn.disk("ondisk").create();
		assertEquals(IndexOptions.IndexType.Disk, mCreated.get().get(IndexOptions.INDEX_TYPE));
		assertEquals("ondisk", mCreated.get().get(DatabaseOptions.NAME));
	}

	@Test
	public void theBuilderFromOptionsTakesTheirName() throws Exception {
		mConn.builder(Metadata.create().set(DatabaseOptions.NAME, "fromopts").set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory)).create();
		assertEquals("fromopts", mCreated.get().get(DatabaseOptions.NAME));
		assertEquals(IndexOptions.IndexType.Memory, mCreated.get().get(IndexOptions.INDEX_TYPE));
	}

	@Test
	public void aMissingOrReservedNameIsRefused() {
		for (String aName : new String[] { null, "system" }) {
			try {
				mConn.newDatabase(aName);
				fail("no refusal for " + aName);
			}
			catch (DrasatorException expected) {
				// refused before the kernel is asked
			}
		}
		assertEquals(null, mCreated.get());
	}
}
