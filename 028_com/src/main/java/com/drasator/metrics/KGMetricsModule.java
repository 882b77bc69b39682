/*
 * Publishes per-database and instance-wide metrics into the kernel's metric registry. The Guice
 * module binds a kernel module that, on install, builds its measurers and registers itself as a
 * kernel event listener. A Startup event schedules a Quartz cron job. The job runs update() as a
 * superuser, which opens a connection to each database and runs every periodic database measurer,
 * then runs the injected instance measurers. QueryEnd events go through a filter, then a converter
 * that ensures a QueryEvent, then the reach measurer, which keeps a one-hour sliding histogram.
 * DropDatabase removes the database's metrics, and Shutdown deletes the job and stops further
 * database updates.
 */
package com.drasator.metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Option;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelModule;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.multibindings.Multibinder;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module is to produce metrics summarizing the contents a database.
 *
 * This module is controlled by {@link #KGA_ENABLED} (enabled by default).
 *
 * @see KGMetricsOptions
 * @see KGMetricsOptions#UPDATE_SCHEDULE
 * @see KGMetricsOptions#USE_REASONING
 * @see KGMetricsOptions#UPDATE_ON_CREATE
 */
public final class KGMetricsModule extends AbstractModule implements DrasatorModule {

    /**
     * Defaults to true. It is read in isEnabled and again at the start of every handleEvent call,
     * so turning it off also silences events.
     */
    public static final Option<Boolean> KGA_ENABLED = Option.create("kga.enabled", true);

    private static final Logger LOGGER = LoggerFactory.getLogger("com.selrobex.drasator.metrics.KGMetricsModule");

    @Override
    public boolean isEnabled(DrasatorConfiguration theConfiguration) {
        return theConfiguration.get(KGA_ENABLED);
    }

    @Override
    protected void configure() {
        // Adds the kernel module to the KernelModule multibinding so the kernel installs it
        // alongside other modules.
        Multibinder.newSetBinder(binder(), KernelModule.class).addBinding().to(KGMetricsKernelModule.class);
        // the measurers other modules add (virtual graphs); empty without them
        Multibinder.newSetBinder(binder(), PeriodicInstanceMeasurer.class);
    }

    /**
     * This module installs a scheduled job {@link UpdateMetricsJob} to compute the metrics and also
     * computes them when it is notified about new databases creation.
     * @see KernelEventType#Startup
     * @see KernelEventType#CreateDatabase
     * @see #update()
     * @see #update(String)
     *
     */
    private static final class KGMetricsKernelModule implements KernelModule,  KernelEventListener {

        /**
         * Receives the job built in scheduleUpdates. The job is deleted through it on Shutdown.
         */
        private final Scheduler mScheduler;

        /**
         * Injected multibound set, run after all databases on each full update.
         */
        Set<PeriodicInstanceMeasurer> mInstanceMeasurers;

        /**
         * One fixed identity, so the job can be deleted on Shutdown without keeping the JobDetail.
         */
        private static final JobKey KEY = new JobKey("kg:update", "metrics");

        /**
         * Null until install runs. Every other method dereferences it, so install must come before
         * any event or update.
         */
        private Kernel mKernel;

        /**
         * Measurers that need to be notified of the event, the update.
         * @see KernelEventListener#handleEvent(KernelEvent)
         */
        private final Set<Measurer> mMeasurers = new HashSet<>();

        /** Have we shutdown yet? */
        private boolean mShutdown = false;

        /**
         * Guice can call the private constructor because it is annotated for injection. The
         * scheduler and measurer set come from bindings elsewhere.
         */
        @Inject
        private KGMetricsKernelModule(final Scheduler theScheduler, final Set<PeriodicInstanceMeasurer> theInstanceMeasurers) {
            mScheduler = theScheduler;
            mInstanceMeasurers = theInstanceMeasurers;
        }

        @Override
        public void install(final Kernel theKernel) throws DrasatorException {

            // Stored first because the job data and every later update read the kernel from this
            // field.
            mKernel = theKernel;

            // Query-end chain. The filter passes only QueryEnd events, the converter makes sure
            // the value is a QueryEvent, and ReachMeasurer records the result.
            mMeasurers.add(new FilteredEventMeasurer(theKernelEvent -> theKernelEvent.getType() == KernelEventType.QueryEnd, new QueryEventMeasurer(theKernel, new ReachMeasurer(theKernel))));

            // These periodic measurers run on each update. The set is a HashSet, so their run
            // order is not fixed.
            mMeasurers.add(new ConnectedNodes(mKernel.getConfiguration()));
            mMeasurers.add(new ConnectedEntities(mKernel.getConfiguration()));
            mMeasurers.add(new TakeMeasurer());

            // Registered last, so events arrive only after all measurers are in the set.
            theKernel.registerListener(this);
        }

        /**
         * Add the quartz job so the updates can be scheduled.
         * @see #mKernel
         * @see UpdateMetricsJob
         */
        private void scheduleUpdates() {

            // The cron expression is read from configuration each time this method runs.
            final DrasatorConfiguration aConfig = mKernel.getConfiguration();

            // schedule the update job under KEY to be able to unschedule during shutdown
            final JobDetail aJob =  JobBuilder.newJob(UpdateMetricsJob.class)
                                              .withIdentity(KEY)
                                              .build();
            // The job data map stores live references to this module and the kernel.
            // UpdateMetricsJob reads them back under the same keys.
            aJob.getJobDataMap().put("this", this);
            aJob.getJobDataMap().put("kernel", mKernel);

            // The trigger is built before the try below, so only SchedulerException from
            // scheduleJob is caught. Any exception thrown while parsing the cron expression
            // propagates.
            final Trigger aJobTrigger = TriggerBuilder.newTrigger()
                                                      .withPriority(0)
                                                      .withSchedule(CronScheduleBuilder.cronSchedule(aConfig.get(KGMetricsOptions.UPDATE_SCHEDULE)))
                                                      .startNow()
                                                      .forJob(aJob)
                                                      .build();
            try {
                mScheduler.scheduleJob(aJob, aJobTrigger);
            }
            catch (SchedulerException e) {
                // scheduling failures are ignored
            }
        }

        /**
         * Updates the metrics for database identified with the given name.
         *
         * @see #mMeasurers
         */
        public void update(final String theDb) {

            // Once Shutdown succeeds, every per-database update returns at once. The no-argument
            // update still runs the instance measurers and sets lastUpdated.
            if (mShutdown) {
                return;
            }

            LOGGER.info("Updating KG metrics for {}", theDb);

            // A connection without a transaction, with reasoning set by configuration.
            // Try-with-resources closes it after all measurers have run.
            try (final DatabaseConnection aConn = mKernel.getConnection(theDb, Kernel.NO_TX, mKernel.getConfiguration().get(KGMetricsOptions.USE_REASONING), true)) {

                // Only periodic database measurers run here. The event-driven measurers in the
                // same set are skipped.
                mMeasurers.stream()
                          .filter(PeriodicDatabaseMeasurer.class::isInstance)
                          .map(PeriodicDatabaseMeasurer.class::cast)
                          .forEach(m -> m.measure(mKernel.metrics(), aConn));

                // The lastUpdated name carries no database, so each database update overwrites the
                // same gauge with the current time.
                com.drasator.common.metrics.Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.lastUpdated(), System.currentTimeMillis());
            }
            catch (Exception e) {
                // The exception message decides the log level. A database that is offline or gone
                // is logged as a plain warning without a stack trace, and a null message counts as
                // a real error.
                final boolean isOfflineOrDeleted = e.getMessage() != null && (e.getMessage().contains("is not online") || e.getMessage().contains("does not exist"));

                if (isOfflineOrDeleted) {
                    LOGGER.warn("Not computing the KG metrics for {}: {}", theDb, e.getMessage());
                } else {
                    LOGGER.warn("There was an error while trying to update the KG metrics for {}", theDb, e);
                }
            }
        }

        /**
         * Updates the metrics of all databases and of the instance.
         */
        public void update() {

            // update db metrics
            mKernel.list().forEach(this::update);

            // update instance metrics
            mInstanceMeasurers.forEach(m -> m.measure(mKernel.metrics()));

            // Written again after the instance measurers, so the gauge marks the end of the whole
            // pass.
            com.drasator.common.metrics.Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.lastUpdated(), System.currentTimeMillis());
        }

        /**
         * Schedules, stops or runs the metric updates depending on the kernel event.
         * @param theEvent the kernel event
         */
        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {

            // Checked on every event, so the flag stops scheduling, cleanup and reach tracking
            // together.
            if (!mKernel.getConfiguration().get(KGA_ENABLED)) {
                return;
            }

            // Events carrying the Failure flag are ignored for every event type, including
            // Shutdown.
            if (theEvent.is(KernelEvent.Flags.Failure)) {
                return;
            }

            switch (theEvent.getType()) {
                case Startup: {
                    // The job is scheduled only on Startup. Without this event no periodic update
                    // happens.
                    scheduleUpdates();
                    break;
                }

                case Shutdown: {
                    try {
                        // mShutdown is set only if deleteJob returns normally. If it throws, the
                        // flag stays false and updates continue.
                        mScheduler.deleteJob(KEY);
                        mShutdown = true;
                    }
                    catch (SchedulerException e) {
                        // ignored
                    }
                    break;
                }

                case CreateDatabase: {
                    if (mKernel.getConfiguration().get(KGMetricsOptions.UPDATE_ON_CREATE)) {
                        // Runs the single-database update inside a superuser subject, which gives
                        // the connection in update(String) its permissions.
                        ShiroUtils.createSuperUser(mKernel.getSecurityManager()).execute((Runnable) () -> update(theEvent.getDB()));
                    }
                    break;
                }

                case DropDatabase: {
                    // The trailing dot keeps prefixes apart. Dropping "db1" removes "kga.db1.take"
                    // but not "kga.db10.take".
                    final String dbMetricPrefix = KGMetrics.Naming.base(theEvent.getDB()) + ".";
                    // Removes every registry metric whose name starts with that prefix, including
                    // the reach histogram and class counts.
                    mKernel.metrics().removeMatching((name, metric) -> name.startsWith(dbMetricPrefix));
                    break;
                }

                default: {
                    // Every other event type, including QueryEnd, goes to the measurers that are
                    // kernel event listeners, inside a superuser subject.
                    ShiroUtils.createSuperUser(mKernel.getSecurityManager()).execute((Runnable) () -> {
                        mMeasurers.stream()
                                .filter(KernelEventListener.class::isInstance)
                                .forEach(m -> ((KernelEventListener) m).handleEvent(theEvent));
                    });

                    break;
                }
            }
        }
    }

    /**
     * Quartz creates this class from JobBuilder.newJob, so it keeps no state. Everything it needs
     * comes from the job data map.
     */
    public static final class UpdateMetricsJob implements Job {

        @Override
        public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {

            // The merged map joins job and trigger data. The values come from the two puts in
            // scheduleUpdates.
            final Kernel k = (Kernel) theJobExecutionContext.getMergedJobDataMap().get("kernel");
            final KGMetricsKernelModule m = (KGMetricsKernelModule) theJobExecutionContext.getMergedJobDataMap().get("this");

            // The cast to Runnable makes m::update resolve to the no-argument overload, which
            // updates all databases and the instance.
            ShiroUtils.createSuperUser(k.getSecurityManager()).execute((Runnable) m::update);
        }
    }

    /**
     * Records the size of the database as its take; virtual graph size is counted as zero.
     */
    private static class TakeMeasurer implements PeriodicDatabaseMeasurer {

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {

            // The connection size becomes the take gauge for this database.
            final long aDbSize = theConn.size();
            // Fixed at zero, so the take always equals the database size.
            final long aVGSize = 0;
            final long aTake = aDbSize + aVGSize;

            com.drasator.common.metrics.Metrics.setGauge(theRegistry, KGMetrics.Naming.take(theConn.getName()), aTake);
        }
    }

    /**
     * Remembers reach and provides the total for the cardinality over the past hour,
     * with the rate.
     */
    private static class ReachMeasurer implements EventMeasurer {

        private final Kernel mKernel;

        public ReachMeasurer(final Kernel theKernel) {
            mKernel = theKernel;
        }

        /**
         * Sums the cardinality estimates of the scan nodes in the query plan.
         * @param theEvent the query event
         * @return the reach, or unknown if the plan or any scan estimate is missing
         * @see PlanNode#getCardinality()
         */
        private Cardinality reach(final QueryEvent theEvent) {

            // With no plan there are no scan estimates, so the reach is unknown and handleEvent
            // records nothing.
            if (theEvent.plan() == null) {
                return Cardinality.UNKNOWN;
            }

            // Starts accurate and can only get weaker as nodes are folded in with
            // takeLessAccurate.
            long aCount = 0;
            Accuracy a = Accuracy.ACCURATE;
            boolean missingCard = false;

            // Visits every ScanNode in the plan tree under the default traversal. Only scans count
            // toward reach.
            for (final PlanNode aNode : PlanNodes.findAll(theEvent.plan().getNode(), PlanNodes.is(ScanNode.class), PlanNodes.DEFAULT_TRAVERSE)) {
                // A single PROBABLY_OFF or NaN estimate makes the whole reach unknown, not just
                // partly summed.
                if (aNode.getCardinality().accuracy() == Accuracy.PROBABLY_OFF || Double.isNaN(aNode.getCardinality().value())) {
                    missingCard = true;
                    break;
                }
                // The double estimate is added through compound assignment, so each step truncates
                // to a long. For example, 0+1.6 gives 1, then 1+1.6 gives 2.
                aCount += aNode.getCardinality().value();
                a = Accuracy.takeLessAccurate(a, aNode.getCardinality().accuracy());
            }

            return missingCard ? Cardinality.UNKNOWN : Cardinality.of(aCount, a);
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {

            // The cast relies on QueryEventMeasurer having replaced the event value with a
            // QueryEvent.
            final QueryEvent aInfo = (QueryEvent) theEvent.getValue();
            final Cardinality aReach = reach(aInfo);

            // Unknown reach is skipped entirely, so the histogram and gauges keep their last
            // values.
            if (aReach == Cardinality.UNKNOWN) {
                return;
            }

            // The histogram is created and registered on first use for each database. Its sliding
            // reservoir keeps only the values recorded in the last hour.
            final Histogram aHistogram = mKernel.metrics().histogram(KGMetrics.Naming.reachMeter(theEvent.getDB()), () -> new Histogram(new SlidingTimeWindowReservoir(1, TimeUnit.HOURS)));

            aHistogram.update((long) aReach.value());

            // Sums every reach recorded in the window, giving the total reach over the past hour.
            final long aReachTotal = LongStream.of(aHistogram.getSnapshot().getValues()).sum();

            // Always divides by 3600 seconds, even if less than an hour has passed. For example, a
            // total of 7200 gives 2.0 per second.
            final double rps = (((double) (aReachTotal)) / TimeUnit.HOURS.toSeconds(1));

            com.drasator.common.metrics.Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.reachCardinality(theEvent.getDB()), aReachTotal);
            com.drasator.common.metrics.Metrics.setGauge(mKernel.metrics(), KGMetrics.Naming.reachRate(theEvent.getDB()), rps);
        }
    }

    /**
     * An EventMeasurer that filters out unwanted events.
     */
    private static class FilteredEventMeasurer implements EventMeasurer {

        private final EventMeasurer mMeasurer;
        private final Predicate<KernelEvent> mFilter;

        public FilteredEventMeasurer(final Predicate<KernelEvent> theFilter, final EventMeasurer theMeasurer) {
            mMeasurer = theMeasurer;
            mFilter = theFilter;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {

            if (mFilter.test(theEvent)) {
                mMeasurer.handleEvent(theEvent);
            }
        }
    }

    /**
     * Ensure that each event value is a QueryEvent.
     */
    private static class QueryEventMeasurer implements EventMeasurer {

        private final Kernel mKernel;
        private final EventMeasurer mMeasurer;

        public QueryEventMeasurer(Kernel theKernel, EventMeasurer theMeasurer) {
            mMeasurer = theMeasurer;
            mKernel = theKernel;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {

            // Non-QueryEnd events are dropped here as well, whatever filter wraps this measurer.
            if (theEvent.getType() != KernelEventType.QueryEnd) {
                return;
            }

            // A QueryEvent value is used as it is. Otherwise a conversion is tried first.
            QueryInfo aInfo = (QueryInfo) theEvent.getValue();
            Optional<QueryEvent> ev;
            if (aInfo instanceof QueryEvent) {
                ev = Optional.of((QueryEvent) aInfo);
            } else {
                ev = QueryEventImpl.toQueryEvent(aInfo);
                // If conversion fails and the inline option defaults to true, a query event is
                // built by re-explaining the query on a fresh connection.
                if (!ev.isPresent() && mKernel.getConfiguration().get(Option.create("kga.create.query.events", true))) {

                    try (DatabaseConnection aConn = mKernel.getConnection(theEvent.getDB(), Kernel.NO_TX, aInfo.isReasoningEnabled(), true)) {
                        // The database's namespaces are combined with the extended set. DESCRIBE
                        // queries are explained as graph queries and all others as selects, with
                        // "urn:base" as the base.
                        ev = QueryEventImpl.createQueryEvent(aInfo, ImmutableNamespaces.of(aConn.getNamespaces(), Namespaces.EXTENDED), (theQuery, theQueryType) -> {
                            if (theQueryType == SPARQLUtil.QueryType.DESCRIBE) {
                                return aConn.graph(theQuery, "urn:base").explain();
                            }
                            return aConn.select(theQuery, "urn:base").explain();
                        });
                    }
                }
            }

            // Builds a copy of the event with the QueryEvent as its value. If no event could be
            // produced, the inner measurer is not called.
            ev.ifPresent(theQueryEvent -> mMeasurer.handleEvent(((KernelEvent<Object>) theEvent).toBuilder().value(theQueryEvent).create()));
        }
    }

    /**
     * Aggregate event measurers.
     */
    private static class AggregateEventMeasurer implements EventMeasurer {

        /**
         * Passes each event to every measurer in the given set, in that set's iteration order.
         */
        private final Set<EventMeasurer> mMeasurers;

        public AggregateEventMeasurer(final Set<EventMeasurer> theMeasurers) {
            mMeasurers = theMeasurers;
        }

        @Override
        public void handleEvent(final KernelEvent<?> theEvent) {
            mMeasurers.forEach(m -> m.handleEvent(theEvent));
        }
    }

    /**
     * Connected nodes metric. See {@link KGMetrics.Naming#cn(String)}.
     */
    private static final class ConnectedNodes implements PeriodicDatabaseMeasurer {

        private final DrasatorConfiguration mConfig;

        public ConnectedNodes(final DrasatorConfiguration theConfig) {
            mConfig = theConfig;
        }

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {

            final String aName = KGMetrics.Naming.cn(theConn.getName());

            try {
                // A connection without an index view raises an exception here. The catch below
                // logs it and sets no gauge.
                final IndexConnection aIndexConn = theConn.as(IndexConnection.class).orElseThrow(() -> new DrasatorException("Index not accessible"));
                final IndexSizeStatistics aSizeStats =  aIndexConn.getIndex().getStatistics().getIndexSizeStatistics();
                // The S index size is read inside a read transaction. This is the connected-nodes
                // count.
                final long aConnected = IndexUtils.readInTx(aIndexConn, r -> aSizeStats.getIndexSize(r, IndexOrder.S));
                com.drasator.common.metrics.Metrics.setGauge(theRegistry, aName, aConnected);
            }
            catch (Exception e) {
                // On failure no gauge is written, so any earlier value for this name is left in
                // place.
                logQueryFailure(aName, e);
            }
        }
    }

    /**
     * Basic class metrics. See {@link KGMetrics.Naming#ce(String, String)}.
     */
    private static final class ConnectedEntities implements PeriodicDatabaseMeasurer {

        private final DrasatorConfiguration mConfig;

        public ConnectedEntities(final DrasatorConfiguration theConfig) {
            mConfig = theConfig;
        }

        @Override
        public void measure(final MetricRegistry theRegistry, final DatabaseConnection theConn) {

            // Reads class frequencies sorted by descending count, so the class limit keeps the
            // largest classes.
            final String aQueryStr = "select ?cls ?num where {\n  ?cls <tag:drasator:frequency:class> ?num\n}\nORDER BY DESC(?num)";

            final IndexQuery<SelectQueryResult> aQuery = theConn.select(aQueryStr, "tag:drasator:kg:analytics");

            // The timeout comes from configuration. A cancelled query usually surfaces as a
            // CancellationException, which logQueryFailure logs without a stack trace.
            aQuery.timeout(Durations.parse(mConfig.get(KGMetricsOptions.METRICS_TIMEOUT)));

            long aSum = 0L;
            int aCount = 0;
            // Caps how many per-class gauges are written. Every row is still added to the sum.
            final int aLimit = mConfig.get(KGMetricsOptions.CLASS_LIMIT);

            try (SelectQueryResult aResult = aQuery.execute()) {
                while (aResult.hasNext()) {
                    final BindingSet bs = aResult.next();

                    // A row whose class is not an IRI gets a null name, so it produces no gauge
                    // and does not use up the limit.
                    final String aClassName = bs.iri("cls").map(Value::lex).orElse(null);

                    // A missing or non-literal count becomes -1. That value is still written as
                    // the class gauge but left out of the sum.
                    final long aSize = bs.literal("num").map(Literal::longValue).orElse(-1L);

                    // Because of short-circuit evaluation, aCount only grows for named classes.
                    // For example, with a limit of 2 and rows A=10, B=5, C=3, gauges are set for A
                    // and B only.
                    if (aClassName != null && aCount++ < aLimit) {
                        com.drasator.common.metrics.Metrics.setGauge(theRegistry, KGMetrics.Naming.ce(theConn.getName(), aClassName), aSize);
                    }

                    // Continuing that example, the sum is 18, because C still counts even though
                    // it has no gauge.
                    if (aSize != -1) {
                        aSum += aSize;
                    }
                }
            }
            catch (Exception e) {
                // Failures are logged under the wildcard class name. Execution then falls through,
                // so the sum below holds only the rows read before the error.
                logQueryFailure(KGMetrics.Naming.ce(theConn.getName(), "*"), e);
            }

            // Total over all classes in the database.
            com.drasator.common.metrics.Metrics.setGauge(theRegistry, KGMetrics.Naming.ce(theConn.getName(), "sum"), aSum);
        }
    }

    /**
     * Logs the root cause, using its message or its toString() when the message is null.
     * Cancellations are logged without a stack trace, and every other cause with one.
     */
    private static final void logQueryFailure(final String title, final Exception e) {

        Throwable root = Throwables.getRootCause(e);
        final String msg = String.format("Computing %s failed: %s", title, MoreObjects.firstNonNull(root.getMessage(), root.toString()));
        if (root instanceof java.util.concurrent.CancellationException) {
            LOGGER.warn(msg);
        } else {
            LOGGER.warn(msg, root);
        }
    }
}
