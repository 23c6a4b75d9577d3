/*
 * Represents an input data requirement whose type is a global item definition referenced by id.
 * That id also serves as the requirement's identity for getId, equals and hashCode. The owning
 * diagram comes from an accessor, either injected by Jackson or built from a diagram passed in,
 * and every type lookup, GUID, diagram id and multi-instance search goes through it. Path
 * resolution is handed to the referenced item definition.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenvolor.dmn.accessors.DiagramInjectedAccessor;
import com.zenvolor.dmn.decision.DmnMultiInstanceDecision;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.List;

public class DmnInputData extends AbstractDmnRequirement {

       /* The referenced itemDefinition is a global one, looked up in the diagram. */
      private String itemDefinitionId;
      private String description;

      /**
       * Not written to JSON; on reading, Jackson supplies it from the injectable value registered
       * as "diagramAccessor".
       */
      @JsonIgnore
      private DiagramInjectedAccessor diagramAccessor;

      /**
       * Jackson's creator sets only the accessor.
       */
      @JsonCreator
      public DmnInputData(@JacksonInject( "diagramAccessor" )DiagramInjectedAccessor diagramAcc )
      {
         this.diagramAccessor = diagramAcc;
      }

      public DmnInputData(DmnDiagram dmnDiagram, String itemDefinitionId, String name) {
        super(name);
        // Wraps the given diagram in a new accessor, so later lookups take the same route as in
        // deserialized instances.
        this.diagramAccessor = new DiagramInjectedAccessor( dmnDiagram );
        this.itemDefinitionId = itemDefinitionId;
    }

      public String getDescription()
      {
         return description;
      }
      @Override
      public List<String> resolvePathAndGetNames(List< String> pathElements)
      {
         // Resolves the path against the referenced item definition rather than against the
         // diagram.
         return getRequirementItemDefinition().resolvePathAndGetNames(pathElements);
      }
      @Override
      public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List< String> pathElements)
      {
         return getRequirementItemDefinition().resolvePathAndGetItemDefinitions(pathElements);
      }

    @Override
    public DmnItemDefinition getRequirementItemDefinition() {
        // Looked up in the diagram on each call rather than cached here.
        return getDiagram().getItemDefinitionUnresolved(itemDefinitionId);
    }

     @Override
     public String getId() {
        // Returns the item definition id, since the object has no separate id of its own. Two
        // input data with the same item definition therefore share an id and are equal.
        return itemDefinitionId;
     }

     /**
      * Returns an identifier for this input data built from the diagram id and its own id,
      * prefixed with letters so that it does not start with a digit.
      */
      @Override
      public String getGuid() {
         final String diagramId = getDiagram().getId();
         // Diagram "d1" and item definition "x" give "diagram-d1-inputdata-x". The widths 1 and 2
         // only set a minimum width, so non-empty ids are not padded, and a null id prints as
         // "null".
         return String.format( "diagram-%1s-inputdata-%2s", diagramId, getId() );
      }

      @Override
      public String getDiagramId() {
        return getDiagram().getId();
      }

      @Override
      public int hashCode() {
         // Only itemDefinitionId contributes, matching equals; a null id hashes to 31 * 1 + 0 =
         // 31.
         final int prime = 31;
         int result = 1;
         result = prime * result
               + ( ( itemDefinitionId == null ) ? 0 : itemDefinitionId.hashCode() );
         return result;
      }

      @Override
      public boolean equals( Object obj ) {
         if ( this == obj )
            return true;
         if ( obj == null )
            return false;
         // Requires the exact same class, so a subclass instance never equals a DmnInputData even
         // with the same id.
         if ( getClass() != obj.getClass() )
            return false;
         DmnInputData other = (DmnInputData) obj;
         if ( itemDefinitionId == null ) {
            if ( other.itemDefinitionId != null )
               return false;
         } else if ( !itemDefinitionId.equals( other.itemDefinitionId ) )
            return false;
         return true;
      }

      public boolean hasOuterMultiInstanceDecision()
      {
         return null != findOuterMultiInstanceDecision();
      }
      public DmnMultiInstanceDecision findOuterMultiInstanceDecision()
      {
         // The diagram does the search; hasOuterMultiInstanceDecision is true exactly when this
         // returns non-null.
         return getDiagram().findOuterMultiInstanceDecision( this );
      }

      @SuppressWarnings("unchecked")
      @Override
      public DmnDiagram getDiagram() {
         return diagramAccessor.getDiagram();
      }

      @SuppressWarnings("unchecked")
      @Override
      public <T> T accept(DmnVisitor visitor) {
          return visitor.visit(this);
      }
}
