package com.apptimize;

public class ConfigBuilderD extends RequestBuilder<ConfigBuilderD> {
    protected ConfigBuilderD(BuilderOwner owner) {
        super(owner);
    }

    @Override
    public ConfigBuilderD self() {
        return this;
    }
}
