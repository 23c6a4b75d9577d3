/*
 * Expression contract: full or partial evaluation, matching a value to a logical result, and
 * whether null is handled.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;

public interface Expression{
    
    public DmnObject eval (Session session);
    
    public DmnObject partialEval (Session session);
    
    public DmnLogical matches (DmnObject dmnObject, Session session);
    
    public boolean canHandleNull ();
}
