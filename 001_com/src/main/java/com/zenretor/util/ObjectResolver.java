package com.zenretor.util;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;

/**
 * Reads properties of plain objects in expressions: a public field of that name, else a public
 * getter (getName() or isName()). Maps, lists and arrays are left to the resolvers after this one.
 * Expressions only read, so every property it resolves is read only.
 */
public class ObjectResolver extends ELResolver {

  @Override
  public Object getValue(ELContext context, Object base, Object property) {
    Member member = findMember(base, property);
    if (member==null) {
      return null;
    }
    context.setPropertyResolved(true);
    try {
      if (member instanceof Field) {
        return ((Field) member).get(base);
      }
      return ((Method) member).invoke(base);
    } catch (Exception e) {
      throw new ELException("Couldn't read property "+property+" of "+base.getClass().getName(), e);
    }
  }

  @Override
  public Class<?> getType(ELContext context, Object base, Object property) {
    Member member = findMember(base, property);
    if (member==null) {
      return null;
    }
    context.setPropertyResolved(true);
    return member instanceof Field ? ((Field) member).getType() : ((Method) member).getReturnType();
  }

  @Override
  public void setValue(ELContext context, Object base, Object property, Object value) {
    if (findMember(base, property)!=null) {
      context.setPropertyResolved(true);
      throw new PropertyNotWritableException("Property "+property+" is read only");
    }
  }

  @Override
  public boolean isReadOnly(ELContext context, Object base, Object property) {
    if (findMember(base, property)!=null) {
      context.setPropertyResolved(true);
    }
    return true;
  }

  @Override
  public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
    return null;
  }

  @Override
  public Class<?> getCommonPropertyType(ELContext context, Object base) {
    return isPlainObject(base) ? String.class : null;
  }

  private static boolean isPlainObject(Object base) {
    return base!=null && !(base instanceof Map) && !(base instanceof List) && !base.getClass().isArray();
  }

  private static Member findMember(Object base, Object property) {
    if (!isPlainObject(base) || !(property instanceof String) || ((String) property).isEmpty()) {
      return null;
    }
    String name = (String) property;
    try {
      Field field = base.getClass().getField(name);
      if (!Modifier.isStatic(field.getModifiers())) {
        return field;
      }
    } catch (NoSuchFieldException e) {
      // no public field, try a getter
    }
    String capitalized = Character.toUpperCase(name.charAt(0))+name.substring(1);
    for (String getterName: new String[]{"get"+capitalized, "is"+capitalized}) {
      try {
        Method getter = base.getClass().getMethod(getterName);
        if (!Modifier.isStatic(getter.getModifiers()) && getter.getReturnType()!=void.class) {
          return getter;
        }
      } catch (NoSuchMethodException e) {
        // try the next form
      }
    }
    return null;
  }
}
