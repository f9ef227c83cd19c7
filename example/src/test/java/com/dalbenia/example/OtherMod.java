package com.dalbenia.example;

import net.neoforged.fml.common.Mod;

/** Another mod loaded beside Eden Power: the API tests' listeners sit under its id, on its own bus. */
@Mod("othermod")
public final class OtherMod {
}
