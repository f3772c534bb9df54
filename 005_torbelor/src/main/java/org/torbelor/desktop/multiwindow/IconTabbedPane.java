/*
 * Extends a Swing tabbed pane so that each tab gets a custom header with a coloured title, an
 * optional hover information popup and a painted close button. Each tab is also mirrored by a
 * proxy frame registered through WindowsExtensions. The proxies list is kept parallel to the tab
 * indices: addTab appends a proxy, removeTabAt removes the one at the same index, and every
 * hwnd-based method maps a native handle back to a tab index by a linear search of that list.
 * Thumbnail and live-preview requests paint the tab's component into an ARGB image, overlay the
 * user's picture, clear glass-coloured pixels and pass the raw int pixels to WindowsExtensions.
 * Selecting a tab, by title click or by handle, looks up the SalesPoint at the same index in the
 * Shop's list, so tab order must match that list.
 */
package org.torbelor.desktop.multiwindow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.VolatileImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

import org.torbelor.core.ResourceManager;
import org.torbelor.core.SaleProcess;
import org.torbelor.core.SalesPoint;
import org.torbelor.core.Shop;
import org.torbelor.core.users.User;
import org.torbelor.desktop.ImagePanel;
import org.torbelor.desktop.interop.WindowsExtensions;

/**
 * <br>
 * This class represents one of the main components of MultiWindows
 * 
 *
 *         Enhanced tabbed pane with the possibility to set icon on each tab. <br>
 *         By default closing individual tabs is allowed, but if it's unwanted
 *         just use {@link #setAllowClose}
 */
public class IconTabbedPane extends JTabbedPane
{
    /**
     * Read by the close button's listener, by the button's rollover painting and by remove(long);
     * when false, close requests are ignored and no rollover highlight is drawn.
     */
    private boolean m_fAllowClose = true;
    /**
     * Index of the tab whose close was last requested, written by the close button listener and
     * remove(long) and read back through getIconClicked.
     */
    private int tabNumber;
    /**
     * Frame used to position the hover popup; popups only appear when it is a MultiWindow, since
     * that type supplies the popup layer.
     */
    private JFrame frame;
    /**
     * Static switch read once per header in its constructor; when false, title labels get no mouse
     * listener, so there is neither a hover popup nor click-to-select on the title.
     */
    public static boolean TAB_SHOW_ADVANCED_INFORMATION = true;
    /**
     * Static switch for the popup preview: true scales the snapshot with SCALE_SMOOTH through
     * getScaledInstance, false stretches it with a plain drawImage.
     */
    public static boolean TAB_PREVIEW_RENDER_SMOOTH = true;
    
    /**
     * One proxy per tab, at the same index as its tab; every handle lookup searches this list, and
     * getProxy reads it by index.
     */
    private ArrayList<WindowsExtensions.JProxyFrame> proxies = new ArrayList<WindowsExtensions.JProxyFrame>();
    
    /** icon that is used for close buttons */
    protected static ImageIcon CLOSE_ICON = new ImageIcon(ResourceManager.getInstance().getResource("gif","icon.icon_closetab_16x16"));
    
    /**
     * Creates a blank JTabbedPane that always has a layout policy of WRAP_TAB_LAYOUT
     */
    public IconTabbedPane(boolean fAllowClose, JFrame frame)
    {
        // Wrapping puts tabs on extra rows instead of making them scroll.
        super.setTabLayoutPolicy(WRAP_TAB_LAYOUT);
        m_fAllowClose = fAllowClose;
        this.frame = frame;
    }
    
    /**
     * Set the new default close icon
     * @param iNewIcon new close icon
     */
    public void setCloseIcon(ImageIcon iNewIcon)
    {
        // CLOSE_ICON is static, so the new icon applies to every IconTabbedPane, not only this
        // one.
        CLOSE_ICON = iNewIcon;
    }
    
    /**
     * Creates a blank JTabbedPane that always has a layout policy of WRAP_TAB_LAYOUT
     */
    public IconTabbedPane(JFrame frame)
    {
        // Closing tabs is allowed unless the two-argument constructor says otherwise.
        this(true, frame);
    }
    
