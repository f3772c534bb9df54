/*
 * Progress values are clamped and scaled onto a bar of 1000 steps. The bar is set directly on the
 * event thread and through a posted update from any other thread, and Cancel is the window's only
 * control.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.gui.DialogParts;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.util.Progress;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modal progress display of a job running on another thread; progress (0..1) may be reported
 * from any thread. Cancel cancels the job's cancellable and closes the dialog. The job hides the
 * dialog when it is done.
 */
public class ProgressDialog extends JDialog implements Progress {
    private static final long serialVersionUID = -1L;

    private final JProgressBar progressBar = new JProgressBar(0, 1000);

    public ProgressDialog(String title, String message, Progress.Cancellable cancellable) {
        super(TourenplanerApp.getMainWnd(), title, true);
        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(message), BorderLayout.NORTH);
        progressBar.setStringPainted(true);
        center.add(progressBar, BorderLayout.CENTER);

        JButton btnCancel = DialogParts.button("BUTTON_CANCEL", e -> {
            if (cancellable != null)
                cancellable.cancel();
            // The window is hidden, not disposed. With a null cancellable, Cancel only hides it.
            setVisible(false);
        });

        DialogParts.layout(this, center, btnCancel);
        // The close box does nothing, so only Cancel or the job can hide the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(400, 140);
        setLocationRelativeTo(TourenplanerApp.getMainWnd());
    }

    @Override
    public void progress(double progress) {
        // Clamped, then scaled: 0.4567 gives 457, 1.3 gives 1000 and -0.2 gives 0.
        final int value = (int) Math.round(Math.max(0, Math.min(1, progress)) * 1000);
        // On the event thread the bar is set at once; from other threads the update is posted to
        // the event thread.
        if (SwingUtilities.isEventDispatchThread())
            progressBar.setValue(value);
        else
            SwingUtilities.invokeLater(() -> progressBar.setValue(value));
    }

    /**
     * Package-private read of the bar value, in steps from 0 to 1000.
     */
    int getValue() {
        return progressBar.getValue();
    }
}
