/*
 * Two contexts an item definition can be defined in.
 */
package com.zenvolor.dmn.itemdefinitions;

public enum DefinitionContext {
 
  CLAUSE_DEFINITION,
  
  INPUT_DATA_DEFINTION
  
}
