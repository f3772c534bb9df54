package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Calendar;

public class TourRoutePanel extends TourenplanerMapPanel implements Printable
{
    private static final long serialVersionUID = -1L;

    private Tour tour;

    private final TourenplanerApp tpa;

    /**
     * Read on each printMap call: showmap enables landscape plus classic map, showrelief enables
     * the relief layer.
     */
    private boolean showmap = true;

    private boolean showrelief = true;

    /**
     * Shared across paints; printMap overwrites its scale, offsets and extents before any layer
     * reads them.
     */
    final DrawSettings drawsettings = new DrawSettings();

    public final Font copyrightFont = new Font("SansSerif", Font.BOLD, 9);

    public TourRoutePanel(TourenplanerApp tpa, final Tour tour)
    {
        this.tpa = tpa;
        this.tour = tour;
    }

    /**
     * @param tour
     *            The tour to set.
     */
    public void setTour(final Tour tour)
    {
        this.tour = tour;
    }

    /**
     * @param showmap
     *            The showmap to set.
     */
    public void setShowmap(final boolean showmap)
    {
        this.showmap = showmap;
    }

    /**
     * @param showrelief
     *            The showrelief to set.
     */
    public void setShowrelief(final boolean showrelief)
    {
        this.showrelief = showrelief;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(512, 300);
    }

    @Override
    public int print(final Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException
    {
        // The whole map fits on one page, so only index 0 exists.
        if (pageIndex >= 1)
        {
            return Printable.NO_SUCH_PAGE;
        }
        final Rectangle clipbounds = g.getClipBounds();
        // A clip narrower than 10 pixels reports the page as existing but draws nothing.
        if (clipbounds.getWidth() < 10.0)
        {
            return Printable.PAGE_EXISTS;
        }

        // The tiny addition stops a bound such as 499.99999 from truncating to 499; it becomes
        // 500.
        final int width = (int) (clipbounds.getWidth() + 0.0001);
        final int height = (int) (clipbounds.getHeight() + 0.0001);

        // Moves the origin to the clip corner so printMap can draw from (0,0), then undoes the
        // shift for the caller.
        g.translate(clipbounds.x, clipbounds.y);
        printMap(g, false, width, height);
        g.translate(-clipbounds.x, -clipbounds.y);

        return Printable.PAGE_EXISTS;
    }

    public BufferedImage getImage(final int width, final int height)
    {

        // A new TYPE_INT_RGB image starts black, so it is painted white first; the white
        // background also makes printMap's clearRect clear to white.
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = img.createGraphics();
        final Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);

        printMap(g2, true, width, height);

        g2.dispose();

        return img;
    }

    @Override
    public void paintComponent(final Graphics g)
    {

        printMap(g, true, getWidth(), getHeight());
    }

    private void printMap(final Graphics g, final boolean bscreen, final int width, final int height)
    {
        final Graphics2D g2 = (Graphics2D) g;

        final Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (bscreen)
        {
            // Only screen and image output are cleared; printing draws onto the page as given.
            g2.clearRect(0, 0, width, height);
        }

        // A tour without days, or an extent lacking a corner, leaves the area blank apart from the
        // clearing.
        if (tour.getDays().size() == 0)
            return;

        final Extent extent = tour.getExtent();

        // ll and ur are the fields calcTransformation reads, so they must be set before it runs.
        ll = extent.getLl();
        ur = extent.getUr();

        if (ll == null || ur == null)
            return;

        calcTransformation(width, height);

        drawsettings.scale = scale;
        drawsettings.offsetx = offsetx;
        drawsettings.offsety = offsety;
        // gradperpixel is the user-unit size of one pixel, the inverse of scale: with scale 200 it
        // is 0.005.
        drawsettings.gradperpixel = 1.0 / scale;

        // für screenToUser
        drawsettings.screenwidth = width;
        drawsettings.screenheight = height;
        drawsettings.screenextent.getLl().x = 0.0;
        drawsettings.screenextent.getLl().y = 0.0;
        drawsettings.screenextent.getUr().x = width;
        drawsettings.screenextent.getUr().y = height;

        // Converting the full pixel rectangle gives the visible user area; its lower-left y is
        // passed to get1mAccuracy.
        drawsettings.userextent = drawsettings.screenToUser(drawsettings.screenextent);
        drawsettings.accuracy = CoordinateUtils.get1mAccuracy(drawsettings.userextent.getLl().getY());

        if (showrelief)
        {
            // Relief receives the fitted, aspect-widened extent stored by calcTransformation, not
            // the raw tour extent.
            Relief.getInstance().draw(this, g2, getExtent());
        }

        if (showmap)
        {
            paintLandscape(g2, drawsettings);

            // note: no getPaintTo call, no cache fillup!
            drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
            drawsettings.textLabelCount = 0;

            // Runs after the label state is reset just above, so labels recorded in a previous
            // paint do not carry over.
            MapList.getInstance().drawClassicMap(g2, drawsettings);
        }
        for (final Day day : tour.getDays())
        {
            // Days are drawn after relief and landscape, so routes lie on top.
            day.draw(g2, drawsettings, false, null, 0, 0L, 0L, true);
        }

        final Color oldcolor = g.getColor();
        final Font oldfont = g.getFont();

        g2.setFont(copyrightFont);
        g2.setColor(Color.GRAY);
        final String copyRightText = String.format("%s %4d", TPStrings.get("COMMON_COPYRIGHT_MAP"),
                Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        final double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(copyRightText);
        // Right-aligns with a 10-pixel margin: width 512 and text 120 pixels wide start at x 382,
        // baseline 10 pixels above the bottom.
        g2.drawString(copyRightText, (float) (width - textwidth - 10.0), height - 10);

        g2.setFont(oldfont);
        g2.setColor(oldcolor);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);

    }

    @Override
    public double getBorderFac()
    {
        // calcTransformation widens the extent by this fraction on each side: a tour 2 units wide
        // gets 0.2 added left and right, 2.4 in all.
        return 0.1f;
    }

}
