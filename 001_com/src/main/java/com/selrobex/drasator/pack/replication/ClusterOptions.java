/*
 * Option keys and their defaults for the pack, held as constants in a class that cannot be
 * instantiated. Callers read a value by passing a key to an Options instance, as
 * InactiveClusterMember does with JOIN_STRATEGY_NAME. Several defaults are built from the shared
 * Duration constants declared first, and two timeouts take their default number from JVM system
 * properties.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.pack.replication.impl.TxAction;
import com.selrobex.drasator.pack.replication.util.LockType;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

import org.apache.curator.utils.DefaultZookeeperFactory;
import org.apache.curator.utils.ZookeeperFactory;

/**
 * Defines options that are exposed by the pack.
 */
public final class ClusterOptions {

    /**
     * Throwing here, not just keeping the constructor private, also stops instantiation through
     * reflection.
     */
    private ClusterOptions() {
        throw new AssertionError();
    }

    /**
     * Shared durations reused as defaults in the timeout maps below: one hour, 30 minutes and 10
     * minutes.
     */
    public static final Duration TX_LONG_TIMEOUT = new Duration(1, TimeUnit.HOURS);
    public static final Duration TX_MID_TIMEOUT = new Duration(30, TimeUnit.MINUTES);
    public static final Duration TX_SHORT_TIMEOUT = new Duration(10, TimeUnit.MINUTES);
    /**
     * Same length as TX_MID_TIMEOUT, but it is its own constant and is used only for lock
     * timeouts.
     */
    public static final Duration DEFAULT_TIMEOUT = new Duration(30, TimeUnit.MINUTES);

    public static final Option<Boolean> FALLBACK_TO_FULL_SYNC = Option.create("pack.fallback.fullsync", true);
    /**
     * Default per-action transaction timeouts: BEGIN and COMMIT get 10 minutes, ROLLBACK 30
     * minutes, and PREPARE and REPLICATE one hour, since both can carry the most work.
     */
    public static final Option<ImmutableMap<TxAction, Duration>> TX_TIMEOUTS = Option.create("tx_timeouts", ImmutableMap.<TxAction, Duration>builder()
                                                                                                                 .put(TxAction.BEGIN, TX_SHORT_TIMEOUT)
                                                                                                                 .put(TxAction.PREPARE, TX_LONG_TIMEOUT)
                                                                                                                 .put(TxAction.COMMIT, TX_SHORT_TIMEOUT)
                                                                                                                 .put(TxAction.REPLICATE, TX_LONG_TIMEOUT)
                                                                                                                 .put(TxAction.ROLLBACK, TX_MID_TIMEOUT)
                                                                                                                 .build());
    /**
     * Default lock timeouts: JOIN and WRITE wait 30 minutes, and ADMIN waits 10 minutes.
     */
    public static final Option<ImmutableMap<LockType, Duration>> LOCK_TIMEOUTS = Option.create("locks_timeouts", ImmutableMap.<LockType, Duration>builder()
                                                                                                                      .put(LockType.JOIN, DEFAULT_TIMEOUT)
                                                                                                                      .put(LockType.WRITE, DEFAULT_TIMEOUT)
                                                                                                                      .put(LockType.ADMIN, TX_SHORT_TIMEOUT)
                                                                                                                      .build());
    public static final Option<Integer> PREPARE_TIMEOUT_COEFFICIENT = Option.create("pack.coefficient.timeouts.tx.prepare", 3);

    /**
     * Integer.getInteger reads the system property once, when the class initializes, and falls
     * back to 60_000 if the property is absent or not an integer. Changing the property later has
     * no effect, and the unit comes from Duration's one-argument constructor.
     */
    public static final Option<Duration> SESSION_TIMEOUT = Option.create("pack.session.timeout", new Duration(Integer.getInteger("curator-default-session-timeout", 60_000)));

    public static final Option<Integer> CURATOR_RETRY_COUNT = Option.create("pack.curator.retry.count", 3);

