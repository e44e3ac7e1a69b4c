package com.apptimize;

import java.util.List;

/** A meta-data entry with targeting: it applies when any primary rule holds, or when all secondary rules hold. */
public interface Evaluable {
    List<Condition2> getPrimaryRules();

    List<Condition2> getSecondaryRules();
}
