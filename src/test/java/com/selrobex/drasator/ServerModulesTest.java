package com.selrobex.drasator;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.EmbeddedDriver;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.util.Modules;

import java.io.File;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's modules, assembled as {@link Drasator} assembles them at start (the base module overridden by the
 * home, metrics and lock bindings and every registered DrasatorModule its configuration enables), configure without
 * binding errors. Stage.TOOL checks the bindings only: no singleton is built, no constructor runs, so no licence is
 * read and no native storage opened. The start's licence module is left out: the licence stays unbound here (Guice would
 * build it from its own constructor at start).
 */
public class ServerModulesTest {
	@Rule
	public final TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void serverModulesBindWithoutErrors() throws Exception {
		final File aHome = mTemp.getRoot();
		final DrasatorConfiguration aConfig = new DrasatorConfiguration(aHome, Options.empty());
		final KernelLock aLock = InterProcessLocks.forKernel(aHome);

		// every module the configuration enables, and those a community licence keeps (Drasator's default disabled
		// names): a module left out must not leave another's binding unmet
		for (Predicate<DrasatorModule> aEnabled : ImmutableList.<Predicate<DrasatorModule>>of(
				theModule -> theModule.isEnabled(aConfig),
				theModule -> theModule.isEnabled(aConfig) && !theModule.getClass().getSimpleName().matches("Pack.*|.*Watchdog.*|Geospatial.*|Virtual.*"))) {
			final Injector aInjector = Guice.createInjector(Stage.TOOL,
			                     Modules.override(new BaseDrasatorModule())
			                            .with(Iterables.concat(ImmutableList.of(DrasatorModules.homeModule(aHome, aConfig),
			                                                                    (Module) b -> b.bind(MetricRegistry.class).toInstance(new MetricRegistry()),
			                                                                    (Module) b -> b.bind(KernelLock.class).toInstance(aLock)),
			                                                   DrasatorModules.all(aEnabled))));

			// what the start takes from the injector: the kernel, the embedded driver and the server builder
			aInjector.getBinding(Kernel.class);
			aInjector.getBinding(EmbeddedDriver.class);
			aInjector.getBinding(Class.forName(Drasator.class.getName() + "$DrasatorServerBuilder"));
		}
		// the database options the kernel reads for sensitive properties are known to the server (its admin routes drop
		// unknown names), not only to a client in the same JVM
		org.junit.Assert.assertTrue(com.selrobex.drasator.metadata.MetaProperties.contains("security.properties.sensitive.groups"));
	}
}
