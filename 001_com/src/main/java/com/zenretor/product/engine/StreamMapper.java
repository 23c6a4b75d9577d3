package com.zenretor.product.engine;

import com.zenretor.workflow.impl.json.JsonStreamMapper;

import java.io.StringReader;

/**
 * The product's JSON text mapper: it knows every {@code @TypeName} class of the product and the
 * engine, and the mapper factories of the product (those that take a StreamMapper or nothing).
 */
public class StreamMapper extends JsonStreamMapper {

  public static final String PACKAGE = "com.zenretor";
  public static final String MAPPERS_PACKAGE = "com.zenretor.product.db.mappers";

  public StreamMapper() {
    mappings.registerSubClasses(PACKAGE);
    mappings.registerTypeMapperFactories(MAPPERS_PACKAGE, this);
  }

  public <T> T readString(String json, Class<T> type) {
    return read(new StringReader(json), type);
  }
}
