/*
 * Test Guice module that adds QueuePropertyFunction to the set of PropertyFunction bindings
 * contributed by other modules.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.plan.PropertyFunction;
import com.google.inject.multibindings.Multibinder;

public final class DrasatorTestModule extends AbstractDrasatorModule implements DrasatorModule {
    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(QueuePropertyFunction.class);
    }
}
