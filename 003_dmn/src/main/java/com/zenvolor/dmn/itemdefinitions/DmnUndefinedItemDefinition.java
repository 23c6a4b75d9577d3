package com.zenvolor.dmn.itemdefinitions;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.json.DmnJsonKeys;

/**
 * The item definition of something whose type cannot be known, e.g. a decision without logic or an
 * unresolvable reference. Its data type is NONE, so isUndefined() is true.
 */
@JsonTypeName(DmnJsonKeys.PROP_UNDEFINED)
public class DmnUndefinedItemDefinition extends DmnItemDefinition {

  public DmnUndefinedItemDefinition() {
    setDataType(LiteralDataType.NONE);
  }
}
