/*
 * Base for requirements that carry a display name and an optional unique name; subclasses set the
 * name through the constructors.
 */
package com.zenvolor.dmn;

public abstract class AbstractDmnRequirement implements DmnRequirement {
    private String name;
    protected String uniqueName;

    protected AbstractDmnRequirement() {
        super();
    }
    
    protected AbstractDmnRequirement(String name) {
        this();
        setName(name);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null name is stored as the empty string, so once this setter has run getName no longer
     * returns null.
     */
    protected final void setName(String newName) {
        if (newName != null) {
            this.name = newName;
        } else {
            this.name = "";
        }
    }
    
    @Override
    public void setUniqueName(String newUniqueName) {
        this.uniqueName = newUniqueName;
    }
    
    @Override
    public String getUniqueName() {
        // Until a non-null unique name is assigned, the plain name is used. For example, a
        // requirement named "Risk" with no unique name returns "Risk".
        return uniqueName != null ? uniqueName : getName();
    }
}
