/*
 * Operators of targeting conditions, each tied to its wire name. fromString maps a name back to
 * its constant, and toString gives the name.
 */
package com.apptimize;

/** Operator of a targeting condition (TargetingCondition), with the name it has in the meta data. */
enum Operator {
    EQUALS("=="), NOT_EQUALS("!="), MATCHES_REGEX("=~"), NOT_MATCHES_REGEX("!~"),
    GREATER_THAN(">"), GREATER_THAN_OR_EQUAL(">="), LESS_THAN("<"), LESS_THAN_OR_EQUAL("<="),
    IS_TRUE("is_true"), MATCHES_MAP("matches_map"), IN_LIST("in"), NOT_IN_LIST("not_in"),
    INTERSECTS("intersects"), AND("and"), OR("or"), NOT("not"), IS_UNKNOWN("is_unknown"),
    IS_KNOWN("is_known"), IS_NULL("is_null"), IS_NOT_NULL("is_not_null"), HAS_KEY("has_key"),
    LACKS_KEY("lacks_key"), IS_VALID_OPERATOR("is_valid_operator"),
    IS_INVALID_OPERATOR("is_invalid_operator"), INVALID("invalid");

    private final String wireName;

    Operator(String wireName) {
        this.wireName = wireName;
    }

    /** The operator of that name; INVALID for an unknown name or null. */
    static Operator fromString(String name) {
        // A linear scan over all constants. Calling equals on the wire name lets a null name fall
        // through to INVALID instead of throwing. For example, ">=" returns GREATER_THAN_OR_EQUAL
        // and "=>" returns INVALID.
        for (Operator operator : values()) {
            if (operator.wireName.equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }

    /**
     * Every wire name is distinct, so fromString(op.toString()) gives back op for every constant,
     * INVALID included.
     */
    @Override
    public String toString() {
        return wireName;
    }
}
