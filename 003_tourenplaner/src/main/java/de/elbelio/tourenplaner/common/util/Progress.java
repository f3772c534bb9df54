package de.elbelio.tourenplaner.common.util;

/**
 * Progress Container für Fortschrittsanzeige
 */
public interface Progress {

    /**
     * Fortschrittsanzeige.
     * Die Fortschrittsvariable wird mit den jeweiligen Status aktualisiert.
     * @param progress Aktueller Fortschritt
     */
    void progress(double progress);

    /**
     * Implementation eines Fortschritts mit nur CancelState
     */
    class StateCancellable implements Progress.Cancellable {
        /**
         * Only set by cancel() and never reset. It is volatile, so reads from other threads
         * see the latest value.
         */
        private volatile boolean isCancelled;

        public boolean isCancelled() {
            return isCancelled;
        }

        @Override
        public void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Cancel Interface fuer Fortschrittsanzeige mit CancelState
     */
    interface Cancellable {

        /**
         * Setzt den State auf Cancel
         */
        void cancel();
    }

}
