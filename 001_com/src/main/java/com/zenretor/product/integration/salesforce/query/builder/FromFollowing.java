/*
 * Clause steps allowed after FROM. Most of them return FromFollowing, so clauses chain in any
 * order, while orderBy returns OrderByFollowing to allow a sort direction.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public interface FromFollowing extends CanUseAnywhere {
	FromFollowing usingScope(String filter);
	FromFollowing where(String condition);
	FromFollowing with(WithExpression withExpression);
	FromFollowing with(String equation);
	FromFollowing groupBy(String fieldNames);
	OrderByFollowing orderBy(String fieldNames);
	FromFollowing limit(Long numRowsToShow);
	FromFollowing offset(Long numRowsToSkip);
}
