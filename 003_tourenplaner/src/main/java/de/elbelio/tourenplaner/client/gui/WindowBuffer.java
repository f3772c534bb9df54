/*
 * Keeps an offscreen image the size of a map panel so a layer can be drawn once and copied onto
 * the panel. getPaintTo returns a cleared Graphics2D to draw into. It returns null instead when
 * reuse was requested and the panel extent equals the one recorded at the last prepare; the caller
 * then keeps the existing image. paintTo copies the image onto the parent, and each getPaintTo
 * call clears the reuse flag, so reuseOnNextPaint affects only one paint.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import org.mapsforge.map.awt.graphics.AwtBitmap;

public class WindowBuffer
{
    BufferedImage buf = null;
    private final int imageType;
    private final Color backgroundPaint;
    Graphics2D g2d;
    protected boolean reuse;
    Extent reuseExtent = new Extent();

    /**
     * Opaque variant that also exposes the buffer as a mapsforge AwtBitmap, rewrapped only when
     * getPaintTo has replaced the image.
     */
    public static class MFWindowBuffer extends WindowBuffer
    {
        AwtBitmap mfWrappedBuf;

        MFWindowBuffer()
        {
            super(false);
        }

        @Override
        Graphics2D getPaintTo(final GMMapPanel panel, final int width, final int height, final Graphics2D parentG2D)
        {
            final BufferedImage before = buf;
            final Graphics2D paintTo = super.getPaintTo(panel, width, height, parentG2D);
            if (buf != before)
            {
                mfWrappedBuf = new AwtBitmap(buf);
            }

            return paintTo;
        }

        public AwtBitmap getMapsforgeBuf()
        {
            return mfWrappedBuf;
        }

        public void setDirty()
        {
            reuse = false;
        }
    }

    WindowBuffer(final boolean withAlpha)
    {
        // With alpha the background is fully transparent white; without alpha it is opaque white.
        this.imageType = withAlpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
        this.backgroundPaint = withAlpha ? new Color(255, 255, 255, 0) : Color.WHITE;
    }

    public void dirty()
    {
        reuse = false;
    }

    public void reuseOnNextPaint()
    {
        reuse = true;
    }

    Graphics2D getPaintTo(final GMMapPanel panel, final int width, final int height, final Graphics2D parentG2D)
    {
        final Extent currentMapExtent = panel.getExtent();
        // A missing buffer or a size change allocates a new image and skips the reuse test, since
        // nothing drawn survives.
        if (buf == null || buf.getWidth() != width || buf.getHeight() != height)
        {
            if (buf != null)
            {
                // The old graphics context is released before its image is replaced.
                g2d.dispose();
            }

            buf = new BufferedImage(width, height, imageType);
            g2d = buf.createGraphics();

            if (imageType == BufferedImage.TYPE_3BYTE_BGR || imageType == BufferedImage.TYPE_4BYTE_ABGR)
            {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }
        else
        {
            if (reuse && Extent.areIdentical(reuseExtent, currentMapExtent))
            {
                reuse = false;
                return null;
            }
        }
        // Records the extent this content is drawn for, which the next reuse check compares
        // against.
        reuseExtent.copy(currentMapExtent);

        g2d.setBackground(backgroundPaint);
        g2d.clearRect(0, 0, buf.getWidth(), buf.getHeight());
        g2d.setPaint(backgroundPaint);
        g2d.fillRect(0, 0, buf.getWidth(), buf.getHeight());

        reuse = false;
        return g2d;
    }

    public void paintTo(final Graphics2D parent, final BufferedImageOp op)
    {
        parent.drawImage(buf, op, 0, 0);
    }
}
