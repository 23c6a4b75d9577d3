package com.zenvolor.dmn.run;

public enum DecisionProgress {

    NONE, // no information could be derived
    
    SOME, // some information could be derived, but the output is still indefinite
    
    /**
     * Recorded after a full eval, or after a partial eval whose result is not indefinite.
     */
    FULL; // full information about the decision's output could be derived
    
    // converts the name of the enum value to a lower case string
    @Override
    public String toString () {
        // Yields "none", "some" or "full", in lower case.
        return name().toLowerCase();
    }
}
