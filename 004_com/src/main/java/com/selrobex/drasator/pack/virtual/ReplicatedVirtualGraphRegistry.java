/*
 * Keeps the set of virtual graphs consistent across a cluster by storing each definition as a
 * ZooKeeper node under one registry path and mirroring those nodes into a local
 * DefaultVirtualGraphRegistry. add and remove write only to ZooKeeper, and the watch installed by
 * init turns node creations, updates and deletions into add and remove calls on the delegate.
 * Every read is answered by the delegate. init must run before add, remove, syncCache or close,
 * since it creates the Curator client they use. Node data holds the database name, options and
 * mappings in a length-prefixed byte layout.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReplicatedVirtualGraphRegistry implements VirtualGraphRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedVirtualGraphRegistry.class);

    /**
     * Connected client, created in init and null until then.
     */
    private CuratorFramework mCuratorFramework;

    private final DefaultVirtualGraphRegistry mDelegate;

    /**
     * Handle of the path watch started in init, released in close.
     */
    private Closeable mZkVgRegistry = null;

    /**
     * Applies one node's path and data to the delegate; the watch and syncCache share it, so both
     * follow the same update rules.
     */
    private BiConsumer<String, byte[]> mAddedHandler;

    @Inject
    public ReplicatedVirtualGraphRegistry(@Decorate VirtualGraphRegistry theDelegate) {
        // The cast requires the injected delegate to be a DefaultVirtualGraphRegistry; any other
        // implementation fails here with a ClassCastException.
        mDelegate = (DefaultVirtualGraphRegistry) theDelegate;
    }

    @Override
    public void init(Kernel kernel) throws Exception {
        mCuratorFramework = ZKUtils.initSecondaryZookeeper(kernel.getConfiguration());
        mCuratorFramework.createContainers("/drasator/cluster/4.3/virtual_graphs");

        // Turns a node path back into a graph name by removing the registry prefix, so a path
        // ending in virtual_graphs/sales yields sales.
        final UnaryOperator<String> pathToVgName = s -> s.replaceAll("/drasator/cluster/4.3/virtual_graphs/", "");

        mAddedHandler = (s, bytes) -> {
            // Locking on the registry makes the existence check and the add below one step with
            // respect to any other run of this handler.
            synchronized (this) {
                LOGGER.info("Adding node {} to the registry", s);
                Vg vg = ReplicatedVirtualGraphRegistry.deserialize(bytes);
                String vgName = pathToVgName.apply(s);

                // The overwrite flag is true when the graph is already known locally, so a
                // data-change event replaces the existing definition instead of being rejected as
                // a duplicate.
                mDelegate.add(vgName,
                              vg.mDb,
                              vg.mProps,
                              vg.mMappings,
                              mDelegate.getGraph(VirtualGraph.term(vgName)) != null);
            }
        };

        // The same handler serves both creation and data-change events, while deletions strip the
        // path and remove the graph from the delegate.
        mZkVgRegistry = ZKUtils.watchPath(mCuratorFramework,
                                          "/drasator/cluster/4.3/virtual_graphs",
                                          mAddedHandler,
                                          mAddedHandler,
                                          s -> mDelegate.remove(pathToVgName.apply(s)));
    }

    @Override
    public Iterator<String> getGraphNames() {
        return mDelegate.getGraphNames();
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        return mDelegate.getVirtualGraphInfos();
    }

    @Override
    public ExtendedVirtualGraph getGraph(IRI theIRI) {
        return mDelegate.getGraph(theIRI);
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(IRI theIRI) {
        return mDelegate.getVirtualGraphInfo(theIRI);
    }

    @Override
    public Properties getOptions(IRI theIRI) {
        return mDelegate.getOptions(theIRI);
    }

    @Override
    public String getMappingsString(IRI theIRI, Namespaces theNamespaces) {
        return mDelegate.getMappingsString(theIRI, theNamespaces);
    }

    @Override
    public Set<Statement> getMappings(IRI theIRI) {
        return mDelegate.getMappings(theIRI);
    }

    @Override
    public StatementSource getStatementSource(IRI theIRI, MappingDictionary theDictionary) {
        return mDelegate.getStatementSource(theIRI, theDictionary);
    }

    @Override
    public boolean remove(String theName) {
        try {
            mCuratorFramework.delete().forPath("/drasator/cluster/4.3/virtual_graphs/" + theName);

            // The result is read from the local delegate, which changes only when the watch
            // handles the deletion, not here.
            return getGraph(VirtualGraph.term(theName)) != null;
        }
        catch (Exception e) {
            // DrasatorException passes through unchanged; any other failure is wrapped in one.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void add(String theName,
                    String theDatabase,
                    String theProps,
                    String theMappings,
                    boolean theOverwrite) throws DrasatorException {
        // The duplicate check uses the local copy; throwing before the try lets the
        // IllegalArgumentException reach the caller unwrapped.
        if (!theOverwrite && mDelegate.getGraph(VirtualGraph.term(theName)) != null) {
            throw new IllegalArgumentException("There is a virtual graph for " + theName);
        }

        try {
            // this does put if the node exists, create the node otherwise
            try {
                // With overwrite set, setData replaces an existing node. If none exists, ZooKeeper
                // throws NoNodeException, which is caught so control falls through to create.
                if (theOverwrite) {
                    mCuratorFramework.setData()
                                     .forPath("/drasator/cluster/4.3/virtual_graphs/" + theName,
                                              serialize(new Vg(theDatabase, theProps, theMappings)));

                    return;
                }
            }
            catch (KeeperException.NoNodeException noExistsEx) {
                LOGGER.debug("The node {} doesn't exist", "/drasator/cluster/4.3/virtual_graphs/" + theName);
            }

            // Without overwrite, a node already present in ZooKeeper but not yet known locally
            // makes create fail, and that failure is wrapped below.
            mCuratorFramework.create()
                             .creatingParentContainersIfNeeded()
                             .withMode(CreateMode.PERSISTENT)
                             .forPath("/drasator/cluster/4.3/virtual_graphs/" + theName,
                                      serialize(new Vg(theDatabase, theProps, theMappings)));
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public String getStoredMappingsString(String theName) throws IndexException {
        return mDelegate.getStoredMappingsString(theName);
    }

    @Override
    public boolean contains(IRI theURI) {
        return mDelegate.contains(theURI);
    }

    @Override
    public int size() {
        return mDelegate.size();
    }

    public void close() {
        if (mZkVgRegistry != null) {
            try {
                mZkVgRegistry.close();
            }
            catch (IOException e) {
                // A failure to close the watch is only logged, so the client and delegate are
                // still closed.
                LOGGER.info("Failed to close ZK registry cache", e);
            }
        }

        // The watch is closed first because it runs on this client.
        mCuratorFramework.close();
        mDelegate.close();
    }

    public void syncCache() throws Exception {
        LOGGER.info("Synchronizing the virtual graph registry from Zookeeper");

        // Hands the stored nodes under the registry path to the same handler as the watch,
        // bringing the delegate up to date with ZooKeeper.
        ZKUtils.visitKids(mCuratorFramework, "/drasator/cluster/4.3/virtual_graphs", mAddedHandler);
    }

    private static byte[] serialize(Vg theVg) {
        byte[] dbBytes = theVg.mDb.getBytes(Charsets.UTF_8);
        byte[] propsBytes = theVg.mProps.getBytes(Charsets.UTF_8);
        byte[] mappingBytes = theVg.mMappings.getBytes(Charsets.UTF_8);

        // Only the first two fields carry a 4-byte length, and the mappings fill the rest. For db
        // ab, props k=v and mappings xyz, the size is 4+2+4+3+3 = 16 bytes.
        int len = 4 + dbBytes.length + (4 + propsBytes.length) + mappingBytes.length;

        ByteBuffer serialized = ByteBuffer.allocate(len);

        // ByteBuffer writes ints big-endian by default, and deserialize reads them the same way.
        serialized.putInt(dbBytes.length);
        serialized.put(dbBytes);

        serialized.putInt(propsBytes.length);
        serialized.put(propsBytes);

        serialized.put(mappingBytes);

        return serialized.array();
    }

    private static Vg deserialize(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        int dbLen = bb.getInt();
        byte[] dbBytes = new byte[dbLen];
        bb.get(dbBytes);

        int propsLen = bb.getInt();
        byte[] propsBytes = new byte[propsLen];
        bb.get(propsBytes);

        // Mappings have no length prefix, so every byte after the options is taken as the mappings
        // string.
        int mappingsLen = bb.remaining();
        byte[] mappingsBytes = new byte[mappingsLen];
        bb.get(mappingsBytes);

        return new Vg(new String(dbBytes, Charsets.UTF_8),
                      new String(propsBytes, Charsets.UTF_8),
                      new String(mappingsBytes, Charsets.UTF_8));
    }

    /**
     * Holds the three strings stored in one node's data.
     */
    private static class Vg {

        final String mDb;
        final String mProps;
        final String mMappings;

        private Vg(String db, String props, String mappings) {
            mMappings = mappings;
            mProps = props;
            mDb = db;
        }
    }
}
