package com.selrobex.drasator;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.google.common.eventbus.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Delivers kernel events to extensions directly and to listeners through the event bus.
 */
final class KernelEventNotifier {

    /**
     * The bus for delivering events in a dispatched manner
     */
    private final EventBus mEventBus;

    private final Set<KernelExtension> mKernelExtensions;

    /**
     * Indicates whether or not logging is enabled and should occur.  Note, that this is a lower overhead mechanism
     * for determining whether or not logging is enabled than actually querying the registered listeners for whether
     * they are enabled or not.  To avoid creating, dispatching, and processing a lot of event objects at high throughput,
     * we can use this flag to short circuit those operations
     */
    private final boolean mLoggingEnabled;

    KernelEventNotifier(final EventBus theEventBus, final OptionalConstructorParam<Set<KernelExtension>> theExtensions, final OptionalConstructorParam<Set<KernelEventListener>> theListeners) {
        mEventBus = theEventBus;


        // A missing listener set counts as empty. Only listeners enabled at construction are
        // registered, and isEnabled() is not checked again, so a listener enabled later receives
        // nothing.
        Set<KernelEventListener> aListeners = theListeners.or(Collections.<KernelEventListener>emptySet());
        int aCountEnabled = 0;

        for (KernelEventListener aListener :  aListeners) {
            if (aListener.isEnabled()) {
                aCountEnabled++;
                mEventBus.register(aListener);
            }
        }

        // we're enabled if a listener says we are OR we're in test mode
        mLoggingEnabled = aCountEnabled > 0 || System.getProperty("drasator.test.mode", "false").equals("true");

        mKernelExtensions = theExtensions.or(Collections.<KernelExtension>emptySet());
    }

    boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }


    /**
     * Extensions are called synchronously, one after another. The first DrasatorException stops the
     * loop and propagates.
     */
    void notifyExtensions(KernelEvent<?> theEvent) throws DrasatorException {
        for (KernelExtension aExt : mKernelExtensions){
            aExt.handleEvent(theEvent);
        }
    }

    /**
     * Extensions are notified even when logging is disabled, but listeners only when it is
     * enabled. If an extension throws, the listeners never see the event.
     */
    void notifyAll(KernelEventType theType) throws DrasatorException{
        KernelEvent aEvent = createEvent(theType);

        notifyExtensions(aEvent);

        notifyListeners(aEvent);
    }

    void notifyListeners(final KernelEventType theEventType) {
         notifyListeners(theEventType, null, null, null, null);
    }

    void notifyListeners(final KernelEventType theEventType, final String theDb) {
         notifyListeners(theEventType, null, null, theDb, null);
    }

    void notifyListeners(final KernelEventType theEventType, final String theDb, final Object theValue) {
         notifyListeners(theEventType, null, null, theDb, theValue);
    }

    void notifyListeners(final KernelEventType theEventType,
                         final String theDb,
                         final Object theValue,
                         final KernelEvent.Flags... theFlags) {
         notifyListeners(theEventType, null, null, theDb, theValue, theFlags);
    }

    <T> void notifyListeners(final KernelEventType theEventType,
                         final String theUser,
                         final String theIP,
                         final String theDb,
                         final T theValue) {
         // The cast selects the varargs overload with a null flag array. Without it, the call
         // would resolve back to this overload and recurse.
         notifyListeners(theEventType, theUser, theIP, theDb, theValue, (KernelEvent.Flags[]) null);
    }

    <T> void notifyListeners(final KernelEventType theEventType,
                             final String theUser,
                             final String theIP,
                             final String theDb,
                             final T theValue,
                             final KernelEvent.Flags... theFlags) {
        // Skips building the event at all when no enabled listener exists.
        if (mLoggingEnabled) {
            mEventBus.post(createEvent(theEventType, theUser, theIP, theDb, theValue, theFlags));
        }
    }

    private <T> KernelEvent createEvent(KernelEventType theEventType) {
        return createEvent(theEventType, null, null, null, null);
    }

    private <T> KernelEvent createEvent(final KernelEventType theEventType,
                                        final String theUser,
                                        final String theIP,
                                        final String theDb,
                                        final T theValue,
                                        final KernelEvent.Flags... theFlags) {
        return KernelEvent.builder(theEventType).user(theUser).ip(theIP).value(theValue).db(theDb)
                .flags(theFlags == null || theFlags.length == 0 ? EnumSet.noneOf(KernelEvent.Flags.class) : EnumSet.copyOf(Arrays.asList(theFlags)))
                .create();
    }


    void notifyListeners(final KernelEvent<?> theEvent) {

       if (mLoggingEnabled) {
            mEventBus.post(theEvent);
       }
    }
}
