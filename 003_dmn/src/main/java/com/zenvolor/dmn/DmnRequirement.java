/*
 * Sets the common contract for elements a decision can require, such as input data and output
 * clauses. It covers a display name and a unique name, path resolution into the requirement's item
 * definition, a local id and a global GUID, the owning diagram and its id, and visitor dispatch.
 */
package com.zenvolor.dmn;

import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.Identifiable;

import java.util.List;

public interface DmnRequirement extends Identifiable {

   public abstract String getName();

   public abstract List<String> resolvePathAndGetNames(List< String> pathElements);

   public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List< String> pathElements);

   public abstract DmnItemDefinition getRequirementItemDefinition();

   public abstract void setUniqueName(String name);
   public abstract String getUniqueName();

   @Override
   public abstract String getId();
   public abstract String getGuid();

   public abstract String getDiagramId();
   public abstract DmnDiagram getDiagram();

    public abstract <T> T accept(DmnVisitor visitor);

}
