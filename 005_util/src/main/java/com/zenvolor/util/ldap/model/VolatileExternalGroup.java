/*
 * Models an external group with a member count. accepts recognises JSON objects tagged with type
 * "group", and toJson writes the name, id and source under that same tag.
 */
package com.zenvolor.util.ldap.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * External group whose JSON representation has the type "group".
 */
public class VolatileExternalGroup extends VolatileExternalEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * -1 when the group is built through the three-argument constructor; toJson never writes this
     * value.
     */
    private final int nrOfMembers;

    public VolatileExternalGroup(String id, String name, String source) {
        this(id, name, source, -1);
    }

    public VolatileExternalGroup(String id, String name, String source, int nrOfMembers) {
        super(id, name, source);
        this.nrOfMembers = nrOfMembers;
    }

    /**
     * Returns true if the given JSONObject describes a VolatileExternalGroup.
     */
    public static boolean accepts(JSONObject object) {
        try {
            // A missing "type" key makes get throw JSONException, which becomes false. A value
            // that is not the string "group" fails equals.
            return object.get("type").equals("group");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", "group");
            o.put("name", getName());
            o.put("id", getId());
            // The source is written under the key sourceId, which matches the user form.
            o.put("sourceId", getSource());
        } catch (JSONException e) {

        }
        return o;
    }

    public int getNrOfMembers() {
        return nrOfMembers;
    }


}
