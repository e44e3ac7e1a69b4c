package com.apptimize;

class ConfigBuilderG extends EventQueryBuilder<ConfigBuilderG> {
    protected ConfigBuilderG(BuilderOwner owner) {
        super(owner);
    }

    @Override
    protected ConfigBuilderG self() {
        return this;
    }
}