    public static final Option<Duration> CURATOR_RETRY_DELAY = Option.create("pack.curator.retry.delay", new Duration(5, TimeUnit.SECONDS));

    /**
     * A single DefaultZookeeperFactory instance is the default, so every Options that falls back
     * to this key shares that one object.
     */
    public static final Option<ZookeeperFactory> ZOOKEEPER_FACTORY = Option.create("pack.curator.zookeeperFactory", new DefaultZookeeperFactory());

    /**
     * These node join retries use their own keys, separate from JOIN_RETRY_COUNT and from the
     * generic RETRY_COUNT and RETRY_DELAY below, although each count defaults to 3.
     */
    public static final Option<Integer> NODE_JOIN_RETRY_COUNT = Option.create("pack.node.join.retry.count", 3);

    public static final Option<Duration> NODE_JOIN_RETRY_DELAY = Option.create("pack.node.join.retry.delay", new Duration(5, TimeUnit.SECONDS));

    /**
     * Read like SESSION_TIMEOUT: the property is read once at class initialization, with 15_000
     * used when it is absent or not an integer.
     */
    public static final Option<Duration> CONNECTION_TIMEOUT = Option.create("pack.connection.timeout", new Duration(Integer.getInteger("curator-default-connection-timeout", 15_000)));

    /**
     * The ZooKeeper ensemble's connection string (host:port,...); no default.
     */
    public static final Option<String> ZOOKEEPER_CONN_STRING = Option.create("pack.zookeeper.address", "");

    public static final Option<String> ZOOKEEPER_AUTH_STRING = Option.create("pack.zookeeper.auth", "admin:admin");

    public static final Option<Integer> RETRY_COUNT = Option.create("pack.retry.count", 3);

    public static final Option<Duration> RETRY_DELAY = Option.create("pack.retry.delay", new Duration(10, TimeUnit.SECONDS));

    public static final Option<Integer> JOIN_RETRY_COUNT = Option.create("pack.join.retry.count", 3);

    public static final Option<Duration> STANDBY_NODE_SYNC_INTERVAL = Option.create("pack.standby.node.sync.interval", new Duration(5, TimeUnit.MINUTES));

    public static final Option<Integer> JOIN_LOCK_THRESHOLD_START = Option.create("pack.join.lock.threshold.start", 1);

    public static final Option<Integer> JOIN_LOCK_THRESHOLD_END = Option.create("pack.join.lock.threshold.end", 10);

    /**
     * InactiveClusterMember.setNodeType reads this key and installs the value as the current
     * strategy name when it promotes a standby node to a full node.
     */
    public static final Option<String> JOIN_STRATEGY_NAME = Option.create("pack.join.strategy", "UNDER_LOCK_AFTER_N");

    public static final Option<Boolean> STANDBY = Option.create("pack.standby", false);

    public static final Option<String> SYNC_STRATEGY_NAME = Option.create("pack.sync.strategy", "ROUND_ROBIN");

    public static final Option<Boolean> SHUTDOWN_ON_EVICTION = Option.create("pack.rejoin.shutdown", false);

    public static final Option<String> BACKUP_REPLICATION_SCHEME = Option.create("pack.backups.replicated.scheme", "file");

    /**
     * This and PEER_KEYTAB are the only options here created with a null default, so code reading
     * them must allow for a missing value.
     */
    public static final Option<String> KRB5_CLUSTER_PEER_PRINCIPAL = Option.create("pack.krb5.principal", null);

    public static final Option<String> PEER_KEYTAB = Option.create("pack.krb5.keytab", null);

    public static final Option<Boolean> CURATOR_ZK_34 = Option.create("pack.zookeeper.34", true);


    public static final Option<String> DIAGNOSTICS_ALLOW_IP = Option.create("pack.diagnostics.allowIP", "/127.0.0.1");

    /**
     * @return a new set of options
     */
    public static Options defaults() {
        // Returns Options.create() and sets none of the keys above itself.
        return Options.create();
    }
}
