/*
 * Checks a TOML config against a ModConfigSpec without ever writing it, failing instead of letting
 * the file be corrected. check rejects any legacy file and reads the current one through
 * StrictConfigFiles. validate then parses it, fills listed new fields with defaults and walks the
 * tree against the spec, checking exact key sets, strict value types, size limits and the spec's
 * own tests. Last, it runs spec.correct on a second parse and requires the result to be unchanged.
 * A depth limit and a shared node budget bound the work on large input.
 */
package com.dalbenia.edenpower.persistence;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class StrictTomlPreflight {
    public static final int MAX_BYTES = 1024 * 1024;
    private static final int MAX_DEPTH = 24;
    private static final int MAX_NODES = 16 * 1024;

    private StrictTomlPreflight() {}

    public static void check(Path root, String filename, ModConfigSpec spec, String... legacyPaths) {
        check(root, filename, spec, Set.of(), legacyPaths);
    }

    // 后加入的字段先按默认值补齐再校验，避免被判为缺失字段。
    public static void check(Path root, String filename, ModConfigSpec spec,
            Set<String> schemaFieldsToDefault, String... legacyPaths) {
        try {
            // Legacy paths are checked first, so a leftover legacy file fails even when the
            // current file is absent.
            for (String legacy : legacyPaths) StrictConfigFiles.rejectExisting(root.resolve(legacy));
            String source = StrictConfigFiles.readOptionalUtf8(root.resolve(filename), MAX_BYTES);
            // An absent file passes without validation.
            if (source != null) validate(source, spec, schemaFieldsToDefault);
        } catch (IOException | RuntimeException failure) {
            // Both I/O and validation errors come out as one IllegalStateException naming the
            // file; nothing here writes to it.
            throw new IllegalStateException("配置预检失败，原文件保持不动：" + root.resolve(filename), failure);
        }
    }

    // 使用 NightConfig 相同树结构先做非截断接管，再用同一 spec 校正副本；
    // correct 的结果如果与原树不同，说明旧字段被覆盖或类型被改，必须拒绝。
    public static void validate(String source, ModConfigSpec spec) {
        validate(source, spec, Set.of());
    }

    public static void validate(String source, ModConfigSpec spec, Set<String> schemaFieldsToDefault) {
        Objects.requireNonNull(source); Objects.requireNonNull(spec);
        Objects.requireNonNull(schemaFieldsToDefault);
        // A String's length never exceeds its UTF-8 byte count, so the length test rejects
        // oversized text before it is encoded.
        if (source.length() > MAX_BYTES || source.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("TOML 文本超预算");
        }
        CommentedConfig parsed = (CommentedConfig) TomlFormat.instance().createParser().parse(source);
        addMissingDefaults(parsed, spec, schemaFieldsToDefault);
        validateTree(parsed, spec.getSpec(), "", 0, new int[]{MAX_NODES});
        // Parsed a second time because correct changes the tree it is given; the first tree stays
        // as the reference, with the same defaults added so only correct's changes differ.
        CommentedConfig corrected = (CommentedConfig) TomlFormat.instance().createParser().parse(source);
        addMissingDefaults(corrected, spec, schemaFieldsToDefault);
        spec.correct(corrected);
        if (!parsed.valueMap().equals(corrected.valueMap())) {
            throw new IllegalArgumentException("TOML 数据需要自动纠正，拒绝覆盖原件");
        }
    }

    private static void addMissingDefaults(Config parsed, ModConfigSpec spec,
            Set<String> schemaFieldsToDefault) {
        for (String path : schemaFieldsToDefault) {
            // Each listed path must name a declared value whose default is a scalar or an empty
            // list.
            Object rule = spec.getSpec().get(path);
            if (!(rule instanceof ModConfigSpec.ValueSpec value)
                    || value.getDefault() instanceof List<?> list && !list.isEmpty()) {
                throw new IllegalArgumentException("新增默认值必须指向已声明标量或空列表：" + path);
            }
            int cut = path.lastIndexOf('.');
            // For "limits.newField" the table "limits" must already exist; only the leaf is filled
            // in, never a whole group.
            if (cut >= 0 && !(parsed.get(path.substring(0, cut)) instanceof UnmodifiableConfig)) {
                throw new IllegalArgumentException("新增设置所在旧分组缺失或非法：" + path);
            }
            // Values already present are kept, so a file that has the field is validated as
            // written.
            if (!parsed.contains(path)) parsed.set(path, value.getDefault());
        }
    }

    private static void validateTree(UnmodifiableConfig actual, UnmodifiableConfig schema,
            String prefix, int depth, int[] nodeBudget) {
        // The one-element array lets every recursive call share one counter: a table costs its key
        // count, so 3 keys take 3 of the 16384, and each value takes 1 more in validateValue.
        // Depth starts at 0, allowing 25 levels of tables.
        if (depth > MAX_DEPTH || ( nodeBudget[0] -= actual.size()) < 0) {
            throw new IllegalArgumentException("TOML 结构超预算");
        }
        // Exact key-set equality rejects unknown keys as well as missing ones.
        if (!actual.valueMap().keySet().equals(schema.valueMap().keySet())) {
            throw new IllegalArgumentException("TOML 字段缺失或未知：" + prefix);
        }
        schema.valueMap().forEach((key, declaredValue) -> {
            Object value = actual.valueMap().get(key); String path = prefix + key;
            if (declaredValue instanceof UnmodifiableConfig nested) {
                if (!(value instanceof UnmodifiableConfig scanned)) {
                    throw new IllegalArgumentException("TOML 分组类型非法：" + path);
                }
                validateTree(scanned, nested, path + ".", depth + 1, nodeBudget);
            } else if (declaredValue instanceof ModConfigSpec.ValueSpec spec) {
                validateValue(value, spec.getDefault(), path, nodeBudget);
                // After the strict type check, the spec's own test and, for lists, testElement
                // apply its range and element rules.
                if (!spec.test(value)) {
                    throw new IllegalArgumentException("TOML 值不满足定义：" + path);
                }
                if (spec instanceof ModConfigSpec.ListValueSpec listSpec
                        && value instanceof List<?> values) {
                    for (Object element : values) {
                        if (!listSpec.testElement(element)) {
                            throw new IllegalArgumentException("TOML 列表元素不满足定义：" + path);
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("未知配置定义节点：" + path);
            }
        });
    }

    private static void validateValue(Object actual, Object sample, String path, int[] nodeBudget) {
        if (--nodeBudget[0] < 0 || actual == null) {
            throw new IllegalArgumentException("TOML 值为空或超预算：" + path);
        }
        // An Integer setting requires an Integer exactly, so a value the parser produced as Long
        // is refused rather than narrowed; a Long setting accepts either.
        if (sample instanceof Integer) {
            if (!(actual instanceof Integer)) {
                throw new IllegalArgumentException("TOML 整数禁止截断/转换：" + path);
            }
        } else if (sample instanceof Long) {
            if (!(actual instanceof Integer || actual instanceof Long)) {
                throw new IllegalArgumentException("TOML 长整数类型非法：" + path);
            }
        } else if (sample instanceof Double || sample instanceof Float) {
            // Any finite number passes, integers included; NaN and infinities are refused.
            if (!(actual instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                throw new IllegalArgumentException("TOML 数值必须有限：" + path);
            }
        } else if (sample instanceof Boolean) {
            if (!(actual instanceof Boolean)) {
                throw new IllegalArgumentException("TOML 开关必须为布尔：" + path);
            }
        } else if (sample instanceof String) {
            if (!(actual instanceof String value) || value.length() > 65_536) {
                throw new IllegalArgumentException("TOML 文本类型或长度非法：" + path);
            }
        } else if (sample instanceof List) {
            // Only lists of strings are accepted, and each element costs a node as well: a
            // 10-string list takes 11 from the budget.
            if (!(actual instanceof List<?> values) || values.size() > 4096) {
                throw new IllegalArgumentException("TOML 列表非法：" + path);
            }
            for (Object value : values) {
                if (!(value instanceof String text && text.length() <= 512 && --nodeBudget[0] >= 0)) {
                    throw new IllegalArgumentException("TOML 列表元素非法：" + path);
                }
            }
        } else {
            // Settings whose default has any other type have no strict rule and are refused.
            throw new IllegalArgumentException("未声明严格读取的 TOML 值类型：" + path);
        }
    }
}
