package com.apptimize;

/** A visitor that handles every kind of alteration (variant value, code block, dynamic variable) the same way. */
abstract class AlterationCollector extends NoneMatchingVisitor {

    abstract boolean collect(VariantInfo alteration);

    @Override
    public boolean accept(VariantInfo variantInfo) {
        return collect(variantInfo);
    }

    @Override
    public boolean accept(TestRecord testRecord) {
        return collect(testRecord);
    }

    @Override
    public boolean accept(VariableValueRecord variableValueRecord) {
        return collect(variableValueRecord);
    }
}
