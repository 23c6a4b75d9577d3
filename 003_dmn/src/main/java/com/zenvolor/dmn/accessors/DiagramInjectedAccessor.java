/*
 * Carries a DmnDiagram given through the constructor or the setter; getDiagram throws
 * IllegalStateException until one is set, so it cannot be read before injection, for example from
 * a constructor.
 */
package com.zenvolor.dmn.accessors;

import com.zenvolor.dmn.DmnDiagram;

public class DiagramInjectedAccessor {

    private DmnDiagram diagram;

    public DiagramInjectedAccessor() {
    }

    public DiagramInjectedAccessor(DmnDiagram diagram) {
        this.diagram = diagram;
    }

    public void setDiagram(DmnDiagram diagram) {
        this.diagram = diagram;
    }

    public DmnDiagram getDiagram() {
        if (diagram == null) {
            throw new IllegalStateException("diagram not set. Do not call in a constructor.");
        }
        return diagram;
    }

}
