/*
 * Supplies the SyncChooser policies RANDOM, AVOID_COORDINATOR and ROUND_ROBIN as singleton enum
 * constants, plus fromString to pick one by name. Each chooser reads Cluster.allMembers() on every
 * call and falls back to the current coordinator when it finds no active member. RANDOM and
 * ROUND_ROBIN return null for an empty cluster. ROUND_ROBIN keeps one position counter that every
 * caller of the singleton shares.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncStrategies {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncStrategies.class);

    private enum FixedChoosers implements SyncStrategy.SyncChooser {
        RANDOM {
            @Override
            public void resetPosition(int toValue) {
                throw new UnsupportedOperationException("Not implemented");
            }

            @Override
            public ClusterMember chooseNode(final Cluster theCluster) throws DrasatorException {
                //just choose a random node from the available list
                //we randomly choose, looking for a node that is active,
                //if a few checks don't work, we try a few times before
                //defaulting to the coordinator
                int aTries = 0;
                // Makes up to three picks and re-reads the member set each time. The sleeps of 1,
                // 2 and 3 seconds mean the coordinator fallback comes after about 6 seconds, and a
                // pick may repeat an inactive node.
                while (aTries < 3) {
                    final List<ClusterMember> aParticipants = new ArrayList<>(theCluster.allMembers());
                    if (aParticipants.isEmpty()) {
                        return null;
                    }
                    // Math.random() lies in [0, 1), so the truncated product is an index from 0 to
                    // size - 1.
                    final int aSelection = (int) (Math.random() * aParticipants.size());
                    final ClusterMember aSelected = aParticipants.get(aSelection);
                    if (aSelected.isActive()) {
                        return aSelected;
                    } else {
                        aTries++;
                        //back off a little longer after each failed try
                        Uninterruptibles.sleepUninterruptibly(aTries, TimeUnit.SECONDS);
                    }
                }
                //too many tries, just default to the coordinator.
                return theCluster.getCurrentCoordinator();
            }


        },
        AVOID_COORDINATOR {
            @Override
            public void resetPosition(int toValue) {
                throw new UnsupportedOperationException("Not implemented");
            }

            @Override
            public ClusterMember chooseNode(final Cluster theCluster) throws DrasatorException {
                // Shuffling, then taking the first active member, gives a uniformly random active
                // non-coordinator, with no sleeping. If no non-coordinator member exists, the
                // coordinator is returned.
                final List<ClusterMember> aParticipants = theCluster.allMembers().stream().filter(n -> !n.isCoordinator()).collect(Collectors.toList());
                Collections.shuffle(aParticipants);
                for (ClusterMember aCm : aParticipants) {
                    if (aCm.isActive()) {
                        return aCm;
                    }
                }
                //we defaulted to _not_ the coordinator, but were unable to find
                //an active member, so default to coordinator
                return theCluster.getCurrentCoordinator();
            }
        },
        ROUND_ROBIN {
            // Shared by all callers, and advanced once per chooseNode call even when inactive
            // members are skipped.
            private final AtomicInteger position = new AtomicInteger(0);

            @Override
            @VisibleForTesting
            public void resetPosition(int toValue) {
                position.set(toValue);
            }

            @Override
            public ClusterMember chooseNode(Cluster theCluster) throws DrasatorException {
                final Set<ClusterMember> members = theCluster.allMembers();
                if (members.isEmpty()) {
                    return null;
                }

                final ClusterMember[] allMembers = new ClusterMember[members.size()];
                members.toArray(allMembers);
                // Sorting by id gives each call the same order whatever the set's iteration order.
                Arrays.sort(allMembers, Comparator.comparing(ClusterMember::getId));
                // floorMod keeps the index in range even after the counter overflows to negative
                // values; for example, counter 7 with 3 members starts at index 1.
                int p = Math.floorMod(position.getAndIncrement(), allMembers.length);
                int tries = 0;
                // Visits each member at most once, wrapping around. The sleeps grow with each
                // inactive member, so 3 inactive members mean 1+2+3 = 6 seconds before the
                // coordinator is returned.
                for (int i = 0; i < allMembers.length; i++) {
                    final ClusterMember next = allMembers[p];
                    if (next.isActive()) {
                        return next;
                    } else {
                        tries++;
                        Uninterruptibles.sleepUninterruptibly(tries, TimeUnit.SECONDS);
                        p = (p + 1) % allMembers.length;
                    }
                }
                return theCluster.getCurrentCoordinator();
            }
        }
    }

    public static SyncStrategy.SyncChooser random() {
        return FixedChoosers.RANDOM;
    }

    public static SyncStrategy.SyncChooser avoidCoordinator() {
        return FixedChoosers.AVOID_COORDINATOR;
    }

    public static SyncStrategy.SyncChooser roundRobin() {
        return FixedChoosers.ROUND_ROBIN;
    }

    public static SyncStrategy.SyncChooser fromString(String theName) {
        // A null or blank name selects ROUND_ROBIN. Other names are trimmed and upper-cased before
        // lookup, and an unknown one logs a warning and returns RANDOM.
        if (theName == null || theName.trim().equals("")) {
            return roundRobin();
        }
        theName = theName.trim().toUpperCase();
        try {
            FixedChoosers aChooser = FixedChoosers.valueOf(theName);
            LOGGER.info("Using the sync policy {}", theName);
            return aChooser;
        }
        catch (IllegalArgumentException aEx) {
            LOGGER.warn("The policy {} is not valid, using the default {}", theName, FixedChoosers.AVOID_COORDINATOR.toString());
            return random();
        }

    }
}
