/*
 * Binds JoinOrderOptimizer through Guice: the unannotated key resolves to
 * SubqueryBasedJoinOrderOptimizer and the Default-annotated key to BranchAndBoundOptimizer, and
 * the two static getters read these keys from one shared injector.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.spi.annotations.Default;
import com.google.inject.Key;

final class OptimizerModule extends com.google.inject.AbstractModule {

    private OptimizerModule() {
    }

    @Override
    protected void configure() {

        bind(JoinOrderOptimizer.class).annotatedWith(Default.class).to(BranchAndBoundOptimizer.class);
         
        bind(JoinOrderOptimizer.class).to(SubqueryBasedJoinOrderOptimizer.class);
    
    }
    
    /**
     * Created once when the class initializes, from this module's bindings.
     */
    private static com.google.inject.Injector injector = com.google.inject.Guice.createInjector(new OptimizerModule()); 
   
    static JoinOrderOptimizer getJoinOrderOptimizer(){
        return injector.getInstance(JoinOrderOptimizer.class);
    }
    
    /**
     * Requests the Default-annotated key.
     */
    static JoinOrderOptimizer getDefaultJoinOrderOptimizer(){
        return injector.getInstance(Key.get(JoinOrderOptimizer.class, Default.class));
    }
    
}
