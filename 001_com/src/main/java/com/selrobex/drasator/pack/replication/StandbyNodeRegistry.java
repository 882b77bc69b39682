/*
 * Keeps a ZooKeeper-backed registry of standby node names under one fixed standby path, and caps
 * the number of distinct names at a licensed limit. The constructor makes sure that path exists.
 * addMember writes a sequential child named memberId plus the delimiter plus ZooKeeper's counter,
 * checks the whole child list, and deletes its own child if a check fails. removeMember and
 * getMembers read the same children and strip the suffix back to the name. The member methods are
 * synchronized on the instance, and close() closes the Curator client passed in.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.metadata.InfoProperty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandbyNodeRegistry implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandbyNodeRegistry.class);

    private static InfoProperty<Long> STANDBY_NODE_LIMIT = DrasatorLicense.property("pack.standby.max", Long.class);

    private DrasatorLicense mDrasatorLicense;

    private CuratorFramework mCuratorFramework;

    /**
     * Separator between the name and the sequence suffix; every parse uses its last occurrence, so
     * a name that itself contains the separator still splits at the counter.
     */
    final static String mDelim = "_XXX_";

    public StandbyNodeRegistry(final CuratorFramework theCuratorFramework, DrasatorLicense theLicense) throws Exception {
        mDrasatorLicense = theLicense;
        mCuratorFramework = theCuratorFramework;
        // Creates the persistent standby parent, and any missing ancestors as container nodes,
        // only when it does not already exist.
        if (mCuratorFramework.checkExists().forPath("/drasator/cluster/4.3/standby") == null) {
            mCuratorFramework.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath("/drasator/cluster/4.3/standby");
        }
    }

    public synchronized void addMember(final String memberId) throws Exception {
        //first, create a sequential entry
        String aPotentialMemberPath = null;
        try {
            // Sequential mode makes ZooKeeper append an increasing counter, e.g.
            // node1_XXX_0000000007, which orders this entry against every other one.
            aPotentialMemberPath = mCuratorFramework.create().withMode(CreateMode.PERSISTENT_SEQUENTIAL)
                                                    .forPath("/drasator/cluster/4.3/standby/" + memberId + mDelim);
            int ndx = aPotentialMemberPath.lastIndexOf(mDelim);
            final String longStr = aPotentialMemberPath.substring(ndx + mDelim.length());
            final long aPotentialId = Long.parseLong(longStr);
            final List<String> aPotentialMembers = mCuratorFramework.getChildren().forPath("/drasator/cluster/4.3/standby");
            // Numeric sort on the suffix puts the entries in creation order whatever their names.
            aPotentialMembers.sort((o1, o2) -> {
                long id1 = Long.parseLong(o1.substring(o1.lastIndexOf(mDelim) + mDelim.length()));
                long id2 = Long.parseLong(o2.substring(o2.lastIndexOf(mDelim) + mDelim.length()));
                return Long.compare(id1, id2);
            });
            final long maxStandbys = mDrasatorLicense.getData(STANDBY_NODE_LIMIT);
            //this removes duplicates and enforces the licensed number of standby nodes
            Set<String> actualMembers = new HashSet<String>();
            // i counts distinct names; HashSet.add returns false for a repeated name, which is not
            // counted again. With a limit of 2 and children a, b, c, i reaches 3 at c and the
            // license exception is thrown, whichever of the three is the new entry.
            int i = 0;
            for (String member : aPotentialMembers) {
                String aName = member.substring(0, member.lastIndexOf(mDelim));
                // Only an older entry with the same name rejects the call, so of two concurrent
                // adds for one name the later one fails.
                if (aName.equals(memberId)) {
                    long id = Long.parseLong(member.substring(member.lastIndexOf(mDelim) + mDelim.length()));
                    if (id < aPotentialId) {
                        throw new IllegalArgumentException(String.format("The standby node %s is already registered", memberId));
                    }
                }
                if (actualMembers.add(aName)) {
                    i++;
                }
                if (i > maxStandbys) {
                    throw new DrasatorLicenseException(String.format("The standby node license limit of %d has been reached", maxStandbys));
                }
            }
        } catch (Exception aEx) {
            // Any failure, including the duplicate and license checks, deletes the entry this call
            // created. If that delete fails, the error is logged and attached as suppressed to the
            // original exception, which is then rethrown.
            if (aPotentialMemberPath != null) {
                try {
                    mCuratorFramework.delete().forPath(aPotentialMemberPath);
                } catch (Exception aRemoveEx) {
                    LOGGER.error("Failed to remove the standby node entry {}", aPotentialMemberPath, aRemoveEx);
                    aEx.addSuppressed(aRemoveEx);
                }
            }
            throw aEx;
        }
    }

    /**
     * Deletes every entry recorded for memberId, including duplicates. Throws
     * IllegalArgumentException if none matched. ZooKeeper errors are wrapped in DrasatorException.
     */
    public synchronized void removeMember(final String memberId) {
        //we remove record of every standby node that matches this name
        boolean found = false;
        try {
            final List<String> aMembers = mCuratorFramework.getChildren().forPath("/drasator/cluster/4.3/standby");
            for (String m : aMembers) {
                // Matching on the name plus the separator keeps node1 from also removing node10's
                // entries.
                if (m.startsWith(memberId + mDelim)) {
                    found = true;
                    mCuratorFramework.delete().forPath("/drasator/cluster/4.3/standby/" + m);
                }
            }
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
        if (!found) {
            throw new IllegalArgumentException("not found");
        }
    }

    public synchronized Set<String> getMembers() {
        try {
            // The HashSet collapses duplicate registrations of one name into a single entry.
            final List<String> aMembers = mCuratorFramework.getChildren().forPath("/drasator/cluster/4.3/standby")
                                                           .stream().map(s -> s.substring(0, s.lastIndexOf(mDelim))).collect(Collectors.toList());
            return new HashSet<String>(aMembers);
        } catch (Exception aEx) {
            throw new DrasatorException(aEx);
        }
    }

    @Override
    public void close() {
        // Closes the Curator client given to the constructor, so no other code should still need
        // that client afterwards.
        mCuratorFramework.close();
    }
}
