/*
 * Treats Group beans as a static workflow data type, using the inherited bean field handling
 * unchanged.
 */
package com.zenretor.product.types;

import com.zenretor.workflow.impl.data.types.JavaBeanTypeImpl;

public class GroupTypeImpl extends JavaBeanTypeImpl<GroupType> {

  public GroupTypeImpl() {
    super(GroupType.INSTANCE);
  }

  public boolean isStatic() {
    return true;
  }

}
