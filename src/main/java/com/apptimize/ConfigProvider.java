/*
 * Creates a fresh config on each call, whose response shares the config's HTTP settings object,
 * and registers it before returning.
 */
package com.apptimize;

final class ConfigProvider extends TaggedProvider<Config> {

    @Override
    public Config get() {
        HttpConfig httpConfig = new HttpConfig();
        Config config = new Config(
                httpConfig,
                new ConfigRequest(),
                new ConfigResponse(httpConfig));

        ConfigRegistry.register(config);
        return config;
    }
}
