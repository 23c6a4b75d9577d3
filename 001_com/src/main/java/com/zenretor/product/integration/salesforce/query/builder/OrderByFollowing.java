/*
 * Stage after orderBy, which can add ASC or DESC before further clauses.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public interface OrderByFollowing extends FromFollowing {
	FromFollowing ascending();
	FromFollowing descending();
}
