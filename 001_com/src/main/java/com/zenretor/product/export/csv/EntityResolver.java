/*
 * Looks entities up by ObjectId through a map first, then through an optional loader function. A
 * loaded entity is stored in the map, and an id the function returns null for is remembered in
 * deletedEntities, so the function runs at most once for each id. A null id always gives null.
 */
package com.zenretor.product.export.csv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bson.types.ObjectId;

public class EntityResolver<T> {

    private boolean loadEntity = false;
    private Map<ObjectId, T> entities = new HashMap<>();
    private Set<ObjectId> deletedEntities = new HashSet<>();
    private Function<ObjectId, T> entityResolver = null;
    
    public T getEntityById(ObjectId entityId) {
        if (entityId != null) {
            if (entities.containsKey(entityId)) {
                return entities.get(entityId);
            }
            if (canResolveEntity(entityId)) {
                return resolveEntity(entityId);
            }
        }
        return null;
    }

    /**
     * The map is used as is, not copied, so it must accept put when a loader is set.
     * deletedEntities is not reset here.
     */
    public EntityResolver<T> entities(Map<ObjectId, T> entities) {
        this.entities = entities;
        return this;
    }

    public EntityResolver<T> entityResolver(Function<ObjectId, T> entityResolver) {
        this.entityResolver = entityResolver;
        // loadEntity simply records whether a function is present.
        loadEntity = entityResolver != null;
        return this;
    }

    private boolean canResolveEntity(ObjectId entityId) {
        return loadEntity && !deletedEntities.contains(entityId);
    }

    private T resolveEntity(ObjectId entityId) {
        T entity = entityResolver.apply(entityId);
        if (entity != null) { 
            entities.put(entityId, entity);
        } else {
            deletedEntities.add(entityId);
        }
        return entity;
    }
}
