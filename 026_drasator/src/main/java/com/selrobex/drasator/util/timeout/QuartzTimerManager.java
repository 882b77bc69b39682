/*
 * Implements timeouts on a Quartz scheduler by giving each timer its own job, with the timer
 * stored in that job's data. The job's trigger first fires one timeout after creation and then
 * repeats every half timeout. Each firing runs TimeoutJob, which takes the timer back out of the
 * job data and checks whether its elapsed time has passed its timeout. Callers move the timer's
 * start time through start, pause and reset, while the job only reads it. On expiry the timer
 * marks itself stopped, deletes its job and runs the caller's action.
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

public class QuartzTimerManager implements TimerManager {
    private static Logger LOGGER = LoggerFactory.getLogger(QuartzTimerManager.class);
    /**
     * Using this class as the scheduler's group is a guarantee that it is going to be unique.
     */
    private static final String SCHED_GROUP = QuartzTimerManager.class.getName();

    /**
     * The scheduler in which to setup the timeout's.
     */
    private final Scheduler mScheduler;

    /**
     * The default timeout
     */
    private final long mDefaultTimeout;

    public QuartzTimerManager(Scheduler theScheduler) {
        // The default is one hour, or 3,600,000 ms.
        this(theScheduler, TimeUnit.HOURS.toMillis(1));
    }

    public QuartzTimerManager(Scheduler theScheduler, long theDefaultTimeout) {
      mScheduler = theScheduler;
      mDefaultTimeout = theDefaultTimeout;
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
    public Timer newTimer(final String theName, final long theTimeout, final Runnable theTimeoutTask) {
        // The timer's clock starts when it is constructed, so it runs without a call to start.
        QuartzTimer aTimer = new QuartzTimer(theName, theTimeoutTask, theTimeout);
        schedule(aTimer);
        return aTimer;
    }

    private void schedule(QuartzTimer aTimer) {
        // Job and trigger keys come from the name alone, so each scheduled timer needs a distinct
        // name; if scheduleJob fails, the failure is only logged and the timer is still returned.
        JobDetail job =
            JobBuilder.newJob(TimeoutJob.class)
                  .withIdentity(aTimer.jobKey())
                  .usingJobData(new JobDataMap(ImmutableMap.<String, Object>of("timer", aTimer)))
                  .build();

        Trigger aTrigger =
            TriggerBuilder.newTrigger()
                          .withIdentity(aTimer.triggerKey())
                          .startAt(new Date(System.currentTimeMillis() + aTimer.getTimeout()))
                          .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                                                             .withIntervalInMilliseconds(Math.max(1, aTimer.getTimeout() / 2))
                                                             .repeatForever())
                          .build();
        try {
            mScheduler.scheduleJob(job, aTrigger);
        }
        catch (SchedulerException e) {
            LOGGER.warn("Cannot schedule the timeout job for " + aTimer, e);
        }
    }

    private void unschedule(QuartzTimer theTimer) {
       try {
            // Deleting the job also removes its trigger, so no further checks fire.
            mScheduler.deleteJob(theTimer.jobKey());
        } catch (SchedulerException e) {
            LOGGER.warn("Cannot cancel the timer for " + theTimer.getName(), e);
        } 
      }

    /**
     * This value marks a paused or expired timer; getElapsedTime treats any start time of zero or
     * less as not running.
     */
    private static final long NOT_STARTED = -1;

    private class QuartzTimer implements Timer {

        private final String mName;
        private final long mTimeout;
        private final Runnable mTimeoutAction;
        private volatile long mStartTime = System.currentTimeMillis();

        public QuartzTimer(final String theName, final Runnable theTimeoutAction, long theTimeout) {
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
        public synchronized void pause() {
            mStartTime = NOT_STARTED;
        }

        @Override
        public synchronized void start() {
            mStartTime = System.currentTimeMillis();
        }

        @Override
        public synchronized void reset() {
            // Synchronized with the expiry check so a reset is not lost while it runs.
            long aStartTime = mStartTime;
            // A paused timer stays paused instead of being restarted.
            if (aStartTime != NOT_STARTED) {
                mStartTime = System.currentTimeMillis();
            }
        }

        @Override
        public long getElapsedTime() {
            long aStartTime = mStartTime;

            // A paused timer reports 0, so checkAndExpire never expires it.
            return aStartTime <= 0
                   ? 0
                   : System.currentTimeMillis() - aStartTime;
        }

        @Override
        public synchronized void cancel() {
            unschedule(this);
        }

        public synchronized void checkAndExpire() {
            long aElapsedTime = getElapsedTime();
            // The comparison is strict: an elapsed time exactly equal to the timeout does not
            // expire the timer.
            if (aElapsedTime > mTimeout) {
                // set the start time to something negative so that there will
                // not be a timeout or more in the queue.
                mStartTime = -1;
                unschedule(this);
                // The action runs on the Quartz worker thread while holding this timer's lock, so
                // pause, start, reset and cancel from other threads wait until it returns.
                mTimeoutAction.run();
            }
        }
    }


    /**
     * Quartz creates this class itself for each firing, and gets its state only from the job data.
     */
    public static class TimeoutJob implements Job {
        public void execute(JobExecutionContext context) throws JobExecutionException {
            JobDataMap data = context.getMergedJobDataMap();
            // This is the same QuartzTimer instance that schedule put under the key "timer".
            QuartzTimer timer = (QuartzTimer) data.get("timer");
            timer.checkAndExpire();
        }
    }

}
