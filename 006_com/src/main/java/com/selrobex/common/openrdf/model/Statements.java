package com.selrobex.common.openrdf.model;

import java.util.Optional;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * Functions and predicates over statements, for streams and transforms.
 */
public final class Statements {

	private Statements() {
	}

	/**
	 * The object of a statement.
	 */
	public static Function<Statement, Value> object() {
		return Statement::getObject;
	}

	/**
	 * The object of a statement, when it is present.
	 */
	public static Function<Statement, Optional<Value>> objectOptional() {
		return theStmt -> Optional.ofNullable(theStmt.getObject());
	}

	/**
	 * The subject of a statement, when it is present.
	 */
	public static Function<Statement, Optional<Resource>> subjectOptional() {
		return theStmt -> Optional.ofNullable(theStmt.getSubject());
	}

	/**
	 * The object of a statement when it is a resource, empty when it is a literal.
	 */
	public static Function<Statement, Optional<Resource>> objectAsResource() {
		return theStmt -> theStmt.getObject() instanceof Resource ? Optional.of((Resource) theStmt.getObject()) : Optional.empty();
	}

	/**
	 * Whether a statement matches the pattern; a null position matches anything.
	 */
	public static Predicate<Statement> matches(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		return theStmt -> (theSubject == null || theSubject.equals(theStmt.getSubject()))
		                  && (thePredicate == null || thePredicate.equals(theStmt.getPredicate()))
		                  && (theObject == null || theObject.equals(theStmt.getObject()));
	}
}
