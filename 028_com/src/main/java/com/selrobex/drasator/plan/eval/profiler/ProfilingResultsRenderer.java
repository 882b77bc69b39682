/*
 * Renders profiling results as text: a summary of time, result count or error and total memory,
 * followed by the explained plan with figures for each operator. It first rewrites the executed
 * plan through ProfilingResults.generatePlan so nodes can be matched to their profiler data, then
 * gives ExplainRenderer a callback that formats one node at a time. Operator time is shown as self
 * time: the operator's elapsed time minus that of its direct children, each read past any hint
 * wrappers. All times are in milliseconds.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableLong;

public class ProfilingResultsRenderer {
    private final TimeUnit mUnit = TimeUnit.MILLISECONDS;
    /**
     * When true, missing profiler data fails an assertion if JVM assertions are enabled; otherwise
     * missing data renders as empty text or as zero time.
     */
    private boolean mAssert = true;

    public String render(ProfilingResults results, Plan execPlan) {
        RootProfilerData rootData = results.getRootProfilerData();
        // The total is pre-execution plus execution; result decoding time is reported on its own
        // line and is not added. Percentages below are shares of this sum.
        long totalTime = rootData.getPreexecutionTime(mUnit) + rootData.getExecutionTime(mUnit);

        QueryMetrics metrics = results.getMetrics();
        String totalMem = renderMemory(metrics.getAcquiredBytes(), metrics.getSpilledBytes());

        Throwable err = rootData.getError();

        // An error replaces the result count in the summary line.
        String preamble = "Profiling results:"
                          + System.lineSeparator()
                          + (err == null
                             ? "Query executed in " + totalTime + " ms and returned " + rootData.getResultCount() + " result(s)"
                             : "Query executed in " + totalTime + " ms and hit an error: " + ExceptionUtils.getMessage(err));

        // Must run before rendering, because the callback looks up operators by the nodes of this
        // rewritten plan.
        Plan plan = results.generatePlan(execPlan);

        // When nothing was acquired or spilled, totalMem is empty and the memory line is left out.
        return preamble + System.lineSeparator()
               + (totalMem.length() > 0 ? "Total used memory: " + totalMem + System.lineSeparator() : totalMem)
               + "Pre-execution time: " + renderTime(rootData.getPreexecutionTime(mUnit), totalTime) + System.lineSeparator()
                + "Post-processing time: " + renderTime(rootData.getResultDecodingTime(mUnit), totalTime) + System.lineSeparator()
               + System.lineSeparator()
               + new ExplainRenderer(node -> renderProfilerData(node, results, totalTime, metrics.getAcquiredBytes(), metrics.getSpilledBytes()))
               .render(plan, (Function<PlanVarInfo, QueryTermRenderer>) ProfilingTermRenderer::new);
    }

    /**
     * Constants print through their own toString; variables still go through the base renderer and
     * the plan's variable info.
     */
    static class ProfilingTermRenderer extends QueryTermRenderer {

        public ProfilingTermRenderer(PlanVarInfo theInfo) {
            super(theInfo);
        }

        @Override
        public String render(QueryTerm theVar) {
            if (theVar.isConstant()) {
                return theVar.toString();
            }
            return super.render(theVar);
        }
    }

    public ProfilingResultsRenderer withAssertions(boolean theAssertions) {
        this.mAssert = theAssertions;
        return this;
    }

    /**
     * For example, 30 and 120 give "30 ms (25.0%)".
     */
    private String renderTime(long time, long total) {
        return time + " ms (" + ratioOf(time, total) + ")";
    }

    /**
     * Example: an operator with 50 ms elapsed whose children took 35 ms shows "wall time: 15 ms
     * (…)". The result count appears in readable form, marked "(with gaps)" when the operator
     * recorded a skip-to.
     */
    private String renderProfilerData(PlanNode theNode, ProfilingResults results, long totalTime, long totalMem, long totalSpilled) {
        ProfiledOperator op = results.getProfilerOperator(theNode);
        if (op == null) {
            assert !mAssert : "No profiling data for " + theNode;
            return "";
        }

        final OperatorProfilerData pdata = op.getProfilerData();

        long time = pdata.getElapsedTime(mUnit);
        long childrenTime = getChildrenTime(theNode, results);
        String timeStr = ", wall time: " + renderTime(time - childrenTime, totalTime);

        // the built operators keep no per-operator memory account (only the query's totals, in QueryMetrics)
        String memStr = "";

        String resultStr = ", results: " + Numbers.readable(pdata.getResultsCounter()) + (pdata.isSkipToRecorded() ? " (with gaps)" : "");

        return (memStr.length() > 0 ? ", memory: " + memStr : "") + resultStr + timeStr;
    }

    /**
     * Spilled bytes are appended only when positive; when both values are zero the empty result
     * tells the caller to omit the memory line.
     */
    private String renderMemory(long totalMemory, long totalSpilled) {
        if (totalMemory > 0 || totalSpilled > 0) {
            return Memory.readable(totalMemory) + (totalSpilled > 0 ?
                                                   ", spilled to disk: " + Memory.readable(totalSpilled) :
                                                   "");
        }
        return "";
    }


    private String renderMemory(long opTotalMem, long opMaxMem, long opSpilledBytes, int opSpillCount,
                                long totalMem, long totalSpilled) {
        if (opTotalMem > 0 || opSpilledBytes > 0) {
            String memoryStr ="{total=" + Memory.readable(opTotalMem) ;
            if (opTotalMem > 0 && totalMem > 0) {
                memoryStr = memoryStr + " (" + ratioOf(opTotalMem, totalMem) + ")";
            }
            if (opTotalMem != opMaxMem) {
                memoryStr = memoryStr + "; max=" + Memory.readable(opMaxMem);
            }
            memoryStr = memoryStr + "}";

            String spilledStr = null;

            if (opSpilledBytes > 0) {
                spilledStr = "{total=" + Memory.readable(opSpilledBytes);
                if (totalSpilled > 0) {
                    spilledStr = spilledStr + " (" + ratioOf(opSpilledBytes, totalSpilled) + ")";
                }
                spilledStr = spilledStr + "; spills=" +  opSpillCount + "}";
            }

            return memoryStr  + (spilledStr != null ? ", spilled to disk: " + spilledStr : "");
        }
        return "";
    }

    /**
     * Locale.US fixes a dot as the decimal separator; for example, 1 of 3 gives "33.3%".
     */
    private String ratioOf(long value, long total) {
        return String.format(Locale.US, "%.1f%%", 100. * value / total);

    }

    private long getNodeTime(PlanNode theNode, ProfilingResults results) {
        OperatorProfilerData data = results.getProfilerData(theNode);
        // Without data the node counts as 0 ms, so its parent's self time is not reduced on its
        // account.
        assert !mAssert || data != null : "No profiling data for " + theNode;

        return data == null ? 0 : data.getElapsedTime(mUnit);
    }

    private long getChildrenTime(PlanNode theNode, ProfilingResults results) {
        MutableLong total = new MutableLong(0L);

        // The overrides do not call the base visit, so only the node's immediate children are
        // summed and nothing deeper; a leaf yields 0.
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void binaryVisit(BinaryPlanNode theNode) {
                total.add(getNodeTime(ProfilingResults.bypassHints(theNode.getLeft()), results) + getNodeTime(ProfilingResults.bypassHints(theNode.getRight()), results));
            }

            @Override
            protected void unaryVisit(UnaryPlanNode theNode) {
                total.add(getNodeTime(ProfilingResults.bypassHints(theNode.getArg()), results));
            }

            @Override
            protected void naryVisit(NaryPlanNode theNode) {
                for (PlanNode child : theNode.getChildNodes()) {
                    total.add(getNodeTime(ProfilingResults.bypassHints(child), results));
                }
            }
        });
        return total.longValue();
    }

}
