/*
 * Stage after typeOf, where only from can follow.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public interface TypeOfFollowing {
	FromFollowing from(String sObject);
}
