/*
 * Holds the single shared logger for the pet code; the class cannot be instantiated.
 */
package com.dalbenia.edenpower.pet;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class PetLog {
    public static final Logger LOGGER = LogUtils.getLogger();

    private PetLog() {}
}
