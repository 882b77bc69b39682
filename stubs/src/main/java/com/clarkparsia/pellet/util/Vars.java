// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.Vars
package com.clarkparsia.pellet.util;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;

/**
 * Shared variables for axiom patterns, e.g. {@code c.subClassOf(Vars.CLS)} for the told superclasses of c.
 */
public final class Vars {

    public static final ClassVariable CLS = TermFactory.classVariable("cls");

    public static final IndividualVariable IND = TermFactory.individualVariable("ind");

    public static final ObjectPropertyVariable OP = TermFactory.objectPropertyVariable("op");

    public static final DataPropertyVariable DP = TermFactory.dataPropertyVariable("dp");

    public static final AnnotationPropertyVariable AP = TermFactory.annotationPropertyVariable("ap");

    public static final LiteralVariable LIT = TermFactory.literalVariable("lit");

    public static final DatatypeVariable DT = TermFactory.datatypeVariable("dt");

    private Vars() {
    }
}
