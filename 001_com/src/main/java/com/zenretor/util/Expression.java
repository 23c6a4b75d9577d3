/*
 * Wraps a JUEL value expression that is parsed once, at construction, and evaluated against
 * variables set beforehand. Callers create it with stringExpression or booleanExpression, add
 * variables through chained context calls, then call evaluate. Each evaluate call builds a new
 * resolver chain with the stored variables first.
 */
package com.zenretor.util;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.RootPropertyResolver;
import de.odysseus.el.util.SimpleContext;

import java.util.Map;
import java.util.Set;

import javax.el.ArrayELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;

/**
 * EL value expression; {{...}} in the text is accepted as ${...}.
 */
public class Expression<T> {

  static ExpressionFactory expressionFactory = new ExpressionFactoryImpl(); 

  public ValueExpression valueExpression; 
  public RootPropertyResolver context = new RootPropertyResolver();

  Expression(String expressionText, Class<T> valueClass) {
    // "{{user.name}}" becomes "${user.name}". Any "}}" becomes "}", even one without a matching
    // "{{".
    expressionText = expressionText.replace("{{", "${");
    expressionText = expressionText.replace("}}", "}");
    // Parsed with an empty SimpleContext; identifiers are resolved only at evaluation, through the
    // resolver chain.
    this.valueExpression = expressionFactory.createValueExpression(new SimpleContext(), expressionText, valueClass);
  }

  public static Expression<String> stringExpression(String expressionText) {
    return new Expression<String>(expressionText, String.class);
  }
  
  public static Expression<Boolean> booleanExpression(String expressionText) {
    return new Expression<Boolean>(expressionText, Boolean.class);
  }

  public Expression<T> context(String key, Object value) {
    context.setProperty(key, value);
    return this;
  }
  
  /**
   * A null map is ignored; a key set again replaces its earlier value.
   */
  public Expression<T> context(Map<String,Object> context) {
    if (context!=null) {
      Set<String> keys = context.keySet();
      for (String key: keys) {
        this.context.setProperty(key, context.get(key));
      }
    }
    return this;
  }

  public T evaluate() {
    // The composite asks its resolvers in this order and stops at the first one that resolves the
    // property, so stored variables take precedence.
    CompositeELResolver elResolver = new CompositeELResolver();
    elResolver.add(context);
    elResolver.add(new ObjectResolver());
    elResolver.add(new ArrayELResolver());
    elResolver.add(new ListELResolver());
    elResolver.add(new MapELResolver());
    ELContext elContext = new SimpleContext(elResolver);
    
    // The result is coerced to the class given at construction, for example Boolean for
    // booleanExpression.
    return (T) valueExpression.getValue(elContext);
  }

}