    /**
     * overridden addTab method that puts in the close buttons
     *
     * @param title the title for the tab
     * @param component the component for the tab
     */
    public void addTab(String title, final Component component)
    {
        super.addTab(title, component);
        // The index the new tab received is needed so its default title rendering can be replaced
        // by the custom header.
        int i = super.indexOfComponent(component);
        if (i >= 0)
        {
            // updateTabColors is called again after setTabComponentAt because, inside the header's
            // constructor, the header is not yet attached, so indexOfTabComponent returns -1 and
            // colouring is skipped there.
            AdvancedTabComponent atc = new AdvancedTabComponent();
            super.setTabComponentAt(i, atc);
            atc.updateTabColors();
        }
        
        // SwingUtilities returns null here when the pane is not yet inside a window; the value is
        // passed on to WindowsExtensions as is.
        Window wnd = SwingUtilities.windowForComponent(this);
        
        // The proxy carries the tab title and is appended, so its position proxies.size()-1 equals
        // the new tab's index while the two lists stay aligned.
        WindowsExtensions.JProxyFrame pf = new WindowsExtensions.JProxyFrame(title);
        proxies.add(pf);
        WindowsExtensions.getInstance().addTab(pf, wnd, proxies.size()-1);
    }
    
    public void setTitleAt(int index, String title)
    {
        // The header label's getText always reads the tab title, so the setText below serves to
        // make the label revalidate and repaint with the new text.
        super.setTitleAt(index, title);
        
        // Tabs whose header was not set by addTab have no custom component, and then only the
        // plain title is updated.
        Object atc = super.getTabComponentAt(index);
        if (atc == null)
            return;
        
        if (atc instanceof AdvancedTabComponent)
        {
            ((AdvancedTabComponent) atc).title.setText(title);
            ((AdvancedTabComponent) atc).updateTabColors();
        }
    }
    
    /**
     * Override the default method to also remove the proxy frame
     * belonging to the tab.
     *
     * @param i index of the tab to remove
     */
    public void removeTabAt(int i)
    {
        // The tab and the proxy at the same index are removed together so that later indices in
        // both lists still match; proxies.get throws IndexOutOfBoundsException when no proxy
        // exists at i.
        super.removeTabAt(i);
        
        WindowsExtensions.JProxyFrame pf = proxies.get(i);
        // The proxy is unregistered from WindowsExtensions before it leaves the list.
        WindowsExtensions.getInstance().removeTab(pf);
        
        proxies.remove(i);
    }
    
    /**
     * Remove the tab with this ID
     * @param hwnd the HWND id of the TabbedFrame window
     */
    public void remove(long hwnd)
    {
        // Maps the native handle to a tab index by comparing it with each proxy's handle; index
        // stays -1 when nothing matches, and the first match wins.
        int index = -1;
        for (int i=0;i < proxies.size(); i++)
        {
            if (WindowsExtensions.getHandle(proxies.get(i)) == hwnd)
            {
                index = i;
                break;
            }
        }
        
        if (index < 0)
            return;
        
        // When closing is disallowed the request is ignored, just as with the close button.
        if (!m_fAllowClose)
            return;
        
        // Records the index in tabNumber, the same way the close button's listener does; the tab
        // itself is not removed here.
        tabNumber = index;
        getIconClicked(); // WARNINIG: inherit the old behaviour
    }
    
