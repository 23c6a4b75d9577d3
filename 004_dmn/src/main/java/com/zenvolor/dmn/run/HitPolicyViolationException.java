/*
 * Reports that a decision broke its hit policy, and keeps that decision's IdAndName so callers can
 * read its name and element id. forDecisionAndMsg builds the message as "Hit policy violation in
 * decision " plus the IdAndName's string form, adding " ----- " and the detail only when the
 * detail is non-null and non-empty. forDecision passes null, so its message carries no suffix.
 */
package com.zenvolor.dmn.run;

public class HitPolicyViolationException extends EvaluationException {

    private static final long serialVersionUID = -4982016735858484151L;
    
    private IdAndName decisionIdAndName;
    
    public HitPolicyViolationException(IdAndName decisionIdAndName, String msg) {
        super(msg);
        this.decisionIdAndName = decisionIdAndName;
    }
    
    public String getNameOfDecision() {
        return decisionIdAndName.getName();
    }

    public String getIdOfDecision() {
        return decisionIdAndName.getElementId();
    }

    public static HitPolicyViolationException forDecision(IdAndName decisionIdAndName) {
        return forDecisionAndMsg(decisionIdAndName, null);
    }
    
    public static HitPolicyViolationException forDecisionAndMsg(IdAndName decisionIdAndName, String msg) {
        String entireMsg = "Hit policy violation in decision " + decisionIdAndName;
        if (msg != null && !msg.isEmpty()) {
            entireMsg += " ----- " + msg;
        }
        return new HitPolicyViolationException(decisionIdAndName, entireMsg);
    }

}
