/*
 * Models a flat, single-level enumeration item that holds an id and a title plus escaped forms
 * made by UniqueNamer, and is built either from an exchange object or from two strings. Equality
 * and hashing go through a swappable EqualityTester, which compares by id by default, while
 * ordering uses the escaped title and then the id. The hierarchy methods answer as for a root
 * item: level 0, no parent, and a path made of the id alone.
 */
package com.zenvolor.dmn.datatypes;

import com.zenvolor.dmn.naming.UniqueNamer;
import com.zenvolor.util.exchange.decisionmodel.BdmEnumerationItemExchange;

import java.util.Arrays;
import java.util.List;

public class EnumerationItem implements IEnumerationItem{

    /**
     * The fields start as empty strings, so a null exchange item or a null argument leaves ""
     * rather than null.
     */
    private String id = "";
    private String title = "";
    private String escapedId = "";
    private String escapedTitle = "";

    /**
     * Replacing the tester changes what equals and hashCode return, so swap it before the item
     * goes into a hashed collection.
     */
    private EqualityTester equalityTester = new EnumEqualityByIdTester();

    public EnumerationItem(BdmEnumerationItemExchange item) {
        if (item != null){
            this.id = item.getId();
            this.title = item.getTitle();
            this.escapedId = UniqueNamer.escapeHierarchyEnumItemPath(id);
            this.escapedTitle = UniqueNamer.escapeEnumEntryName(title);
        }
    }

    public EnumerationItem(String id, String title) {
        if (title != null){
            this.title = title;
            this.escapedTitle = UniqueNamer.escapeEnumEntryName(title);
        }
        if (id != null) {
            this.id = id;
            this.escapedId = UniqueNamer.escapeHierarchyEnumItemPath(id);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * The setters only store values; setId does not refresh escapedId, although getEscapedPath
     * recomputes from the current id on each call.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEscapedId() {
        return escapedId;
    }

    public void setEscapedId(String escapedId) {
        this.escapedId = escapedId;
    }

    @Override
    public void setEqualityTester(EqualityTester equalityTester) {
        this.equalityTester = equalityTester;
    }

    public String getEscapedTitle() {
        return escapedTitle;
    }

    public void setEscapedTitle(String escapedTitle) {
        this.escapedTitle = escapedTitle;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public boolean isChildOf(IEnumerationItem item) {
        return false;
    }

    @Override
    public String getPath() {
        return this.id;
    }

    @Override
    public String getEscapedPath() {
        return UniqueNamer.escapeHierarchyEnumItemPath(this.id);
    }

    @Override
    public List<String> getIdPath() {
        return Arrays.asList(this.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + equalityTester.hashCode(this);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals this item.
        if (getClass() != obj.getClass())
            return false;
        IEnumerationItem other = (IEnumerationItem) obj;
        return equalityTester.areEqual(this, other);
    }

    @Override
    public String toString() {
        return "EnumerationItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * Casts to EnumerationItem, so another IEnumerationItem implementation raises
     * ClassCastException; for example, with equal escaped titles, ids "b" and "a" give a positive
     * result, which puts id "a" first.
     */
    @Override
    public int compareTo(IEnumerationItem o) {
        EnumerationItem otherItem = (EnumerationItem) o;
        int result = this.escapedTitle.compareTo(otherItem.getEscapedTitle());
        if (result != 0) {
         return result;
        }
        return this.id.compareTo(otherItem.getId());
    }
}
