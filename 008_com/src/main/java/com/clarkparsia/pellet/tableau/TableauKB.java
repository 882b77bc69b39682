package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.rbox.RBox;
import com.clarkparsia.pellet.tableau.rule.RuleBox;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.timer.Timers;

/**
 * Knowledge base backed by a tableau. It exposes its ABox, RBox, TBox and RuleBox, timers for each
 * reasoning task, and its classifier, realizer and entailment checker.
 */
public interface TableauKB extends KnowledgeBase {

    /**
     * @return the abox
     */
    ABox getABox();

    /**
     * @return the rbox
     */
    RBox getRBox();

    /**
     * @return the tbox
     */
    TBox getTBox();

    /**
     * @return the rulebox.
     */
    RuleBox getRuleBox();

    /**
     * @return The timers of the knowledge base
     */
    Timers getTimers();

    /**
     * @param the_task the reasoning task
     * @return the timer for the given task
     */
    Timer getTimer(ReasoningTask the_task);

    /**
     * Ensure that the knowledge base is consistent
     * @throws InconsistentOntologyException
     */
    void ensureConsistency() throws InconsistentOntologyException;

    Expressivity getExpressivity();

    Classifier getClassifier();

    Realizer getRealizer();

    TableauEntailmentChecker getEntailmentChecker();
}
