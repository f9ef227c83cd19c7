/*
 * Carries the level gain and SP cost worked out for one bulk purchase.
 */
package com.dalbenia.edenpower.api.records;

public record BulkPurchaseResult(int levelToAdd, int spToWithdraw) {}
