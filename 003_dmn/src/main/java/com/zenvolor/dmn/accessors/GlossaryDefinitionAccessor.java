/*
 * Looks up a glossary definition by path, returning a Jackson JsonNode.
 */
package com.zenvolor.dmn.accessors;

import com.fasterxml.jackson.databind.JsonNode;

public interface GlossaryDefinitionAccessor {
    JsonNode findGlossaryDefinition(String path);
}
