/*
 * Holds the process-wide Jackson setup that turns objects into JSON text and parses JSON strings,
 * readers, streams or bytes back into objects. initialize must run once with a mapper before any
 * conversion, because it fills the shared OBJECT_MAPPER and the two writers that every toString
 * and toObject call reads; until then they are null. The configured mapper handles fields only,
 * writes ObjectId values as strings and writes Date values as local date-time text. A separate
 * registry of model classes is kept in NEW_JSON_CLASSES and copied into a concurrent lookup map.
 */
package com.zenretor.util;

import com.zenretor.controllers.model.About;
import com.zenretor.controllers.model.AdminSystemConfiguration;
import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.controllers.model.CaseSummary;
import com.zenretor.controllers.model.CaseValue;
import com.zenretor.controllers.model.DocsApi;
import com.zenretor.controllers.model.DocsApidocs;
import com.zenretor.controllers.model.DocsErrorResponse;
import com.zenretor.controllers.model.DocsInfo;
import com.zenretor.controllers.model.DocsOperation;
import com.zenretor.controllers.model.DocsParameter;
import com.zenretor.controllers.model.DocsProperty;
import com.zenretor.controllers.model.EditorWorkflowDetail;
import com.zenretor.controllers.model.EditorWorkflowSummary;
import com.zenretor.controllers.model.ExecutableWorkflowSummary;
import com.zenretor.controllers.model.NewCase;
import com.zenretor.controllers.model.TaskDetail;
import com.zenretor.controllers.model.TaskSummary;
import com.zenretor.model.CaseColumn;
import com.zenretor.model.CaseInfo;
import com.zenretor.model.Email;
import com.zenretor.model.Event;
import com.zenretor.model.NewWorkflow;
import com.zenretor.model.User;
import com.zenretor.model.service.Account;
import com.zenretor.model.service.ServiceDescriptor;
import com.zenretor.product.activities.UserTask;
import com.zenretor.product.activities.script.ScriptResult;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.integration.connector.Connector;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.product.triggers.TriggerDescriptor;
import com.zenretor.product.types.TypeDescriptor;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.model.TriggerInstance;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.ExecutableWorkflow;
import com.zenretor.workflow.api.workflowinstance.WorkflowInstance;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.data.source.DataSourceDescriptor;
import com.zenretor.workflow.impl.util.Lists;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Json {

  /**
   * Fixed set of model and API classes built from a list, so a class repeated in the list appears
   * only once; here it is read only to fill allNewJsonClasses.
   */
  public static final Set<Class<?>> NEW_JSON_CLASSES = new HashSet<>(Lists.of(
    About.class,
    AdminSystemConfiguration.class,
    Account.class,
    Activity.class,
    Case.class,
    CaseColumn.class,
    CaseDetail.class,
    CaseInfo.class,
    CaseSummary.class,
    DataSourceDescriptor.class,
    CaseValue.class,
    DocsApi.class,
    DocsApidocs.class,
    DocsInfo.class,
    DocsErrorResponse.class,
    DocsOperation.class,
    DocsParameter.class,
    DocsProperty.class,
    EditorWorkflow.class,
    EditorWorkflowDetail.class,
    EditorWorkflowSummary.class,
    Email.class,
    Event.class,
    ExecutableWorkflow.class,
    ExecutableWorkflowSummary.class,
    FormInstance.class,
    FormInstanceField.class,
    InputDescriptor.class,
    Message.class,
    NewCase.class,
    NewWorkflow.class,

    Connector.class,
    ScriptResult.class,
    ServiceDescriptor.class,
    Task.class,
    TaskDetail.class,
    TaskSummary.class,
    TriggerDescriptor.class,
    TriggerInstance.class,
    TypeDescriptor.class,
    User.class,
    UserTask.class,
    WorkflowInstance.class
    ));

  /**
   * Lookup keyed by class, with true stored for every entry of NEW_JSON_CLASSES by the static
   * block below; because it is a concurrent map, it can be read and extended from several threads
   * without outside locking.
   */
  public static final Map<Class<?>, Boolean> allNewJsonClasses = new ConcurrentHashMap<>();
  static {
    for (Class<?> newJsonClass : NEW_JSON_CLASSES) {
      allNewJsonClasses.put(newJsonClass, true);
    }
  }

  /**
   * Shared Jackson factory that creates a fresh parser for each toObject call; OBJECT_MAPPER then
   * reads those parsers.
   */
  public static final JsonFactory JSON_FACTORY = new JsonFactory();
  /**
   * Stays null until initialize runs; every conversion method dereferences it, so a call made
   * before initialize fails with a NullPointerException.
   */
  public static ObjectMapper OBJECT_MAPPER = null;
  public static ObjectWriter OBJECT_WRITER_PRETTY = null;
  public static ObjectWriter OBJECT_WRITER = null;
  
  /**
   * Configures the given mapper in place and publishes it with a compact writer and a
   * pretty-printing writer derived from it, so the caller's mapper and OBJECT_MAPPER are the same
   * instance.
   */
  public static void initialize (ObjectMapper objectMapper) {
    // Turning off detection for every accessor and then enabling fields of any visibility makes
    // Jackson read and write only fields, private ones included, and ignore getters and setters.
    objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    // One module carries all three custom handlers, so they are registered with a single call.
    SimpleModule module = new SimpleModule();
    module.addSerializer(new StdSerializer<ObjectId>(ObjectId.class) {
      public void serialize(ObjectId objectId, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException {
        // An ObjectId is written as a plain JSON string of its hex form instead of being output as
        // a bean.
        jsonGenerator.writeString(objectId.toString());
      }
    });
    module.addDeserializer(ObjectId.class, new StdDeserializer<ObjectId>(ObjectId.class) {
      private static final long serialVersionUID = 1L;
      public ObjectId deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reads the current token's text; a null text yields a null ObjectId, and text that is not
        // a valid ObjectId makes the ObjectId constructor throw.
        String text = jp.getText();
        return (text!=null ? new ObjectId(text) : null);
      }
    });
    module.addSerializer(new StdSerializer<Date>(Date.class) {
      public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException {
        // Dates become Joda local date-time text, which carries no zone offset, instead of
        // Jackson's default numeric timestamp.
        jsonGenerator.writeString(new LocalDateTime(date).toString());
      }
    });
    objectMapper.registerModule(module);
    OBJECT_MAPPER = objectMapper;
    // Both writers are derived after the module is registered, so they share its serializers.
    OBJECT_WRITER_PRETTY = OBJECT_MAPPER.writerWithDefaultPrettyPrinter();
    OBJECT_WRITER = OBJECT_MAPPER.writer();
  }

  public static String toString(Object jsonObject) {
    return toString(jsonObject, false);
  }
  
  public static String toStringPretty(Object jsonObject) {
    return toString(jsonObject, true);
  }

  /**
   * Picks one of the shared writers; a serialization failure is rethrown unchecked, so callers
   * need no try block.
   */
  public static String toString(Object jsonObject, boolean pretty) {
    try {
      ObjectWriter writer = pretty ? OBJECT_WRITER_PRETTY : OBJECT_WRITER;
      return writer.writeValueAsString(jsonObject);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
  
  public static Object toObject(String jsonText) {
    return toObject(jsonText, Object.class);
  }
  
  /**
   * Parses into a Map and casts it without checking key types; the top level of the text must be a
   * JSON object.
   */
  public static Map<String, Object> toObjectMap(String jsonString) {
    return (Map<String, Object>) toObject(jsonString, Map.class);
  }

  /**
   * Creates a parser over the text and binds it to the requested type with the shared mapper; any
   * failure, such as malformed JSON or a type mismatch, is rethrown as a RuntimeException.
   */
  public static <T> T toObject(String jsonText, Class<T> type) {
    try {
      JsonParser jsonParser = JSON_FACTORY.createParser(jsonText);
      return OBJECT_MAPPER.readValue(jsonParser, type);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object toObject(Reader jsonText) {
    return toObject(jsonText, Object.class);
  }
  
  /**
   * Follows the same path as the String version but reads from a Reader; the result is typed as
   * Object, so callers must cast it.
   */
  public static Object toObject(Reader jsonText, Class<?> type) {
    try {
      JsonParser jsonParser = JSON_FACTORY.createParser(jsonText);
      return OBJECT_MAPPER.readValue(jsonParser, type);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object toObject(InputStream jsonText) {
    return toObject(jsonText, Object.class);
  }
  
  /**
   * InputStream variant; the factory detects the text encoding from the leading bytes.
   */
  public static Object toObject(InputStream jsonText, Class<?> type) {
    try {
      JsonParser jsonParser = JSON_FACTORY.createParser(jsonText);
      return OBJECT_MAPPER.readValue(jsonParser, type);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object toObject(byte[] jsonText) {
    return toObject(jsonText, Object.class);
  }
  
  /**
   * Byte array variant, with the same encoding detection and error wrapping as the stream version.
   */
  public static Object toObject(byte[] jsonText, Class<?> type) {
    try {
      JsonParser jsonParser = JSON_FACTORY.createParser(jsonText);
      return OBJECT_MAPPER.readValue(jsonParser, type);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public Json() {
  }
}
