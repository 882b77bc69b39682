package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;

import java.io.Closeable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKUtils {

	private final static Logger LOGGER = LoggerFactory.getLogger(ZKUtils.class);

	/**
	 * Keeps keys starting with "pack.zookeeper" and strips "pack.zookeeper.", so
	 * "pack.zookeeper.address" is looked up as "address".
	 */
	public static String getZkConnString(final DrasatorConfiguration configuration) {
		return configuration.asProperties()
		                    .select(theStr -> theStr.startsWith("pack.zookeeper"))
		                    .transformKeys(theStr -> theStr.substring("pack.zookeeper.".length()))
		                    .getProperty("address");
	}

	/**
	 * A started Curator client of its own (apart from the cluster's), on the ZooKeeper ensemble and with the
	 * settings the configuration names; the caller closes it.
	 */
	public static CuratorFramework initSecondaryZookeeper(final DrasatorConfiguration theConfig) throws DrasatorException {
		return new ConfiguredCuratorFactory().newCurator(theConfig);
	}

	/**
	 * Without an update handler, any CHILD_UPDATED event throws inside the cache listener.
	 */
	public static Closeable watchPath(final CuratorFramework curator, final String path, BiConsumer<String, byte[]> addedHandler, Consumer<String> removedHandler) throws Exception {
		return watchPath(curator, path, addedHandler, null, removedHandler);
	}

	public static Closeable watchPath(final CuratorFramework curator, final String path, BiConsumer<String, byte[]> addedHandler, BiConsumer<String, byte[]> updatedHandler, Consumer<String> removedHandler) throws Exception {
		// Caches node data so handlers receive the bytes with the path.
		final PathChildrenCache cache = new PathChildrenCache(curator, path, true);
		cache.getListenable().addListener((PathChildrenCacheListener) (client, event) -> {
			switch (event.getType()) {
				case CHILD_ADDED:
					addedHandler.accept(event.getData().getPath(), event.getData().getData());
					break;
				case CHILD_REMOVED:
					removedHandler.accept(event.getData().getPath());
					break;
				case CHILD_UPDATED:
					if (updatedHandler == null) {
						throw new IllegalArgumentException();
					}
					updatedHandler.accept(event.getData().getPath(), event.getData().getData());
					break;
				default:
					break;
			}
		});

		// Existing children are also reported to addedHandler as CHILD_ADDED.
		cache.start();

		// Closing the returned cache stops the watch.
		return cache;
	}

	/**
	 * Run through the children of the {@code path} supplied calling the {@code addedOrUpdateHandler} for each node.  This does not add a watch to {@code path}.
	 */
	public static void visitKids(final CuratorFramework curator, final String path, final BiConsumer<String, byte[]> addedOrUpdateHandler) throws Exception {
		final List<String> children = curator.getChildren().forPath(path);

		for (final String child : children) {
			final String zkNodePath = org.apache.curator.utils.ZKPaths.makePath(path, child);

			addedOrUpdateHandler.accept(zkNodePath, curator.getData().forPath(zkNodePath));
		}
	}

	/**
	 * The tree of nodes under {@code path}, one node a line: {@code theName} at {@code theIndent}, then each
	 * child (sorted by name) indented two more spaces, down to the leaves.
	 */
	public static String getTree(final CuratorFramework curator, final String path, final String theName, final String theIndent) throws Exception {
		final StringBuilder aTree = new StringBuilder();
		appendTree(curator, path, theName, theIndent, aTree);
		return aTree.toString();
	}

	private static void appendTree(final CuratorFramework curator, final String path, final String theName, final String theIndent,
	                               final StringBuilder theTree) throws Exception {
		theTree.append(theIndent).append(theName).append('\n');

		final List<String> children = new java.util.ArrayList<>(curator.getChildren().forPath(path));
		java.util.Collections.sort(children);
		for (final String child : children) {
			appendTree(curator, org.apache.curator.utils.ZKPaths.makePath(path, child), child, theIndent + "  ", theTree);
		}
	}
}
