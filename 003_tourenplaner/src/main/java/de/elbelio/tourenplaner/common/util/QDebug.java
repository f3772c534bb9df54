package de.elbelio.tourenplaner.common.util;

/**
 * 
 * Tools im Bezug auf Ausgaben auf der Konsole und deren Erzeugung
 * 
 */
public class QDebug {

    public interface Stringable {
        String string();
    }

    /**
     * Hilfe für lazy evaluation: der Text wird erst bei toString() erzeugt.
     */
    public static Object lazy(final Stringable toStringClosure) {
        // The Stringable is created only to give a toString(). The closure runs each time the text
        // is requested, not when the object is created.
        return new Stringable() {
            @Override
            public String string() {
                return toString();
            }

            @Override
            public String toString() {
                return toStringClosure.string();
            }
        };
    }

    /**
     * Erzeugt für Objekte eine mehr oder weniger sprechbare Referenz
     * @param object Irgendwas
     * @return string, bestehend aus einfachem Klassennamen und identityHashCode des übergebenen Objektes
     */
    public static String id(Object object) {
        if (object == null)
            return "null";
        // identityHashCode tells instances apart even when equals or hashCode is overridden, but
        // it is not guaranteed to be unique.
        return object.getClass().getSimpleName() + "#" + System.identityHashCode(object);
    }
}
