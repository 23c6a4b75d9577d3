package com.zenretor.product.integration.salesforce.api.datatransfer.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a SOQL query result. nextRecordsUrl is set while more pages follow.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SFQueryResponse {

  private List<SFRecord> records = new ArrayList<>();
  private String nextRecordsUrl;

  public List<SFRecord> getRecords() {
    return records;
  }

  public String getNextRecordsUrl() {
    return nextRecordsUrl;
  }
}
