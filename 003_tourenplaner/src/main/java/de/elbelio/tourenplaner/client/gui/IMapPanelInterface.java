/*
 * Lists what a map panel offers to the rest of the client: zooming, dragging, rectangle zoom,
 * visibility tests for extents, repainting, and the coordinate conversions inherited from
 * IMapPanelCoordinatesSupport. The nested RepaintAggregator lets background threads request
 * repaints without queuing a repaint for every request.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public interface IMapPanelInterface extends IMapPanelCoordinatesSupport {

    void zoomIn(int x, int y);
    void zoomOut(int x, int y);
    void zoomTo(Extent e);
    void zoomToItem(Landmark en);
    void zoomToItem(Landmark en, double scale);

    void setStartPos(int x, int y);
    void rectZoom(MouseEvent e);

    void repaintMap();
    UiState.MapVisibility isVisible(Extent extChunk);
    Extent getExtent();
    Component asComponent();
    TourenplanerApp getTpa();


    void dragGraphic(float x, float y, float dx, float dy);
    void resetRectZoom();

    double getScaleForLimit();

    void requestRepaint();

    /**
     * Collapses repaint requests from other threads into a single repaint on the event dispatch thread.
     */
    class RepaintAggregator implements Runnable {

        final Component component;

        final AtomicInteger todos = new AtomicInteger(0);

        public RepaintAggregator(Component component) {
            this.component = component;
        }

        /**
         * On the event dispatch thread it repaints at once and clears the counter, which turns
         * runs already queued into no-ops. On any other thread it counts the request and queues
         * itself.
         */
        public void requestRepaint() {
            if(SwingUtilities.isEventDispatchThread()) {
                todos.getAndSet(0);
                component.repaint();
            } else {
                todos.incrementAndGet();
                SwingUtilities.invokeLater(this);
            }
        }

        @Override
        public void run() {

            // Only the first queued run after a burst sees a positive count: three background
            // requests queue three runs, the first reads 3 and repaints, and the other two read 0
            // and return.
            if(todos.getAndSet(0) > 0) {
                component.repaint();
            }
        }
    }
}
