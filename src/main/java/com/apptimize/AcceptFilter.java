/*
 * Declares a filter with one boolean accept overload per record type; Java picks the overload from
 * the argument's static type.
 */
package com.apptimize;

public interface AcceptFilter {
    boolean accept(ExperimentAssignment experimentAssignment);
    boolean accept(VariantInfo alterationRule);
    boolean accept(VisualChange visualChange);
    boolean accept(TestRecord codeBlock);
    boolean accept(AbVariant abVariant);
    boolean accept(ExperimentConfig experimentConfig);
    boolean accept(VariableValueRecord dynamicVariable);
    boolean accept(ExperimentDefinition experimentDefinition);
}
