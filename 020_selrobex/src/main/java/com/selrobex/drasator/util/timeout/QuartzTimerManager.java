/*
 * Creates named timers whose expiry is polled by Quartz rather than by a dedicated thread.
 * `newTimer` builds a `QuartzTimer`, which starts counting at once, and `schedule` registers a
 * `TimeoutJob` that carries that timer instance in its job data. The job first fires once the
 * remaining time has passed, then repeats every half timeout; each firing calls `checkAndExpire`,
 * which runs the timeout action once the elapsed time exceeds the timeout. `pause`, `start` and
 * `reset` only move the start time, so the job keeps firing while a timer is paused. Job and
 * trigger keys come from the timer name, so two live timers with one name share keys.
 */
package com.selrobex.drasator.util.timeout;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link TimerManager} whose timers are checked for expiration by Quartz jobs.
 */
public class QuartzTimerManager implements TimerManager {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(QuartzTimerManager.class);

    /**
     * The name of the job scheduler group
     */
    private static final String SCHED_GROUP = QuartzTimerManager.class.getName();

    /**
     * The Quartz scheduler that checks for timeouts
     */
    private final Scheduler mScheduler;

    /**
     * The default timeout value in ms
     */
    private final long mDefaultTimeout;

    /**
     * Create a new {@link QuartzTimerManager} that execute {@link QuartzTimer} with the
     * specified job scheduler and a default timeout of one hour
     *
     * @param theScheduler
     *            the job scheduler to schedule the timers
     */
    public QuartzTimerManager(Scheduler theScheduler) {
        // One hour is 3,600,000 ms.
        this(theScheduler, TimeUnit.HOURS.toMillis(1));
    }

    /**
     * Create a new {@link QuartzTimerManager} that execute {@link QuartzTimer} with the
     * specified job scheduler
     *
     * @param theScheduler
     *            the job scheduler to schedule the timers
     * @param theTimeout
     *            the default timeout
     */
    public QuartzTimerManager(Scheduler theScheduler, long theTimeout) {
        mScheduler = theScheduler;
        mDefaultTimeout = theTimeout;
    }

    @Override
    public long getDefaultTimeout() {
        return mDefaultTimeout;
    }

    @Override
    public Timer newTimer(String theName, Runnable theTimeoutTask) {
        return newTimer(theName, getDefaultTimeout(), theTimeoutTask);
    }

    @Override
    public Timer newTimer(String theName, long theTimeout, Runnable theTimeoutTask) {
        // The timer's start time is set at construction, so the countdown already runs before the
        // job is scheduled.
        QuartzTimer aTimer = new QuartzTimer(theName, theTimeoutTask, theTimeout);

        schedule(aTimer);

        return aTimer;
    }

    private void schedule(QuartzTimer aTimer) {
        // The timer object itself is stored under "timer", the key `TimeoutJob` reads it back
        // from, so the job works on this same instance.
        JobDetail job = JobBuilder.newJob(TimeoutJob.class)
                                 .withIdentity(aTimer.jobKey())
                                 .usingJobData(new JobDataMap(ImmutableMap.of("timer", aTimer)))
                                 .build();

        // First firing is at now + timeout - elapsed, which is about now + timeout for a new
        // timer, then every timeout/2 ms with a floor of 1 ms. For timeout 1000: the first check
        // is at +1000, where elapsed is not yet strictly greater than 1000; the timer expires at
        // +1500. For timeout 1 the interval becomes max(1, 0) = 1.
        Trigger aTrigger = TriggerBuilder.newTrigger()
                                        .withIdentity(aTimer.triggerKey())
                                        .startAt(new Date(System.currentTimeMillis() + aTimer.getTimeout() - aTimer.getElapsedTime()))
                                        .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                                             .withIntervalInMilliseconds(Math.max(1, aTimer.getTimeout() / 2))
                                                             .repeatForever())
                                        .build();

        try {
            // A scheduling failure is only logged, and the timer is still returned to the caller,
            // but no job will ever check it.
            mScheduler.scheduleJob(job, aTrigger);
        }
        catch (SchedulerException e) {
            LOGGER.warn("Cannot schedule the timeout job for " + aTimer.getName(), e);
        }
    }

    private void unschedule(QuartzTimer theTimer) {
        try {
            // Deleting the job also removes its trigger, so no further checks run for this timer.
            mScheduler.deleteJob(theTimer.jobKey());
        }
        catch (SchedulerException e) {
            LOGGER.warn("Cannot cancel the timer for " + theTimer.getName(), e);
        }
    }

    private class QuartzTimer implements Timer {

        private final String mName;
        private final long mTimeout;
        private final Runnable mTimeoutAction;

        /**
         * Volatile because Quartz worker threads read it while callers write it; -1
         * (`NOT_STARTED`) marks a paused or expired timer.
         */
        private volatile long mStartTime = System.currentTimeMillis();

        private static final long NOT_STARTED = -1;

        public QuartzTimer(final String theName, final Runnable theTimeoutAction, final long theTimeout) {
            mName = theName;
            mTimeout = theTimeout;
            mTimeoutAction = theTimeoutAction;
        }

        private JobKey jobKey() {
            return JobKey.jobKey("job:" + mName, SCHED_GROUP);
        }

        private TriggerKey triggerKey() {
            return TriggerKey.triggerKey("trigger:" + mName, SCHED_GROUP);
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public long getTimeout() {
            return mTimeout;
        }

        @Override
        public void pause() {
            // While paused, the elapsed time reads as 0, so the periodic checks never expire the
            // timer. A later `start` counts again from zero rather than resuming.
            mStartTime = NOT_STARTED;
        }

        @Override
        public boolean isStarted() {
            return mStartTime != NOT_STARTED;
        }

        @Override
        public void start() {
            mStartTime = System.currentTimeMillis();
        }

        @Override
        public void reset() {
            // Read once into a local so the test and the write act on the same value; resetting a
            // paused timer leaves it paused.
            long aStartTime = mStartTime;
            if (aStartTime != NOT_STARTED) {
                mStartTime = System.currentTimeMillis();
            }
        }

        @Override
        public long getElapsedTime() {
            long aStartTime = mStartTime;
            // The `<= 0` test covers the -1 sentinel, so a paused timer reports 0 elapsed.
            return aStartTime <= 0 ? 0 : System.currentTimeMillis() - aStartTime;
        }

        @Override
        public synchronized void cancel() {
            QuartzTimerManager.this.unschedule(this);
        }

        public synchronized void checkAndExpire() {
            long aElapsedTime = getElapsedTime();
            if (aElapsedTime > mTimeout) {
                // Marking the timer stopped before unscheduling means any later call to
                // `getElapsedTime` reports 0 and `isStarted` reports false.
                mStartTime = NOT_STARTED;
                QuartzTimerManager.this.unschedule(this);
                // The action runs on the Quartz worker thread while the timer's lock is still
                // held.
                mTimeoutAction.run();
            }
        }
    }

    public static class TimeoutJob implements Job {

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            JobDataMap data = context.getMergedJobDataMap();
            // The cast relies on `schedule` having put a `QuartzTimer` under this key.
            QuartzTimer timer = (QuartzTimer) data.get("timer");
            timer.checkAndExpire();
        }
    }
}
