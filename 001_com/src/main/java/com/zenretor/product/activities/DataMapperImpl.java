package com.zenretor.product.activities;

import com.zenretor.workflow.api.types.ListType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses each mapping into left and right bindings and applies them in order at execution.
 */
public class DataMapperImpl extends AbstractActivityType<DataMapper> {

  protected List<DataMappingImpl> mappings;

  public DataMapperImpl() {
    super(DataMapper.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, DataMapper dataMapper, WorkflowParser parser) {
    // Always a new list, so execute can iterate without a null check.
    mappings = new ArrayList<DataMappingImpl>();
    if (dataMapper.getMappings() != null) {
      for (DataMapping mapping : dataMapper.getMappings()) {
        DataMappingImpl impl = new DataMappingImpl()
          .left(parser.parseBinding(mapping.left, "left"))
          .right(parser.parseBinding(mapping.right, "right"));
        mappings.add(impl);
      }
    }
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    for (DataMappingImpl mapping : mappings) {
      // Validate mapping
      if (mapping.getLeft() == null || mapping.getRight() == null || mapping.getRight().expression == null) {
        continue;
      }

      // Check if this is a multi to multi mapping or mapping to multi or a multi to individual mapping.
      ExpressionImpl left = mapping.getLeft().expression;
      ExpressionImpl right = mapping.getRight().expression;
      boolean leftList = left != null && left.type != null && left.type.getDataType() instanceof ListType;
      boolean rightList = right != null && right.type != null && right.type.getDataType() instanceof ListType;
      boolean mapSingleValueToList = !leftList && rightList;
      boolean mapListToSingleValue = leftList && !rightList;

      // Get the value of the left expression
      Object value = activityInstance.getValue(mapping.getLeft());

      // Transform the value to a list or an individual value if required.
      if(mapSingleValueToList && value != null){
        // A single value is wrapped in a one-element list.
        value = Lists.of(value);
      } else if(mapListToSingleValue && value != null){
        List listValue = (List) value;
        // A list is reduced to its first element; an empty list becomes null.
        value = listValue.isEmpty() ? null : listValue.get(0);
      }

      // Check if the values are compatible
      boolean valid = right.type == null || right.type.validateInternalValue(value) == null;

      // If everything is fine, set the new value
      if (value == null || valid) {
        // Set the extracted value
        activityInstance.setVariableValue(mapping.getRight().expression.variableId, value);
      }
    }

    // Incompatible mappings are skipped silently; the activity always moves on.
    activityInstance.onwards();
  }
}
