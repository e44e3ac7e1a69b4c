/*
 * Parses targeting conditions from JSON into an immutable tree of leaf and combined nodes, writes
 * them back to JSON, and evaluates them against a SessionState to a three-valued Boolean in which
 * null means undecidable. fromJson maps the operator string to an Operator, and OPERATOR_TYPES
 * maps that to a ConditionType that decides how the operand is read, written and evaluated. Leaf
 * conditions read their value through a ValueSource; comparisons coerce between strings and
 * numbers, compare numbers with a tolerance, and compare dynamic strings group by group. Combined
 * conditions recurse and carry unknown results upward. URL value sources are turned into request
 * URLs by filling template placeholders from metadata.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition as it was pulled down from the server. Conditions may be constructed by calls to fromJson()
 * and evaluated with evaluate().
 * @exclude
 */
public class TargetingCondition {
    /**
     * Null when the JSON named no value source; EQUALITY, LIST, MAP and SET conditions then
     * evaluate to null.
     */
    private final ValueSource source;
    /**
     * May be Operator.INVALID, which has no OPERATOR_TYPES entry and therefore gives type NONE.
     */
    private final Operator operator;
    /**
     * Always typeOf(operator), fixed at construction; it selects the branch in fromJson, toJson,
     * evaluate and keys.
     */
    private final ConditionType type;
    /**
     * Shape depends on type: an unmodifiable List of child conditions for COMBINED (entries may be
     * null), an unmodifiable List of String, Number or null for LIST, an unmodifiable Set of
     * String for SET, an unmodifiable Map for MAP, and a String or Number for EQUALITY and SIMPLE.
     * It is null when the JSON gave none.
     */
    private final Object operand;
    static final String TAG = TargetingCondition.class.getSimpleName();
    // Flow guard of the SDK's control flow (SessionState); it stays false.
    static boolean flag;
    /**
     * Handed to ConfiguredValueSource and to every child parsed by fromJson, so a whole tree
     * shares one Config.
     */
    private final Config config;

