package com.zenretor.product.db.stores;

/**
 * Field names shared by regular and WSDL trigger descriptors, plus those used by only one kind.
 */
public interface TriggerDescriptorFields {

  final static String ORGANIZATION_ID = "organizationId";
  /**
   * A descriptor counts as deleted when this field exists at all; its value is not checked.
   */
  final static String DELETED = "deleted";
  
  final static String SERVICE_KEY = "serviceKey";
  
  //Database fields specific for regular trigger descriptors (!=WSDL trigger descriptors)
  /** The id of the type descriptor. */
  public final static String DB_typeDescriptorId = "tid";
  //Database fields specific for WSDL trigger descriptors.
  /** The id of the WSDL spec. */
  public final static String DB_wsdlId = "wid";
}
