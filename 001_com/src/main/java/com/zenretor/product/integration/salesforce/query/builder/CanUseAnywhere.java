/*
 * Final steps open at any stage from FROM onward: URL-encode the text or finish the query.
 */
package com.zenretor.product.integration.salesforce.query.builder;

import com.zenretor.product.integration.salesforce.query.SOQuery;

public interface CanUseAnywhere {
	CanUseAnywhere encoded();
	SOQuery query();
}
