package com.apptimize;

public interface AcceptFilter {
    boolean accept(ExperimentAssignment experimentAssignment);
    boolean accept(AlterationRule alterationRule);
    boolean accept(VisualChange visualChange);
    boolean accept(CodeBlock codeBlock);
    boolean accept(AbVariant abVariant);
    boolean accept(ExperimentConfig experimentConfig);
    boolean accept(DynamicVariable dynamicVariable);
    boolean accept(ExperimentDefinition experimentDefinition);
}
