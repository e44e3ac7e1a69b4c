/*
 * Supplies group names mapped to their member tags.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Gives the user's identity tags (group name to members) that targeting sees as the session's tags. */
interface IdentityProvider {
    Map<String, Set<String>> getIdentity();
}
