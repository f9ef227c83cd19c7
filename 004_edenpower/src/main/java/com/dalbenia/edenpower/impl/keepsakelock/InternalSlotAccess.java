/*
 * Grants per-thread permission to one owner while an action runs. call raises a counter for that
 * owner in a thread-local identity map, and permits checks that the owner has an entry. The
 * finally block puts back the previous count, so nested calls stack, and the map is dropped from
 * the thread once it is empty.
 */
package com.dalbenia.edenpower.impl.keepsakelock;

import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * 内部槽位替换专用的授权标记。
 *
 * <p>标记按线程保存，只在 {@link #call} 的作用域内对指定 owner 有效。
 */
public final class InternalSlotAccess {
	/**
	 * Identity keys compare owners by reference, not equals; the Integer is the nesting depth.
	 */
	private static final ThreadLocal<IdentityHashMap<Object, Integer>> OWNERS = new ThreadLocal<>();

	private InternalSlotAccess() {
	}

	/** 指定玩家是否正在执行内部槽位替换。 */
	public static boolean permits(Object owner) {
		IdentityHashMap<Object, Integer> current = OWNERS.get();
		return owner != null && current != null && current.containsKey(owner);
	}

	/** 在异常回滚的作用域内运行无返回值操作。 */
	public static void run(Object owner, Runnable action) {
		call(owner, () -> {
			action.run();
			return null;
		});
	}

	/**
	 * 以 owner 身份短暂授权内部槽位访问；可重入，调用结束即使抛出异常也恢复旧状态。
	 */
	public static <T> T call(Object owner, Supplier<T> action) {
		Objects.requireNonNull(owner, "内部操作必须指定玩家");
		IdentityHashMap<Object, Integer> current = OWNERS.get();
		if (current == null) {
			current = new IdentityHashMap<>();
			OWNERS.set(current);
		}
		int previous = current.getOrDefault(owner, 0);
		current.put(owner, previous + 1);
		try {
			return action.get();
		} finally {
			// Example: an outer call sets the count to 1 and an inner one to 2; the inner call
			// restores 1 and the outer removes the key, so permits turns false only after the
			// outermost scope.
			if (previous == 0)
				current.remove(owner);
			else
				current.put(owner, previous);
			if (current.isEmpty())
				OWNERS.remove();
		}
	}
}
