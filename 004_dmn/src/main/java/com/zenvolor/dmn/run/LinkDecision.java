/*
 * A decision with no logic of its own: both full and partial evaluation pass the linked decision's
 * IdAndName to the session. The result is whatever the session returns for that target.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnObject;

public class LinkDecision extends AbstractDecision { 
    
    private IdAndName linkedDecisionIdAndName;
    
    public LinkDecision(IdAndName idAndName, IdAndName linkedDecisionIdAndName) {
        super(idAndName);
        this.linkedDecisionIdAndName = linkedDecisionIdAndName;
    }
    
    public IdAndName getLinkedDecisionIdAndName() {
        return linkedDecisionIdAndName;
    }
    
    @Override
    public DmnObject eval(Session session) {
        return session.eval(linkedDecisionIdAndName);
    }

    @Override
    public DmnObject partialEval(Session session) {
        return session.partialEval(linkedDecisionIdAndName);
    }

}
