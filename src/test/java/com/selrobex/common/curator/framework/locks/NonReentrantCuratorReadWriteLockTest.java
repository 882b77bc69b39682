/*
 * Runs the distributed read/write lock against an in-process ZooKeeper server, with two client
 * sessions standing in for two nodes. Each test builds one lock per session on the same path and
 * identifies every holder by a random UUID that is passed to both acquire and release. Acquires
 * meant to fail use a 300 ms timeout, so a refusal comes back as false instead of blocking. The
 * server and both clients are created fresh for each test and closed after it.
 */
package com.selrobex.common.curator.framework.locks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The distributed read/write lock against an in-process ZooKeeper: readers share it, a writer
 * excludes everyone else; each node uses its own ZooKeeper session.
 */
public class NonReentrantCuratorReadWriteLockTest {

	/**
	 * Both locks in a test use this one path; the contention between them comes from sharing it.
	 */
	private static final String PATH = "/drasator/test/locks/rw";

	private TestingServer mServer;

	private CuratorFramework mNode1;

	private CuratorFramework mNode2;

	@Before
	public void start() throws Exception {
		// The true argument starts the server at once, so its connect string can be used right
		// away.
		mServer = new TestingServer(true);
		mNode1 = client();
		mNode2 = client();
	}

	@After
	public void stop() throws Exception {
		// The clients close before the server they are connected to.
		mNode1.close();
		mNode2.close();
		mServer.close();
	}

	private CuratorFramework client() throws InterruptedException {
		// RetryOneTime(100) retries a failed operation once, after 100 ms.
		CuratorFramework aClient = CuratorFrameworkFactory.newClient(mServer.getConnectString(), new RetryOneTime(100));
		aClient.start();
		// Waits up to 10 seconds for the session, so that a test starts with connected clients.
		aClient.blockUntilConnected(10, TimeUnit.SECONDS);
		return aClient;
	}

	@Test
	public void readersShareAndExcludeAWriter() throws Exception {
		NonReentrantCuratorReadWriteLock aLock1 = new NonReentrantCuratorReadWriteLock(mNode1, PATH);
		NonReentrantCuratorReadWriteLock aLock2 = new NonReentrantCuratorReadWriteLock(mNode2, PATH);
		// The UUID names the holder; release must be given the same UUID that acquire was given.
		UUID aReader1 = UUID.randomUUID(), aReader2 = UUID.randomUUID(), aWriter = UUID.randomUUID();

		assertTrue(aLock1.readLock().acquire(aReader1, 2, TimeUnit.SECONDS));
		assertTrue("a second reader shares the lock", aLock2.readLock().acquire(aReader2, 2, TimeUnit.SECONDS));
		// The writer is refused while two readers hold the lock, and the short timeout returns
		// false instead of blocking.
		assertFalse("a writer waits for the readers", aLock2.writeLock().acquire(aWriter, 300, TimeUnit.MILLISECONDS));

		aLock1.readLock().release(aReader1);
		aLock2.readLock().release(aReader2);
		// Only after both readers release can the writer on the second node acquire the lock.
		assertTrue("the writer gets the lock once the readers are gone", aLock2.writeLock().acquire(aWriter, 2, TimeUnit.SECONDS));
	}

	@Test
	public void aWriterExcludesReadersAndWriters() throws Exception {
		NonReentrantCuratorReadWriteLock aLock1 = new NonReentrantCuratorReadWriteLock(mNode1, PATH);
		NonReentrantCuratorReadWriteLock aLock2 = new NonReentrantCuratorReadWriteLock(mNode2, PATH);
		UUID aWriter = UUID.randomUUID(), aReader = UUID.randomUUID(), aWriter2 = UUID.randomUUID();

		assertTrue(aLock1.writeLock().acquire(aWriter, 2, TimeUnit.SECONDS));
		// isAcquiredByAny reports the write lock as held by some holder.
		assertTrue(aLock1.writeLock().isAcquiredByAny());
		assertFalse("a reader waits for the writer", aLock2.readLock().acquire(aReader, 300, TimeUnit.MILLISECONDS));
		assertFalse("a second writer waits for the first", aLock2.writeLock().acquire(aWriter2, 300, TimeUnit.MILLISECONDS));

		aLock1.writeLock().release(aWriter);
		// Releasing the writer lets a reader that was refused earlier acquire the lock.
		assertTrue("the reader gets the lock once the writer is gone", aLock2.readLock().acquire(aReader, 2, TimeUnit.SECONDS));
	}
}