    /**
     * Builds a taskbar thumbnail of size w by h for the tab owning this handle: paints the
     * component at full size, overlays the user picture, scales the whole image to w by h, clears
     * glass-coloured pixels and hands over the pixel array.
     */
    public void setIconicThumb(long hwnd, int w, int h)
    {
        int index = -1;
        for (int i=0;i < proxies.size(); i++)
        {
            if (WindowsExtensions.getHandle(proxies.get(i)) == hwnd)
            {
                index = i;
                break;
            }
        }
        
        if (index < 0)
            return;
        
        Component cmp = super.getComponentAt(index);
        
        // The cast throws ClassCastException when the tab holds anything other than a TabbedFrame.
        MultiWindow.TabbedFrame tf = (MultiWindow.TabbedFrame) cmp; // WARNING: typecast
        User user = tf.getSalesPoint().getUser();
        
        // The image matches the component's current size; BufferedImage throws
        // IllegalArgumentException when width or height is 0, as for a tab that was never laid
        // out.
        BufferedImage bi = new BufferedImage(cmp.getWidth(), cmp.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g=bi.createGraphics();
        cmp.paint(g);
        
        if (user != null)
        {
            BufferedImage img = user.getUserImage();
            
            // The picture is fitted to a quarter of the component along its longer side, keeping
            // its aspect ratio: for an 800x600 component and a 200x100 picture, dw=200 and
            // dh=200/200*100=100; for a 100x200 picture, dh=150 and dw=150/200*100=75.
            int dw, dh;
            if (img.getWidth() > img.getHeight())
            {
                dw = cmp.getWidth() / 4;
                dh = (int)((float)dw / img.getWidth() * img.getHeight());
            }
            else
            {
                dh = cmp.getHeight() / 4;
                dw = (int)((float)dh / img.getHeight() * img.getWidth());
            }
            
            // The picture starts a tenth of the way in from the top left: for 800x600 with dw=200
            // and dh=100 it covers (80,60) to (280,160).
            g.drawImage(img,
                    cmp.getWidth() / 10, cmp.getHeight() / 10, cmp.getWidth() / 10 + dw, cmp.getHeight() / 10 + dh,
                    0, 0, img.getWidth(), img.getHeight(), null);
        }
        
        g.dispose();
        
        // The second image has the requested thumbnail size, and the full rendering is stretched
        // into it without keeping its aspect ratio.
        BufferedImage  bif = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        g=bif.createGraphics();
        
        g.drawImage(bi, 0, 0, w, h, 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
        
        // Only pixels exactly equal to the glass colour are cleared, and this runs on the already
        // scaled image.
        this.makeGlassTransparent(bif); // WARNING: not smooth
        
        // BufferedImage.getData returns a Raster copy; with TYPE_INT_ARGB its buffer holds one
        // ARGB int per pixel in row order, w*h entries.
        int[] data = ((DataBufferInt) bif.getData().getDataBuffer()).getData();
        WindowsExtensions.getInstance().setIconicThumb(hwnd, data, w, h);
    }
    
    /**
     * WARNING: only for internal use!<br />
     * @param index tab index
     * @return the real proxy frame
     */
    public WindowsExtensions.JProxyFrame getProxy(int index)
    {
        // Returns null for an index at or past the end; a negative index makes get throw.
        if (index >= proxies.size())
            return null;
        
        return proxies.get(index);
    }
    
    /**
     * Compares every pixel's ARGB value with the glass colour's getRGB value and replaces exact
     * matches with 0, which is fully transparent; does nothing when WindowsExtensions reports
     * glass as unavailable. Each pixel is read and written one at a time, so the cost grows with
     * width times height.
     */
    protected void makeGlassTransparent(BufferedImage bi)
    {
        if (!WindowsExtensions.getInstance().isGlassAvailable())
            return;
        
        int glass = WindowsExtensions.getInstance().glassColor.getRGB();
        
        for (int x=0; x < bi.getWidth(); x++)
        for (int y=0; y < bi.getHeight(); y++)
        {
            if (bi.getRGB(x, y) == glass)
                bi.setRGB(x, y, 0); // alpha=0
        }
    }
    
    /**
     * Request the iconic Live Preview
     * @param hwnd the HWND id of the TabbedFrame window
     */
    public void setIconicPreview(long hwnd)
    {
        // Same handle-to-index search as in remove(long).
        int index = -1;
        for (int i=0;i < proxies.size(); i++)
        {
            if (WindowsExtensions.getHandle(proxies.get(i)) == hwnd)
            {
                index = i;
                break;
            }
        }
        
        if (index < 0)
            return;
        
        Component cmp = super.getComponentAt(index);
        
        MultiWindow.TabbedFrame tf = (MultiWindow.TabbedFrame) cmp; // WARNING: typecast
        User user = tf.getSalesPoint().getUser();
        
        // Unlike the thumbnail, the live preview is sent at the component's own size, without
        // rescaling.
        BufferedImage bi = new BufferedImage(cmp.getWidth(), cmp.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g=bi.createGraphics();
        cmp.paint(g);
        
        if (user != null)
        {
            BufferedImage img = user.getUserImage();
            int dw, dh;
            if (img.getWidth() > img.getHeight())
            {
                dw = cmp.getWidth() / 4;
                dh = (int)((float)dw / img.getWidth() * img.getHeight());
            }
            else
            {
                dh = cmp.getHeight() / 4;
                dw = (int)((float)dh / img.getHeight() * img.getWidth());
            }
            
            g.drawImage(img,
                    cmp.getWidth() / 10, cmp.getHeight() / 10, cmp.getWidth() / 10 + dw, cmp.getHeight() / 10 + dh,
                    0, 0, img.getWidth(), img.getHeight(), null);
        }
        
        g.dispose();
        
        this.makeGlassTransparent(bi); // WARNING: not smooth
        
        int[] data = ((DataBufferInt) bi.getData().getDataBuffer()).getData();
        
        // The component's top left in root pane coordinates gives WindowsExtensions the offset at
        // which to show the preview inside the window; the cast requires the containing window to
        // be a JFrame.
        Point offset = SwingUtilities.convertPoint(getComponentAt(index), 0, 0,
                ((JFrame) SwingUtilities.windowForComponent(this)).getRootPane());
        WindowsExtensions.getInstance().setIconicPreview(hwnd, data, bi.getWidth(), bi.getHeight(), offset.x, offset.y);
    }
    
    /**
     * Request change of selection between tabs
     * @param hwnd the HWND id of the TabbedFrame window
     */
    public void setSelectedIndex(long hwnd)
    {
        // An overload taking a native handle, separate from JTabbedPane's setSelectedIndex(int).
        int index = -1;
        for (int i=0;i < proxies.size(); i++)
        {
            if (WindowsExtensions.getHandle(proxies.get(i)) == hwnd)
            {
                index = i;
                break;
            }
        }
        
        if (index < 0)
            return;
        // Switching is done through Shop.setCurrentSalesPoint rather than by selecting the tab
        // directly, using the tab index as an index into the Shop's sales point list.
        if (super.getSelectedIndex() != index)
        {
            SalesPoint sp = Shop.getInstance().getSalesPoints().get(index);
            Shop.getInstance().setCurrentSalesPoint(sp);
        }

        // all rigth... focus also the main Windows to allow input
        Window w = SwingUtilities.getWindowAncestor(this);
        // The main window is focused even when the tab was already selected, so keyboard input
        // reaches it after activation from the taskbar.
        if (!w.hasFocus())
            w.requestFocus();
    }
    
    /**
     * @return the index of the tab whose close button was clicked
     */
    public int getIconClicked()
    {
        // Returns the last recorded close index, which is 0 before any close request.
        return tabNumber;
    }
    
    /**
     * Set the behaviour of the close icons
     *
     * @param aval whether or not closing tabs is allowed.
     */
    public void setAllowClose(boolean aval)
    {
        // Also changes the close button's rollover painting, which checks the same flag.
        m_fAllowClose = aval;
    }
    
    /**
     * Whether or not closing tabs is allowed.
     */
    public boolean getAllowClose()
    {
        // Reflects the constructor argument or the last setAllowClose call.
        return m_fAllowClose;
    }
    
    /**
     * Panel on which the close button is mounted. Consists of a JButton only, along with a
     * JLabel for representing the tab name.
     */
    protected class AdvancedTabComponent extends JPanel
    {
        /**
         * Label whose getText is overridden to return the tab's current title, so it never holds a
         * separate copy.
         */
        protected JLabel title = null;
        protected TabButton close = null;
        /**
         * Popup built once per header and refilled on each hover by updateInformation.
         */
        protected TabInformationPanel tabInformationPanel = null;
        
        /**
         * Constructor to add JLabel and the close button to the panel.
         */
        public AdvancedTabComponent()
        {
            // Non-opaque so that the tab's own background shows behind the title and button.
            setOpaque(false);
            
            setLayout(new GridBagLayout());
            
            tabInformationPanel = new TabInformationPanel();
            
            title = new JLabel()
            {
                // Returns null while the header is not yet attached, as during the constructor,
                // when no tab index exists.
                public String getText()
                {
                    int i = indexOfTabComponent(AdvancedTabComponent.this);
                    if (i < 0)
                    {
                        return null;
                    }
                    
                    return getTitleAt(i);
                }
            };
            
            // Hover and click handling is attached only when the static switch is on at
            // construction time.
            if (TAB_SHOW_ADVANCED_INFORMATION)
            {
                title.addMouseListener(new MouseAdapter()
                {
                    
                    // Clamps only the horizontal position so the popup stays inside the layered
                    // pane: with a pane 1000 wide and a popup 300 wide, p.x=800 becomes 700, and a
                    // negative x becomes 0.
                    private void positionPanel(Point p, Component cmp)
                    {
                        
                        if (p.x + cmp.getWidth() > frame.getLayeredPane().getWidth())
                        {
                            p.x = frame.getLayeredPane().getWidth() - cmp.getWidth();
                        }
                        if (p.x < 0)
                        {
                            p.x = 0;
                        }
                    }
                    
                    public void mouseEntered(MouseEvent e)
                    {
                        // Only a MultiWindow supplies the popup layer used below.
                        if (!(frame instanceof MultiWindow))
                        {
                            return;
                        }
                        
                        // The local variable holds the same frame as the field.
                        JFrame frame = IconTabbedPane.this.frame;
                        
                        // Updating first matters because updateInformation sets the popup's size,
                        // which positionPanel reads when clamping.
                        tabInformationPanel.updateInformation();
                        
                        // The popup is placed just below the header's bottom-left corner,
                        // converted into root pane coordinates.
                        Point p = SwingUtilities.convertPoint(AdvancedTabComponent.this, new Point(0,
                                AdvancedTabComponent.this.getHeight()), frame.getRootPane());
                        
                        positionPanel(p, tabInformationPanel);
                        
                        tabInformationPanel.setLocation(p);
                        ((MultiWindow)frame).getPopupLayer().add(tabInformationPanel);
                        
                        // The popup is validated and repainted after being added so that it shows
                        // its new content at once.
                        tabInformationPanel.validate();
                        tabInformationPanel.repaint();
                    }
                    
                    public void mouseExited(MouseEvent e)
                    {
                        // Without a MultiWindow no popup was ever added, so there is nothing to
                        // remove.
                        if (!(frame instanceof MultiWindow))
                            return;
                        
                        ((MultiWindow)frame).getPopupLayer().remove(tabInformationPanel);
                        // The whole frame is repainted so that the area the popup covered is
                        // redrawn.
                        frame.repaint();
                    }
                    
                    public void mouseClicked(MouseEvent e)
                    {
                        // A click selects the SalesPoint at this tab's index in the Shop's list,
                        // the same mapping setSelectedIndex(long) uses.
                        int index = IconTabbedPane.this.indexOfTabComponent(AdvancedTabComponent.this);
                        if (index < 0)
                            return;
                        
                        Component cmp = IconTabbedPane.this.getComponentAt(index);
                        if (cmp != null)
                        {
                            SalesPoint sp = Shop.getInstance().getSalesPoints().get(index);
                            Shop.getInstance().setCurrentSalesPoint(sp);
                        }
                    }
                });
            }
            
            // The close button is a 14 pixel square.
            close = new TabButton(14);
            close.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // When closing is disallowed the click does nothing.
                    if (!m_fAllowClose)
                    {
                        return;
                    }
                    
                    int i = IconTabbedPane.this.indexOfTabComponent(AdvancedTabComponent.this);
                    if (i < 0)
                    {
                        return;
                    }
                    
                    // Stores the clicked tab's index in tabNumber for getIconClicked.
                    tabNumber = i;
                    getIconClicked(); // WARNINIG: inherit the old behaviour
                }
            });
            
            // Two-column grid: the title sits in column 0, takes all extra width and is anchored
            // north with a 1 pixel top inset; the close button sits in column 1 at its fixed size,
            // anchored east with insets of 3 at the top and 4 at the left.
            GridBagConstraints ctr = new GridBagConstraints();
            
            ctr.gridx = 0;
            ctr.gridy = 0;
            ctr.weightx = 1;
            
            ctr.insets = new Insets(1, 0, 0, 0);
            
            ctr.anchor = GridBagConstraints.NORTH;
            ctr.fill = GridBagConstraints.HORIZONTAL;
            
            this.add(title, ctr);
            
            ctr.gridx++;
            
            ctr.weightx = 0;
            
            ctr.anchor = GridBagConstraints.EAST;
            ctr.fill = GridBagConstraints.NONE;
            
            ctr.insets = new Insets(3, 4, 0, 0);
            
            this.add(close, ctr);
            
            // At this point the header is not attached yet, so this call returns early; the real
            // colouring comes from addTab and setTitleAt.
            this.updateTabColors();
        }
        
        /**
         * color the tabs in a very special manner...
         */
        public void updateTabColors()
        {
            // Colours the title by sales point state: one colour when there is no sales point, one
            // when it has no current process (idle), and one while a process runs (working).
            int index = IconTabbedPane.this.indexOfTabComponent(this);
            if (index < 0)
            {
                return;
            }
            
            Component cmp = IconTabbedPane.this.getComponentAt(index);
            // Non-TabbedFrame tabs keep their default colours and close button.
            if (cmp == null || !(cmp instanceof MultiWindow.TabbedFrame))
            {
                return;
            }
            
            MultiWindow.TabbedFrame tf = (MultiWindow.TabbedFrame) cmp;
            SalesPoint sp = tf.getSalesPoint();
            
            if (sp == null)
            {
                // no SalesPoint || not initialized
                title.setForeground(new Color(0x80, 0x00, 0x00));
            }
            else if (sp.getCurrentProcess() == null)
            {
                title.setForeground(new Color(0x18, 0x51, 0x00)); // idle
            }
            else
            {
                title.setForeground(new Color(0xC6, 0x4F, 0x00)); // working
            }
            
            // The close button follows the sales point's hide flag, and it is left unchanged when
            // there is no sales point.
            if (sp != null)
            { // not null
                close.setVisible(!sp.getHideCloseIcon());
            }
        }
        
        /**
         * JPanel class to be used as a tooltip with detailed information on the given tab.
         */
        private class TabInformationPanel extends JPanel
        {
            /**
             * Snapshot of the tab's content, shown scaled at the bottom of the popup.
             */
            PreviewPanel preview = null;
            
            ImagePanel userImage = null;
            JLabel userName = null;
            JPanel userInfo = null;
            JLabel processInfo = null;
            public TabInformationPanel()
            {
                // The panel is non-opaque, and paintComponent draws a rounded frame in the insets
                // and fills the inside with the white background.
                setOpaque(false);
                setBackground(Color.white);
                setLayout(new GridBagLayout());
                // This border only reserves an 8 pixel margin and paints nothing; paintComponent
                // draws the frame in that margin.
                setBorder(new Border()
                {
                    
                    public Insets getBorderInsets(Component c)
                    {
                        return new Insets(8, 8, 8, 8);
                    }
                    
                    public boolean isBorderOpaque()
                    {
                        return false;
                    }
                    
                    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
                    {
                    }
                });
                
                preview = new PreviewPanel();
                userImage = new ImagePanel(4);
                userName = new JLabel();
                userInfo = new JPanel();
                processInfo = new JLabel();
                
                // Grid layout: the user picture is in column 0 spanning rows 0 and 1, the name is
                // at row 0 column 1, the extra user info is at row 1 column 1, then the process
                // line, the "preview" caption and the preview each take a full-width row.
                GridBagConstraints ctr = new GridBagConstraints();
                ctr.gridx = 0;
                ctr.gridy = 0;
                ctr.gridheight = 2;
                
                ctr.insets = new Insets(2, 2, 2, 2);
                add(userImage, ctr);
                
                ctr.gridx++;
                ctr.gridheight = 1;
                
                ctr.insets = new Insets(5, 6, 5, 2);
                ctr.weightx = 1;
                ctr.fill = GridBagConstraints.HORIZONTAL;
                add(userName, ctr);
                
                ctr.gridy++;
                ctr.fill = GridBagConstraints.BOTH;
                ctr.insets = new Insets(2, 2, 2, 2);
                add(userInfo, ctr);
                
                ctr.gridx = 0;
                ctr.gridy++;
                // gridwidth 2 carries over to the caption and preview rows that follow.
                ctr.gridwidth = 2;
                ctr.fill = GridBagConstraints.HORIZONTAL;
                ctr.insets = new Insets(0, 5, 2, 2);
                add(processInfo, ctr);
                
                ctr.gridy++;
                ctr.insets = new Insets(2, 2, 2, 2);
                JLabel prv = new JLabel("preview");
                prv.setHorizontalAlignment(SwingConstants.CENTER);
                prv.setFont(new Font(null, Font.PLAIN, 10));
                add(prv, ctr);
                
                ctr.gridy++;
                ctr.insets = new Insets(0, 0, 0, 0);
                add(preview, ctr);
                
                // The picture keeps a fixed 60x60 size whatever image it shows.
                userImage.setPreferredSize(new Dimension(60, 60));
                preview.setOpaque(false);
            }
            
            protected void paintComponent(Graphics g)
            {
                
                Color oldColor = g.getColor();
                
                Graphics2D g2d = (Graphics2D) g;
                // Antialiasing smooths the rounded corners.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // Translucent rounded rectangle (alpha 200, corner arcs 20) over the whole panel,
                // then the inner area is filled with the background colour, leaving an 8 pixel
                // coloured frame.
                g.setColor(new Color(0x58, 0x94, 0xC2, 200));
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
                
                Insets i = getInsets();
                g.setColor(getBackground());
                g.fillRect(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
                
                // Restores the caller's colour, since this Graphics is shared with later painting.
                g.setColor(oldColor);
            }
            
            /**
             * Refreshes the popup from the tab's sales point; when there is no tab index, no
             * TabbedFrame or no sales point, it returns without changes, so the previous content
             * and size stay.
             */
            public void updateInformation()
            {
                int index = IconTabbedPane.this.indexOfTabComponent(AdvancedTabComponent.this);
                if (index < 0)
                {
                    return;
                }
                
                Component cmp = IconTabbedPane.this.getComponentAt(index);
                if (cmp == null || !(cmp instanceof MultiWindow.TabbedFrame))
                {
                    return;
                }
                
                MultiWindow.TabbedFrame tf = (MultiWindow.TabbedFrame) cmp;
                SalesPoint sp = tf.getSalesPoint();
                
                if (sp == null)
                {
                    return;
                }
                
                User user = sp.getUser();
                if (user != null)
                {
                    userImage.setImage(user.getUserImage());
                    userName.setFont(new Font(null, Font.BOLD, 14));
                    userName.setForeground(Color.black);
                    userName.setText(user.getName());
                    
                    userInfo.setOpaque(false);
                    // Cleared before each render so that repeated hovers do not pile up
                    // components.
                    userInfo.removeAll();
                    user.renderAdditionalInfoArea(userInfo, false);
                }
                else
                {
                    Image defImg = null;
                    try
                    {
                        // On a MalformedURLException defImg stays null, and the picture panel
                        // receives null.
                        defImg = ResourceManager.getInstance().getCachedImageRessource(new URL(User.defaultUserImage));
                    }
                    catch (MalformedURLException e){}
                    
                    userImage.setImage(defImg);
                    userName.setText("No User");
                    userName.setFont(new Font(null, Font.BOLD | Font.ITALIC, 14));
                    userName.setForeground(Color.gray);
                    
                    userInfo.setOpaque(false);
                    userInfo.removeAll();
                }
                
                // The process line reads the running process name, or a grey placeholder when none
                // runs.
                SaleProcess process = sp.getCurrentProcess();
                if (process != null)
                {
                    processInfo.setText(new StringBuilder("running ").append(process.getName()).toString());
                    processInfo.setForeground(new Color(0x26, 0x7F, 0x00));
                }
                else
                {
                    processInfo.setText("no process running");
                    processInfo.setForeground(Color.gray);
                }
                
                // The snapshot is refreshed before sizing, because the preview's size is derived
                // from the snapshot.
                preview.getPreviewImage();
                // Invalidation is deferred to a later event-queue pass.
                SwingUtilities.invokeLater(new Runnable()
                {
                    
                    public void run()
                    {
                        TabInformationPanel.this.invalidate();
                    }
                });
                
                // The popup is placed with setLocation, so its size is set here explicitly from
                // its preferred size, which positionPanel then uses.
                setSize(this.getPreferredSize());
            }
            
            private class PreviewPanel extends JPanel
            {
                /**
                 * Snapshot of the tab content; null when no tab or component was found.
                 */
                VolatileImage vImage = null;
                public PreviewPanel()
                {
                    setBorder(BorderFactory.createEmptyBorder());
                }
                
                /**
                 * Flushes the previous snapshot to release its resources, then paints the tab's
                 * component into a new volatile image of the component's size.
                 */
                protected void getPreviewImage()
                {
                    if (vImage != null)
                    {
                        vImage.flush();
                    }
                    
                    int index = IconTabbedPane.this.indexOfTabComponent(AdvancedTabComponent.this);
                    if (index < 0)
                    {
                        vImage = null;
                        return;
                    }
                    
                    Component cmp = IconTabbedPane.this.getComponentAt(index);
                    if (cmp == null)
                    {
                        vImage = null;
                        return;
                    }
                    
                    // The image is created from the header, which is displayed while the mouse is
                    // over it.
                    VolatileImage vImg = AdvancedTabComponent.this.createVolatileImage(cmp.getWidth(), cmp.getHeight());
                    
                    Graphics2D g = vImg.createGraphics();
                    cmp.paint(g);
                    g.dispose();
                    
                    vImage = vImg;
                }
                
                protected void paintComponent(Graphics g)
                {
                    // White fill behind the snapshot.
                    g.setColor(Color.white);
                    g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
                    
                    if (vImage != null)
                    {
                        if (TAB_PREVIEW_RENDER_SMOOTH)
                        {
                            // Smooth mode scales the snapshot to the panel size through
                            // getScaledInstance on every paint.
                            g.drawImage(vImage.getScaledInstance(getWidth(), getHeight(), BufferedImage.SCALE_SMOOTH), 0, 0,
                                    null);
                        }
                        else
                        {
                            // Fast mode stretches the snapshot directly with drawImage.
                            g.drawImage(vImage, 0, 0, getWidth() - 1, getHeight() - 1, 0, 0, vImage.getWidth() - 1,
                                    vImage.getHeight() - 1, null);
                        }
                    }
                }
                
                /**
                 * The size is fixed at 30 percent of the snapshot, ignoring any size set by
                 * layout: an 800x600 snapshot gives 240x180, and no snapshot gives 0x0. getWidth,
                 * getHeight and getPreferredSize all route through here.
                 */
                public Dimension getSize()
                {
                    if (vImage == null)
                        return new Dimension(0, 0);
                    
                    float scale = 0.3f;
                    return new Dimension((int)(scale * vImage.getWidth()), (int)(scale * vImage.getHeight()));
                }
                
                public int getWidth()
                {
                    return getSize().width;
                }
                
                public int getHeight()
                {
                    return getSize().height;
                }
                
                public Dimension getPreferredSize()
                {
                    return getSize();
                }
            }
        }
        
        /**
         * Button to be used as VISTA-like Windows-Close-Buttons in tab-components AdvancedTabComponent.
         * Its size is given by the constructor argument.
         * 
         */
        private class TabButton extends JButton
        {
            /**
             * Square button whose side is the given size.
             */
            public TabButton(int size)
            {
                setPreferredSize(new Dimension(size, size));
                // BasicButtonUI replaces the look-and-feel delegate so that only the painting
                // below shapes the button.
                setUI(new BasicButtonUI()); // Make it the simplest button ui
                setContentAreaFilled(false); // No need to be that smart
                setFocusable(false);
                setBorder(BorderFactory.createEtchedBorder());
                
                setBorderPainted(false);
                setRolloverEnabled(true);
                
            }
            
            /**
             * Left empty so that a look-and-feel change does not replace the basic UI set in the
             * constructor.
             */
            public void updateUI()
            {
            }
            
            // Paint the cross
            protected void paintComponent(Graphics g)
            {
                // The superclass paints first; the content area is not filled, so only the cross
                // and the rollover box appear.
                super.paintComponent(g);
                // A copy of the Graphics keeps the translation, paint and stroke changes from
                // leaking to other components.
                Graphics2D g2d = (Graphics2D) g.create();
                // shift the image
                if (getModel().isPressed())
                {
                    // While pressed, the drawing shifts one pixel down and right.
                    g2d.translate(1, 1);
                }
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // The rollover highlight (gradient box, grey outline and a different cross colour)
                // appears only when closing is allowed; otherwise the cross stays black.
                if (getModel().isRollover() && m_fAllowClose)
                {
                    g2d.setPaint(new GradientPaint(0, 0, new Color(0xf8, 0xf8, 0xf8), 0, getHeight() - 1, new Color(
                            0xe0, 0xe0, 0xe3)));
                    g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
                    
                    g2d.setColor(new Color(0x96, 0x96, 0x96));
                    g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 2, 2);
                    
                    g2d.setColor(new Color(0x7F, 0x0, 0x0));
                }
                else
                {
                    g2d.setColor(Color.BLACK);
                }
                
                g2d.setStroke(new BasicStroke(2));
                // The cross is inset 3 pixels: on a 14 pixel button its lines run from (3,3) to
                // (10,10) and from (10,3) to (3,10).
                int delta = 3;
                g2d.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
                g2d.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
                // Disposes the copy made above, not the Graphics passed in.
                g2d.dispose();
            }
        }
    }
}
