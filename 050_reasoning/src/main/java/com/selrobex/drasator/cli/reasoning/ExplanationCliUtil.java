/*
 * Maps explanation format names to RDF formats and writes proofs in the chosen one. It includes
 * two proof formats that are registered when the class loads. TEXT and TREE print each proof on
 * its own, while any other format merges every proof's statements into a single RDF output.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.reasoning.ExpressionWriter;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.google.common.collect.Iterables;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.util.Collections;

public final class ExplanationCliUtil {

    /**
     * Registered once, at class initialization. writeProofs compares formats by identity, so only
     * these exact instances select the text and tree writers.
     */
    public static final RDFFormat TEXT_PROOF_FORMAT =
            RDFFormats.register("proof/text", Values.iri("tag:drasator:proof:text"),
                    Collections.singletonList("proof/text"), Collections.singletonList("ptxt"));

    public static final RDFFormat TREE_PROOF_FORMAT =
            RDFFormats.register("proof/tree", Values.iri("tag:drasator:proof:tree"),
                    Collections.singletonList("proof/tree"), Collections.singletonList("tree"));


    /**
     * Null falls to the tree format, so the tree format is the default. Example: "turtle" matches
     * neither TREE nor TEXT and goes to CliUtil.getFormat with a null default.
     */
    public static RDFFormat getExplanationFormat(final String theFormat) {
        if (theFormat == null || theFormat.equalsIgnoreCase("TREE")) {
            return TREE_PROOF_FORMAT;
        }
        else if (theFormat.equalsIgnoreCase("TEXT")) {
            return TEXT_PROOF_FORMAT;
        }
        else {
            return CliUtil.getFormat(theFormat, null);
        }
    }

    public static void writeProofs(final Iterable<Proof> theProofs,
                                   final RDFFormat theFormat,
                                   final Iterable<Namespace> theNamespaces) throws DrasatorException {

        // Each println adds a line break after each proof, which separates explanations in the
        // text and tree output.
        if (theFormat == TEXT_PROOF_FORMAT) {
            for (Proof aProof : theProofs) {
                System.out.println(ExpressionWriter.toString(theNamespaces, aProof.getStatements()));
            }
        }
        else if (theFormat == TREE_PROOF_FORMAT) {
            for (Proof aProof : theProofs) {
                System.out.println(ProofWriter.toString(theNamespaces, aProof));
            }
        }
        else {
            // Statements from all proofs are concatenated in proof order with no separator, so the
            // RDF output does not show which explanation each statement came from.
            Iterable<Statement> aStmts = Iterables.concat(
                    Iterables.transform(theProofs, theProof -> theProof.getStatements()));
            RDFWriters.write(System.out, theFormat, aStmts, new NamespacesImpl(theNamespaces));
        }
    }
}
