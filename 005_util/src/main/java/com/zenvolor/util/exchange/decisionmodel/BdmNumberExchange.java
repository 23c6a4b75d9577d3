package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson picks this class when the "type" property is "number"; unknown JSON properties are
 * skipped instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmNumberExchange extends BdmDataDomainExchange {

  @Override
  public BdmDataType getType() {
    return BdmDataType.NUMBER;
  }
}
