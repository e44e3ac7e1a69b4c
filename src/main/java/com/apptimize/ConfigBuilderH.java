package com.apptimize;

public class ConfigBuilderH extends ReportBuilder<ConfigBuilderH> {
    protected ConfigBuilderH(BuilderOwner owner) {
        super(owner);
    }

    @Override
    public ConfigBuilderH self() {
        return this;
    }
}
