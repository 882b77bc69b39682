/*
 * Manual experiments with Apache Curator locks against a ZooKeeper server reached through the
 * given connect string. Each method builds and starts its own client, retrying failed operations
 * with exponential backoff from 1000 ms up to 3 times. It then takes either a mutex or a two-lease
 * semaphore on the path /lock/admin, logs progress to stderr, and closes the client in a finally
 * block, even when acquire throws. Clients in separate processes that run the same method compete
 * for the same lock.
 */
package com.selrobex.drasator.pack.replication;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class Reloj {


	/**
	 * acquire() has no timeout, so this call blocks until the mutex is free. Once it is acquired,
	 * the method goes straight to closing the client.
	 */
	private static void grabIt(String theString) throws Exception {
		CuratorFramework aCuratorFramework = CuratorFrameworkFactory.builder().connectString(theString).retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
		aCuratorFramework.start();
		try {
			InterProcessLock aAdminLock  = new InterProcessSemaphoreMutex(aCuratorFramework, "/lock/admin");
			System.err.println("grabbing lock");
			aAdminLock.acquire();
			System.err.println("ACQUIRED THAT SHIT");
		} finally {
			aCuratorFramework.close();
		}
	}

	private static void semaphore(String theStr) throws Exception {
		CuratorFramework aCuratorFramework = CuratorFrameworkFactory.builder().connectString(theStr).retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
		aCuratorFramework.start();

		try {
			// With a capacity of 2, at most two leases on this path can be held at once. A third
			// acquire blocks until one of them is returned.
			InterProcessSemaphoreV2 aAdminLock  = new InterProcessSemaphoreV2(aCuratorFramework, "/lock/admin", 2);

			System.err.println("grabbing semaphore");
			Lease aLease = aAdminLock.acquire();
			System.err.println("ACQUIRED THAT SHIT");

			// The lease stays held for 30 seconds, even through interrupts, so only one lease is
			// left for other clients during that time.
			Uninterruptibles.sleepUninterruptibly(30, TimeUnit.SECONDS);

			// The lease nodes under the path are printed while this client still holds its lease,
			// so its own node is in the list.
			System.err.println(aAdminLock.getParticipantNodes());

			aAdminLock.returnLease(aLease);

		} finally {
			aCuratorFramework.close();
		}
	}
	/**
	 * Takes a lease and closes the client right away, without calling returnLease.
	 */
	private static void semaphoreDie(String theStr) throws Exception {
		CuratorFramework aCuratorFramework = CuratorFrameworkFactory.builder().connectString(theStr).retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
		aCuratorFramework.start();

		try {
			InterProcessSemaphoreV2 aAdminLock  = new InterProcessSemaphoreV2(aCuratorFramework, "/lock/admin", 2);

			System.err.println("grabbing semaphore");
			aAdminLock.acquire();
			System.err.println("ACQUIRED THAT SHIT");

		} finally {
			aCuratorFramework.close();
		}
	}
	/**
	 * Like semaphoreDie, but it holds the lease for 30 seconds before closing the client.
	 */
	private static void semaphoreDie2(String theStr) throws Exception {
		CuratorFramework aCuratorFramework = CuratorFrameworkFactory.builder().connectString(theStr).retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
		aCuratorFramework.start();

		try {
			InterProcessSemaphoreV2 aAdminLock  = new InterProcessSemaphoreV2(aCuratorFramework, "/lock/admin", 2);

			System.err.println("grabbing semaphore");
			aAdminLock.acquire();
			System.err.println("ACQUIRED THAT SHIT");

			Uninterruptibles.sleepUninterruptibly(30, TimeUnit.SECONDS);

		} finally {
			aCuratorFramework.close();
		}
	}

	/**
	 * Only the semaphore variant runs, against a server on the local host.
	 */
	public static void main(String[] args) throws Exception {
		semaphore("127.0.0.1:61354");
	}

}
