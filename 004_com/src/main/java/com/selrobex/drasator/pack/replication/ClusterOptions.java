package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.impl.TxAction;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

/**
 * Cluster related options
 */
public final class ClusterOptions {



    /**
     * Holder of constants only, and it is never instantiated.
     */
    private ClusterOptions() {
        throw new AssertionError();
    }

    /**
     * Shared durations: long is 1 hour, mid 30 minutes, short 10 minutes, and the default is 30
     * minutes.
     */
    public static final Duration TX_LONG_TIMEOUT = new Duration(1, TimeUnit.HOURS);
    public static final Duration TX_MID_TIMEOUT = new Duration(30, TimeUnit.MINUTES);
    public static final Duration TX_SHORT_TIMEOUT = new Duration(10, TimeUnit.MINUTES);
    public static final Duration DEFAULT_TIMEOUT = new Duration(30, TimeUnit.MINUTES);

    /**
     * Defaults to true.
     */
    public static final Option<Boolean> FALLBACK_TO_FULL_SYNC = Option.create("pack.fallback.fullsync", true);

    /**
     * Default per-action timeouts: begin and commit 10 minutes, prepare and replicate 1 hour,
     * rollback 30 minutes. The value is one immutable map, so setting this option replaces every
     * entry at once.
     */
    public static final Option<ImmutableMap<TxAction, Duration>> TX_TIMEOUTS = Option.create("tx_timeouts",
                                                                                            ImmutableMap.<TxAction, Duration>builder()
                                                                                                    .put(TxAction.BEGIN, TX_SHORT_TIMEOUT)
                                                                                                    .put(TxAction.PREPARE, TX_LONG_TIMEOUT)
                                                                                                    .put(TxAction.COMMIT, TX_SHORT_TIMEOUT)
                                                                                                    .put(TxAction.REPLICATE, TX_LONG_TIMEOUT)
                                                                                                    .put(TxAction.ROLLBACK, TX_MID_TIMEOUT).build());

    /**
     * Default lock timeouts: join and write 30 minutes, admin 10 minutes. As with tx timeouts,
     * overriding replaces the whole map.
     */
    public static final Option<ImmutableMap<LockType, Duration>> LOCK_TIMEOUTS = Option.create("locks_timeouts",
                                                                                              ImmutableMap.<LockType, Duration>builder()
                                                                                                      .put(LockType.JOIN, DEFAULT_TIMEOUT)
                                                                                                      .put(LockType.WRITE, DEFAULT_TIMEOUT)
                                                                                                      .put(LockType.ADMIN, TX_SHORT_TIMEOUT)
                                                                                                      .build());

    /**
     * Defaults to 3.
     */
    public static final Option<Integer> PREPARE_TIMEOUT_COEFFICIENT = Option.create("pack.coefficient.timeouts.tx.prepare", 3);

    /**
     * How long the local zookeeper session lasts before it is expired.
     */
    public static final Option<Duration> SESSION_TIMEOUT = Option.create("pack.session.timeout",
                                                                         new Duration(Integer.getInteger("curator-default-session-timeout",
                                                                                                         60000)));

    /**
     * Curator retry count during Zookeeper connections.
     */
    public static final Option<Integer> CURATOR_RETRY_COUNT = Option.create("pack.curator.retry.count", 3);

    /**
     * How long to wait before retrying curator connection.
     */
    public static final Option<Duration> CURATOR_RETRY_DELAY = Option.create("pack.curator.retry.delay",
                                                                             new Duration(5, TimeUnit.SECONDS));

    /**
     * How long to wait for the zookeeper connections to happen.
     */
    public static final Option<Duration> CONNECTION_TIMEOUT = Option.create("pack.connection.timeout",
                                                                            new Duration(Integer.getInteger("curator-default-connection-timeout",
                                                                                                            15000)));

    /**
     * Credentials to use for authentication with Zookeeper.
     */
    public static final Option<String> ZOOKEEPER_AUTH_STRING = Option.create("pack.zookeeper.auth", "admin:admin");

    /**
     * Number of retries for a http client to talk to a remote.
     */
    public static final Option<Integer> RETRY_COUNT = Option.create("pack.retry.count", 3);

    /**
     * How long to wait before retrying a request.
     */
    public static final Option<Duration> RETRY_DELAY = Option.create("pack.retry.delay", new Duration(10, TimeUnit.SECONDS));

    /**
     * Number of times to retry when synchronizing.
     */
    public static final Option<Integer> JOIN_RETRY_COUNT = Option.create("pack.join.retry.count", 3);

    /**
     * If a healthy node's tx log is not within {@code pack.join.lock.threshold.start} * segment size then, instead of
     * requesting individual txs, the node will obtain a write lock on the database and then request individual txs.
     */
    public static final Option<Integer> JOIN_LOCK_THRESHOLD_START = Option.create("pack.join.lock.threshold.start", 1);

    /**
     * If a healthy node's tx log is not within {@code pack.join.lock.threshold.end} * segment size then, instead of
     * requesting individual txs, the healthy node's tx log will be used in a full sync.
     */
    public static final Option<Integer> JOIN_LOCK_THRESHOLD_END = Option.create("pack.join.lock.threshold.end", 10);

    /**
     * The join strategy that should be used by default if a member joins a cluster without the strategy being
     * passed in explicitly.
     */
    public static final Option<String> JOIN_STRATEGY_NAME = Option.create("pack.join.strategy", "UNDER_LOCK_AFTER_N");

    /**
     * Returns a new, empty Options, and none of the options above are set in it.
     */
    public static Options defaults() {
        return Options.create();
    }
}
