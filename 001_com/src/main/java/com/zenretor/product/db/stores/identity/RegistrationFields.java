/*
 * Field names used when querying registration documents; USER is combined with UserFields names to
 * reach the nested user document.
 */
package com.zenretor.product.db.stores.identity;

public interface RegistrationFields {
	public String _ID           = "_id";
	public String CODE 		      = "code";
	public String CREATED       = "created";
  public String NEWSLETTER    = "newsletter";
  public String EDITION       = "edition";
  public String USER          = "user";
  public String ORGANIZATION  = "organization";
  public String ORGANIZATION_ID = "organizationId";
  public String PICTURE_ID    = "pictureId";
}
