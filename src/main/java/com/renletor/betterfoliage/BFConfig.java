/*
 * Builds the client config spec once in a static initializer and exposes both the spec to register
 * and the Client holder whose values are read at run time; its one option is on by default.
 */
package com.renletor.betterfoliage;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The client config.
 */
public final class BFConfig {
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // configure runs the Client constructor against the builder, so the option is defined
        // before the spec is built, and both come back as one pair.
        Pair<Client, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = pair.getLeft();
        CLIENT_SPEC = pair.getRight();
    }

    private BFConfig() {}

    public static final class Client {
        public final ModConfigSpec.BooleanValue stableShadowRanges;

        Client(ModConfigSpec.Builder builder) {
            stableShadowRanges = builder
                .comment("Leave fluff out of the shadow pass beyond 32 blocks when the shader pack asks for it")
                .define("stableShadowRanges", true);
        }
    }
}
