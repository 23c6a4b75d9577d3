/*
 * Stage after select: either name the object or add TYPEOF first.
 */
package com.zenretor.product.integration.salesforce.query.builder;

public interface SelectFollowing {
	FromFollowing from(String sObject);
	TypeOfFollowing typeOf(String typeOfField);
}
