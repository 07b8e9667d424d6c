/*
 * Memoizes an evaluator's result per absolute project file path and reuses it only while the
 * file's modification time is unchanged. On any mismatch, resolve evaluates again and stores the
 * new value only if the cacheable predicate accepts it; otherwise it drops the old entry.
 */
package com.rendalin.pysar.rider.designer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class TargetPathCache<T> {
    @FunctionalInterface
    interface Evaluator<T> {
        T evaluate(File projectFile);
    }

    private record CacheKey(String projectFilePath, long lastModified) {
    }

    private record CacheEntry<T>(CacheKey key, T value) {
    }

    private final Evaluator<T> evaluator;
    private final Predicate<T> cacheable;
    private final Map<String, CacheEntry<T>> entriesByProjectFilePath = new ConcurrentHashMap<>();

    TargetPathCache(Evaluator<T> evaluator) {
        // The default predicate caches every result.
        this(evaluator, value -> true);
    }

    TargetPathCache(Evaluator<T> evaluator, Predicate<T> cacheable) {
        this.evaluator = evaluator;
        this.cacheable = cacheable;
    }

    T resolve(File projectFile) {
        String path = projectFile.getAbsolutePath();
        CacheKey key = new CacheKey(path, projectFile.lastModified());
        CacheEntry<T> existing = entriesByProjectFilePath.get(path);
        // Key equality compares both path and lastModified, so touching the file forces a fresh
        // evaluation.
        if (existing != null && existing.key().equals(key)) {
            return existing.value();
        }

        T value = evaluator.evaluate(projectFile);
        if (cacheable.test(value)) {
            entriesByProjectFilePath.put(path, new CacheEntry<>(key, value));
        } else {
            // Drops the outdated entry instead of keeping a value tied to an older timestamp.
            entriesByProjectFilePath.remove(path);
        }
        return value;
    }
}
