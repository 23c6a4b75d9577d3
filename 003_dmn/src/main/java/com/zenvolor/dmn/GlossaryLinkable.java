package com.zenvolor.dmn;

/**
 * Lets an item definition stand for a definition kept in a glossary instead of holding its own
 * content.
 */
public interface GlossaryLinkable {
    /**
     *
     * @return true if this object is a link to a glossary definition, false if not.
     */
    public boolean isGlossaryDefinition();

    /**
     *
     * @return the id of the linked glossary object.
     */
    public String getGlossaryLink();
}
