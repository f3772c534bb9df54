/*
 * Stand-in for the GIF colour quantizer nl.loremipsum.gif.filters.NeuQuantQuantizerOP (no
 * artifact is served). Written from its callers in 003_tourenplaner: filter(src, dst) reduces
 * the image to at most 256 colours before GIF encoding. It uses a median-cut palette and maps
 * every pixel to its nearest palette colour; fully transparent pixels stay transparent.
 */
package nl.loremipsum.gif.filters;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NeuQuantQuantizerOP implements BufferedImageOp {

	private static final int MAX_COLORS = 256;

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] argb = src.getRGB(0, 0, w, h, null, 0, w);
		int[] palette = buildPalette(argb);
		int[] out = new int[argb.length];
		java.util.HashMap<Integer, Integer> cache = new java.util.HashMap<>();
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			if ((p >>> 24) == 0) {
				out[i] = 0;
				continue;
			}
			Integer q = cache.get(p);
			if (q == null) {
				q = nearest(palette, p) | 0xff000000;
				cache.put(p, q);
			}
			out[i] = q;
		}
		if (dst == null)
			dst = createCompatibleDestImage(src, null);
		dst.setRGB(0, 0, w, h, out, 0, w);
		return dst;
	}

	/** median cut over the opaque pixels */
	static int[] buildPalette(int[] argb) {
		List<int[]> boxes = new ArrayList<>();
		int n = 0;
		int[] opaque = new int[argb.length];
		for (int p : argb) {
			if ((p >>> 24) != 0)
				opaque[n++] = p & 0xffffff;
		}
		if (n == 0)
			return new int[] { 0 };
		boxes.add(java.util.Arrays.copyOf(opaque, n));
		while (boxes.size() < MAX_COLORS - 1) {
			int best = -1, bestRange = 0, bestChannel = 0;
			for (int b = 0; b < boxes.size(); b++) {
				int[] box = boxes.get(b);
				if (box.length < 2)
					continue;
				for (int c = 0; c < 3; c++) {
					int min = 255, max = 0;
					for (int p : box) {
						int v = (p >> (16 - 8 * c)) & 0xff;
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
					if (max - min > bestRange) {
						bestRange = max - min;
						best = b;
						bestChannel = c;
					}
				}
			}
			if (best < 0)
				break;
			int[] box = boxes.remove(best);
			final int shift = 16 - 8 * bestChannel;
			Integer[] sorted = java.util.Arrays.stream(box).boxed().sorted(Comparator.comparingInt(p -> (p >> shift) & 0xff)).toArray(Integer[]::new);
			int half = sorted.length / 2;
			int[] a = new int[half], b2 = new int[sorted.length - half];
			for (int i = 0; i < sorted.length; i++) {
				if (i < half)
					a[i] = sorted[i];
				else
					b2[i - half] = sorted[i];
			}
			boxes.add(a);
			boxes.add(b2);
		}
		int[] palette = new int[boxes.size()];
		for (int b = 0; b < boxes.size(); b++) {
			long r = 0, g = 0, bl = 0;
			int[] box = boxes.get(b);
			for (int p : box) {
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				bl += p & 0xff;
			}
			int len = Math.max(1, box.length);
			palette[b] = (int) (r / len) << 16 | (int) (g / len) << 8 | (int) (bl / len);
		}
		return palette;
	}

	private static int nearest(int[] palette, int p) {
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		int best = 0;
		long bestDist = Long.MAX_VALUE;
		for (int c : palette) {
			int dr = r - ((c >> 16) & 0xff), dg = g - ((c >> 8) & 0xff), db = b - (c & 0xff);
			long d = (long) dr * dr + (long) dg * dg + (long) db * db;
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		return best;
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		return src.getRaster().getBounds();
	}

	/**
	 * destCM is ignored and the result is always TYPE_INT_ARGB, whereas the BufferedImageOp
	 * contract uses destCM when it is given and the source's ColorModel when it is null.
	 */
	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * dstPt is ignored and a fresh copy of srcPt is returned, whereas under the BufferedImageOp
	 * contract a non-null dstPt receives and returns the result.
	 */
	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return (Point2D) srcPt.clone();
	}

	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}
}
