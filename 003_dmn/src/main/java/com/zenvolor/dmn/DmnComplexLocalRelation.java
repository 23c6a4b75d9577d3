/*
 * A relation that holds its item definition directly instead of linking to a glossary entry. It
 * reports the relation type "local" and is never a glossary definition.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

@JsonTypeName("local")
public class DmnComplexLocalRelation extends DmnComplexRelation {

    private DmnItemDefinition value;

    /**
     * Private, so outside code must use the public constructor. Jackson can still call private
     * no-argument constructors.
     */
    private DmnComplexLocalRelation() {
        super();
    }

    public DmnComplexLocalRelation(DmnItemDefinition itemDefinition) {
        this();
        this.value = itemDefinition;
    }

    @Override
    public boolean isGlossaryDefinition() {
        return false;
    }

    @Override
    public DmnItemDefinition getItemDefinition() {
        return value;
    }

    @Override
    public String getRelationType() {
        return "local";
    }

}