    // keys and messages, stored masked and unmasked once when the class loads
    static final String[] STRINGS = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    };

    static {
        // Static initializers run in textual order, so every entry is replaced in place before
        // OPERATOR_TYPES and DIGITS_PATTERN are built and before any method can read it.
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = decode(STRINGS[i]);
        }
    }

    /**
     * Private, so only fromJson creates instances; this keeps type consistent with operator and
     * the operand in the shape its type expects.
     */
    private TargetingCondition(ConditionType type, ValueSource source, Operator operator, Object operand, Config config) {
        this.type = type;
        this.source = source;
        this.operator = operator;
        this.operand = operand;
        this.config = config;
    }

    /**
     * Filled once in the block below and never modified afterwards; an operator missing from it
     * gets type NONE in typeOf.
     */
    private static final Map<Operator, ConditionType> OPERATOR_TYPES;

    static {
        OPERATOR_TYPES = new HashMap<Operator, ConditionType>();

        // All comparison operators, the regex and ordering ones included, share EQUALITY, so each
        // reads a single String or Number operand.
        OPERATOR_TYPES.put(Operator.EQUALS, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.NOT_EQUALS, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.MATCHES_REGEX, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.NOT_MATCHES_REGEX, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.GREATER_THAN, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.GREATER_THAN_OR_EQUAL, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.LESS_THAN, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.LESS_THAN_OR_EQUAL, ConditionType.EQUALITY);
        OPERATOR_TYPES.put(Operator.IS_TRUE, ConditionType.EQUALITY);

        // MATCHES_MAP is the only MAP operator, so fromJson and evaluateMap can assume it.
        OPERATOR_TYPES.put(Operator.MATCHES_MAP, ConditionType.MAP);

        OPERATOR_TYPES.put(Operator.IN_LIST, ConditionType.LIST);
        OPERATOR_TYPES.put(Operator.NOT_IN_LIST, ConditionType.LIST);

        // INTERSECTS is the only SET operator, so the extra operator test in fromJson always holds
        // when the type is SET.
        OPERATOR_TYPES.put(Operator.INTERSECTS, ConditionType.SET);

        // COMBINED operators take a list of child conditions; NOT, IS_UNKNOWN and IS_KNOWN also
        // require exactly one child at evaluation time.
        OPERATOR_TYPES.put(Operator.AND, ConditionType.COMBINED);
        OPERATOR_TYPES.put(Operator.OR, ConditionType.COMBINED);
        OPERATOR_TYPES.put(Operator.NOT, ConditionType.COMBINED);
        OPERATOR_TYPES.put(Operator.IS_UNKNOWN, ConditionType.COMBINED);
        OPERATOR_TYPES.put(Operator.IS_KNOWN, ConditionType.COMBINED);

        // SIMPLE operators use neither a value source nor SessionState lookups beyond the config:
        // their String operand is a config key or an operator name.
        OPERATOR_TYPES.put(Operator.IS_NULL, ConditionType.SIMPLE);
        OPERATOR_TYPES.put(Operator.IS_NOT_NULL, ConditionType.SIMPLE);
        OPERATOR_TYPES.put(Operator.HAS_KEY, ConditionType.SIMPLE);
        OPERATOR_TYPES.put(Operator.LACKS_KEY, ConditionType.SIMPLE);
        OPERATOR_TYPES.put(Operator.IS_VALID_OPERATOR, ConditionType.SIMPLE);
        OPERATOR_TYPES.put(Operator.IS_INVALID_OPERATOR, ConditionType.SIMPLE);
    }

    /**
     * Parse from JSON into a condition
     * @exclude
     */
    public static TargetingCondition fromJson(JSONObject json, Config config) throws JSONException {
        // Each source key that is present overwrites src, so when several are present the last one
        // checked would win, but the count at the end rejects that case before an instance is
        // built.
        ValueSource src = null;
        // check for a value source; a condition that names more than one is rejected below
        String entity = json.optString(STRINGS[23], null);
        if (entity != null) {
            src = new KeyValueSource(entity);
        }
        String propertyKey = json.optString(STRINGS[30], null);
        if (propertyKey != null) {
            src = new PropertyValueSource(propertyKey);
        }
        String attributeKey = json.optString(STRINGS[27], null);
        if (attributeKey != null) {
            src = new AttributeCriterion(attributeKey);
        }
        String configuredKey = json.optString(STRINGS[20], null);
        if (configuredKey != null) {
            src = new ConfiguredValueSource(configuredKey, config);
        }
        String urlKey = json.optString(STRINGS[32], null);
        if (urlKey != null) {
            src = new UrlValueSource(urlKey);
        }
        Object operand = null;
        // When Operator.fromString yields INVALID, typeOf finds no entry and returns NONE, so the
        // operand falls through to the last branch and evaluate() later returns null.
        Operator operator = TargetingCondition.parseOperator(json.optString(STRINGS[25]));
        ConditionType type = TargetingCondition.typeOf(operator);
        if (type == ConditionType.COMBINED) {
            // combined operators; we must recurse and parse the operands
            JSONArray jsonOperands = json.optJSONArray(STRINGS[31]);
            // A missing operand array leaves operand null, which evaluateCombined reports as
            // undecidable.
            if (jsonOperands == null) {
            }
            else {
                List<TargetingCondition> operandsTmp = new ArrayList<TargetingCondition>();
                for(int i = 0; i != jsonOperands.length(); i++ ) {
                    // A child that fails for any reason, such as a non-object entry or a child
                    // naming two sources, is stored as a null placeholder so positions are kept;
                    // AND and OR then treat it as unknown, and IS_UNKNOWN treats it as true.
                    try {
                        operandsTmp.add(fromJson(jsonOperands.getJSONObject(i), config));
                    }
                    catch( Exception e ) {
                        operandsTmp.add(null);
                    }
                }
                operand = Collections.unmodifiableList(operandsTmp);
            }
        }
        else if (type == ConditionType.LIST){
            // list operators
            JSONArray jsonOperands = json.optJSONArray(STRINGS[34]);
            // A missing array leaves operand null, and evaluateList then returns null.
            if (jsonOperands == null) {
            }
            else {
                List<Object> coercedOperand = new ArrayList<Object>();
                for (int i = 0; i != jsonOperands.length(); i++) {
                    // JSON nulls and entries of any other type, such as booleans, objects or
                    // arrays, become null entries. A null entry makes an IN_LIST check with no
                    // match evaluate to null rather than false.
                    if (jsonOperands.isNull(i)) {
                        coercedOperand.add(null);
                        continue;
                    }
                    Object obj = jsonOperands.get(i);
                    if (obj instanceof String || obj instanceof Number) {
                        coercedOperand.add(jsonOperands.get(i));
                    }
                    else {
                        coercedOperand.add(null);
                    }
                }
                operand = Collections.unmodifiableList(coercedOperand);
            }
        }
        else if (type == ConditionType.SET && operator == Operator.INTERSECTS) {
            // set
            JSONArray set = json.optJSONArray(STRINGS[21]);
            // Elements are stored as strings, so the JSON number 42 becomes "42", and evaluateSet
            // compares them exactly. Nulls and unsupported types all become one null element,
            // since the HashSet also collapses duplicates.
            if (set == null) {
            }
            else {
                Set<String> coercedOperand = new HashSet<String>();
                for (int i = 0; i != set.length(); i++) {
                    if (set.isNull(i)) {
                        coercedOperand.add(null);
                        continue;
                    }
                    Object obj = set.get(i);
                    if (obj instanceof String ) {
                        coercedOperand.add((String)set.get(i)); // already a String
                    }
                    else if (obj instanceof Integer || obj instanceof Number) {
                        coercedOperand.add(set.get(i).toString());
                    }
                    else {
                        coercedOperand.add(null);
                    }
                }
                operand = Collections.unmodifiableSet(coercedOperand);
            }
        }
        else if (type == ConditionType.MAP && operator == Operator.MATCHES_MAP) {
            // A missing or non-object value leaves operand null; otherwise the values are passed
            // through Cache.castValues against String.class and then frozen.
            JSONObject object = json.optJSONObject(STRINGS[26]);
            if (object != null) {
                Map<String, Object> map = Cache.castValues(JsonMaps.toMap(object), String.class);
                operand = Collections.unmodifiableMap(map);
            }
        }
        else if (type == ConditionType.EQUALITY || type == ConditionType.SIMPLE) {
            if (json.isNull(STRINGS[29])) {
                // no operand
            }
            else {
                operand = json.get(STRINGS[33]);
                // Booleans, objects and arrays are dropped to null; for SIMPLE operators a null
                // operand means evaluateSimple can only give the absence-style answers.
                if (operand instanceof String || operand instanceof Number) {
                    // value is a String or Number, so we can use it as-is
                }
                else {
                    // value is some invalid type
                    operand = null;
                }
            }
        }
        else {
            // no type matched; keep whatever operand was supplied
            Logger.info(TAG, STRINGS[28]);
            // Reached for type NONE, because every type that OPERATOR_TYPES can produce is handled
            // above; the raw operand is kept so that toJson can write it back.
            operand = json.opt(STRINGS[24]);
        }
        // Zero sources is allowed and gives a null source, which COMBINED and SIMPLE conditions
        // don't need but leaf conditions do. Two or more throw JSONException, which a parent
        // fromJson turns into a null child.
        if (Cache.countNonNull(entity, propertyKey, attributeKey, configuredKey, urlKey) <= 1) {
            return new TargetingCondition(type, src, operator, operand, config);
        }
        else {
            throw new JSONException(STRINGS[22]);
        }
    }

    /**
     * Encode to JSON
     * @exclude
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // value source, if used
        if (source != null) {
            // Each ValueSource writes its own key(s); without a source, no source key is emitted,
            // which fromJson reads back as a sourceless condition.
            source.writeTo(json);
        }
        json.put(STRINGS[86], operatorName(operator));
        // A null operand writes no operand key, so a condition parsed without one is written back
        // without one.
        if (operand == null) {
        }
        else {
            if (type == ConditionType.COMBINED) {
                List<TargetingCondition> subConditions = (List<TargetingCondition>)operand;
                final JSONArray conditionsJson = new JSONArray();
                for(final TargetingCondition subCondition : subConditions) {
                    // Null placeholders are written as JSON null to keep positions. Parsing that
                    // entry again fails in getJSONObject and gives a null child once more.
                    if (subCondition == null)  {
                        conditionsJson.put(JSONObject.NULL);
                    }
                    else {
                        conditionsJson.put(subCondition.toJson());
                    }
                }
                json.put(STRINGS[88], conditionsJson);
            }
            else if (type == ConditionType.LIST) {
                List<Object> coercedOperand = (List<Object>)operand;
                JSONArray coercedValue = new JSONArray();
                for(Object obj : coercedOperand) {
                    coercedValue.put(obj);
                }
                json.put(STRINGS[87], coercedValue);
            }
            else if (type == ConditionType.SET) {
                Set<String> coercedOperand = (Set<String>)operand;
                JSONArray set = new JSONArray();
                // Entries follow HashSet iteration order, so the written array's order is not
                // guaranteed to match the order that was parsed.
                for (Object obj : coercedOperand) {
                    set.put(obj);
                }
                json.put(STRINGS[84], set);
            }
            else if (type == ConditionType.MAP) {
                if (operator == Operator.MATCHES_MAP) {
                    Map<String, Object> KVs = (Map<String, Object>)operand;
                    json.put(STRINGS[85], new JSONObject(KVs));
                }
                else {
                    // shouldn't be anything; but in case someone manages to send something not a map,
                    // put it in
                    json.put(STRINGS[89], operand);
                }
            }
            else {
                // EQUALITY, SIMPLE and NONE operands are all written as they are, under a single
                // key.
                json.put(STRINGS[89], operand);
            }
        }
        return json;
    }


    /**
     * Encode a list of condition to JSON objects.
     * @exclude
     */
    public static JSONArray toJsonArray(final List<TargetingCondition> conditions) throws JSONException {
        // Keeps the order of the input list, one object per condition.
        final JSONArray conditionsJson = new JSONArray();
        for(final TargetingCondition condition : conditions) {
            conditionsJson.put(condition.toJson());
        }
        return conditionsJson;
    }

    /**
     * Encode to JSON an equality or list condition along with its resolved value
     * @exclude
     */
    public JSONObject toJsonEntry(SessionState context) throws JSONException {
        // Only EQUALITY and LIST conditions have a single resolvable value to report;
        // toJsonArrayFor drops the null returned for every other type.
        if (type != ConditionType.EQUALITY && type != ConditionType.LIST) {
            // ignore other condition types
            return null;
        }
        // The resolved value is added to the same object toJson builds; resolving it again here
        // can invalidate the source when the value is missing.
        JSONObject jsonCondition = toJson();
        // include the value in the condition/serialization
        jsonCondition.put(STRINGS[1], resolveValue(context));
        return jsonCondition;
    }

    /**
     * Return the set of conditions which evaluate to true
     * @exclude
     */
    public static Set<TargetingCondition> findMatching(final List<TargetingCondition> conditions, final SessionState context) {
        final Set<TargetingCondition> matchingConditions = new HashSet<TargetingCondition>();
        for(final TargetingCondition condition : conditions) {
            // Only an explicit TRUE counts; FALSE and undecidable (null) are both left out.
            // TargetingCondition does not override equals, so set membership is by identity.
            final Boolean conditionResult = condition.evaluate(context);
            if(conditionResult != null && conditionResult == true) {
                matchingConditions.add(condition);
            }
        }
        return matchingConditions;
    }

    /**
     * Return the set of conditions which do not evaluate to true
     * @exclude
     */
    public static Set<TargetingCondition> findNonMatching(final List<TargetingCondition> conditions, final SessionState context) {
        // Evaluates everything again through findMatching, so the result holds both the false and
        // the undecidable conditions.
        Set<TargetingCondition> nonMatchingConditions = new HashSet<TargetingCondition>(conditions);
        nonMatchingConditions.removeAll(findMatching(conditions, context));
        return nonMatchingConditions;
    }

    /**
     * Return a JSON-array for the equality and list conditions, along with their resolved values
     * @exclude
     */
    public static JSONArray toJsonArrayFor(final Collection<TargetingCondition> conditions,
                                                  final SessionState context) throws JSONException {
        final JSONArray conditionData = new JSONArray();
        for(final TargetingCondition condition : conditions) {
            // COMBINED, SET, MAP, SIMPLE and NONE conditions return null and are skipped, so the
            // array can be shorter than the input.
            JSONObject jsonCondition = condition.toJsonEntry(context);
            if (jsonCondition != null) {
                conditionData.put(jsonCondition);
            }
        }
        return conditionData;
    }


    /**
     * @exclude
     * Try to evaluate the condition. Will return null if the condition cannot be evaluated, e.g.
     * because a value it relies on is not available.
     */
    public Boolean evaluate(SessionState context) {
        // NONE comes only from an operator with no OPERATOR_TYPES entry.
        if (type == ConditionType.NONE) {
            // unexpected, but not a fatal error
            Logger.info(TAG, STRINGS[39]);
            return null;
        }

        if (type == ConditionType.EQUALITY || type == ConditionType.LIST || type == ConditionType.MAP || type == ConditionType.SET) {
            // this condition is rooted on a value source
            if (source == null) {
                Logger.warningForced(TAG, STRINGS[40]);
                return null;
            }
            // Read before resolveValue, which can invalidate the source when the value is missing.
            // It decides whether string comparisons are plain text or group by group.
            boolean valueIsDynamic = source.isDynamic(context);
            final Object coercedValue = resolveValue(context);
            if( coercedValue == null ) {
                // value is not available; cannot comply
                return null;
            }
            else if( type == ConditionType.EQUALITY) {
                return evaluateEquality(coercedValue, valueIsDynamic);
            }
            else if( type == ConditionType.LIST) {
                return evaluateList(coercedValue, valueIsDynamic);
            }
            else if( type == ConditionType.SET) {
                return evaluateSet(coercedValue);
            }
            else {
                // MAP is the only type left here.
                return evaluateMap(coercedValue);
            }
        }
        else if (type == ConditionType.COMBINED) {
            return evaluateCombined(context);
        }
        else if (type == ConditionType.SIMPLE) {
            // SIMPLE conditions ignore any value source and read only the session config.
            return evaluateSimple(context.getConfig());
        }
        // unknown type
        Logger.error(TAG, STRINGS[41] + type);
        return null;
    }

    /**
     * Evaluate a condition we know depends on ==, !=, <, > type operators
     * @param valueIsDynamic whether the value comes from a dynamic source
     */
    private Boolean evaluateEquality(Object coercedValue, boolean valueIsDynamic) {
        // sanity check
        if (type != ConditionType.EQUALITY) {
            // Reached only through evaluate(), which already dispatched on type, so this guard
            // fails only if that dispatch changes.
            throw new IllegalStateException();
        }
        if (coercedValue == null) {
            Logger.info(TAG, STRINGS[69]);
            return null;
        }
        // from here on, we are guaranteed that valueOperand is not null
        return compareValues(coercedValue, operator, operand, valueIsDynamic);
    }

    /**
     * Compare a two values, comparing with operator and considering the operator's type.
     *
     * We perform most of the checking for operator type incompatibility (for instance, LESS_THAN when one
     * of the operand values is of type Boolean) and return null
     *
     * @return true/false/null if the comparison holds or a 3-value result cannot be reached (such as when one of our values is null)
     */
    private static Boolean compareValues(Object value1, Operator operator, Object value2, boolean value1IsDynamic) {
        // value1 is the resolved value and value2 the condition's operand. Coercion runs first, so
        // the type branches below see the converted values.
        if( value1 == null ) {
            return null;
        }
        // Convert Strings to their numeric values if we're comparing them with a Number.
        // Requires a little special casing.
        if(  value1 instanceof Number && value2 instanceof String ) {
            // Example: resolved 10 against operand "9.5" turns the operand into 9.5, and
            // GREATER_THAN then gives true; against "abc" the operand stays a String and the
            // Number branch returns null.
            try {
                value2 = Double.valueOf((String)value2);
            }
            catch (NumberFormatException ex) {
                // Unable to parse a double out of the String, so we can't convert it.
            }
        }
        // Symmetric case: a resolved "2" against operand 3 becomes 2.0. A non-numeric string stays
        // a String and lands in the String branch, where a Number operand gives null.
        if( value1 instanceof String && value2 instanceof Number ) {
            try {
                value1 = Double.valueOf((String)value1);
            }
            catch (NumberFormatException ex) {
                // Unable to parse a double out of the String, so we can't convert it.
            }
        }

        // Strings are compared only with String operands, because regex, text and group
        // comparisons all need two strings.
        if( value1 instanceof String ) {
            if( value2 == null ) {
                // bad operator argument
                Logger.warning(TAG, STRINGS[13]);
                return null;
            }
            else if( !(value2 instanceof String) ) {
                // bad operator argument
                Logger.warning(TAG, STRINGS[10] + value2 + STRINGS[18] + value2.getClass() + STRINGS[11]);
                return null;
            }

            return compareStrings((String)value1, operator, (String)value2, value1IsDynamic);
        }
        else if( value1 instanceof Number ) {
            if( value2 == null ) {
                // bad operator argument
                Logger.warning(TAG, STRINGS[19]);
                return null;
            }
            else if( !(value2 instanceof Number) ) {
                // bad operator argument
                Logger.warning(TAG, STRINGS[15] + value2 + STRINGS[12] + value2.getClass() + STRINGS[9]);
                return null;
            }
            // Every numeric type is widened to double before comparing, so an Integer 3 and a
            // Double 3.0 are equal.
            return compareDoubles(((Number)value1).doubleValue(), operator, ((Number)value2).doubleValue());
        }
        else if( value1 instanceof Boolean && value2 == null && operator == Operator.IS_TRUE ) {
            // inferred bool
            return ((Boolean)value1).booleanValue();
        }
        else if( value1 instanceof Boolean && value2 instanceof String ) {
            // try to compare boolean and string values
            final String strVal2 = (String)value2;
            // A Boolean compared with a string operand accepts only the two exact, case-sensitive
            // spellings in STRINGS[14] and STRINGS[17]; any other text is logged and gives null.
            final boolean val2;
            if( strVal2.equals(STRINGS[14]) ) {
                val2 = true;
            }
            else if( strVal2.equals(STRINGS[17]) ) {
                val2 = false;
            }
            else {
                Logger.warning(TAG, STRINGS[16] + strVal2);
                return null;
            }
            return compareBooleans(((Boolean)value1).booleanValue(), operator, val2);
        }
        // Every other pairing is undecidable: for example a Boolean against a Number, a Boolean
        // against null under any operator other than IS_TRUE, or a value of another type.
        return null;
    }

    private static Boolean compareBooleans(final boolean value1, final Operator operator, final boolean value2) {
        Logger.verboseForced(TAG, STRINGS[65] + operatorName(operator) +
                STRINGS[64] + value1 + STRINGS[63] + value2);
        // Only EQUALS is defined for booleans; NOT_EQUALS and the ordering operators are logged
        // and return null.
        if(operator == Operator.EQUALS) {
            return value1 == value2;
        }
        else {
            Logger.warning(TAG, STRINGS[66] + operator);
            return null;
        }
    }

    private static Boolean compareDoubles(final double value1, final Operator operator, final double value2) {
        Logger.verboseForced(TAG, STRINGS[71] + operatorName(operator) +
                STRINGS[73] + value1 + STRINGS[72] + value2);
        // Example: 0.1 + 0.2 gives 0.30000000000000004, which EQUALS 0.3 because the gap is below
        // 1e-8. 0.3 - 5e-9 is GREATER_THAN_OR_EQUAL to 0.3 because the difference, -5e-9, is above
        // -1e-8.
        final double epsilon = 1e-8; // use precision tolerance

        if(operator == Operator.EQUALS) {
            return Math.abs(value1 - value2) < epsilon;
        }
        else if(operator == Operator.NOT_EQUALS) {
            return Math.abs(value1 - value2) > epsilon;
        }
        else if(operator == Operator.GREATER_THAN) {
            return (value1 - value2) > epsilon;
        }
        else if(operator == Operator.GREATER_THAN_OR_EQUAL) {
            return (value1 - value2) > -epsilon;
        }
        else if(operator == Operator.LESS_THAN) {
            return (value1 - value2) < -epsilon;
        }
        else if(operator == Operator.LESS_THAN_OR_EQUAL) {
            return (value1 - value2) < epsilon;
        }
        else {
            // Operators outside the six comparisons, such as IS_TRUE with a numeric value, have no
            // numeric meaning and give null.
            return null;
        }
    }

    private static Boolean compareStrings(final String value1, final Operator operator, final String value2, boolean value1IsDynamic) {
        Logger.verboseForced(TAG, STRINGS[57] + operatorName(operator) +
                STRINGS[55] + value1 + STRINGS[58] + value2);

        // first check regex types
        if(operator == Operator.MATCHES_REGEX) {
            // Regex operators are checked before the dynamic split, so they behave the same for
            // both kinds of value; value2 is the pattern and must match the whole of value1.
            return matchesRegex(value1, value2);
        }
        else if( operator == Operator.NOT_MATCHES_REGEX) {
            // A pattern that fails to compile stays null instead of flipping to true.
            final Boolean matchesRegex = matchesRegex(value1, value2);
            // return opposite
            return matchesRegex == null? null : !matchesRegex;
        }

        // non-dynamic values are compared as text, ignoring case
        if( !value1IsDynamic ) {
            // Non-dynamic strings support only equality, ignoring case, so "Pro" EQUALS "pro" is
            // true; ordering operators give null.
            if(operator == Operator.EQUALS) {
                return value1.toLowerCase().equals(value2.toLowerCase());
            }
            else if(operator == Operator.NOT_EQUALS) {
                return !value1.toLowerCase().equals(value2.toLowerCase());
            }
            return null;
        }

        // dynamic values are compared number group by number group
        try
        {
            // Dynamic strings are compared through compareVersions. Example: groups 1,10 against
            // 1,9 give 1, so GREATER_THAN is true even though the text "1.10" sorts before "1.9".
            if(operator == Operator.EQUALS) {
                return compareVersions(value1, value2) == 0;
            }
            else if(operator == Operator.NOT_EQUALS) {
                return compareVersions(value1, value2) != 0;
            }
            else if(operator == Operator.GREATER_THAN) {
                return compareVersions(value1, value2) > 0;
            }
            else if(operator == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(value1, value2) >= 0;
            }
            else if(operator == Operator.LESS_THAN) {
                return compareVersions(value1, value2) < 0;
            }
            else if(operator == Operator.LESS_THAN_OR_EQUAL) {
                return compareVersions(value1, value2) <= 0;
            }
        }
        catch(NumberFormatException e) {
            // Thrown by Integer.parseInt in compareVersions; the comparison becomes undecidable
            // instead of failing evaluation.
            Logger.errorWithThrowable(TAG, STRINGS[56], e);
        }
        return null;

    }

    private static Boolean matchesRegex(final String value, final String regex) {
        try {
            // The pattern is compiled on every call, and CASE_INSENSITIVE means "ab.*" matches
            // "ABC". A syntax error is logged with the pattern and gives null.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches();
        }
        catch(PatternSyntaxException e) {
            Logger.errorForced(TAG, STRINGS[0] + regex);
            return null;
        }
    }

    private void collectKeys(Set<String> keys, SessionState context) {
        // A COMBINED node recurses into its non-null children and adds no key of its own. One
        // without operands falls through to the leaf path below.
        if (operand != null) {
            if (type == ConditionType.COMBINED) {
                List<TargetingCondition> condList = (List<TargetingCondition>) operand;
                for (TargetingCondition condition2 : condList) {
                    if (condition2 != null) {
                        condition2.collectKeys(keys, context);
                    }
                }
                return;
            }
        }
        // a leaf condition; its key comes from its value source
        String key = resolveKey(context);
        // Empty keys are dropped as well as null ones, and the set merges children that resolve to
        // the same URL.
        if (key == null || "".compareTo(key) == 0) {
            return;
        }
        else {
            keys.add(key);
        }
    }

    /**
     * constructs the URL based on the value source
     */
    private String resolveKey(SessionState context) {
        // construct URL from the value source
        if (!(source instanceof UrlValueSource)) {
            // Only URL sources produce a key; all other sources, and sourceless conditions, give
            // null, which collectKeys skips.
            return null;
        }
        final String key = UrlValueSource.keyOf((UrlValueSource) source);
        String rawUrl = null;
        if (key != null) {
            // The source's key selects a template from the session settings' URL templates.
            rawUrl = (String) context.getSettings().getUrlTemplates().get(key);
        }
        // A null key or a missing template throws ApiException unchecked through sneakyThrow, so
        // it escapes keys() even though neither method declares it.
        if (rawUrl == null) {
            throw sneakyThrow(new ApiException(STRINGS[54]));
        }
        // Returns null when the template refers to a property missing from metadata.
        return buildUrl(rawUrl, context.getMetadata(), context.getRevision());
    }

    static public String buildUrl(final String rawUrl, Map<String, Object> metadata, int revision) {
        // Placeholders are filled first, and the revision is then added as a query parameter; a
        // null from substitution ends the build with null.
        final String dynamicUrl = substitutePlaceholders(rawUrl, metadata);
        if( dynamicUrl == null ) {
            return null;
        }
        // parse the URL into a URL object so we can safely append parameters to it
        try {
            // A substituted string that is not a valid URL throws MalformedURLException, rethrown
            // unchecked.
            final URL url = new URL(dynamicUrl);
            final URL urlWithParameter = appendQuery(url, STRINGS[8], Integer.toString(revision));
            return urlWithParameter.toString();
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Takes a template string and substitutes its placeholders with the values of the named properties looked up
     * in the specified metadata. The value of the property is URL encoded before substitution
     * @return the substituted string, or null if a referenced property is absent
     */
    static String substitutePlaceholders(String template, Map<String, Object> metadata) {
        // Group 1 of each match names a metadata key, and its value is URL-encoded before it is
        // inserted.
        String currentWorkingString = template;
        Pattern pattern = Pattern.compile(STRINGS[38]);
        Matcher matcher = pattern.matcher(currentWorkingString);
        while(matcher.find()) {
            final String propName = matcher.group(1);
            final Object propVal = metadata.get(propName);
            // A single absent property makes the whole substitution return null.
            if( propVal == null ) {
                // a referenced value is absent, so we can't comply
                return null;
            }
            else {
                try {
                    final String encodedPropVal = URLEncoder.encode(propVal.toString(), STRINGS[37]);
                    // URLEncoder percent-encodes '$' and '\', so replaceFirst's group-reference
                    // syntax cannot misfire on the inserted value. The matcher is then rebuilt
                    // over the new string with its region starting just past the inserted text, so
                    // scanning resumes after the substitution.
                    currentWorkingString = matcher.replaceFirst(encodedPropVal);
                    final int firstUnexaminedCharater = matcher.start(0) + encodedPropVal.length();
                    matcher = pattern.matcher(currentWorkingString);
                    matcher.region(firstUnexaminedCharater, currentWorkingString.length());
                }
                catch (UnsupportedEncodingException e) {
                    // The checked encoding exception is rethrown unchecked.
                    throw sneakyThrow(e);
                }
            }
        }
        return currentWorkingString;
    }

    static URL appendQuery(final URL url, final String parameterName, final String parameterValue) {
        final String preexistingQuery = url.getQuery();
        final boolean queryContainsParams = preexistingQuery == null || preexistingQuery.length() == 0;
        try {
            // Name and value are URL-encoded before being appended to the URL's full text; any
            // encoding or URL error is rethrown unchecked.
            final String appendString = (queryContainsParams?"":"") + URLEncoder.encode(parameterName.toString(), STRINGS[60]) +
                    "" + URLEncoder.encode(parameterValue.toString(), STRINGS[59]);
            return new URL(url.toString() + appendString);
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Get the direct keys (not including recursive dependencies)
     * @exclude
     */
    public Set<String> keys(final SessionState context) {
        // Only leaves backed by a URL source contribute; this can throw ApiException unchecked
        // when a URL template is missing.
        final Set<String> keys = new HashSet<String>();
        collectKeys(keys, context);
        return keys;
    }

    // the number groups compared by compareVersions(), stored masked like STRINGS
    private static final Pattern DIGITS_PATTERN = Pattern.compile(decode(""));

    /**
     * Compare two version strings number group by number group
     * @return -1, 0 or 1 based on whether value1 is, respectively, before, equal to, or after value2
     */
    static int compareVersions(String value1, String value2) {
        // Walks the matches of DIGITS_PATTERN in both strings in step and compares them as ints.
        final Matcher matcher1 = DIGITS_PATTERN.matcher(value1);
        final Matcher matcher2 = DIGITS_PATTERN.matcher(value2);

        boolean value1HasDigits = true;
        boolean value2HasDigits = true;
        while( value1HasDigits || value2HasDigits ) {
            final int value1Dec;
            // The assignment records whether this side matched in this step, and the loop
            // continues while either side matched in the previous step. A side with no match
            // contributes 0 for that step.
            if( value1HasDigits = matcher1.find() ) {
                // A match that does not fit in an int throws NumberFormatException, which
                // compareStrings catches and turns into null.
                value1Dec = Integer.parseInt(matcher1.group());
            }
            else {
                value1Dec = 0;
            }
            final int value2Dec;
            if( value2HasDigits = matcher2.find() ) {
                value2Dec = Integer.parseInt(matcher2.group());
            }
            else {
                value2Dec = 0;
            }
            if( value1Dec < value2Dec ) {
                return -1;
            }
            if( value1Dec > value2Dec ) {
                return 1;
            }
        }
        // Reached when every compared pair was equal. Example: groups 1,2 against 1,2 compare
        // equal twice, then both sides miss and give 0 against 0.
        return 0;
    }

    private Boolean evaluateList(Object resolvedValue, boolean resolvedValueIsDynamic) {
        if (type != ConditionType.LIST) {
            throw new IllegalStateException();
        }
        // A LIST condition parsed without its array is undecidable.
        if (operand == null) {
            return null;
        }
        List<Object> operandAsList = (List<Object>)operand;
        // compare to each value in the operand list in turn; if a match is found, the value is in the list
        if (resolvedValue == null) {
            Logger.info(TAG, STRINGS[48]);
            return null;
        }
        Logger.verboseForced(TAG, STRINGS[51] + operatorName(operator) + STRINGS[52] + resolvedValue + STRINGS[50] + operandAsList);
        // Starts FALSE. A null entry or an undecidable comparison lowers it to null, but a later
        // match still raises it to TRUE and stops the loop. Example: resolved 5 against [null,
        // "5"]: the null entry sets null, equals then fails (Integer vs String), and compareValues
        // turns "5" into 5.0, so the result is TRUE.
        Boolean containsExactMatch = Boolean.FALSE;
        for (Object operand : operandAsList) {
            if (operand == null) {
                containsExactMatch = null;
                Logger.verboseForced(TAG, STRINGS[46] + resolvedValue + STRINGS[47]);
                continue;
            }
            // Plain equals is tried first, so identical values match even where compareValues
            // would give null, such as the same Boolean.
            if (resolvedValue.equals(operand)) {
                // match! Move on immediately.
                containsExactMatch = Boolean.TRUE;
                Logger.verboseForced(TAG, STRINGS[53] + resolvedValue + STRINGS[49] + operand);
                break;
            }
            // Each entry goes through the full coercion of compareValues, so a non-dynamic string
            // matches ignoring case and a number matches its numeric string.
            Boolean itemIsContainedInList = compareValues(resolvedValue, Operator.EQUALS, operand, resolvedValueIsDynamic);
            if (itemIsContainedInList == null) {
                // couldn't calculate this value
                containsExactMatch = null;
                continue;
            }
            if (itemIsContainedInList == true) {
                // we've found a match! Move on immediately.
                containsExactMatch = Boolean.TRUE;
                break;
            }
            // else move to the next value
        }
        // An undecided result stays null for both IN_LIST and NOT_IN_LIST instead of being
        // negated.
        if (containsExactMatch == null) {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST) {
            containsExactMatch = !containsExactMatch;
        }
        else if (operator == Operator.IN_LIST) {
            // the match result stands
        }
        else {
            // The LIST type comes only from IN_LIST and NOT_IN_LIST, so this is reached only if
            // OPERATOR_TYPES changes.
            return null;
        }
        return containsExactMatch;
    }


    private Boolean evaluateSet(Object resolvedValue) {
        if (type != ConditionType.SET) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            return null;
        }
        Set<String> operandAsList = (Set<String>)operand;
        if (resolvedValue == null) {
            Logger.info(TAG, STRINGS[45]);
            return null;
        }
        Logger.verboseForced(TAG, STRINGS[44] + operatorName(operator) + STRINGS[42] + resolvedValue + STRINGS[43] + operandAsList);
        // the condition holds if the two sets share at least one value
        Set<String> resolvedValueAsSet = (Set<String>) resolvedValue;
        // The operand is copied before retainAll so the shared, unmodifiable operand is left
        // unchanged. Example: operand {"a","b"} and resolved {"b","c"} share "b", so the result is
        // true. The resolved value must be a Set of String.
        Set<String> operandAsSet = new HashSet<>(operandAsList);
        operandAsSet.retainAll(resolvedValueAsSet);
        boolean included = !operandAsSet.isEmpty();
        return new Boolean(included);
    }

    private Boolean evaluateMap(Object resolvedValueO) {
        if (type != ConditionType.MAP) {
            throw new IllegalStateException();
        }
        // MAP comes only from MATCHES_MAP, so this guard holds unless OPERATOR_TYPES changes.
        if (operator != Operator.MATCHES_MAP) {
            Logger.warningForced(TAG, STRINGS[80] + operator);
            return null;
        }
        if (operand == null) {
            return null;
        }
        Map<String,Object> conditionMap = (Map<String,Object>)operand;
        // The resolved value is expected to be a list of maps, one per candidate context.
        List<Map<String,Object>> contextMaps = (List<Map<String,Object>>) resolvedValueO;
        if (contextMaps == null) {
            Logger.info(TAG, STRINGS[78]);
            return null;
        }
        // from here on, we are guaranteed that contextMaps is not null
        Logger.verboseForced(TAG, STRINGS[76] + operatorName(operator) + STRINGS[79] + resolvedValueO + STRINGS[77] + conditionMap);
        // The operand map is wrapped once; each resolved map is wrapped in turn, and the first one
        // whose match score is 0 or more makes the result true, with a fresh NullValueProvider
        // passed to each match.
        final Condition conditionASTNode = new Condition(conditionMap);
        for (Map<String,Object> contextMap : contextMaps) {
            Condition contextASTNode = new Condition(contextMap);
            if (conditionASTNode.match(contextASTNode, new NullValueProvider()) >= 0) {
                return true;
            }
        }
        // An empty list gives false, not null.
        return false;
    }

    private Boolean evaluateCombined(SessionState context) {
        if (type != ConditionType.COMBINED) {
            throw new IllegalStateException();
        }
        if (operand == null) {
            return null;
        }
        List<TargetingCondition> operands = (List<TargetingCondition>)operand;
        // An empty list is undecidable for every combined operator.
        if (operands.size() < 1) {
            Logger.debugForced(TAG, STRINGS[2]);
            return null;
        }
        // AND is three-valued: false beats unknown, and unknown beats true. Example: [true, null,
        // false] gives FALSE at the third child, while [true, null] gives null.
        if (operator == Operator.AND) {
            // make sure all its operands evaluate to true
            Boolean isTrue = Boolean.TRUE;
            for (TargetingCondition operand : operands) {
                if (operand == null)  {
                    isTrue = null;
                    continue;
                }
                Boolean subresult = operand.evaluate(context);
                if (subresult == null) {
                    isTrue = null;
                    continue;
                }
                if (subresult == false) {
                    // short-circuit
                    isTrue = Boolean.FALSE;
                    break;
                }
            }
            return isTrue;
        }
        else if (operator == Operator.OR) {
            // make sure at least one operand is true
            Boolean atLeastOneTrue = Boolean.FALSE;
            // OR mirrors AND: true beats unknown. Example: [null, true] gives TRUE, while [false,
            // null] gives null.
            for (TargetingCondition operand : operands) {
                if (operand == null)  {
                    atLeastOneTrue = null;
                    continue;
                }
                Boolean subresult = operand.evaluate(context);
                if (subresult == null) {
                    atLeastOneTrue = null;
                    continue;
                }
                if (subresult== true) {
                    // short-circuit
                    atLeastOneTrue= Boolean.TRUE;
                    break;
                }
            }
            return atLeastOneTrue;
        }
        else if (operator == Operator.NOT) {
            // negate the single operand
            if (operands.size() != 1) {
                Logger.error(TAG, STRINGS[3]);
                return null;
            }
            // NOT passes unknown through unchanged, so both a null child and an undecidable child
            // give null.
            TargetingCondition operand = operands.get(0);
            if (operand == null) {
                return null;
            }
            Boolean subresult = operand.evaluate(context);
            if (subresult == null) {
                return null;
            }
            return !subresult;
        }
        else if (operator == Operator.IS_UNKNOWN || operator ==Operator.IS_KNOWN) {
            // the result depends only on whether the single operand can be evaluated
            if (operands.size() != 1) {
                Logger.error(TAG, STRINGS[5] +
                        operatorName(operator) +
                        STRINGS[4]);
                return null;
            }
            // Only whether the child can be decided matters. A null or undecidable child makes
            // IS_UNKNOWN true and IS_KNOWN false; a child that evaluates to false is still known,
            // so IS_KNOWN is true.
            TargetingCondition operand = operands.get(0);
            if (operand == null)  {
                return operator == Operator.IS_UNKNOWN;
            }
            Boolean operandValue = operand.evaluate(context);
            if (operandValue == null) {
                return operator == Operator.IS_UNKNOWN;
            }
            return operator != Operator.IS_UNKNOWN;
        }
        // if we get here, we have a combined type but an unknown operator
        return null;
    }

    /**
     * Evaluate a condition with no nested/dynamic values
     */
    private Boolean evaluateSimple(SessionConfig metaData) {
        // without a string key, only the absence answers can be given
        if (operand == null || !(operand instanceof String)) {
            // Example: HAS_KEY with a numeric or missing operand returns FALSE, and LACKS_KEY
            // returns TRUE, without reading the config.
            if (operator == Operator.IS_NULL || operator == Operator.LACKS_KEY || operator == Operator.IS_INVALID_OPERATOR) {
                return Boolean.TRUE;
            }
            else if (operator == Operator.IS_NOT_NULL || operator == Operator.HAS_KEY || operator == Operator.IS_VALID_OPERATOR) {
                return Boolean.FALSE;
            }
            else {
                Logger.warning(TAG, STRINGS[6] + operatorName(operator));
                return null;
            }
        }
        // IS_NULL is true both when the key is absent and when it maps to null, because
        // lookupValue returns null in both cases; HAS_KEY and LACKS_KEY check presence only.
        if (operator == Operator.IS_NULL) {
            // just evaluate it
            String metaDataKey = (String)operand;
            return lookupValue(metaDataKey, metaData) == null;
        }
        else if (operator == Operator.IS_NOT_NULL) {
            String metaDataKey = (String)operand;
            return lookupValue(metaDataKey, metaData) != null;
        }
        else if (operator == Operator.HAS_KEY) {
            final String metaDataKey = (String)operand;
            return checkPresent(metaDataKey, metaData);
        }
        else if (operator == Operator.LACKS_KEY) {
            final String metaDataKey = (String)operand;
            return !checkPresent(metaDataKey, metaData);
        }
        else if (operator == Operator.IS_VALID_OPERATOR) {
            // The operand is parsed as an operator name, which logs through parseOperator when
            // invalid; the config is not read.
            return TargetingCondition.parseOperator((String)operand) != Operator.INVALID;
        }
        else if (operator == Operator.IS_INVALID_OPERATOR) {
            return TargetingCondition.parseOperator((String)operand) == Operator.INVALID;
        }
        else {
            // unknown operator
            Logger.warning(TAG, STRINGS[7] + operatorName(operator));
            return null;
        }
    }

    /**
     * Resolve the current value from the source. Must be called only on conditions of type EQUALITY, LIST, MAP or SET
     */
    private Object resolveValue(SessionState context) {
        // Only these four types carry a value source to resolve.
        if (type != ConditionType.EQUALITY && type != ConditionType.LIST && type !=ConditionType.MAP && type !=ConditionType.SET) {
            throw new IllegalStateException(STRINGS[70]);
        }
        final Object value = source.resolve(context);
        // The null is still returned, so evaluate() reports the condition as undecidable.
        if( value == null ) {
            // This value is not available; let the source drop it
            this.source.invalidate();
        }
        return value;
    }

    /**
     * Resolve and return a value from the passed in values
     *
     * @return resolved value if found, null otherwise
     */
    static Object lookupValue(String key, SessionConfig metaData) {
        // Presence is checked first, so an absent key (logged by checkPresent) and a key mapped to
        // null both return null.
        if (!checkPresent(key, metaData)) return null;

        try {
            final Object value = metaData.get(key);
            if (value == null) {
                Logger.debugForced(TAG, STRINGS[83] + key);
            }
            return value;
        }
        catch (RuntimeException e) {
            // A RuntimeException from SessionConfig.get is logged and treated as a missing value
            // instead of being passed on.
            Logger.errorWithThrowable(TAG, STRINGS[82] + key, e);
            Logger.debugForced(TAG, STRINGS[81] + key);
            return null;
        }
    }

    private static boolean checkPresent(String key, SessionConfig metaData) {
        final boolean contains = metaData.contains(key);

        if (!contains) {
            Logger.debugForced(TAG, STRINGS[67] + key + STRINGS[68]);
        }
        return contains;
    }

    /**
     * Parse an operator from string
     */
    static Operator parseOperator(final String operatorString) {
        // INVALID is returned rather than thrown, so fromJson continues and the condition gets
        // type NONE.
        final Operator operator = Operator.fromString(operatorString);

        if (operator == Operator.INVALID) {
            Logger.warningForced(TAG, STRINGS[35] + operatorString + STRINGS[36]);
        }

        return operator;
    }

    /**
     * Convert an operator to string form
     */
    static String operatorName(final Operator operator) {
        // INVALID is still named, after being logged; the result appears in log messages and in
        // the JSON written by toJson.
        if (operator == Operator.INVALID) {
            Logger.warning(TAG, STRINGS[74] + operator + STRINGS[75]);
        }
        return operator.toString();
    }

    /**
     * Check type of operator; unknown operators have type NONE
     */
    static ConditionType typeOf(final Operator operator) {
        // Any operator absent from the table, including INVALID, is logged and mapped to NONE.
        if (OPERATOR_TYPES.containsKey(operator)) {
            return OPERATOR_TYPES.get(operator);
        }
        Logger.warning(TAG, STRINGS[62] + operator + STRINGS[61]);
        return ConditionType.NONE;
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        // The key choice restarts every five characters, so indices 0, 5 and 10 all use the first
        // case. The output has the same length as the input, and XOR-ing again with the same key
        // restores the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() makes equal results share one instance.
        return new String(chars).intern();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the erased cast lets the
        // checked exception propagate unchanged. The RuntimeException return type is never
        // produced; it only allows callers to write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
