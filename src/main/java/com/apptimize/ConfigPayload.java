/*
 * Holds a configuration payload made of a list of ActionList sections and two string fields.
 * fromJson reads it from a JSONObject, and toJson writes it back out through ConfigPayloadJson.
 * The constructor is private, so every instance comes from fromJson. The JSON key names are looked
 * up by index in the static strings array, which the class fills once when it loads.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPayload {
    public final List<ActionList> sections;
    public final String label;
    public final String revision;
    /**
     * Three slots indexed by fromJson: slot 2 names the sections array, slot 0 names the label and
     * slot 1 names the revision.
     */
    static final String[] strings;

    static {
        // Each pass of the outer loop turns one char array into an interned string and stores it
        // in the current slot. The step value then picks the next slot: the first pass (step -1)
        // fills slot 0, step 0 fills slot 1, and step 1 fills slot 2 and assigns the finished
        // array to strings.
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int nextStep = -1;
        outer: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The mask cycles through five values by position modulo 5, and each
                        // character is XORed with the mask for its position.
                        switch (pos % 5) {
                            case 0:
                                mask = 96;
                                break;
                            case 1:
                                mask = 96;
                                break;
                            case 2:
                                mask = 46;
                                break;
                            case 3:
                                mask = 51;
                                break;
                            default:
                                mask = 87;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // This point is reached once pos has covered the whole buffer, and the
                    // transformed characters become the slot's string.
                    String text = new String(buffer).intern();
                    int at = limit;
                    switch (step) {
                        case 0:
                            target[slot] = text;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            target[slot] = text;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = text;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    private ConfigPayload(List<ActionList> sections, String label, String revision) {
        // The field is an unmodifiable view, so code holding the payload can't add or remove
        // sections through it.
        List<ActionList> immutableSections = Collections.unmodifiableList(sections);
        this.sections = immutableSections;
        this.label = label;
        this.revision = revision;
    }

    public static ConfigPayload fromJson(JSONObject obj) throws JSONException {
        // getJSONArray and getString throw JSONException when a key is missing or has the wrong
        // type, so all three fields are required.
        List<ActionList> sections = ActionList.fromJsonArray(obj.getJSONArray(strings[2]));
        String label = obj.getString(strings[0]);
        String revision = obj.getString(strings[1]);
        return new ConfigPayload(sections, label, revision);
    }

    public JSONObject toJson() {
        // Serialization is delegated to ConfigPayloadJson, which is built from this payload.
        return new ConfigPayloadJson(this);
    }
}
