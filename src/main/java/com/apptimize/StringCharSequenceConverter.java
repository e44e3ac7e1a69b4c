/*
 * Lets the converter machinery treat a String as a CharSequence without copying. Going back,
 * toSource returns an empty string for null instead of throwing.
 */
package com.apptimize;

/**
 * Converts "String" Object to "CharSequence"
 * Converts "CharSequence" Object to "String"
 */
public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String toSource(CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        return charSequence.toString();
    }

    @Override
    public CharSequence toTarget(String s) {
        // Returns the same object, as every String is already a CharSequence.
        return s;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }

}
