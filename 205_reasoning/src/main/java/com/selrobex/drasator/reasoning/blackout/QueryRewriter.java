/*
 * Loads schema axioms into a knowledge base from an RDF file, a SPARQL endpoint or an open
 * repository connection, then rewrites SPARQL select queries against that schema. A Blackout
 * instance is built lazily from the clausified knowledge base and dropped after every load, so the
 * next rewrite sees every axiom loaded so far. rewrite parses the query against the knowledge base
 * and gets a union of conjunctive clauses from Blackout. It converts each clause to a query atom
 * with the static helpers and returns the query with their disjunction as its body.
 */
package com.selrobex.drasator.reasoning.blackout;

import static com.clarkparsia.pellet.api.term.TermFactory.assertion;
import static com.clarkparsia.pellet.api.term.TermFactory.individualVariable;
import static com.clarkparsia.pellet.api.term.TermFactory.literal;
import static com.clarkparsia.pellet.api.term.TermFactory.namedClass;
import static com.clarkparsia.pellet.api.term.TermFactory.namedDataProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.namedDatatype;
import static com.clarkparsia.pellet.api.term.TermFactory.namedIndividual;
import static com.clarkparsia.pellet.api.term.TermFactory.namedObjectProperty;
import static com.clarkparsia.pellet.api.term.TermFactory.queryAnd;
import static com.clarkparsia.pellet.api.term.TermFactory.queryOr;
import static com.clarkparsia.pellet.api.term.TermFactory.type;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Literal;
import com.clarkparsia.blackout.OrtizRewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions.DeclarationHandling;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningOptions;
import com.clarkparsia.pellet.api.kb.impl.DefaultKnowledgeBaseFactory;
import com.clarkparsia.pellet.api.query.QueryParser;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.rdf.RDFAxiomHandler;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.sesame.SesameQueryParser;
import com.clarkparsia.pellet.sesame.SesameRepositoryInput;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.repository.Repositories;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.sparql.SPARQLRepository;
import org.openrdf.rio.RDFFormat;

public class QueryRewriter {
	
	/**
	 * Reading of individuals is switched off, query minimizing is on, progress output is silenced,
	 * and declarations are created for all entities.
	 */
	private static final Options READER_OPTIONS = Options.create()
			.set(OntologyReaderOptions.READ_INDIVIDUALS, false)
			.set(RDFAxiomReaderOptions.MINIMIZE_QUERIES, true)
			.set(ReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor())
			.set(OntologyReaderOptions.DECLARATION_HANDLING, DeclarationHandling.CREATE_ALL);	
	
	/**
	 * Axioms from every loadSchema call are added here and never removed, so successive loads
	 * accumulate.
	 */
	private final KnowledgeBase kb = (KnowledgeBase) DefaultKnowledgeBaseFactory.getInstance().create();
	
	private final QueryParser parser = new SesameQueryParser();
	
	/**
	 * The current rewriting instance
	 */
	private Blackout blackout;
	
	/**
	 * Copies the file into a temporary in-memory repository, picking the RDF format from the file
	 * name, and reads axioms from it. The write connection is closed before a separate read
	 * connection is opened, and the repository is shut down afterwards, so only the extracted
	 * axioms remain.
	 */
	public void loadSchema(File file) throws Exception {
		final Repository graph = Repositories.createInMemoryRepo();
		try {
			final RDFFormat  format = RDFFormat.forFileName(file.getName());
			final RepositoryConnection conn = graph.getConnection();
			try {
				conn.add(file, "", format); // TODO: proper base URI's
			}
			finally {
				conn.close();
			}
			final RepositoryConnection readConn = graph.getConnection();
			try {
				loadSchema(readConn);
			}
			finally {
				readConn.close();
			}
		}
		finally {
			graph.shutDown();
		}
	}
	
	/**
	 * Reads axioms straight from a remote SPARQL endpoint through a connection that is closed once
	 * reading ends.
	 */
	public void loadSchema(String endpoint) throws Exception {
		final Repository repo = new SPARQLRepository(endpoint);
		final RepositoryConnection conn = repo.getConnection();
		try {
			loadSchema(conn);
		}
		finally {
			conn.close();
		}
	}

	/**
	 * Passes every axiom the reader produces from the connection to the knowledge base, then
	 * invalidates the cached Blackout.
	 */
	public void loadSchema(RepositoryConnection repo) throws Exception {
		RDFAxiomReader axiomReader = RDFAxiomReaders.create(READER_OPTIONS);
		axiomReader.read(new SesameRepositoryInput(repo), new RDFAxiomHandler() {	
			@Override
			public void handle(Axiom axiom) {
				kb.add(axiom);
			}
		});
		// Without this reset, a rewrite would still use clauses built from the schema as it stood
		// before this load.
		updatedKB();
	}
	
