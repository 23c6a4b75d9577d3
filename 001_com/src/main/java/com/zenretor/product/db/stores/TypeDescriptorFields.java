/*
 * Field names of stored type descriptor documents, used by TypeDescriptorStore in its queries,
 * updates and index; the interface is visible only within this package.
 */
package com.zenretor.product.db.stores;

interface TypeDescriptorFields {
  
  public final static String ORGANIZATION_ID = "organizationId";
  public final static String KEY = "key";
  public final static String NAME = "name";
  public final static String NAME_PLURAL = "namePlural";
  public final static String DESCRIPTION = "description";
  public final static String FIELDS = "fields";
  
  public final static String EXTERNAL_TYPE = "externalType";
  
}
