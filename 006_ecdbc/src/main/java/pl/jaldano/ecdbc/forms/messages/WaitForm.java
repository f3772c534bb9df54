package pl.jaldano.ecdbc.forms.messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Glass pane shown while a window is busy: a wait sign over a light tint; it swallows mouse and key
 * events so nothing beneath can be used.
 */
@SuppressWarnings("serial")
public class WaitForm extends JPanel {

    public WaitForm() {
        setLayout(new GridBagLayout());
        add(new JLabel(new ImageIcon(getClass().getResource("/pl/jaldano/ecdbc/images/wait30trans.gif"))));
        addMouseListener(new MouseAdapter() { });
        addMouseMotionListener(new MouseMotionAdapter() { });
        addKeyListener(new KeyAdapter() { });
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setOpaque(false);
    }

    @Override
    public void paintComponent(Graphics gc) {
        Rectangle clip = gc.getClipBounds();
        gc.setColor(new Color(255, 255, 255, 100));
        gc.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
}
