/*
 * Explains integrity constraint violations: ordinary constraints are explained by proofs and SHACL
 * shape constraints by validation results. Constraints come from the optional files or, if none
 * are given, from the database. Shapes are split off and sent to the connection's reporter, while
 * the rest go to an explainer built on the active graphs. Both are capped by the same limit, and
 * proofs are printed in the chosen format, followed by any results as RDF. Any
 * IllegalArgumentException raised while explaining is reported as an unsupported-format CLI error.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.reasoning.ExplanationCliUtil;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.selrobex.drasator.api.NamespacesInfo;
import com.drasator.stark.IRI;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ValidationResult;

/**
 * <p>Provides explanation for the constraints violations</p>
 *
 */
@Command(name = "explain",
         description = "Explains Integrity Constraint violations command that supports validating the database (or a subset of it via named graphs) with existing or new constraints. New constraints should be specified as arguments passed at the end. If no new constraints are given then the constraints stored in the database will be used.",
         examples = {
            "* Validate only the specified contexts",
            "    $ drasator icv explain -g http://example.org/context1 http://example.org/context2 -- myDb"
         })
public final class ICVExplain extends ICVWithOptionalConstraints {

    // Forces named-graph computation even when the output format has no contexts.
    @Option(name = "--named-graphs", description = "Retrieves and prints the source named graphs for triples in the explanation. "
            + "If this option is enabled, the output format should support named graphs too.")
    public boolean mNamedGraphs = false;

    // Passed both to the explainer and to the shape reporter, so up to this many proofs and,
    // separately, up to this many shape results can be printed.
    @Option(name = {"-l", "--limit"}, title="limit", description=
            "Limits the number of explanation returned. " +
            "The default limit is 1. Note that, when a RDF output format is selected and the limit is set to higher than 1, " +
            "there is no way to distinguish which triple in the output belongs to which explanation. " +
            "In TEXT and TREE outputs there will be an empty line separating different explanations.")
    public int mLimit = 1;

    // Only requests merging from the explainer; this command itself checks neither the format nor
    // the limit.
    @Option(name = {"-m", "--merge"}, description = "Merge proof trees with common nodes. This works only with TREE format and when the limit is is set higher than 1.")
    public boolean mMerge = false;

    // Left null when omitted; the value is resolved by ExplanationCliUtil.getExplanationFormat.
    @Option(name = {"-o", "--output-format"}, description = "Output format for the explanation: [TEXT, TREE, NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS]. " +
            "The default format is 'TEXT' where the explanation is rendered in a concise, human-readable format.", title = "format")
    public String outputRdfFormat;

    @Arguments(title={"dbname", "constraint_files"}, required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                    "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific options on the command. " +
                    "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                    "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                    "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                    "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https." +
                    " Then optionally the list of files which contain Integrity Constraints.")
    public List<String> mArgs;

    @Inject
    public ICVExplain(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        ICVConnection aConn = theConn.as(ICVConnection.class);
        NamespacesInfo aNamespaces = theConn.namespaces();
        // Constraints parsed from the files; an empty array means none were given.
        Constraint[] aConstraints = getConstraints(aNamespaces).toArray(new Constraint[0]);
        Collection<IRI> aActiveGraphs = getActiveGraphs(aNamespaces);

        // SHACL shapes have no proofs: their violations are explained by their validation results, as guard mode
        // explains them, and the other constraints by proofs
        final Set<Constraint> aAll = aConstraints.length == 0 ? aConn.getConstraints() : ImmutableSet.copyOf(aConstraints);
        final Set<Constraint> aShapes = aAll.stream().filter(c -> c instanceof ShaclConstraint).collect(Collectors.toSet());
        if (!aShapes.isEmpty()) {
            // Replaces the array with the non-shape members of aAll, which are the stored
            // constraints when no files were given. Example: files holding two OWL axioms and one
            // shape leave two constraints for proofs and one shape; files holding only shapes
            // leave an empty array. When there are no shapes, the array is left as given, even if
            // it is empty.
            aConstraints = aAll.stream().filter(c -> !aShapes.contains(c)).toArray(Constraint[]::new);
        }

        // All the option calls below precede proofs(), which is where the configured explainer is
        // used.
        DrasatorExplainer aExplainer = aConn.explain(aConstraints).activeGraphs(aActiveGraphs);

        try {
            final RDFFormat aOutputFormat = ExplanationCliUtil.getExplanationFormat(outputRdfFormat);

            // A null format skips the context check, so named graphs are then computed only when
            // --named-graphs is set.
            if (mNamedGraphs || aOutputFormat != null && aOutputFormat.supportsContexts()) {
                aExplainer.computeNamedGraphs();
            }

            if (mMerge) {
                aExplainer.mergeExplanations();
            }

            aExplainer.countLimit(mLimit);

            // with shapes only, no other constraint is explained (none given would be all the stored ones)
            final Iterable<Proof> aProofs = aConstraints.length == 0 && !aShapes.isEmpty() ? ImmutableList.of() : aExplainer.proofs();

            final List<ValidationResult> aResults = Lists.newArrayList();
            if (!aShapes.isEmpty()) {
                // The iterator is closed by try-with-resources after all results are copied, so
                // the results can be printed after the proofs.
                try (CloseableIterator<ValidationResult> aIter = aConn.reporter().constraints(aShapes).graphs(aActiveGraphs).countLimit(mLimit).results()) {
                    aIter.forEachRemaining(aResults::add);
                }
            }

            // The none message appears only when there are neither proofs nor shape results;
            // otherwise proofs come first and results follow.
            if (Iterables.isEmpty(aProofs) && aResults.isEmpty()) {
                System.out.println(get("icv.exp.none"));
            }
            else if (!Iterables.isEmpty(aProofs)) {
                ExplanationCliUtil.writeProofs(aProofs, aOutputFormat, aNamespaces);
            }

            if (!aResults.isEmpty()) {
                // the results in the chosen RDF format, in Turtle for the TEXT and TREE formats of proofs
                final RDFWriter aWriter = RDFWriters.to(System.out, aOutputFormat, aNamespaces)
                                                    .orElseGet(() -> RDFWriters.to(System.out, RDFFormats.TURTLE, aNamespaces).get());
                // Declares the sh prefix for the SHACL vocabulary before start().
                aWriter.namespace("sh", "http://www.w3.org/ns/shacl#");
                aWriter.start();
                // Each result emits its statements through the writer's handle method, between
                // start and end.
                aResults.forEach(aResult -> aResult.toRDF(aWriter::handle));
                aWriter.end();
            }
        }
        catch (IllegalArgumentException e) {
            // The catch covers the whole block, so an IllegalArgumentException from the explainer
            // or the writer is also reported as an unsupported format.
            throw new CliException(get("cmd.error.unsupported.format", e.getMessage(),
                    "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
        }
    }

    @Override
    protected List<String> getArgs() {
        return mArgs;
    }
}
