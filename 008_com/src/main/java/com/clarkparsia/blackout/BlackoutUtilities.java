package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Static helpers for clausifying queries and knowledge bases and for filtering by OWL profile.
 */
public final class BlackoutUtilities {

    private BlackoutUtilities() {
        // Thrown so the class cannot be instantiated, even reflectively.
        throw new AssertionError();
    }

    /**
     * Added to every KB clausification exactly once: differentFrom is declared symmetric.
     */
    private static final ImmutableList<Axiom> DEFAULT_AXIOMS = ImmutableList.of(
            com.clarkparsia.pellet.api.term.TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#differentFrom").symmetric()
    );

    /**
     * Return the clausification of a query.
     *
     * @param query the to be clausified {@link SelectQuery}
     * @param selectVariables the set of variables that should be renamed when converting.  This set is needed because
     *                        a select query may have select variables that do not appear in the body, but still need
     *                        to be returned.
     * @return the clausification
     * @throws InvalidQueryException if the query cannot be clausified
     */
    public static Clause clausify(SelectQuery query, List<com.clarkparsia.pellet.api.term.entity.Variable> selectVariables) throws InvalidQueryException {
        // The visitor walks the query body, and the clause is read from it afterwards.
        QueryClausificationVisitor queryClausificationVisitor = new QueryClausificationVisitor(query, selectVariables);
        query.getBody().accept(queryClausificationVisitor);
        return queryClausificationVisitor.getResult();
    }

    public static ClausificationResult clausify(KnowledgeBase aKB, OWLProfile profile) {
        // Only axioms that pass the profile's filter are clausified; NONE restricts nothing.
        return clausify(profile == OWLProfile.NONE ? aKB : filter(aKB, profile));
    }

    public static ClausificationResult clausify(KnowledgeBase theKB) {
        return clausify(theKB, (ExecutorService)null);
    }

