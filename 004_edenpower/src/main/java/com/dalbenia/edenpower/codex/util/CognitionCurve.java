/*
 * Holds two cognition tables: one built from common config for server lookups and one built from
 * the client config store. init must run before getCognition or getLevel, because they dereference
 * the server table without a null check. The client getter returns 0 until reinitializeForClient
 * runs, and again after clearClientCache.
 */
package com.dalbenia.edenpower.codex.util;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;
import com.dalbenia.edenpower.codex.domain.CognitionTable;

public final class CognitionCurve {
    /**
     * volatile, so a table swapped in by init or reinitializeForClient is visible to every thread
     * that reads it afterwards.
     */
    private static volatile CognitionTable server;
    private static volatile CognitionTable client;

    private CognitionCurve() {
    }

    public static void init() {
        server = CognitionTable.from(CodexCommonConfig.COGNITION_FORMULA.get(), CodexCommonConfig.MAX_LEVEL.get());
    }

    public static void reinitializeForClient() {
        client = CognitionTable.from(CodexClientConfigStore.INSTANCE.cognitionFormula, CodexClientConfigStore.INSTANCE.maxLevel);
    }

    public static void clearClientCache() {
        client = null;
    }

    public static int getClientCognition(int l) {
        // The field is read once into a local, so a clearClientCache between the null check and
        // the lookup cannot cause a NullPointerException.
        CognitionTable table = client;
        return table == null ? 0 : table.cognitionAt(l);
    }

    public static int getCognition(int l) {
        return server.cognitionAt(l);
    }

    public static int getLevel(int currentCognition) {
        // The level cap is read from config on each call, so it is not necessarily the value the
        // table was built with.
        return server.levelAt(currentCognition, CodexCommonConfig.MAX_LEVEL.get());
    }
}
