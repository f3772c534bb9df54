/*
 * Static helpers that turn null inputs into empty or default values, so callers can skip their own
 * null checks. Lists, arrays and maps fall back to empty collections, and strings fall back to ""
 * or a given fallback. Functions and consumers run only when both they and their argument are
 * non-null. hasText decides what counts as text, and the firstNonempty variants and defaultIfEmpty
 * rely on it.
 */
package de.elbelio.tourenplaner.common.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 *  Kleinkram, um mit Nulls friedlich bleiben zu können
 */
public class Nullsafe {

    /**
     * Liefert nie null, sondern ggf. eine leere Liste
     */
    public static <X> List<X> iterable(List<X> nullable) {
        // A non-null list is returned as the same instance, so changes through it reach the
        // caller's list; the null case gets the immutable shared empty list.
        if (nullable == null)
            return Collections.emptyList();
        else
            return nullable;
    }

    public static <X> Iterable<X> iterable(X[] nullable) {
        // A non-null array is copied into an ImmutableList, so later changes to the array do not
        // show; Guava's copyOf throws on null elements.
        if (nullable == null)
            return Collections.emptyList();
        else
            return ImmutableList.copyOf(nullable);
    }

    public static <X, Y> Y mappedOrNull(X nullable, Function<X, Y> mapping) {
        if (nullable == null || mapping == null)
            return null;
        return mapping.apply(nullable);
    }

    public static boolean hasText(String text) {
        if (text == null)
            return false;

        int len = text.length();
        for (int i = 0; i < len; i++)
            if (text.charAt(i) > 0x20) {
                return true;
            }
        return false;
    }

    public static String firstNonempty(String... texts) {
        if (texts == null)
            return "";
        // Returns the first argument with visible text, e.g. (null, "  ", "x") gives "x"; "" when
        // none qualifies.
        for (String text : texts) {
            if (hasText(text))
                return text;
        }
        return "";
    }

    @SafeVarargs
    public static String firstNonemptySupplied(Supplier<String>... textSources) {
        if (textSources == null)
            return "";
        // Suppliers are called in order and only until one yields text; null suppliers are
        // skipped.
        for (Supplier<String> supplier : textSources) {
            if (supplier != null) {
                String text = supplier.get();
                if (hasText(text))
                    return text;
            }
        }
        return "";
    }

    public static String string(String text) {
        return text == null ? "" : text;
    }

    public static String defaultIfEmpty(String candidate, String fallback) {
        return hasText(candidate) ? candidate : fallback;
    }

    public static <K, V> Map<K, V> map(Map<K, V> map) {
        return map == null ? ImmutableMap.of() : map;
    }

    public static <X> void consume(X what, Consumer<X> consumer) {
        if (what != null && consumer != null) {
            consumer.accept(what);
        }
        else
            return;//nix.
    }

    /**
     * Gibt den bevorzugten Wert zurück, wenn er nicht null ist, sonst den Fallback.
     * @param preferredIfNonNull Erste Wahl wenn nicht null
     * @param fallback Fallback, wenn erste Wahl null
     */
    public static <X> X fallback(X preferredIfNonNull, X fallback) {
        if (preferredIfNonNull != null)
            return preferredIfNonNull;
        else
            return fallback;
    }
}
