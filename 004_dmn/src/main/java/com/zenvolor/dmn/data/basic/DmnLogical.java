/*
 * Interface for truth values that combine with and, or and not, and report whether all or any of
 * their parts are true or false.
 */
package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnObject;

public interface DmnLogical extends DmnObject {

	public DmnLogical and(DmnLogical other);
	public DmnLogical and(DmnBoolean other);
	
	public DmnLogical or(DmnLogical other);
	public DmnLogical or(DmnBoolean other);	
	
	public DmnLogical not();
	
	public boolean allTrue();
	public boolean allFalse();
	public boolean anyTrue();
	public boolean anyFalse();		
}
