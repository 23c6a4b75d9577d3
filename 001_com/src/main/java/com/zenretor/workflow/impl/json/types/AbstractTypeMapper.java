package com.zenretor.workflow.impl.json.types;

import com.zenretor.workflow.impl.json.JsonTypeMapper;

/**
 * Base class of the mappers: a mapper reads the JSON form of its type and writes objects of it.
 */
public abstract class AbstractTypeMapper<T> implements JsonTypeMapper<T> {
}
