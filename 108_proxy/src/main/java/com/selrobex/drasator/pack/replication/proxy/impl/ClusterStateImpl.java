/*
 * Reads cluster membership from ZooKeeper through Curator, where each child of the members path
 * names one node as host:port-sequence. getCoordinator polls that path and picks the child with
 * the lowest sequence. getParticipants turns every child into a Participant. Both parse ids
 * through getParticipant. Only the Curator client is held, so each call reads ZooKeeper afresh.
 */
package com.selrobex.drasator.pack.replication.proxy.impl;

import com.selrobex.drasator.pack.replication.proxy.ClusterState;
import com.selrobex.drasator.pack.replication.proxy.Participant;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterStateImpl implements ClusterState {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClusterStateImpl.class);

  // the nodes' cluster memberships (ZkCluster): children "host:port-<sequence>", the lowest sequence the coordinator's
  public static final String PARTICIPANTS_PATH          = "/drasator/cluster/4.3/members";
  public static final String CURRENT_COORDINATOR        = "/current_coordinator";
  /**
   * One second in milliseconds; with a 100 ms pause after each attempt, getCoordinator tries about
   * ten times before giving up.
   */
  private static final long TIMEOUT                      = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

  private final CuratorFramework mCuratorFramework;

  public ClusterStateImpl(CuratorFramework theCuratorFramework) {
    mCuratorFramework = theCuratorFramework;
  }

  @Override
  public Participant getCoordinator() {
    Stopwatch aStopwatch = Stopwatch.createStarted();
    while (aStopwatch.elapsed(TimeUnit.MILLISECONDS) < TIMEOUT) {
      // Errors and an empty member list are both retried. The finally pause also runs on continue,
      // so no attempt spins without waiting.
      try {
        List<String> theCoordinators = mCuratorFramework.getChildren().forPath(PARTICIPANTS_PATH);
        // No member yet is retried until the timeout.
        if (theCoordinators.isEmpty()) {
          continue;
        }

        // The sequence after the last '-' is compared as a number, so host names do not affect the
        // order: of "node1:5820-0000000003" and "node2:5820-0000000001" the second wins.
        String aCoordinator = Collections.min(theCoordinators, Comparator.comparingLong(theId -> Long.parseLong(theId.substring(theId.lastIndexOf('-') + 1))));
        return getParticipant(aCoordinator);
      }
      catch (Exception e) {
        LOGGER.error("error while getting coordinator", e);
      }
      finally {
        Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
      }
    }

    // Reached only when no attempt returned a coordinator within the timeout.
    throw new RuntimeException("No coordinator was found!");
  }

  @Override
  public List<Participant> getParticipants() {
    List<Participant> result = Lists.newArrayList();

    try {
      for (String aParticipantId : mCuratorFramework.getChildren().forPath(PARTICIPANTS_PATH)) {
        result.add(getParticipant(aParticipantId));
      }
    } catch (Exception e) {
      // Any ZooKeeper or parse failure is rethrown unchecked, so callers never get a partial list.
      Throwables.propagate(e);
    }

    return result;
  }

  // participant ids have the form host:port-sequence
  private Participant getParticipant(String theParticipantId) {
    // For example, "node1:5820-0000000003" gives host "node1" and port 5820. An id without ":" or with a
    // non-numeric port fails here and is rethrown as IllegalArgumentException.
    String[] aTokenizedId = theParticipantId.substring(0, theParticipantId.lastIndexOf('-')).split(":");
    try {
      return new Participant(aTokenizedId[0], Integer.parseInt(aTokenizedId[1]));
    }
    catch (Exception e) {
      throw new IllegalArgumentException("There was a problem creating the participant for id " + theParticipantId, e);
    }
  }
}
