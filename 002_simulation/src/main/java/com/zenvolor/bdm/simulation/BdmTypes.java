/*
 * Builds runtime DmnType objects from DMN item definitions. from picks a single-item type by data
 * type in singleItemTypefrom and wraps it in a DmnListType when the definition is flagged as a
 * list. Complex definitions become BdmCompositeType, whose resolve calls back into from for each
 * slot, so nested composites and lists of composites get their types slot by slot on demand.
 * replaceNullObjectsWithNullValues walks the same slots and hands each slot value to that slot's
 * type, so null handling recurses through the whole structure.
 */
package com.zenvolor.bdm.simulation;

import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnCompositeImpl;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumeric;
import com.zenvolor.dmn.data.numeric.DmnNumericInfinity;
import com.zenvolor.dmn.data.type.DmnBooleanType;
import com.zenvolor.dmn.data.type.DmnCompositeType;
import com.zenvolor.dmn.data.type.DmnConverter;
import com.zenvolor.dmn.data.type.DmnDateTimeType;
import com.zenvolor.dmn.data.type.DmnDateType;
import com.zenvolor.dmn.data.type.DmnEnumerationType;
import com.zenvolor.dmn.data.type.DmnHierarchyType;
import com.zenvolor.dmn.data.type.DmnListType;
import com.zenvolor.dmn.data.type.DmnNumberMetric;
import com.zenvolor.dmn.data.type.DmnNumberType;
import com.zenvolor.dmn.data.type.DmnStringType;
import com.zenvolor.dmn.data.type.DmnTimeType;
import com.zenvolor.dmn.data.type.DmnType;
import com.zenvolor.dmn.data.wildcards.DmnAnyComposite;
import com.zenvolor.dmn.itemdefinitions.DmnComplexItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnNumberItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnNumberUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BdmTypes {

    /**
     * Composite type backed by a complex item definition; every slot lookup goes through the
     * definition's relations, and nothing is cached, so each resolve builds a fresh type.
     */
    public static class BdmCompositeType implements DmnCompositeType {

        private DmnComplexItemDefinition complexTypeDef;

        public BdmCompositeType(DmnComplexItemDefinition complexTypeDef) {
            this.complexTypeDef = complexTypeDef;
        }

        /**
         * Returns a wildcard composite that stands in for any composite of this type.
         */
        @Override
        public DmnComposite createWildcardObject() {
            return new DmnAnyComposite(this);
        }

        /**
         * Resolves the type of the slot with the given id or name.
         * 
         * @param idOrName
         */
        public DmnType resolve(String idOrName) {
            // The list flag lives on the relation, not on the slot's item definition, so it is set
            // on the definition before conversion. Example: a relation marked as list whose item
            // definition is NUMBER yields a DmnListType wrapping a DmnNumberType.
            DmnComplexRelation relation = complexTypeDef.getRelation(idOrName);
            DmnItemDefinition itemDefinitionCopy = relation.getItemDefinition().copy();//A copy, so that setting the list flag does not change the definition held by complexTypeDef.
            itemDefinitionCopy.setIsList(relation.isIsList());
            return BdmTypes.from(itemDefinitionCopy);
        }

        /**
         * Returns a collection of all keys for the slots in this composite type
         */
        public Collection<String> slotKeys() {
            // Keys are relation ids in the definition's relation order; titles are not included.
            List<String> keys = new ArrayList<String>();
            for (DmnComplexRelation relation : complexTypeDef.getRelations()) {
                keys.add(relation.getRelationId());
            }
            return keys;
        }

        /**
         * Returns true if there is a slot with this id.
         * 
         * @param idOrName
         */
        public boolean canResolve(String idOrName) {
            // Compares the argument with each relation id by exact equality; titles are not
            // checked here.
            for (DmnComplexRelation complexRelation : complexTypeDef.getRelations()) {
                if (complexRelation.getRelationId().equals(idOrName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public DmnObject replaceNullObjectsWithNullValues(DmnObject unprocessedResult) {
            // Builds a new composite with one entry per declared slot, keyed by relation id and
            // labelled with its title; entries of the input under other keys are not carried over.
            DmnCompositeImpl result = new DmnCompositeImpl();
            for (DmnComplexRelation relation : complexTypeDef.getRelations()) {
                String id = relation.getRelationId();
                String name = relation.getTitle();
                DmnObject processedSlotValue = resolveSlotValue(unprocessedResult, id);
                result.add(id, name, processedSlotValue);
            }
            return result;
        }

        private DmnObject resolveSlotValue(DmnObject unprocessedResult, String slotId) {
            DmnType slotType = resolve(slotId);
            DmnObject slotValue;
            // A null input still yields a value for every slot: each starts as DmnNull and is then
            // passed to its slot type, so the result holds whatever each slot type returns for
            // DmnNull.
            if (unprocessedResult.isNull()) {
                slotValue = new DmnNull();
            }
            else if (unprocessedResult instanceof DmnComposite) {
                DmnComposite unprocessedComposite = (DmnComposite) unprocessedResult;
                slotValue = unprocessedComposite.resolveFully(slotId);
            }
            else {
                // A non-null value that is not a composite cannot be split into slots and is
                // rejected with an exception that has no message.
                throw new IllegalStateException();
            }
            return slotType.replaceNullObjectsWithNullValues(slotValue);
        }

        public Object fromDmn(DmnConverter converter, DmnObject value) {
            // The value is cast to DmnComposite, so any other DmnObject fails with
            // ClassCastException before the converter runs.
            return converter.fromDmnComposite((DmnComposite) value, this);
        }

        public DmnObject toDmn(DmnConverter converter, Object value) {
            return converter.toDmnComposite(value, this);
        }

    }

    /**
     * The list flag is checked after the element type is built, so a list of numbers keeps the
     * element's min, max and metric.
     */
    public static DmnType from(DmnItemDefinition typeDef) {
        DmnType singleItemType = singleItemTypefrom(typeDef);
        if (typeDef.isList()) {
            return new DmnListType(singleItemType);
        }
        return singleItemType;
    }

    private static DmnType singleItemTypefrom(DmnItemDefinition typeDef) {
        switch (typeDef.getDataType()) {
            case BOOLEAN:
                return new DmnBooleanType();
            case NUMBER:
                DmnNumberItemDefinition numberTypeDef = typeDef.asNumberDefinition();
                DmnNumeric min;
                // A missing bound means unbounded on that side. Example: min null and max 100
                // gives a range from negative infinity to DmnNumber(100).
                if (numberTypeDef.getMin() == null) {
                    min = DmnNumericInfinity.NEGATIVE_INFINITY;
                }
                else {
                    min = new DmnNumber(numberTypeDef.getMin());
                }
                DmnNumeric max;
                if (numberTypeDef.getMax() == null) {
                    max = DmnNumericInfinity.POSITIVE_INFINITY;
                }
                else {
                    max = new DmnNumber(numberTypeDef.getMax());
                }
                // Only the CURRENCY unit carries a metric, taken from the definition's currency;
                // every other unit, including null, gets DmnNumberMetric.none().
                if (DmnNumberUnit.CURRENCY.equals(numberTypeDef.getUnit())) {
                    return new DmnNumberType(min, max, DmnNumberMetric.currency(numberTypeDef.getCurrency()));
                }
                return new DmnNumberType(min, max, DmnNumberMetric.none());
            case STRING:
            // NULL-typed definitions are handled the same as STRING.
            case NULL:
                return new DmnStringType();
            case DATE:
                return new DmnDateType();
            case TIME:
                return new DmnTimeType();
            case DATETIME:
                return new DmnDateTimeType();
            case ENUMERATION:
            case EXTERNAL_ENUMERATION:
                // Final so the anonymous resolver can capture it; the resolver maps enum item ids
                // to names and names to ids through the definition on each call.
                final DmnEnumItemDefinition enumTypeDef = typeDef.asEnumItemDefinition();
                return new DmnEnumerationType(new DmnEnumerationType.DmnEnumNameResolver() {

                    public String resolveName(String value) {
                        return enumTypeDef.getEnumItem(value).getName();
                    }

                    public String resolveId(String name) {
                        return enumTypeDef.getEnumItemByName(name).getId();
                    }

                });
            case HIERARCHY:
            case EXTERNAL_HIERARCHY:
                // The resolver turns a path of hierarchy values into the matching name path,
                // looked up on each call.
                final DmnHierarchyItemDefinition hierarchyTypeDef = typeDef.asHierarchyDefinition();
                return new DmnHierarchyType(new DmnHierarchyType.DmnHierarchyNameResolver() {

                    public List<String> resolveName(List<String> value) {
                        return hierarchyTypeDef.getHierarchyItem(value).getNamePath();
                    }
                });
            case COMPLEX:
                return new BdmCompositeType(typeDef.asComplexDefinition());
            default:
                // Any data type without a case above fails here, with the type named in the
                // message.
                throw new IllegalStateException(
                        "Encountered item definition with unsupported literal data type:" + typeDef.getDataType());
        }
    }

}
