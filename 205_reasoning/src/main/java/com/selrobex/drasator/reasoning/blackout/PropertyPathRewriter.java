/*
 * Turns the rules that define a binary predicate into one property path expression built from
 * predicate steps, inverses, sequences, alternatives and the *, + and ? repetitions. The public
 * rewrite resets per-call state and descends into the predicate's clauses; processClauses sorts
 * each clause into a transitive, symmetric or reflexive flag or into a core, prefix or suffix body
 * chain, and createPropertyPath assembles these into one path. Predicates that have clauses of
 * their own are rewritten recursively through createPredicatePath, sharing a seen set, a stack of
 * predicates in progress and a cache of finished paths for the duration of one call. The finished
 * tree is then pruned by simplify, which removes predicates the supplied test accepts.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.Term;
import com.selrobex.common.rdf.model.Values;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Rewrite a bunch of clauses for transitive properties into a (Kleene) property path
 * </p>
 * 
 */
public class PropertyPathRewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyPathRewriter.class);

	// The rewritten clauses
	private final Multimap<String, Clause> mClauses;
	// Already rewritten predicates
	private final Map<String, PropertyPath> mComputedPaths = Maps.newHashMap();
	
	// Predicates already visited during the rewriting
	private final Set<String> mSeenPredicates = Sets.newHashSet();
	// Current predicate stack for cycle detection
	private final Deque<String> mPredicateStack = Queues.newArrayDeque();

	/**
	 * Test applied to each predicate's string form during simplify; predicates it accepts are
	 * treated as matching nothing and are removed from the path.
	 */
	private final Predicate<String> mEmptyPredicate;
	
	/**
	 * Create a new Property Path rewriter for the given clauses.
	 * 
	 * @param theClauses The clauses of the ontology. Each clause representing a transitive property.
	 */
	PropertyPathRewriter(Multimap<String, Clause> theClauses, Predicate<String> theEmptyPredicate) {
		// The clause map is kept as given and is looked up by the predicate string at the head of
		// its clauses.
		mClauses = theClauses;
		mEmptyPredicate = theEmptyPredicate;
	}
	
	/*
	 * YES, this code assumes it gets a very decent "transitive" claus set
	 */
	
	/**
	 * Create an equivalent property path for the given rule.
	 * 
	 * @param thePredicate The predicate to be transformed
	 * @return The equivalent property path
	 */
	public PropertyPath rewrite(Value thePredicate) {
		
		Preconditions.checkArgument(thePredicate instanceof URI);
		
		// The cache, seen set and stack belong to one call, so nothing computed by an earlier call
		// is reused or blocks recursion here.
		mComputedPaths.clear();		
		mSeenPredicates.clear();
		mPredicateStack.clear();
	
		String aPredicate = thePredicate.stringValue();
		
		// Simplification drops predicates the empty-predicate test accepts; if nothing is left to
		// match the result is null.
		return rewrite(aPredicate).simplify(mEmptyPredicate);
	}
	
	/**
	 * Rewrites one predicate and records the result in the cache; called by the public method and,
	 * for nested predicates, by createPredicatePath.
	 */
	private PropertyPath rewrite(String thePredicate) {

		// Cycle detection
		if(!mSeenPredicates.add(thePredicate)) {
			// A predicate reached a second time, for instance while its own rewrite is still on
			// the stack, stays a plain predicate step, which stops endless recursion through
			// mutually defined predicates.
			return new PredicatePath(Values.uri(thePredicate));
		}
		
		// The stack top is what currentPredicate returns, so createPredicatePath does not recurse
		// into the predicate being rewritten.
		mPredicateStack.push(thePredicate);
		
		// A predicate without clauses gets an empty collection from the multimap, and
		// processClauses then yields just the predicate itself.
		Collection<Clause> aPredClauses = mClauses.get(thePredicate);
		
		LOGGER.debug("Rewriting predicate: {}", thePredicate);
		LOGGER.debug("Clauses: {}", ClauseFormatUtil.formatClauses(aPredClauses));
		
		PropertyPath aPath = processClauses(thePredicate, aPredClauses);
		
		LOGGER.debug("Property path: {}", aPath);

		String aPopped = mPredicateStack.pop();
		// Pushes and pops are balanced, so the popped entry is the very string pushed above.
		assert thePredicate == aPopped;
		
		// Cached so a later mention of the same predicate, in this or another clause, reuses the
		// finished path instead of rewriting it again.
		mComputedPaths.put(thePredicate, aPath);
		
		return aPath; 
	}
	
	private String currentPredicate() {
		return mPredicateStack.peek();
	}
	
	/**
	 * Sorts the clauses of one predicate into flags and into core, prefix and suffix chains, then
	 * hands them to createPropertyPath.
	 */
	private PropertyPath processClauses(String thePredicate, Iterable<Clause> theClauses) {

		List<PropertyPath> aCorePaths = Lists.newArrayList();
		List<PropertyPath> aPrefixPaths = Lists.newArrayList();
		List<PropertyPath> aSuffixPaths = Lists.newArrayList();
		
		boolean aTransitive = false;
		boolean aReflexive = false;
		boolean aSymmetric = false;
		
		// The predicate itself is always one core alternative; since it is the current predicate
		// and not yet cached, createPredicatePath returns it as a plain step.
		aCorePaths.add(createPredicatePath(thePredicate));
		
		for(Clause aClause : theClauses) {

			// The head atom contains a single predicate
			Preconditions.checkArgument(aClause.getHead().getArity() == 2, "Unsupported rule head atom: %s", aClause);
			
			if(isTransitive(aClause)) {
				aTransitive = true;
			}
			else if(isSymmetric(aClause)) {
				aSymmetric = true;
			}
			else if(isReflexive(aClause)) {
				aReflexive = true;
			}
			else {
			
				String aClausePredicate = aClause.getHead().getName();
				Preconditions.checkArgument(thePredicate.equals(aClausePredicate), "Multiple predicates: %s != %s", thePredicate, aClausePredicate);
				
				List<PropertyPath> aPredicatePath = computePredicatePath(aClause);
				
				int aPathLength = aPredicatePath.size();
				
				if(isPredicatePath(aPredicatePath.get(0), thePredicate)) { // suffix path X = ... P(X,?Y) ...
					aSuffixPaths.add(createSequencePath(aPredicatePath.subList(1, aPathLength)));
				}
				else if(isPredicatePath(aPredicatePath.get(aPathLength-1), thePredicate)) { // prefix path X = ... P(?Y, X) ...
					aPrefixPaths.add(createSequencePath(aPredicatePath.subList(0, aPathLength-1)));
				}
				else { // core path non-transitive path X = ... P(?X,?Y) ...				
					// A core chain that mentions the predicate anywhere other than at one of its
					// ends cannot be placed in the prefix, core and suffix layout, so it is
					// rejected.
					Preconditions.checkArgument(!containsPredicatePath(aPredicatePath, thePredicate), "Unsupported cycle in the rules: %s", aClause);				
					aCorePaths.add(createSequencePath(aPredicatePath));
				}
			}
		}
		
		return createPropertyPath(aCorePaths, aPrefixPaths, aSuffixPaths, aTransitive, aReflexive, aSymmetric);
	}
	
	/**
	 * Matches the transitivity rule P(x,z) :- P(x,y), P(y,z), with the two body atoms in either
	 * order and any variable names.
	 */
	private boolean isTransitive(Clause theClause) {
		
		if(theClause.getBody().size() != 2) {
			return false;
		}
		
		Term aHead = theClause.getHead();
		Term aBody1 = theClause.getBody().get(0);
		Term aBody2 = theClause.getBody().get(1);
		
		return (aHead.getArity() == 2 && aBody1.getArity() == 2 && aBody2.getArity() == 2) &&
				aHead.getName().equals(aBody1.getName()) && aHead.getName().equals(aBody2.getName()) &&
				(isChain(aHead, aBody1, aBody2) || isChain(aHead, aBody2, aBody1));
	}
	
	/**
	 * True when the head's first argument starts the first atom, the second atom ends at the
	 * head's second argument, and the two atoms share the middle argument.
	 */
	private boolean isChain(Term theHead, Term theBody1, Term theBody2) {
		return theHead.getArgument(0).equals(theBody1.getArgument(0)) &&
				theHead.getArgument(1).equals(theBody2.getArgument(1)) &&
				theBody1.getArgument(1).equals(theBody2.getArgument(0));
	}
	
	/**
	 * A clause without a body whose head repeats one argument, P(x,x), marks the predicate
	 * reflexive.
	 */
	private boolean isReflexive(Clause theClause) {
		
		Term aHead = theClause.getHead();
		List<Term> aBody = theClause.getBody();
		
		return aBody.size() == 0 && aHead.getArgument(0).equals(aHead.getArgument(1));
	}
	
	/**
	 * Matches P(x,y) :- P(y,x).
	 */
	private boolean isSymmetric(Clause theClause) {
		
		if(theClause.getBody().size() != 1) {
			return false;
		}
		
		Term aHead = theClause.getHead();
		Term aBody = theClause.getBody().get(0);
		
		return (aHead.getArity() == 2 && aBody.getArity() == 2) &&
				aHead.getName().equals(aBody.getName()) &&
				aHead.getArgument(0).equals(aBody.getArgument(1)) &&
				aHead.getArgument(1).equals(aBody.getArgument(0));
	}

	private boolean isPredicatePath(PropertyPath thePath, String thePredicate) {
		return thePath instanceof PredicatePath && ((PredicatePath)thePath).getPredicate().stringValue().equals(thePredicate);
	}
	
	private boolean containsPredicatePath(Iterable<PropertyPath> thePath, String thePredicate) {
		
		for(PropertyPath aPath : thePath) {
			if(isPredicatePath(aPath, thePredicate)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Orders the body atoms into a chain that starts at the head's first argument and returns one
	 * step per atom, inverted where the atom is entered through its second argument. Example: for
	 * P(x,z) :- Q(y,x), R(y,z), x is Q's second argument, giving ^Q; the next variable is y, which
	 * starts R, so the chain is [^Q, R].
	 */
	private List<PropertyPath> computePredicatePath(Clause theClause) {
		
		Term aHead = theClause.getHead();
		List<Term> aBody = Lists.newArrayList(theClause.getBody());
		
		PropertyPath[] aPredicates = new PropertyPath[aBody.size()];
		
		Term aVar = aHead.getArgument(0);
		
		for(int i = 0; i < aPredicates.length; i++) {
			
			int aNextPredIndex = findTermWithVar(aBody, aVar, i);
		
			// Every body atom must be reachable by following shared variables from the head's
			// first argument, otherwise the clause is rejected.
			Preconditions.checkArgument(aNextPredIndex != -1, "Unsupported rule: %s", (theClause instanceof ObjectClause) ? ((ObjectClause)theClause).original() : theClause);
						
			boolean aInverse = aNextPredIndex < 0;
			if(aInverse) {
				// Undoes the -i-2 encoding from findTermWithVar: -2 maps back to 0, and -5 maps
				// back to 3.
				aNextPredIndex = -aNextPredIndex - 2;
			}
			
			// Moving the found atom to position i keeps atoms already placed out of later
			// searches, which start at i.
			Collections.swap(aBody, i, aNextPredIndex);
			
			Term aTerm = aBody.get(i);
			PropertyPath aPath = createPredicatePath(aTerm.getName());
			if(aInverse) {
				aPath = new InversePath(aPath);
			}
			
			aPredicates[i] = aPath;
			
			// The chain continues from the atom's other end: its second argument when read
			// forward, its first when inverted.
			aVar = aTerm.getArgument(aInverse ? 0 : 1);			
		}
		
		return Arrays.asList(aPredicates);	
	}

	/**
	 * Returns the first index from theStartIndex whose atom has theVar as its first argument.
	 * Failing that, it returns the last atom holding theVar as its second argument, encoded as
	 * -i-2 so that index 0 becomes -2 and stays distinct from -1, which means not found. Each atom
	 * examined must be binary.
	 */
	private int findTermWithVar(List<Term> theTerms, Term theVar, int theStartIndex) {
		int aIndex = -1;
		for(int i = theStartIndex; i < theTerms.size(); i++) {
			Term aTerm = theTerms.get(i);
			Preconditions.checkArgument(aTerm.getArity() == 2, "Unsupported rule body atom: %s", aTerm);		
			if(aTerm.getArgument(0).equals(theVar)) {
				return i;
			}
			else if(aTerm.getArgument(1).equals(theVar)) {
				aIndex = -i-2;
			}
		}
		return aIndex;
	}

	/**
	 * Returns the cached path, a recursive rewrite for a predicate that has clauses, or a plain
	 * step otherwise; the current predicate is never rewritten here, so self-references in its own
	 * clauses stay plain.
	 */
	private PropertyPath createPredicatePath(String thePredicate) {
		
		PropertyPath aPath = mComputedPaths.get(thePredicate);
				
		if(aPath == null) {
			if(mClauses.containsKey(thePredicate) && !thePredicate.equals(currentPredicate())) {
				aPath = rewrite(thePredicate);
			}
			else {
				aPath = new PredicatePath(Values.uri(thePredicate));
			}
		}
		
		return aPath;
	}
	
	private PropertyPath createSequencePath(List<PropertyPath> thePaths) {
		return thePaths.size() == 1 ? thePaths.get(0) : new SequencePath(thePaths);
	}
	
	private PropertyPath createAlternativePath(List<PropertyPath> thePaths) {
		return thePaths.size() == 1 ? thePaths.get(0) : new AlternativePath(thePaths);
	}
	
	private PropertyPath createPropertyPath(List<PropertyPath> theCorePaths, List<PropertyPath> thePrefixPaths, List<PropertyPath> theSuffixPaths, boolean theTransitive, boolean theReflexive, boolean theSymmetric) {
			
		List<PropertyPath> aPaths = Lists.newArrayList();
				
		if(!thePrefixPaths.isEmpty()) {
			aPaths.add(new ZeroOrMorePath(createAlternativePath(thePrefixPaths)));
		}		
	
		PropertyPath aCorePath = createAlternativePath(theCorePaths);
		
		// Symmetry pairs the core with its inverse before any repetition is applied, so a
		// transitive, symmetric P yields (P|^P)+.
		if(theSymmetric) {
			aCorePath = new AlternativePath(Lists.newArrayList(aCorePath, new InversePath(aCorePath)));
		}
		
		if(theTransitive) {
			if(theReflexive) {
				aCorePath = new ZeroOrMorePath(aCorePath);
			}
			else {
				aCorePath = new OneOrMorePath(aCorePath);
			}
		}
		else if(theReflexive) {
			aCorePath = new ZeroOrOnePath(aCorePath);
		}
			
		aPaths.add(aCorePath);
		
		if(!theSuffixPaths.isEmpty()) {
			aPaths.add(new ZeroOrMorePath(createAlternativePath(theSuffixPaths)));
		}
		
		// A lone core part comes back unwrapped from createSequencePath.
		return createSequencePath(aPaths);
	}
	
	/**
	 * simplify returns the path with empty predicates removed, the same object when nothing
	 * changed, or null when nothing is left.
	 */
	abstract static class PropertyPath {
		protected abstract PropertyPath simplify(Predicate<String> theEmptyPredicate);
	}
	
	static class PredicatePath extends PropertyPath {
		
		private final URI mPredicate;

		private PredicatePath(URI thePredicate) {
			mPredicate = thePredicate;
		}

		URI getPredicate() {
			return mPredicate;
		}
		
		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate) {
			// A predicate accepted by the test becomes null, which removes this step.
			return theEmptyPredicate.apply(mPredicate.stringValue()) ? null : this;
		}

		@Override
		public String toString() {
			return mPredicate.getLocalName();
		}
	}
	
	/**
	 * Shared base for paths with one child; subclasses supply only create and their operator in
	 * toString.
	 */
	abstract static class UnaryPath extends PropertyPath {
		
		private final PropertyPath mPath;

		private UnaryPath(PropertyPath thePath) {
			mPath = thePath;
		}

		PropertyPath getPath() {
			return mPath;
		}
		
		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate) {
			
			PropertyPath aPath = mPath.simplify(theEmptyPredicate);
			
			// A null child makes the whole node null, and a changed child is wrapped again in the
			// same kind of node through create; an empty X* is then handled by the enclosing
			// sequence as described in NaryPath.
			return aPath == null ? null : (aPath == mPath) ? this : create(aPath);
		}
		
		protected abstract PropertyPath create(PropertyPath thePath);

		@Override
		public String toString() {
			// Parentheses go only around children that are not single predicates, so P* prints
			// bare while an alternative prints as (P|Q)*.
			return mPath instanceof PredicatePath ? mPath.toString() : "(" + mPath + ")";
		}
		
		
	}
	
	static class InversePath extends UnaryPath {
		
		private InversePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new InversePath(thePath);
		}

		@Override
		public String toString() {
			return "^" + super.toString();
		}
	}

	static class ZeroOrMorePath extends UnaryPath {
		
		private ZeroOrMorePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new ZeroOrMorePath(thePath);
		}
		
		@Override
		public String toString() {
			return super.toString() + "*";
		}
	}
	

	static class OneOrMorePath extends UnaryPath {
		
		private OneOrMorePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new OneOrMorePath(thePath);
		}
		
		@Override
		public String toString() {
			return super.toString() + "+";
		}
	}

	static class ZeroOrOnePath extends UnaryPath {
		
		private ZeroOrOnePath(PropertyPath thePath) {
			super(thePath);
		}

		@Override
		protected PropertyPath create(PropertyPath thePath) {
			return new ZeroOrOnePath(thePath);
		}
		
		@Override
		public String toString() {
			return super.toString() + "?";
		}
	}
	
	abstract static class NaryPath extends PropertyPath {

		private final List<PropertyPath> mPaths;

		private NaryPath(List<PropertyPath> thePaths) {
			// Empty child lists are refused, which is why simplify returns null instead of
			// building a node with no children.
			Preconditions.checkArgument(!thePaths.isEmpty());
			mPaths = thePaths;
		}

		List<PropertyPath> getPaths() {
			return mPaths;
		}
		
		/**
		 * Null children are dropped, except that a sequence with an empty step other than * or ?
		 * is null. An unchanged node returns itself, an all-null node returns null, and a node
		 * left with one child is replaced by that child.
		 */
		@Override
		protected PropertyPath simplify(Predicate<String> theEmptyPredicate) {
			
			boolean aSimplified = false;
			
			List<PropertyPath> aSimplifiedPaths = Lists.newArrayListWithCapacity(mPaths.size());
			
			for(PropertyPath aPath : mPaths) {
				
				PropertyPath aNormalizedPath = aPath.simplify(theEmptyPredicate);
				
				// Identity comparison: any child that simplify replaced or removed marks this node
				// as changed.
				aSimplified |= aNormalizedPath != aPath;
				
				if(aNormalizedPath != null) {
					aSimplifiedPaths.add(aNormalizedPath);
				}
				// an empty * or ? step still matches the zero-length path, so only the sequence
				// step is dropped; any other empty step empties the sequence
				else if(this instanceof SequencePath && !(aPath instanceof ZeroOrMorePath) && !(aPath instanceof ZeroOrOnePath)) {
					return null;
				}
			}
			
			// Example: a sequence [A*, P, B*] where only B is empty simplifies to [A*, P]; if P
			// were empty, the loop would already have returned null.
			return !aSimplified ? this : aSimplifiedPaths.isEmpty() ? null : aSimplifiedPaths.size() == 1 ?aSimplifiedPaths.get(0) : create(aSimplifiedPaths);
		}
		
		protected abstract PropertyPath create(List<PropertyPath> thePaths);
		
		public String toString(char theSeparator) {
			return Joiner.on(theSeparator).join(mPaths);
		}

		
	}
	
	static class SequencePath extends NaryPath {
		public SequencePath(List<PropertyPath> thePaths) {
			super(thePaths);
		}
		
		@Override
		protected PropertyPath create(List<PropertyPath> thePaths) {
			return new SequencePath(thePaths);
		}

		@Override
		public String toString() {
			return toString('/');
		}
		
	}

	static class AlternativePath extends NaryPath {
		public AlternativePath(List<PropertyPath> thePaths) {
			super(thePaths);
		}
		
		@Override
		protected PropertyPath create(List<PropertyPath> thePaths) {
			return new AlternativePath(thePaths);
		}
		
		@Override
		public String toString() {
			return toString('|');
		}
	}
}
