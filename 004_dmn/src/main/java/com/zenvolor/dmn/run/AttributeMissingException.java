/*
 * Evaluation failure that carries the identity of an input element, exposing its name and element
 * id to whoever catches it.
 */
package com.zenvolor.dmn.run;

public class AttributeMissingException extends EvaluationException {

	private static final long serialVersionUID = -6193652801442919188L;
	
	private IdAndName idAndName;

	public AttributeMissingException(IdAndName idAndName) {
		this.idAndName = idAndName;
	}

	public String getNameOfInput() {
		return idAndName.getName();
	}
	
	public String getIdOfInput () {
		return idAndName.getElementId();
	}
}
