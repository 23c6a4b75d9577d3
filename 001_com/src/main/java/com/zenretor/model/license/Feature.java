package com.zenretor.model.license;

import com.zenretor.product.common.Identifiable;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A feature from features.xml (collection features, field names in FeatureFields). A user has it
 * through a license whose type is one of licenseTypes or which includes one of packages.
 */
public class Feature implements Identifiable {

  public ObjectId id;
  public String key;
  public String category;
  public List<String> licenseTypes;
  public List<String> packages;

  public Feature key(String key) {
    this.key = key;
    return this;
  }

  public Feature category(String category) {
    this.category = category;
    return this;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
}
