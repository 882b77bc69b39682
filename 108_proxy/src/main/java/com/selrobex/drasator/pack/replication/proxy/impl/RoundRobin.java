/*
 * Hands out participants in turn from a list copied at construction, so later changes to the
 * source iterable are not seen.
 */
package com.selrobex.drasator.pack.replication.proxy.impl;

import com.selrobex.drasator.pack.replication.proxy.BalancingStrategy;
import com.selrobex.drasator.pack.replication.proxy.Participant;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class RoundRobin implements BalancingStrategy {

  private final AtomicInteger mCurrent = new AtomicInteger(0);
  private final List<Participant> mParticipants;

  public RoundRobin(Iterable<Participant> theParticipants) {
    mParticipants = Lists.newArrayList(theParticipants);
  }

  @Override
  public Participant next() {
    int aCurrent;
    // The lock makes the increment and wrap-around one step, so the index stays within the list;
    // with three participants, a counter value of 3 becomes 0.
    synchronized (mCurrent) {
      aCurrent = mCurrent.getAndIncrement();
      if (aCurrent >= mParticipants.size()) {
        aCurrent = 0;
        mCurrent.set(0);
      }
    }
    return mParticipants.get(aCurrent);
  }
}
