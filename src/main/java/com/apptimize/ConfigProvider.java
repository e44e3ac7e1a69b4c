package com.apptimize;

final class ConfigProvider extends ValueProvider3<ApptimizeConfig> {

    @Override
    public ApptimizeConfig get() {
        HttpConfig httpConfig = new HttpConfig();
        ApptimizeConfig config = new ApptimizeConfig(
                httpConfig,
                new ConfigRequest(),
                new ConfigResponse(httpConfig));

        ConfigRegistry.register(config);
        return config;
    }
}
