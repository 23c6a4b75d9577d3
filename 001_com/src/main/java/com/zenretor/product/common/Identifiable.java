/*
 * Lets an object expose and replace its BSON ObjectId identifier.
 */
package com.zenretor.product.common;

import org.bson.types.ObjectId;

public interface Identifiable {

  ObjectId getId();
  
  void setId(ObjectId id);

}
