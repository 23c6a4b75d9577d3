package com.zenretor.product.db;

import com.mongodb.BasicDBObject;

/**
 * Builds the document of a $lookup aggregation stage.
 */
public class Lookup {
  
  BasicDBObject dbLookup = new BasicDBObject();

  /**
   * Specifies the collection to perform the join with.
   */
  public Lookup from(String source) {
    // Each setter appends under a fixed key, so calling one twice replaces the earlier value.
    dbLookup.append("from", source);
    return this;
  }

  /**
   * Specifies the field from the input documents to join on.
   */
  public Lookup localField(String localField) {
    dbLookup.append("localField", localField);
    return this;
  }

  /**
   * Specifies the field from documents of the "From" collection.
   */
  public Lookup foreignField(String foreignField) {
    dbLookup.append("foreignField", foreignField);
    return this;
  }

  /**
   * Specifies the name of the new array field to add to the input documents (The new array field contains the matching
   * documents from the from collection).
   */
  public Lookup as(String as) {
    dbLookup.append("as", as);
    return this;
  }

  /**
   * $lookup needs from, localField, foreignField and as; nothing here checks that all four were
   * set.
   */
  public BasicDBObject get() {
    return dbLookup;
  }
}
