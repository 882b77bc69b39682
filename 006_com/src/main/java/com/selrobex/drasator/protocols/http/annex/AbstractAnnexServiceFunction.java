package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexHandler;
import com.selrobex.annex.api.Handlers;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.annex.openrdf.AnnexRepository;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.openrdf.repository.Repository;

/**
 * <p>
 * Base class for Annex server functions. Creates handlers of the given type backed by an annex repository over an
 * existing database.
 * </p>
 * 
 * @param <T> the annex handler type
 */
public abstract class AbstractAnnexServiceFunction<T extends AnnexHandler> extends KernelServerFunction {

    /**
     * The class token is kept because T is erased at runtime, and Handlers.of needs it to build
     * the handler.
     */
    private Class<T> mType;

    @Inject
    AbstractAnnexServiceFunction(Provider<Kernel> theKernel, Class<T> theType) {
        super(theKernel);
        mType = theType;
    }

    /**
     * The kernel is fetched from the provider on every call, not cached.
     */
    protected Kernel kernel() {
        return mKernel.get();
    }
    
    /**
     * Matches the name exactly against the kernel's database list and throws DrasatorException if
     * it is absent.
     */
    protected final void assertDb(String theDb) throws DrasatorException {
        if (!kernel().list().contains(theDb)) {
            throw new DrasatorException(String.format("Database %s does not exist.", theDb));
        }
    }
    
    /**
     * The database is checked first, so an unknown name fails before any repository is built. The
     * repository uses ReasoningType.NONE.
     */
    protected T newHandler(String theKb) throws DrasatorException {
        assertDb(theKb);
        boolean aNoVerifyPerms = false;
        Repository aAnnexRepo = new AnnexRepository(mKernel, theKb, ReasoningType.NONE, false);
        return Handlers.of(mType, aAnnexRepo);
    }
}
