/*
 * Base for relations from a complex item definition to another definition, either held locally or
 * linked through the glossary. Jackson chooses the subclass from the "relationType" property, and
 * the subclass's getRelationType writes that same property back out. The unique name and the
 * unique variable name share one field, which falls back to the title.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.naming.UniquelyNamable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "relationType", defaultImpl = DmnComplexGlossaryLinkRelation.class)
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = DmnComplexLocalRelation.class),
    @JsonSubTypes.Type(value = DmnComplexGlossaryLinkRelation.class),
})
public abstract class DmnComplexRelation implements UniquelyNamable {

    
    private String title;
    private String relationId;
    private boolean isList;
    private String uniqueName;

    public abstract DmnItemDefinition getItemDefinition();

    // Sets the list flag on the object that copy() returns. A relation with isList true therefore
    // yields a definition flagged as a list, whatever the target's own flag is.
    public DmnItemDefinition inferRelationItemDefinition() {
        DmnItemDefinition result = this.getItemDefinition().copy();
        result.setIsList(isIsList());
        return result;
    }

    public abstract boolean isGlossaryDefinition();

    @JsonGetter("relationType")
    public abstract String getRelationType();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public boolean isIsList() {
        return isList;
    }

    public void setIsList(boolean isList) {
        this.isList = isList;
    }

    @Override
    public String getUniqueName() {
        // With no unique name assigned, the title is returned, which may itself be null.
        return uniqueName != null ? uniqueName : getTitle();
    }

    @Override
    public void setUniqueName(String rawUniqueName) {
        this.uniqueName = rawUniqueName;
    }

    @Override
    public String getUniqueVariableName() {
        return getUniqueName();
    }

    // The variable name is an alias for the unique name, so setting either one changes both
    // getters.
    @Override
    public void setUniqueVariableName(String uniqueVariableName) {
        this.setUniqueName(uniqueVariableName);
    }
}
