/*
 * Supplies the HTTP services that the Undertow server exposes. It adds a fixed list of built-in
 * kernel services, then any services bound through injection, then services found by
 * service-loader discovery, and finally a web console variant. The built-in services share one
 * kernel provider. Discovered classes are created reflectively, and the server context they
 * receive is extended with the kernel and injector so that constructors taking a context can reach
 * them. Loading the class also registers a custom error handler once with the Undertow error
 * handling.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.drasator.http.server.ServerOptions;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DrasatorHttpServiceLoader implements HttpServiceLoader {
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorHttpServiceLoader.class);

	private static final String BASIC_AUTH = "BASIC";
	private static final String DRASATOR_REALM = "realm=\"Stardog\"";

	/**
	 * Gives the header value BASIC realm="Drasator".
	 */
	public static final String CHALLENGE_RESPONSE = BASIC_AUTH + " " + DRASATOR_REALM;

	static {
		// Runs once, when the class is initialised, so the handler is registered before any
		// service built here handles a request.
		ErrorHandling.add(new DrasatorUndertowErrorHandler());
	}

	private final ImmutableSet<HttpService> mServices;
	private final Provider<Kernel> mKernel;
	private final Injector mInjector;
	private Set<ServiceDescription> mExternalServiceDescriptions;

	@Inject
	public DrasatorHttpServiceLoader(OptionalConstructorParam<Set<HttpService>> theServices,
	                                Provider<Kernel> theKernel,
	                                Injector theInjector,
	                                Set<ServiceDescription> theExternalServiceDescriptions) {
		mInjector = theInjector;
		mKernel = theKernel;

		// An absent injected set becomes empty, so mServices is never null, and copying into an
		// ImmutableSet drops equal duplicates.
		mServices = ImmutableSet.<HttpService>builder()
			.addAll(theServices.or(ImmutableSet.of()))
			.build();

		mExternalServiceDescriptions = theExternalServiceDescriptions;
	}

	@Nonnull
	@Override
	public Iterable<HttpService> services(@Nonnull ServerContext theContext) {
		// ImmutableSet keeps insertion order and ignores an element equal to one already added, so
		// a built-in wins over an equal injected or discovered service. The constraint database
		// provider is looked up lazily through the supplier, only when the database service calls
		// it.
		ImmutableSet.Builder<HttpService> aBuilder = ImmutableSet.<HttpService>builder()
			.add(new DatabaseService(mKernel, theContext.options(), mExternalServiceDescriptions, () -> mInjector.getInstance(ConstraintDbProvider.class)))
			.add(new AdminDatabaseService(mKernel))
			.add(new UserService(mKernel))
			.add(new RoleService(mKernel))
			.add(new PermissionService(mKernel))
			.add(new QueryService(mKernel))
			.add(new StoredFunctionService(mKernel))
			.add(new SystemService(mKernel, theContext.shutdownHook()))
			.add(new EncryptionFileKeyService(mKernel))
			.add(new TokenService(mKernel))
			.add(new MonitoringService(mKernel))
			.add(new CheckpointService(mKernel))
			.addAll(mServices);


		// Discovered services and the web console get this extended context, while the built-ins
		// above see only the original options and shutdown hook.
		ServerContext aContext = theContext
			.append(KernelHttpService.KEY_KERNEL, mKernel)
			.append(KernelHttpService.KEY_INJECTOR, mInjector);

		ServiceLoaders.classesOf(HttpService.class).stream()
			.map(theClass -> createService(theClass, aContext))
			.filter(Optional::isPresent)
			.map(Optional::get)
			.forEach(aBuilder::add);

		// Added last. With the web root option set the console is served; otherwise
		// NoWebConsoleService takes its place.
		aBuilder.add(theContext.options().contains(ServerOptions.WEB_ROOT) ? new WebConsoleService(aContext) : new NoWebConsoleService(aContext));

		return aBuilder.build();
	}

	/**
	 * Tries the public no-argument constructor first, then one taking ServerContext. Any failure
	 * is logged and yields empty, so one broken service does not stop the others from loading.
	 * Class.newInstance reports a missing no-argument constructor as InstantiationException, and
	 * the branches below use that to tell a missing constructor from one that threw.
	 */
	private Optional<HttpService> createService(Class<? extends HttpService> theClass, ServerContext theContext) {
		try {
			return Optional.of(theClass.newInstance());
		}
		catch (Exception e) {
			// see if the service has a constructor which takes the context
			try {
				return Optional.of(theClass.getConstructor(ServerContext.class).newInstance(theContext));
			}
			catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e1) {
				// an IllegalStateException from the constructor is treated as the service not being enabled
				if (e1.getCause() instanceof IllegalStateException) {
					LOGGER.debug("HttpService {} is not enabled", theClass, e1);
				}
				else if (e1 instanceof NoSuchMethodException && !(e instanceof InstantiationException)) {
					// the no-argument constructor exists but failed, so report its own error
					LOGGER.error("Unable to create an instance of HttpService {}", theClass, e);
				}
				else {
					// no dice.. bail
					LOGGER.error("Unable to create an instance of HttpService {}, missing compatible constructor", theClass);
				}

				return Optional.empty();
			}
		}
	}
}
