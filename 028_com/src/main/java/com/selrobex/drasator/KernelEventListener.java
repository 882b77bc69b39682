package com.selrobex.drasator;

import java.util.EventListener;
import java.util.function.Consumer;

/**
 * An event listener which can listener for {@link com.selrobex.drasator.KernelEvent events} and react to them accordingly.
 *
 * A simple helper method is provided in {@link com.selrobex.drasator.KernelEventListener#on(KernelEventType, Consumer)}
 * to help avoid some boilerplate checking of event types.
 *
 * An example usage might be:
 *
 * <p>
 * <pre>
 * <i class="none">// define a handler for connect events</i>
 * Consumer&lt;KernelEvent&lt;?&gt;&gt; onConnect = event -&gt; {
 *     event.getDB();            <i class="none">// returns the database connected to</i>
 *     event.getIP();            <i class="none">// returns the IP of the connected user</i>
 *     conn.stats(event.getDB());<i class="none">// while inside a lambda expression we don't get type safety without helper</i>
 * };
 *
 * <i class="none">// create the listener using the helper and the handler</i>
 * KernelEventListener onConnectListener = KernelEventListener.on(KernelEventType.ConnectionOpen, onConnect);
 * conn.getKernel().registerListener(onConnectListener);
 * </pre>
 * </p>
 *
 * @see com.selrobex.drasator.KernelEvent
 * @see com.selrobex.drasator.KernelEventBus
 *
 */
@FunctionalInterface
public interface KernelEventListener extends EventListener {

    /**
     * Implementations should re-act to the event appropriately. Any behavior should be supported.
     * This method is analagous to other listeners in Java which have {@code handle(Event event)}
     * style methods.
     *
     * @param theEvent the event that was fired
     */
    void handleEvent(KernelEvent<?> theEvent);

    /**
     * Whether this listener is enabled; only enabled listeners are registered for events.
     */
    default boolean isEnabled() {
        return true;
    }

    /**
     * Create a {@link com.selrobex.drasator.KernelEventListener} which listens for events of the
     * specified event type and then passes the event along to the handler. The handler can now assume
     * the type is the same as the type of the event.
     *
     * @param theType the type of event of interest to this handler
     * @param theHandler the handler that will process this event
     * @return an event listener which will call the {@code handler} when an event of type {@code type} occurs
     */
    static KernelEventListener on(KernelEventType theType, Consumer<KernelEvent<?>> theHandler) {
        // Events of other types are ignored silently. create() rejects a null type, so getType()
        // is non-null for events built that way. A null theType never matches, because equals on
        // an enum constant returns false for null. The handler runs on the thread that calls
        // handleEvent, inside that call.
        return e -> {
            if (e.getType().equals(theType)) {
                theHandler.accept(e);
            }
        };
    }
}
