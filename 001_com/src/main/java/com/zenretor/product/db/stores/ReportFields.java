/*
 * Field names of report documents. ReportStore indexes and sorts on NAME_LOWER, and its listing
 * projects only _ID, CREATOR_ID, CREATED, LAST_UPDATED, NAME and ORGANIZATION_ID.
 */
package com.zenretor.product.db.stores;

public interface ReportFields {

  String _ID = "_id";
  String CREATOR_ID = "creatorId";
  String CREATED = "created";
  String LAST_UPDATED = "lastUpdated";
  String NAME = "name";
  String NAME_LOWER = "nameLower";
  String DESCRIPTION = "description";
  String ACCESS = "access";
  String ORGANIZATION_ID = "organizationId";
  String PROPERTIES = "reportProperties";
  String FROM = "from";
  String WHERE = "where";
  String GROUP_BY = "groupBy";
  String ORDER_BY = "orderBy";
  String SELECTIONS = "selections";
}
