/*
 * String constants that match field names of LicenseExpirationInfo.
 */
package com.zenretor.model.aggregations;

public interface LicenseExpirationInfoFields {
  
  String ORGANIZATION_ID = "organizationId";
  String TYPE_COUNTS = "typeCounts";

}
