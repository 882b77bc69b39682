package com.selrobex.drasator;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies the kernel listeners of server events.
 * 
 */
final class KernelEventNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelEventNotifier.class);

    private final EventBus mEventBus;

    private final Set<KernelExtension> mKernelExtensions;

    /**
     * The listeners registered on the bus.
     */
    private final Set<KernelEventListener> mListeners = Sets.newConcurrentHashSet();

    private volatile boolean mLoggingEnabled;

    /**
     * Read by each handler while it runs on the bus's executor; written, for good, at the Shutdown event.
     */
    private final ReadWriteLock mHandling = new ReentrantReadWriteLock();

    /**
     * The handlings of the events sent, not yet ended
     */
    private final AtomicInteger mPending = new AtomicInteger();

    KernelEventNotifier(EventBus theEventBus, 
                        final OptionalConstructorParam<Set<KernelExtension>> theExtensions, 
                        final OptionalConstructorParam<Set<KernelEventListener>> theListeners) {
        mEventBus = theEventBus;

        // Absent listeners count as none.
        Set<KernelEventListener> aListeners = theListeners.or(Collections.<KernelEventListener> emptySet());

        int aCountEnabled = 0;
        for (KernelEventListener aListener : aListeners) {
            // isEnabled is checked only once, here; a listener enabled later is never registered.
            if (aListener.isEnabled()) {
                aCountEnabled++;
                mListeners.add(aListener);
                mEventBus.register(new Subscriber(aListener));
            }
        }
        
        // True only with at least one enabled listener or when the drasator.test.mode property is
        // exactly "true". When false, nothing is posted to listeners, though extensions are still
        // notified.
        mLoggingEnabled = (aCountEnabled > 0) || System.getProperty("drasator.test.mode", "false").equals("true");
        mKernelExtensions = theExtensions.or(Collections.<KernelExtension> emptySet());
    }

    /**
     * Register a listener after the kernel started; a disabled or already registered one is not registered.
     */
    void register(final KernelEventListener theListener) {
        if (theListener.isEnabled() && mListeners.add(theListener)) {
            mEventBus.register(new Subscriber(theListener));
            mLoggingEnabled = true;
        }
    }

    boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }

    /**
     * Listeners receive the create event before extensions; notifyAll uses the opposite order.
     */
    void fireCreateEvent(String theDb) {
        KernelEvent<?> aEvent = KernelEvent.builder(KernelEventType.CreateDatabase).db(theDb).create();

        notifyListeners(aEvent);

        notifyExtensions(aEvent);
    }

    @SuppressWarnings("unchecked")
    void notifyExtensions(KernelEvent<?> theEvent) {
        for (KernelExtension aExt : mKernelExtensions) {
            // An extension that is also a registered listener (the watchdog: one handleEvent for both) has the event
            // from the bus, once.
            if (mListeners.contains(aExt)) {
                continue;
            }
            try {
                // Only a DrasatorException is logged and skipped, so the remaining extensions still
                // run; any other exception stops the loop.
                aExt.handleEvent(theEvent);
            }
            catch (DrasatorException e) {
                LOGGER.warn("There was an error sending an event to {}", aExt, e);
            }
        }
    }

    /**
     * Sends an event of the given type to the extensions and the listeners
     */
    void notifyAll(KernelEventType theType) throws DrasatorException {
        KernelEvent<?> aEvent = Kernels.event(theType).create();

        notifyExtensions(aEvent);
        
        notifyListeners(aEvent);
    }

    void notifyListeners(KernelEventType theEventType, String theDb) {
        notifyListeners(theEventType, theDb, null);
    }

    <T> void notifyListeners(KernelEventType theEventType, String theDb, T theValue) {
        // A null flags array yields an event with no flags.
        notifyListeners(theEventType, theDb, theValue, (KernelEvent.Flags[])null);
    }

    /**
     * Create and send an event to listeners
     */
    <T> void notifyListeners(KernelEventType theEventType, String theDb, T theValue, KernelEvent.Flags... theFlags) {
        // The event is built only if it will be posted.
        if (mLoggingEnabled) {
            notifyListeners(createEvent(theEventType, theDb, theValue, theFlags));
        }

    }

    private <T> KernelEvent<?> createEvent(KernelEventType theEventType,
                                                                String theDb,
                                                                T theValue, KernelEvent.Flags... theFlags) {
        // EnumSet.copyOf rejects an empty plain collection, so null and empty flags both map to
        // noneOf.
        return Kernels.event(theEventType)
                        .value(theValue)
                        .db(theDb)
                        .flags(theFlags == null || theFlags.length == 0
                               ? EnumSet.noneOf(KernelEvent.Flags.class)
                               : EnumSet.copyOf(Arrays.asList(theFlags)))
                        .create();
    }

    /**
     * Dispatch the event immediately
     */
    void notifyListeners(KernelEvent<?> theEvent) {
        if (mLoggingEnabled) {
            if (theEvent.getType() != KernelEventType.Shutdown) {
                mPending.addAndGet(mListeners.size());
            }
            mEventBus.post(theEvent);
        }
        // the kernel closes its databases next: wait for the handlers of the events sent before (the audit log of the
        // last queries), and start no other
        if (theEvent.getType() == KernelEventType.Shutdown) {
            synchronized (mPending) {
                while (mPending.get() > 0) {
                    try {
                        mPending.wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            mHandling.writeLock().lock();
        }
    }

    private void handled() {
        if (mPending.decrementAndGet() <= 0) {
            synchronized (mPending) {
                mPending.notifyAll();
            }
        }
    }

    /**
     * The bus dispatches only to @Subscribe methods, which KernelEventListener lacks: each listener is registered
     * through one of these.
     */
    private final class Subscriber {
        private final KernelEventListener mListener;

        Subscriber(final KernelEventListener theListener) {
            mListener = theListener;
        }

        @Subscribe
        public void handle(final KernelEvent<?> theEvent) {
            if (theEvent.getType() == KernelEventType.Shutdown) {
                mListener.handleEvent(theEvent);
            }
            else if (mHandling.readLock().tryLock()) {
                try {
                    mListener.handleEvent(theEvent);
                }
                finally {
                    mHandling.readLock().unlock();
                    handled();
                }
            }
            else {
                handled();
            }
        }
    }
}
