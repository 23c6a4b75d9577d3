package com.zenretor.product.db.stores;

import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Fields;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Exceptions;

import java.util.List;

import org.bson.types.ObjectId;

/** implementation of store that uses <T> type entities
 */
public abstract class AbstractGenericStore<T extends Identifiable> extends AbstractStore {

  public AbstractGenericStore(String collectionName) {
    super(collectionName);
  }

  protected abstract String getEntityName();
  protected abstract Class<T> getEntityClass();

  protected T findEntity(String description, Query query) {
    return findEntity(description, query, null, getEntityClass());
  }

  protected T findEntity(String description, Query query, Fields fields) {
    return findEntity(description, query, fields, getEntityClass());
  }

  protected List<T> findEntities(String description, Query query) {
    return findEntities(description, query, null, getEntityClass());
  }

  protected List<T> findEntities(String description, Query query, Fields fields) {
    return findEntities(description, query, fields, getEntityClass());
  }

  protected T findAndModify(String description, Query query, Update update) {
    return findAndModifyEntity(description, query, update, getEntityClass());
  }

  /** Inserts the entity to the DB.
   * If the id of the entity is null, a new id is generated.
   * After insert, the entity's id is the generated id (and persisted too). */
  public T insert(T entity) {
    // The id is assigned before the write, so the caller's object carries the stored id once the
    // method returns.
    if (entity.getId()==null) {
      entity.setId(new ObjectId());
    }
    insertEntity("insert-"+getEntityName(), entity);
    return entity;
  }

  /** Inserts or updates the entity to/in the DB.
   * If the id of the entity is null, a new id is generated
   * After the save, the entity's id is the generated id (and persisted too). */
  public void save(T entity) {
    if (entity.getId()==null) {
      entity.setId(new ObjectId());
    }
    // Same id rule as insert; saveEntity returns whether a document was written, but that result
    // is dropped here.
    saveEntity("save-"+getEntityName(), entity);
  }

  public boolean delete(T entity) {
    // A null id cannot match a document, so false is returned without querying.
    if (entity.getId()!=null) {
      return deleteEntity("delete-"+getEntityName(), createQuery(entity.getId()));
    }
    return false;
  }

  public boolean delete(ObjectId id) {
    if (id!=null) {
      return deleteEntity("delete-"+getEntityName(), createQuery(id));
    }
    return false;
  }

  public T findById(ObjectId id) {
    return findEntity("find-"+getEntityName()+"-id", createQuery(id));
  }

  public List<T> findAll() {
    return findEntities("find-"+getEntityName()+"-all", createQuery());
  }

  public long countAll() {
    return count("count-"+getEntityName()+"-all", createQuery());
  }

  public long count(Query query) {
    return count("count-"+getEntityName(), query);
  }

  public static String getTypeName(Class<?> clazz) {
    TypeName typeNameAnnotation = clazz.getAnnotation(TypeName.class);
    Exceptions.checkNotNull(typeNameAnnotation, "Job type doesn't have a TypeName annotation: "+clazz.getName());
    return typeNameAnnotation.value();
  }
}
