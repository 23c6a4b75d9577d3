/*
 * Chooses the mapper by exact type: InputDescriptor gets an InputDescriptorMapper and
 * OutputDescriptor gets an OutputDescriptorMapper, each built on that type's bean mapping. Every
 * other type gets null.
 */
package com.zenretor.product.db.mappers;

import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;
import com.zenretor.workflow.impl.json.JsonTypeMapper;
import com.zenretor.workflow.impl.json.JsonTypeMapperFactory;
import com.zenretor.workflow.impl.json.Mappings;
import com.zenretor.workflow.impl.json.TypeMapping;

import java.lang.reflect.Type;

public class DescriptorMapperFactory implements JsonTypeMapperFactory {

	@Override
	public JsonTypeMapper createTypeMapper(Type type, Class<?> clazz, Mappings mappings) {
		if (type==InputDescriptor.class) {
			TypeMapping beanMapping = mappings.getTypeMapping(type);
			return new InputDescriptorMapper(beanMapping);
		}
		
		if (type==OutputDescriptor.class) {
			TypeMapping beanMapping = mappings.getTypeMapping(type);
			return new OutputDescriptorMapper(beanMapping);
		}

		return null;
	}

}
