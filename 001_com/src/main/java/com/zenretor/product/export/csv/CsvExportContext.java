/*
 * Carries optional user and file lookups that the cell formatters use to turn ids into names. Each
 * pair of setters creates its EntityResolver on first use, so a preloaded map and a fallback
 * function can be set on the same resolver in either order. The getters return null when nothing
 * was configured for that entity kind. The setters return this so they can be chained.
 */
package com.zenretor.product.export.csv;

import com.zenretor.controllers.model.File;
import com.zenretor.model.User;

import java.util.Map;
import java.util.function.Function;

import org.bson.types.ObjectId;

public class CsvExportContext {
    private EntityResolver<User> userResolver;
    private EntityResolver<File> fileResolver;

    public User getUserById(ObjectId userId) {
        if (userResolver != null) {
            return userResolver.getEntityById(userId);
        }
        return null;
    }

    /**
     * The given map becomes the resolver's cache, and users fetched later through the function are
     * put into that same map.
     */
    public CsvExportContext users(Map<ObjectId, User> users) {
        if (userResolver == null) {
            userResolver = new EntityResolver<>();
        }
        userResolver.entities(users);
        return this;
    }

    /**
     * A null function turns off loading, which leaves only the map for lookups.
     */
    public CsvExportContext userResolver(Function<ObjectId, User> userFunction) {
        if (userResolver == null) {
            userResolver = new EntityResolver<>();
        }
        userResolver.entityResolver(userFunction);
        return this;
    }
    
    public File getFileById(ObjectId fileId) {
        if (fileResolver != null) {
            return fileResolver.getEntityById(fileId);
        }
        return null;
    }

    public CsvExportContext files(Map<ObjectId, File> files) {
        if (fileResolver == null) {
            fileResolver = new EntityResolver<>();
        }
        fileResolver.entities(files);
        return this;
    }

    public CsvExportContext fileResolver(Function<ObjectId, File> fileFunction) {
        if (fileResolver == null) {
            fileResolver = new EntityResolver<>();
        }
        fileResolver.entityResolver(fileFunction);
        return this;
    }
}
