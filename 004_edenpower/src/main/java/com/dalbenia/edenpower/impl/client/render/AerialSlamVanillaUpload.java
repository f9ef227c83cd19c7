/*
 * Schedules a task by adding it to a caller-supplied queue; when the queue's owner runs it, the
 * cancelled flag read at that moment chooses between upload and release. The returned future
 * completes once that task has run.
 */
package com.dalbenia.edenpower.impl.client.render;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/** 原版地形上传入队：执行时若已取消则释放资源，否则上传。 */
public final class AerialSlamVanillaUpload {
    private AerialSlamVanillaUpload() {}

    public static CompletableFuture<Void> enqueue(Queue<Runnable> queue, AtomicBoolean cancelled,
                                                  Runnable upload, Runnable release) {
        return CompletableFuture.runAsync(() -> {
            // 只调用上传或释放中的一个。
            if (cancelled.get()) {
                release.run();
            } else {
                upload.run();
            }
        }, queue::add);
    }
}
