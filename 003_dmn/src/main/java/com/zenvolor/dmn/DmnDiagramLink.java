/*
 * Pairs a source and a target link entry that describe a link between two decisions. The
 * no-argument constructor and the setters allow it to be filled after construction.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.util.json.AbstractExchangeObject;

public class DmnDiagramLink extends AbstractExchangeObject {
    private DmnLinkEntry source;
    private DmnLinkEntry target;
    
    public DmnDiagramLink() {
        super();
    }

    public DmnDiagramLink(DmnLinkEntry source, DmnLinkEntry target) {
        this();
        this.source = source;
        this.target = target;
    }

    /**
     * Converts both decisions through DmnLinkEntry.from and delegates to the constructor that
     * takes entries.
     */
    public DmnDiagramLink(DmnDefaultDecision source, DmnDefaultDecision target) {
        this(DmnLinkEntry.from(source), DmnLinkEntry.from(target));
    }
    
    public DmnLinkEntry getSource() {
        return source;
    }

    public DmnLinkEntry getTarget() {
        return target;
    }

    public void setSource(DmnLinkEntry source) {
        this.source = source;
    }

    public void setTarget(DmnLinkEntry target) {
        this.target = target;
    }
}
