/*
 * Unchecked exception for failures while a diagram is being built. It carries either a cause
 * constant with optional extra strings, or a plain message or throwable. The constructors that
 * take a cause constant use the constant's name as the message. The other constructors leave the
 * cause field null, so getBuildUpExceptionCauseString falls back to the message.
 */
package com.zenvolor.dmn;

public class DmnDiagramBuildUpException extends RuntimeException {
    public static enum BuildUpExceptionCause {
        InvalidDecisionLogic,
        InvalidReferencedToOutputClause,
        ToManyToplevelDecisions,
        NoTopLevelDecisions,
        CircularDiagramLinksInGraph,
        ToManyOutputClauses,
        NoOutputClauses,
        MidWithMultipleInputData

    }

    private final static BuildUpExceptionCause DEFAULT = BuildUpExceptionCause.InvalidDecisionLogic;
    private static final long serialVersionUID = 394006363856466795L;

    /**
     * Separate from Throwable.getCause(). It holds only the enum constant and stays null with the
     * message and throwable constructors.
     */
    private BuildUpExceptionCause cause;
    private String[] additionalInformation;
    
    public DmnDiagramBuildUpException() {
        this(DEFAULT);
    }
    
    public DmnDiagramBuildUpException(BuildUpExceptionCause cause) {
        super(cause.toString());
        this.cause = cause;
    }

    /**
     * Varargs: a call with no extra strings stores an empty array. A call with extra strings
     * stores them, such as the linked diagram id in the circular link case.
     */
    public DmnDiagramBuildUpException(BuildUpExceptionCause cause, String... additionalInformation) {
        this(cause);
        setAdditionalInformation(additionalInformation);
    }
    
    public BuildUpExceptionCause getBuildUpExceptionCause() {
        return cause;
    }
    
    /**
     * For the throwable-only constructor, the message, and so this string, is the wrapped
     * throwable's toString().
     */
    public String getBuildUpExceptionCauseString() {
        return cause != null ? cause.toString() : getMessage();
    }
    
    public String[] getAdditionalInformation() {
        return additionalInformation;
    }
    
    public void setAdditionalInformation(String[] additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public DmnDiagramBuildUpException(String message, Throwable cause) {
        super(message, cause);
    }

    public DmnDiagramBuildUpException(String message) {
        super(message);
    }

    public DmnDiagramBuildUpException(Throwable cause) {
        super(cause);
    }


}
