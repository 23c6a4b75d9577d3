/*
 * Resolves a report source name ("cases", "tasks", "users") to the store that serves it and to a
 * prototype Identifiable, and maps id data types back to a source name. The three maps are static,
 * filled once when the class loads and shared by every instance. The dependencies field is set
 * only in brew, so getStore works only after brew has run.
 */
package com.zenretor.product.report.util;

import com.zenretor.model.User;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.stores.AbstractStore;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.report.model.ReportCase;
import com.zenretor.product.task.Task;
import com.zenretor.product.types.CaseIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;

import java.util.HashMap;
import java.util.Map;

public class ReportStoreRegistry implements Brewable {

    /**
     * Source keys shared by all three maps; the type map below uses only cases and users.
     */
    private interface Names {
        String cases = "cases";
        String tasks = "tasks";
        String users = "users";
    }

    private static Map<String, Identifiable> mappingClasses = new HashMap<>();
    private static Map<String, Class> storeMapping = new HashMap<>();
    private static Map<Class, String> typeStoreMapping = new HashMap<>();

    private Dependencies dependencies;

    static {
        mappingClasses = new HashMap<>();
        // One instance per source is created here, and getMappingClass hands that same object to
        // every caller.
        mappingClasses.put(Names.cases, new ReportCase());
        mappingClasses.put(Names.tasks, new Task());
        mappingClasses.put(Names.users, new User());

        storeMapping = new HashMap<>();
        storeMapping.put(Names.cases, CaseStore.class);
        storeMapping.put(Names.tasks, TaskStore.class);
        storeMapping.put(Names.users, UserStore.class);

        typeStoreMapping = new HashMap<>();
        // Lookup is by exact runtime class, so a subclass of either id type finds no entry.
        typeStoreMapping.put(CaseIdType.class, Names.cases);
        typeStoreMapping.put(UserIdType.class, Names.users);
    }

    @Override
    public void brew(Brewery brewery) {
        dependencies = brewery.get(Dependencies.class);
    }

    public AbstractStore getStore(String source) {
        if (storeMapping.containsKey(source)) {
            Class clazz = storeMapping.get(source);
            // The object registered under the store class is cast to AbstractStore.
            AbstractStore store = (AbstractStore) dependencies.get(clazz);
            // A known source whose store is not accessible from reporting falls through to the
            // same exception as an unknown source.
            if (store.isAccessibleFromReporting()) {
                return store;
            }
        }
        throw new IllegalArgumentException("No suitable store found or no permission granted for source " + source);
    }

    /**
     * Any type other than CaseIdType or UserIdType yields null, e.g. a text type.
     */
    public String getNameFromSourceByDataType(DataType type) {
        if (typeStoreMapping.containsKey(type.getClass())) {
            return typeStoreMapping.get(type.getClass());
        } else {
            return null;
        }
    }

    public Identifiable getMappingClass(String source) {
        if (mappingClasses.containsKey(source)) {
            return mappingClasses.get(source);
        } else {
            throw new IllegalArgumentException("No suitable mapping class found for source " + source);
        }
    }

}
