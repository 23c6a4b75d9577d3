/*
 * Records, for one decision evaluated in a session, its identity, the value it produced and how
 * much of its output could be derived. Jackson serialises it with a "type" property naming the
 * subclass, and exposes the element id as "id" and the parent id as "diagramId". Subclasses such
 * as the decision table trace can override the type check and the downcast so callers reach richer
 * detail.
 */
package com.zenvolor.dmn.run;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.dmn.run.dt.DecisionTableTrace;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, 
                include=JsonTypeInfo.As.PROPERTY, 
                property="type")
@JsonSubTypes({ 
    @JsonSubTypes.Type(value = DecisionTrace.class),
    @JsonSubTypes.Type(value = DecisionTableTrace.class),
})
@JsonTypeName(value = "decision")
public class DecisionTrace extends AbstractExchangeObject {

	private IdAndName idAndName;
	
	private DmnObject outputValue;
	private DecisionProgress decisionProgress;// indicates how much of the decision's output could be derived

	// known subclasses:
	// - DecisionTableTrace
	
	protected DecisionTrace () {
	}
	
	public DecisionTrace (IdAndName idAndName) {
		this.idAndName = idAndName;
	}

	public IdAndName getIdAndName () {
		return this.idAndName;
	}
	
	@JsonProperty("id")
	public String getId() {
	    return this.idAndName.getElementId();
	}
	
	@JsonProperty("diagramId")
    public String getDiagramId() {
        return this.idAndName.getParentId();
    }
	
	@JsonIgnore
	public boolean isDecisionTableTrace() {
        return false;
    }
	
	// Callers check isDecisionTableTrace first, since the base trace throws here.
	public DecisionTableTrace asDecisionTableTrace () {
        throw new IllegalStateException();
    }
	
	public void recordValue(DmnObject value) {
		this.outputValue = value;
	}

	public DmnObject getOutputValue() {
		return this.outputValue;
	}
	
	public void recordFullProgress () {
	    this.decisionProgress = DecisionProgress.FULL;
	}
	
	public void recordNoProgress () {
        this.decisionProgress = DecisionProgress.NONE;
    }
	
	public void recordSomeProgress () {
        this.decisionProgress = DecisionProgress.SOME;
    }
	
	public DecisionProgress getDecisionProgress () {
	    return this.decisionProgress;
	}
	
	// Progress stays null until a record method runs, which lets a decision set its own progress
	// during partialEval before the session fills in a default.
	public boolean isProgressDefined () {
        return decisionProgress != null;
    }
	
	
}
