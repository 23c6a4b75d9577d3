package com.zenretor.workflow.impl.json;

import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.json.types.AbstractTypeMapper;

import java.lang.reflect.Type;

import org.bson.types.ObjectId;

/**
 * Maps the id value objects (WorkflowId, WorkflowInstanceId) as their internal value instead of as
 * beans. An internal value that is an ObjectId is written as ObjectId, so that it gets the ObjectId
 * form of the mappings (a native ObjectId in Mongo, its hex string in JSON text).
 */
public class ValueObjectMapper implements JsonTypeMapperFactory {

  @Override
  public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
    if (clazz == WorkflowId.class) {
      return new IdMapper<WorkflowId>() {
        @Override
        protected WorkflowId create(String internal) {
          return new WorkflowId(internal);
        }
        @Override
        protected String getInternal(WorkflowId id) {
          return id.getInternal();
        }
      };
    }
    if (clazz == WorkflowInstanceId.class) {
      return new IdMapper<WorkflowInstanceId>() {
        @Override
        protected WorkflowInstanceId create(String internal) {
          return new WorkflowInstanceId(internal);
        }
        @Override
        protected String getInternal(WorkflowInstanceId id) {
          return id.getInternal();
        }
      };
    }
    return null;
  }

  abstract static class IdMapper<T> extends AbstractTypeMapper<T> {

    protected abstract T create(String internal);

    protected abstract String getInternal(T id);

    @Override
    public T read(Object json, JsonReader jsonReader) {
      return create(json.toString());
    }

    @Override
    public void write(T id, JsonWriter jsonWriter) {
      String internal = getInternal(id);
      if (internal != null && ObjectId.isValid(internal)) {
        jsonWriter.writeObject(new ObjectId(internal));
      } else {
        jsonWriter.writeString(internal);
      }
    }
  }
}
