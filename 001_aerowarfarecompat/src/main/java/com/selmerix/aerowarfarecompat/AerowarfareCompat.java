/*
 * Mod entry point that NeoForge creates at load time; its only action is logging one startup line.
 */
package com.selmerix.aerowarfarecompat;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AerowarfareCompat.MOD_ID)
public final class AerowarfareCompat {

    public static final String MOD_ID = "aerowarfare_compat";
    /**
     * Shared logger that the bridge and mixin classes use for their warnings and debug traces.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public AerowarfareCompat(IEventBus modBus) {
        LOGGER.info("[{}] loaded — Superb Warfare <-> Create Aeronautics bridge active", MOD_ID);
    }
}
