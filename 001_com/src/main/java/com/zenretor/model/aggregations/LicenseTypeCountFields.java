/*
 * String constants that match field names of LicenseExpirationInfo.LicenseTypeCount.
 */
package com.zenretor.model.aggregations;

public interface LicenseTypeCountFields {

  String COUNT = "count";
  String LICENSE_TYPE = "licenseType";
  String EXPIRATION_DATE = "expirationDate";

}
