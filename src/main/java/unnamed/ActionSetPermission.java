/*
 * A Permission whose identity is its set of action strings: the constructor seeds the set with the
 * name, equals and hashCode use only that set, and getActions renders it with HashSet.toString.
 * Because the set is public and mutable, later additions change equality, hashing and what implies
 * accepts.
 */
package unnamed;

import java.security.Permission;
import java.util.HashSet;

/**
 * Permission whose actions are kept as a set; implies() matches on the name
 * or on containment of that set.
 */
public final class ActionSetPermission extends Permission {
    public final HashSet<String> actions = new HashSet<>();

    public ActionSetPermission(String name) {
        super(name);
        actions.add(name);
    }

    @Override
    public final boolean implies(Permission permission) {
        if (!(permission instanceof ActionSetPermission)) return false;
        ActionSetPermission other = (ActionSetPermission) permission;
        return getName().equals(other.getName()) || actions.containsAll(other.actions);
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ActionSetPermission && this.actions.equals(((ActionSetPermission) other).actions);
    }

    @Override
    public final String getActions() {
        return actions.toString();
    }

    @Override
    public final int hashCode() {
        return actions.hashCode();
    }
}
