/*
 * Names the actions an access control list can grant and gathers all eight into ALL_ACCESS_TYPES,
 * which is iterated when an identity is pulled from every action.
 */
package com.zenretor.product.acl;

import java.util.Arrays;
import java.util.List;

public class Access {

  public static final String EDIT = "edit";
  public static final String VIEW = "view";
  public static final String START = "start";
  public static final String CASES_VIEW = "casesView";
  public static final String CASES_EDIT = "casesEdit";
  public static final String RESTRICTED = "restricted";
  public static final String IMPLICIT_VIEW = "implicitView";
  /**
   * The stored value is "createReports", plural, unlike the constant's name.
   */
  public static final String CREATE_REPORT = "createReports";
  
  /**
   * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
   */
  public static final List<String> ALL_ACCESS_TYPES = Arrays.asList(
      EDIT,
      VIEW,
      START,
      CASES_VIEW,
      CASES_EDIT,
      RESTRICTED, 
      IMPLICIT_VIEW,
      CREATE_REPORT);
}
