/*
 * Supplies an AccessControlListMapper built on the bean mapping for AccessControlList, but only
 * when the requested type is exactly that class. Every other type, including a subclass, gets null
 * because the check compares Type identity.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.product.acl.AccessControlList;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class AccessControlListMapperFactory implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (type==AccessControlList.class) {
      TypeMapping beanMapping = mappings.getTypeMapping(type);
      return new AccessControlListMapper(beanMapping);
    }
    return null;
  }

}
