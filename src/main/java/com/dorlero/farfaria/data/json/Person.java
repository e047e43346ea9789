/*
 * A credited person from story JSON with a name and a type string; getRole maps the type to a Role
 * and caches it, treating any unmapped or missing type as UNKNOWN.
 */
package com.dorlero.farfaria.data.json;

import java.util.HashMap;

public class Person {
    public enum Role {
        ILLUSTRATOR,
        AUTHOR,
        UNKNOWN
    }

    private static final HashMap<String, Role> sPersonTypeMap = new HashMap<String, Role>();

    static {
        sPersonTypeMap.put("illustrator", Role.ILLUSTRATOR);
        sPersonTypeMap.put("author", Role.AUTHOR);
    }

    private String name;
    private String type;

    private transient Role cachedRole = null;

    public String getName() {
        return name;
    }
    public Role getRole() {
        if( cachedRole == null ) {
            // HashMap.get(null) returns null, so a missing type also ends up UNKNOWN; after this
            // block the role is never null.
            cachedRole = sPersonTypeMap.get(type);
            if( cachedRole == null )
                cachedRole = Role.UNKNOWN;
        }
        return cachedRole;
    }

    public String getType() {
        return type;
    }
}