    public static ClausificationResult clausify(KnowledgeBase theKB, ExecutorService theExecutor) {
        int aProcessorCount = Runtime.getRuntime().availableProcessors();
        // Parallel only with an executor, at least 10000 axioms and at least 8 processors.
        // Otherwise it runs on the calling thread. The count is max(processors/2, 8): 8 or 16
        // processors give 8 threads, 32 give 16.
        int aThreadCount = (theExecutor != null && theKB.getAxioms().size() >= 10000 && aProcessorCount >= 8)
                           ? Math.max(aProcessorCount / 2, 8)
                           : 1;

        // A single iterator is shared by all tasks, which synchronize on it to pull batches.
        Iterator<Axiom> aAxioms = theKB.getAxioms().iterator();
        ClausificationResult.Builder aBuilder = ClausificationResult.builder(theKB);
        List<BufferList<Clause>> aBuffers = Lists.newArrayList();
        List<Future<Void>> aFutures = Lists.newArrayList();

        for (int aThread = 0; aThread < aThreadCount; aThread++) {
            ClauseHandler aClauseHandler;

            // A single task feeds the builder directly. Parallel tasks write to private buffers,
            // so the builder is only touched on this thread.
            if (aThreadCount == 1) {
                aClauseHandler = aBuilder;
            }
            else {
                BufferList<Clause> aBuffer = BufferLists.unlimited(1024);
                aBuffers.add(aBuffer);

                aClauseHandler = new BufferingClauseHandler(aBuffer);
            }

            /* We add the default axioms only once, so since it is possible
             * for multiple normalizers to exist, we include the axiom
             * normalization only on the first one.
             */
            boolean normalizeDefaultAxioms = aThread == 0;


            // Each task numbers fresh names from its own index, stepping by the thread count. With
            // 4 threads, task 1 yields "1", "5", "9", so names from different tasks never collide.
            Clausifier aClausifier = new ClausificationVisitor(aClauseHandler, theKB.getDatatypeReasoner(), new IntBasedSupplier(aThread, aThreadCount));
            ClausificationTask aClausificationTask = new ClausificationTask(aClausifier, aAxioms, normalizeDefaultAxioms);

            if (aThreadCount == 1) {
                // Runs synchronously on the calling thread.
                aClausificationTask.call();
            }
            else {
                aFutures.add(theExecutor.submit(aClausificationTask));
            }
        }

        try {
            // Waits for every task. The first failure or interrupt aborts as a RuntimeException,
            // and later futures are not awaited.
            for (Future<Void> aFuture : aFutures) {
                aFuture.get();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Buffers are merged only after all tasks finish, in task order. Order inside a buffer is
        // preserved, but which axioms a task got depends on scheduling.
        for (BufferList<Clause> aResult : aBuffers) {
            for (Clause aClause : aResult) {
                aBuilder.handleClause(aClause);
            }
        }

        return aBuilder.build();
    }

    /**
     * Collects one task's clauses without touching the shared builder.
     */
    private static class BufferingClauseHandler implements ClauseHandler {

        private final BufferList<Clause> mResult;

        private BufferingClauseHandler(final BufferList<Clause> theResult) {
            mResult = theResult;
        }

        public void handleClause(final Clause theClause) {
            mResult.add(theClause);
        }
    }

    private static class ClausificationTask implements Callable<Void> {
        private final Iterator<Axiom> mAxioms;
        private final Clausifier aClausifier;
        /**
         * Batch buffer. Default axioms preloaded by the constructor share the first batch with
         * axioms pulled from the iterator.
         */
        private final BufferList<Axiom> mBuffer = BufferLists.fixed(1024);

        ClausificationTask(Clausifier theClausifier, Iterator<Axiom> theAxioms, boolean theNormalizeDefaultAxioms) {
            mAxioms = theAxioms;
            aClausifier = theClausifier;

            if (theNormalizeDefaultAxioms) {
                for (Axiom aDefaultAxiom : DEFAULT_AXIOMS) {
                    mBuffer.add(aDefaultAxiom);
                }
            }
        }

        public Void call() {
            NormalizationVisitor normalizer = new NormalizationVisitor(aClausifier);

            while (true) {
                // The lock is held only while filling a batch, so normalization runs concurrently.
                synchronized (mAxioms) {
                    while (mAxioms.hasNext() && !mBuffer.isFull()) {
                        mBuffer.add(mAxioms.next());
                    }
                }

                // An empty batch after refilling means the shared iterator is exhausted.
                if (mBuffer.isEmpty()) {
                    break;
                }

                normalizeAxioms(mBuffer, normalizer);

                // Cleared so the next pass refills from the iterator.
                mBuffer.clear();
            }

            return null;
        }
    }

    private static void normalizeAxioms(Iterable<Axiom> theAxioms, NormalizationVisitor theNormalizer) {
        for (Axiom aAxiom : theAxioms) {
            theNormalizer.normalize(aAxiom);
        }
    }

    /**
     * Yields initial, initial+increment, and so on as strings, e.g. (2, 8) gives "2", "10", "18".
     * Not synchronized; each clausifier gets its own.
     */
    private static class IntBasedSupplier implements Supplier<String> {
        private int mValue;
        private final int mIncrement;

        private IntBasedSupplier(final int theInitialValue, final int theIncrement) {
            mValue = theInitialValue;
            mIncrement = theIncrement;
        }

        public String get() {
            String aResult = String.valueOf(mValue);
            mValue += mIncrement;

            return aResult;
        }
    }

    public static KnowledgeBase filter(KnowledgeBase theKb, OWLProfile aProfile) {
        // The new KB takes the source's options; the source KB is left unchanged.
        KnowledgeBase aKb = TableauKnowledgeBaseFactory.getInstance().create(theKb.getOptions());

        if (!aProfile.equals(OWLProfile.NONE)) {
            ProfileFilter aFilter = getFilter(aProfile);

            aKb.add(Iterables.filter(theKb.getAxioms(), aFilter));
        }

        return aKb;
    }

    /**
     * Return the filter to use to filter a KB for the given profile.
     *
     * @param aProfile the profile for which we want to get a filter
     * @return the appropriate filter
     */
    public static ProfileFilter getFilter(OWLProfile aProfile) {
        // Any profile not listed, NONE included, gets an SLFilter.
        switch (aProfile) {
            case RDFS:
                return new RDFSFilter();
            case QL:
                return new QLFilter();
            case RL:
                return new RLFilter();
            case EL:
                return new ELFilter();
            default:
                return new SLFilter();
        }
    }

    /**
     * Returns the bound terms in a {@link Clause}: the arguments of the head, the individuals and literals of the
     * body, and the variables occurring more than once in the body.
     *
     * @param theClause the clause
     * @return the set of bound terms
     */
    public static Set<Term> getBoundTerms(Clause theClause) {
        Set<Term> result = Sets.newHashSet();
        // this set is for identifying multiple occurrences of a variable in the body of the clause
        Set<Term> seenTerms = Sets.newHashSet();

        // Every head argument counts as bound.
        result.addAll(theClause.getHead().getArguments());

        for (Term bodyAtom : theClause.getBody()) {
            for (Term term : bodyAtom.getLeafTerms()) {
                if (term.getType() == TermType.INDIVIDUAL || term.getType() == TermType.LITERAL) {
                    result.add(term);
                }
                else
                if (term.getType() == TermType.VARIABLE){
                    // A variable is added on its second sighting in the body, so one seen only
                    // once stays unbound. Terms of other types are ignored.
                    if (seenTerms.contains(term)){
                        result.add(term);
                    }
                    else{
                        seenTerms.add(term);
                    }
                }
            }
        }

        return result;
    }
}
