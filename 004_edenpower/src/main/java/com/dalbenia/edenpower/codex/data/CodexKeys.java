/*
 * String keys for the saved codex data: the root name, version, entry list and view cooldown
 * table, plus the per-entry field names in the nested Entry class. CodexCognitionMigration reads
 * KILLS from version 7 entries and writes COGNITION in its place.
 */
package com.dalbenia.edenpower.codex.data;

/**
 * 图鉴持久化数据的 key 常量。
 */
public final class CodexKeys {

    /** 图鉴数据的根命名空间。 */
    public static final String ROOT = "Bestiary";

    /** 条目列表 */
    public static final String ENTRIES = "Entries";

    /** 数据版本号 */
    public static final String VERSION = "Version";

    /** 视图冷却表 */
    public static final String VIEW_COOLDOWNS = "ViewCooldowns";

    /** 图鉴条目字段（包在 {@link #ENTRIES} 的列表里） */
    public static final class Entry {
        /** 条目标识 */
        public static final String ID = "id";
        /** 旧字段，仅用于迁移。 */
        @Deprecated public static final String KILLS = "kills";
        /** 累计认知 */
        public static final String COGNITION = "cognition";
        /** 已分配的能力点 */
        public static final String SPENT_POINTS = "spent_points";
        /** 已关闭的能力 */
        public static final String DISABLED_PERKS = "disabled_perks";
        /** 首次出现的时间戳 */
        public static final String FIRST_SEEN = "first_seen";

        private Entry() {}
    }

    private CodexKeys() {}
}
