/*
 * Runs cleanup steps so a failing step never stops the next one, keeps the first RuntimeException
 * or Error, attaches later ones as suppressed, and rethrows the first on close.
 */
package com.dalbenia.edenlib.impl.client.render;

final class GlintCleanup implements AutoCloseable {
    private Throwable failure;

    void run(Runnable action) {
        try { action.run(); }
        catch (RuntimeException | Error cause) {
            if (failure == null) failure = cause;
            else if (failure != cause) failure.addSuppressed(cause);
        }
    }

    @Override
    public void close() {
        if (failure instanceof RuntimeException cause) throw cause;
        if (failure instanceof Error error) throw error;
    }
}