	/**
	 * Counts the axioms accumulated over all loads.
	 */
	public int getSchemaSize() {
		return kb.getAxioms().size();
	}
	
	private void updatedKB() {
		blackout = null;
	}
	
	/**
	 * Parses the text against the knowledge base, rewrites it and returns the result printed as
	 * text.
	 */
	public String rewrite(String queryStr) throws Exception {
		SelectQuery query = parser.parseSelect(queryStr, kb);
		OrtizRewritingResult result = getBlackout().rewrite(query);		
		return createQuery(result).toString();
	}
	
	/**
	 * The whole knowledge base is clausified only on the first rewrite after a load; later
	 * rewrites reuse the instance.
	 */
	private Blackout getBlackout() {
		if(blackout == null) {
			blackout = new Blackout(BlackoutUtilities.clausify(kb));
		}
		return blackout;
	}
	
	/**
	 * Takes the query carried by the rewriting result and replaces its body with the disjunction
	 * of one atom per clause of the union; the rest of that query is kept.
	 */
	private SelectQuery createQuery(OrtizRewritingResult result) throws Exception {
		List<QueryAtom> unions = Lists.newArrayList();
		for (Clause clause : result.getUCQ()) {
			unions.add(createQuery(clause));
		}
		
		SelectQuery q = result.getQuery();
		q.setBody(queryOr(unions));
		return q;
	}
	
    /**
     * Converts a clause into a {@link QueryAtom} object.
     *
     */
    public static QueryAtom createQuery(Clause theQueryClause) throws DrasatorException {
        List<QueryAtom> atoms = Lists.newArrayList();

        // Each body term becomes one atom: a class assertion becomes a type atom on its first
        // argument, and an object or data property assertion becomes an assertion from the first
        // argument to the second. Any other term type throws UnsupportedOperationException.
        for (Term aTerm : theQueryClause.getBody()) {
            if (aTerm.getType() == TermType.CLASS_ASSERTION) {
                atoms.add(type(createIndividual(aTerm.getArgument(0)), createClass(aTerm)));
            }
            else if (aTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION || aTerm.getType() == TermType.DATA_PROPERTY_ASSERTION) {
                atoms.add(assertion(createIndividual(aTerm.getArgument(0)), createProperty(aTerm), createValue(aTerm.getArgument(1))));
            }
            else {
                throw new UnsupportedOperationException("Cannot handle: " + aTerm);
            }

        }

        // A single atom is returned unwrapped rather than as a conjunction of one element.
        return atoms.size() == 1 ? atoms.get(0) : queryAnd(atoms);
    }

    /**
     * <p>
     * Create a {@link com.clarkparsia.pellet.api.term.entity.Property} from a clause
     * </p>
     * 
     */
    public static Property createProperty(Term theTerm) {
        // Any term that is not an object property assertion is taken as a data property.
        return theTerm.getType() == TermType.OBJECT_PROPERTY_ASSERTION ? namedObjectProperty(theTerm.getName()) : namedDataProperty(theTerm.getName());
    }

    /**
     * <p>
     * Create a {@link NamedClass} from a clause
     * </p>
     * 
     */
    public static NamedClass createClass(Term theTerm) {
        return namedClass(theTerm.getName());
    }

    /**
     * <p>
     * Create a {@link Value} from a clause
     * </p>
     * 
     */
    public static Value createValue(Term theTerm) {
        // Literal terms keep their literal form; every other term is turned into an individual.
        return theTerm.getType() == TermType.LITERAL ? createLiteral((Literal) theTerm) : createIndividual(theTerm);
    }

    /**
     * <p>
     * Create an {@link Individual} from a clause
     * </p>
     * 
     */
    public static Individual createIndividual(Term theTerm) {
        // Variables become query variables by name; any other term is taken as a named individual.
        return theTerm.getType() == TermType.VARIABLE ? individualVariable(theTerm.getName()) : namedIndividual(theTerm.getName());
    }

    /**
     * A datatype takes precedence over a language tag, and a literal with neither becomes a plain
     * literal.
     */
    public static com.clarkparsia.pellet.api.term.entity.Literal createLiteral(Literal theLiteral) {
        String aLexicalValue = theLiteral.getLexicalValue();
        String aLang = theLiteral.getLanguage();
        URI aDatatype = theLiteral.getDatatype();
        if (aDatatype != null) {
            return literal(aLexicalValue, namedDatatype(aDatatype.toString()));
        }
        else if (aLang != null) {
            return literal(aLexicalValue, aLang);
        }
        else {
            return literal(aLexicalValue);
        }
    }
}
