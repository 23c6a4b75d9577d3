/*
 * Declares one accessor for an object's version as a string.
 */
package com.zenvolor.dmn;

public interface Versionable{
    public String getVersion();
}
