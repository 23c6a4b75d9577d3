/*
 * Holds an id, a name and a list of annotation entries, empty at first.
 */
package com.zenvolor.dmn.run.dt;

import java.util.ArrayList;
import java.util.List;

class AnnotationDefinition {
    String id;
    String name;
    List<AnnotationEntry> annotationEntries = new ArrayList<AnnotationEntry>();


}
