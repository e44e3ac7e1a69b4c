/*
 * Wraps a set of attribute scopes and answers whether a given scope is among them.
 */
package com.apptimize;

import java.util.Set;

/** Which attribute scopes a key lookup of the Store covers (the key type of Store.keysFor). */
final class KeySelection {
    private final Set<AttributeScope> scopes;

    /**
     * The set is stored as given, not copied, so later changes to it show through.
     */
    KeySelection(Set<AttributeScope> scopes) {
        this.scopes = scopes;
    }

    boolean includes(AttributeScope scope) {
        return scopes.contains(scope);
    }
}
