/*
 * Delivers kernel events to registered listeners through one of two Notifier strategies fixed at
 * construction: a plain listener set whose members are called one by one, or a Guava EventBus to
 * which each listener is registered through a Wrapper carrying a @Subscribe method. The
 * notifyListeners overloads fill in a missing value or flags, build a KernelEvent with
 * Kernels.event, and pass it to the notifier, while registerListener and unregisterListener
 * forward straight to it.
 */
package com.selrobex.drasator;

import com.selrobex.common.util.ListenerSupport;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class acts as the {@link KernelEventNotifier} and
 * {@link KernelEventBus} for the kernel.
 */
public final class KernelEventNotifier implements KernelEventBus {

     private static final Logger LOGGER = LoggerFactory.getLogger(KernelEventNotifier.class);

     /**
      * Chosen by the constructor and never replaced, so registration and delivery always go
      * through the same strategy.
      */
     private final Notifier mNotifier;

     KernelEventNotifier(final Notifier theNotifier) {
          mNotifier = theNotifier;
     }

     KernelEventNotifier(final EventBus theEventBus) {
          this(new EventBusNotifier(theEventBus));
     }

     KernelEventNotifier() {
          // With no listeners given, a SimpleNotifier is created empty and listeners can only
          // arrive later through registerListener.
          this(Collections.<KernelEventListener>emptyList());
     }

     KernelEventNotifier(final Collection<KernelEventListener> theListeners) {
          this(new SimpleNotifier());

          // Listeners are added only after the notifier exists, in the collection's iteration
          // order.
          theListeners.forEach(mNotifier::addListener);
     }

     void notifyListeners(final KernelEventType theEventType, final String theDb) {
          notifyListeners(theEventType, theDb, null);
     }

     <T> void notifyListeners(final KernelEventType theEventType, final String theDb, final T theValue) {
          // The null is cast to Flags[] so the varargs overload receives a null array rather than
          // an array holding one null element.
          notifyListeners(theEventType, theDb, theValue, (KernelEvent.Flags[]) null);
     }

     <T> void notifyListeners(final KernelEventType theEventType, final String theDb, final T theValue, final KernelEvent.Flags... theFlags) {
          notifyListeners(createEvent(theEventType, theDb, theValue, theFlags));
     }

     private <T> KernelEvent<T> createEvent(final KernelEventType theEventType, final String theDb, final T theValue, final KernelEvent.Flags... theFlags) {
          // A null or empty flag array becomes an empty EnumSet, since EnumSet.copyOf on an empty
          // collection throws IllegalArgumentException; repeated flags collapse into one entry.
          return Kernels.event(theEventType).value(theValue).db(theDb)
                        .flags(theFlags == null || theFlags.length == 0
                                 ? EnumSet.<KernelEvent.Flags>noneOf(KernelEvent.Flags.class)
                                 : EnumSet.copyOf(Arrays.asList(theFlags)))
                        .create();
     }

     <T> void notifyListeners(final KernelEvent<T> theEvent) {
          mNotifier.notifyListeners(theEvent);
     }

     /**
      * {@inheritDoc}
      */
     @Override
     public void registerListener(final KernelEventListener theListener) {
          mNotifier.addListener(theListener);
     }

     /**
      * {@inheritDoc}
      */
     @Override
     public void unregisterListener(final KernelEventListener theKernelEventListener) {
          mNotifier.removeListener(theKernelEventListener);
     }

     /**
      * Common interface used to define notifiers
      *
      */
     private static interface Notifier {
          <T> void notifyListeners(final KernelEvent<T> theEvent);

          void addListener(final KernelEventListener theListener);

          void removeListener(final KernelEventListener theKernelEventListener);
     }

     /**
      * Simple implementation that acts as a notifier based on a specific set of listeners
      *
      */
     private static final class SimpleNotifier implements Notifier {
          private final ListenerSupport<KernelEventListener> mListeners = ListenerSupport.create();

          SimpleNotifier() {
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public <T> void notifyListeners(final KernelEvent<T> theEvent) {
               mListeners.forEach(l -> l.handleEvent(theEvent));
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void addListener(final KernelEventListener theListener) {
               mListeners.addListener(theListener);
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void removeListener(final KernelEventListener theKernelEventListener) {
               mListeners.removeListener(theKernelEventListener);
          }
     }

     /**
      * Implementation of the Notifier which notifies listeners through an {@link EventBus}
      *
      */
     private static final class EventBusNotifier implements Notifier {

          private final EventBus mBus;
          /**
           * Maps each listener to its Wrapper so unregistering can hand the EventBus the same
           * object that was registered; keys are found through the listener's equals and hashCode.
           */
          private final Map<KernelEventListener, Wrapper> mProxies = new HashMap<KernelEventListener, Wrapper>();

          /**
           * Create a new EventBusNotifier with the given EventBus
           *
           * @param theBus
           */
          public EventBusNotifier(final EventBus theBus) {
               mBus = theBus;
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void addListener(final KernelEventListener theListener) {
               // A listener already present is ignored, so it is registered on the bus once and
               // gets each event once.
               if (mProxies.containsKey(theListener)) {
                    return;
               }
               Wrapper aWrapper = new Wrapper(theListener);
               mProxies.put(theListener, aWrapper);
               mBus.register(aWrapper);
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public void removeListener(final KernelEventListener theListener) {
               try {
                    // The wrapper is removed from the map first; for a listener that was never
                    // added it is null and nothing reaches the bus.
                    Wrapper aWrapper = mProxies.remove(theListener);
                    if (aWrapper != null) {
                         mBus.unregister(aWrapper);
                    }
               }
               catch (final IllegalArgumentException e) {
                    // no op, unregister throws if the object isn't found
               }
          }

          /**
           * {@inheritDoc}
           */
          @Override
          public <T> void notifyListeners(final KernelEvent<T> theEvent) {
               // The bus delivers the event to each registered Wrapper whose handle method accepts
               // it, and a KernelEvent of any value type matches.
               mBus.post(theEvent);
          }
     }

     /**
      * Wrapper used to wrap listeners with methods which Guava can use to dispatch event with.
      *
      */
     private static final class Wrapper {

          private final KernelEventListener mListener;

          public Wrapper(final KernelEventListener theListener) {
               mListener = theListener;
          }

          /**
           * EventBus calls this method for every posted KernelEvent and passes the event straight
           * to the wrapped listener.
           */
          @Subscribe
          public void handle(final KernelEvent<?> theEvent) {
               mListener.handleEvent(theEvent);
          }
     }
}
