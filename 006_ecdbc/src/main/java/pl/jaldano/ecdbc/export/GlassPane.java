package pl.jaldano.ecdbc.export;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** Glass pane used to block GUI. Just
 * blocks all mouse/key events.
 *
 */
public class GlassPane extends JPanel {
   JFrame frame;

   @Override
   public void paint(Graphics gc) {
      Rectangle clip = gc.getClipBounds();
      // Alpha 100 of 255 leaves the frame visible under a translucent tint while it is blocked.
      gc.setColor(new Color(100, 255, 255, 100));
      gc.fillRect(clip.x, clip.y, clip.width, clip.height);
   }

   public GlassPane(JFrame f) {
      frame = f;
      // Empty listeners still make this pane consume mouse and key events, so they never reach the
      // components beneath.
      this.addMouseListener(new MouseAdapter() { });
      this.addMouseMotionListener(new MouseMotionAdapter() { });
      this.addKeyListener(new KeyAdapter() { });
      this.setOpaque(false);
   }

   Component prevGlassPane;

   /** Installs itself as glass pane and starts blocking GUI. */
   public void start() {
      // The previous pane is kept so stop can put it back; calling start twice would overwrite it
      // with this pane itself.
      prevGlassPane = frame.getGlassPane();
      frame.setGlassPane(this);
      setVisible(true);
   }

   /** Stops blocking GUI and de-installs itself from the frame. */
   public void stop() {
      setVisible(false);
      frame.setGlassPane(prevGlassPane);
   }
}
