/*
 * Holds, per organization, counts of licenses grouped by type and expiration date.
 */
package com.zenretor.model.aggregations;

import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class LicenseExpirationInfo {
  
  public ObjectId organizationId;
  public List<LicenseTypeCount> typeCounts;
  
  public static class LicenseTypeCount {
    public LocalDateTime expirationDate;
    public String licenseType;
    public String licenseTitle;
    /**
     * Number of licenses sharing this type, title and expiration date.
     */
    public Long count;
    
  }

}
