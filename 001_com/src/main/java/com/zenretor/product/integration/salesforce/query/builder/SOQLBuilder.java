/*
 * Entry stage of the builder, where only select can be called.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public interface SOQLBuilder {
	SelectFollowing select(String fields);
}
