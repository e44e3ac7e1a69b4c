/*
 * Lets targeting code read an entry's two rule lists without knowing its concrete type.
 */
package com.apptimize;

import java.util.List;

/** A meta-data entry with targeting: it applies when any primary rule holds, or when all secondary rules hold. */
public interface Evaluable {
    List<TargetingCondition> getPrimaryRules();

    List<TargetingCondition> getSecondaryRules();
}
