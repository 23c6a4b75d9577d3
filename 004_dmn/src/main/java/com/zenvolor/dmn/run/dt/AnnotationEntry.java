/*
 * Links one annotation expression to its AnnotationDefinition and to the DtRule that owns it;
 * DtRule.evalAnnotations reads annotationExpression directly through package access.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.run.expr.AnnotationExpression;

public class AnnotationEntry {

    AnnotationDefinition annotationDefinition;
    AnnotationExpression annotationExpression;
    DtRule rule;

    public AnnotationEntry(AnnotationExpression annotationExpression, AnnotationDefinition annotationDefinition, DtRule rule) {
        this.annotationExpression = annotationExpression;
        this.annotationDefinition = annotationDefinition;
        this.rule = rule;
    }

    /**
     * Shows only the expression, leaving out the definition and the rule.
     */
    @Override
    public String toString() {
        return "AnnotationEntry [expression=" + annotationExpression + "]";
    }

}
