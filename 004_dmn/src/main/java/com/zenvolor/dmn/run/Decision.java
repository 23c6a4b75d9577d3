/*
 * Decision contract: identity, full or partial evaluation against a session, and a fresh trace.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnObject;

public interface Decision {
    
    IdAndName getIdAndName ();
    
    DmnObject eval (Session session);
    DmnObject partialEval (Session session);
    
    DecisionTrace createNewTrace ();
}
