/*
 * Pairs a level increase with an sp amount to withdraw.
 */
package com.dalbenia.edenpower.impl.core.skill;

public record BulkPurchaseResult(int levelToAdd, int spToWithdraw) {}
