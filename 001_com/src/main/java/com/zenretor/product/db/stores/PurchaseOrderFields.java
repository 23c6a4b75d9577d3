/*
 * Field names of purchase order documents. PurchaseOrderStore filters on CREATED, ORDERED_BY_ID,
 * COMPLETED and REJECTED, where a "not completed" or "not rejected" order is one whose field is
 * absent rather than stored as false.
 */
package com.zenretor.product.db.stores;

public interface PurchaseOrderFields {

  String _ID = "_id";
  String ORGANIZATION_ID = "organizationId";
  String CREATED = "created";
  String ORDERED_BY_ID = "orderedById";
  String ORDERED_BY = "orderedBy";
  String COUNT = "count";
  String BILLING_TYPE = "billingType";
  String LICENSE_IDS = "licenseIds";
  String COMPLETED = "completed";
  String COMPLETED_BY_ID = "completedById";
  String COMPLETED_BY = "completedBy";
  String REJECTED = "rejected";
  String BILL_TO = "billTo";
  String ORGANIZATION = "organization";
  String COMPANY = "company";
  String ADDRESS = "address";
  String EMAIL_ADDRESS = "emailAddress";
  String PHONE = "phone";
  String MESSAGE = "message";
  String LICENSE_TYPE = "licenseType";
  String GENERATOR_IDS = "generatorIds";
}
