/*
 * A stateless decision table maps a record's phase and the evidence gathered at recovery to an
 * action. The evidence covers the entity's presence, the fee state and the state of any released
 * entity. It changes nothing itself; callers apply the returned Action.
 */
package com.dalbenia.edenpower.inventory;

import java.util.Objects;

/** 根据恢复时收集的证据，决定收容记录应如何收敛。 */
public final class ContainmentRecovery {
	public enum Source {
		UNKNOWN_CHUNK,
		PRESENT,
		CONFIRMED_ABSENT
	}

	public enum Fee {
		PLAYER_UNAVAILABLE,
		NONE,
		HELD,
		COMMITTED,
		REFUNDED
	}

	public enum ReleasedEntity {
		UNKNOWN_CHUNK,
		MATCHING_TOKEN,
		CONFIRMED_ABSENT,
		WRONG_TOKEN
	}

	public enum Action {
		WAIT,
		ABORT_UNPAID,
		COMPLETE_CAPTURE,
		KEEP_STORED,
		CONFIRM_RELEASE,
		KEEP_RELEASED,
		QUARANTINE
	}

	public record Evidence(Source source, Fee fee, ReleasedEntity released) {
		public Evidence {
			Objects.requireNonNull(source);
			Objects.requireNonNull(fee);
			Objects.requireNonNull(released);
		}
	}

	private ContainmentRecovery() {
	}

	public static Action decide(ContainmentLedger.Summary record, Evidence evidence) {
		return switch (record.phase()) {
			// Remaining PREPARED cases are COMMITTED or REFUNDED fees, and NONE with the entity
			// confirmed absent; all of these quarantine.
			case PREPARED ->
				// 费用已持有则完成捕获；未付费且实体在场则中止；情况不明时等待，其余隔离。
				evidence.fee() == Fee.PLAYER_UNAVAILABLE ? Action.WAIT
						: evidence.fee() == Fee.HELD ? Action.COMPLETE_CAPTURE
						: evidence.fee() == Fee.NONE && evidence.source() == Source.PRESENT ? Action.ABORT_UNPAID
						: evidence.fee() == Fee.NONE && evidence.source() == Source.UNKNOWN_CHUNK ? Action.WAIT
						: Action.QUARANTINE;
			// A NONE or REFUNDED fee quarantines, PLAYER_UNAVAILABLE waits, and HELD or COMMITTED
			// keeps the record stored.
			case STORED ->
					evidence.fee() == Fee.NONE || evidence.fee() == Fee.REFUNDED ? Action.QUARANTINE : evidence.fee() == Fee.PLAYER_UNAVAILABLE ? Action.WAIT : Action.KEEP_STORED;
			// Only the released-entity evidence matters here; CONFIRMED_ABSENT and WRONG_TOKEN
			// both quarantine.
			case RELEASE_PENDING -> evidence.released() == ReleasedEntity.UNKNOWN_CHUNK ? Action.WAIT
					: evidence.released() == ReleasedEntity.MATCHING_TOKEN ? Action.CONFIRM_RELEASE
					: Action.QUARANTINE;
			case RELEASED -> Action.KEEP_RELEASED;
			// ABORTED maps to ABORT_UNPAID whatever the evidence.
			case ABORTED -> Action.ABORT_UNPAID;
			case QUARANTINED -> Action.QUARANTINE;
		};
	}
}
