package com.zenretor.product.db.mappers;

import com.zenretor.rest.PatchUpdate;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.util.Reflection;

import java.lang.reflect.Type;

/**
 * Claims only PatchUpdate types; returning null lets other factories handle everything else.
 */
public class PatchUpdateStreamMapperFactory implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    // For a patch request we need to keep track the raw incoming map too, hence we have the PatchUpdate generic type.
    Class<?> rawClass = Reflection.getRawClass(type);
    if (rawClass==PatchUpdate.class) {
      return new PatchUpdateStreamMapper(type);
    }
    return null;
  }

}
