/*
 * A relation that points at a glossary entry through a link string instead of holding the item
 * definition itself. The definition is looked up on each request through a diagram accessor.
 * Jackson builds instances with that accessor injected under the key "diagramAccessor". The other
 * constructor wraps a given diagram in a new accessor and stores the link with its glossary prefix
 * added.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.accessors.DiagramInjectedAccessor;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.formatting.GlossaryLinkUtil;

@JsonTypeName("glossary")
public class DmnComplexGlossaryLinkRelation extends DmnComplexRelation implements GlossaryLinkable {

    private String value;
    private boolean invalid;
    private String gitemTitle;

    @JsonIgnore
    private DiagramInjectedAccessor diagramAccessor;

    /**
     * Jackson calls this constructor and supplies the accessor from its injectable values, not
     * from the JSON.
     */
    @JsonCreator
    public DmnComplexGlossaryLinkRelation(
            @JacksonInject(value = "diagramAccessor") DiagramInjectedAccessor dmnDiagram) {
        this.diagramAccessor = dmnDiagram;
    }

    public DmnComplexGlossaryLinkRelation(DmnDiagram diagram, String glossaryGuid) {
        this(new DiagramInjectedAccessor(diagram));
        setGlossaryLink(glossaryGuid);
    }

    @Override
    public boolean isGlossaryDefinition() {
        return true;
    }

    public String getGitemTitle() {
        return gitemTitle;
    }

    public void setGitemTitle(String title) {
        this.gitemTitle = title;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public String getGlossaryLink() {
        return value;
    }

    @Override
    public DmnItemDefinition getItemDefinition() {
        // Resolves the stored link against the accessor's diagram on every call. Nothing is
        // cached, so the result follows the diagram's current contents.
        return diagramAccessor.getDiagram().getItemDefinitionUnresolved(getGlossaryLink());
    }

    /**
     * Normalizes the link through GlossaryLinkUtil, which adds the glossary prefix if it is
     * missing, so getGlossaryLink returns the prefixed form.
     */
    public void setGlossaryLink(String glossaryLink) {
        glossaryLink = GlossaryLinkUtil.addGlossaryPrefixIfMissing(glossaryLink);
        this.value = glossaryLink;
    }

    @Override
    public String getRelationType() {
        return "glossary";
    }

}
