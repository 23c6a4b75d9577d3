package com.zenretor.workflow.api.model;

/**
 * An amount in a currency, the value of {@link com.zenretor.workflow.api.types.MoneyType}.
 */
public class Money {

  protected Double amount;
  protected String currency;

  public Double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }
}
