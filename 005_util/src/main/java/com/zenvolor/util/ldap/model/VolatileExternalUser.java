/*
 * Models an external user with an e-mail address and a list of group ids. accepts recognises JSON
 * objects tagged with type "user". toJson writes the name, e-mail, id and source under that tag
 * but leaves out the group ids. The ids are attached after construction through either setGroupIds
 * overload.
 */
package com.zenvolor.util.ldap.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * External user whose JSON representation has the type "user".
 */
public class VolatileExternalUser extends VolatileExternalEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String eMailAddress;
    /**
     * Stays null until a setGroupIds overload is called, so callers of getGroupIds must handle
     * null.
     */
    private List<String> groupIds = null;

    public VolatileExternalUser(String id, String name, String source, String eMailAddress) {
        super(id, name, source);
        this.eMailAddress = eMailAddress;
    }

    /**
     * Returns true if the given JSONObject describes a VolatileExternalUser.
     */
    public static boolean accepts(JSONObject object) {
        try {
            // A missing "type" key throws JSONException inside get, and that is turned into false.
            return object.get("type").equals("user");
        } catch (JSONException e) {
            return false;
        }
    }

    public String getEMailAddress() {
        return eMailAddress;
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "user");
            o.put("name", getName());
            o.put("email", getEMailAddress());
            o.put("id", getId());
            o.put("sourceId", getSource());
        } catch (JSONException e) {

        }
        return o;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void setGroupIds(String[] groupIds) {
        // Arrays.asList gives a fixed-size list backed by the array. Later writes to the array
        // show through, and add or remove on the list throw UnsupportedOperationException.
        this.setGroupIds(Arrays.asList(groupIds));
    }

    public List<String> getGroupIds() {
        return this.groupIds;
    }

    @Override
    public String toString() {
        // The source value is printed under the label "type".
        return "VolatileExternalUser [name=" + this.getName() + ", eMailAddress=" + eMailAddress + ", type="
                + this.getSource() + "]";
    }
}
