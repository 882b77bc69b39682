/*
 * Guice module that hooks the undo command into the command-line tool. It registers
 * ReasoningOptions with MetaProperties and contributes a singleton CLIBinding to the shared
 * multibound set, and that binding adds UndoInference under the "reasoning" command group.
 */
package com.selrobex.drasator.repair;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>CLI 引用模块。</p>
 *
 */
public class RepairCliModule extends AbstractModule implements CLIModule {
    @Override
    protected void configure() {
        MetaProperties.register(ReasoningOptions.class);

        // Multibinder adds to the set of CLIBinding instances instead of replacing it, so other
        // modules can contribute their own command bindings to the same set.
        Multibinder
                .newSetBinder(binder(), CLIBinding.class)
                .addBinding()
                .to(RepairCliBinding.class)
                .in(Singleton.class);
    }

    /**
     * Holds no state, so the single instance bound in Singleton scope can be reused for every
     * builder.
     */
    private static final class RepairCliBinding implements CLIBinding {
        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // Places undo in the "reasoning" group, invoked as "drasator reasoning undo".
            theBuilder
                    .withGroup("reasoning")
                    .withCommand(UndoInference.class);
        }
    }
}
