/*
 * Resolves a linked DmnDiagram from a path within a DmnContext.
 */
package com.zenvolor.dmn.accessors;

import com.zenvolor.dmn.DmnContext;
import com.zenvolor.dmn.DmnDiagram;

public interface LinkedDiagramAccessor {
    DmnDiagram findLinkedDiagram(String path, DmnContext context);
}
