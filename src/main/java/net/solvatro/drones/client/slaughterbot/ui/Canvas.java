/*
 * Rasterizes antialiased shapes, gradients, scaled images and stroke-font text into an ARGB int
 * array stored row by row (index y*w+x). Each shape method clamps its bounding box to the clip
 * rectangle and computes a per-pixel coverage, either from a distance to the shape's edge or from
 * sub-scanline spans. It then passes that coverage to blend, which scales the color's alpha by it
 * and by the global alpha field and composites over the existing pixel. glowRound uses add
 * instead, which brightens RGB and keeps the destination alpha. Clip and alpha persist across
 * calls until changed; text gets glyph polylines from StrokeFont and draws them as lines and dots.
 */
package net.solvatro.drones.client.slaughterbot.ui;

import java.util.Arrays;

/**
 * A software ARGB pixel buffer with clipping, sub-pixel antialiased polygons,
 * rounded-rect SDF shapes, soft glow, bilinear image blits and stroke text.
 */
public final class Canvas {

    public final int w, h;
    public final int[] px;
    /**
     * Kept inside [0,w] x [0,h] by clip and resetClip, so the shape loops that start from these
     * bounds never index outside px; clear and copyFrom ignore the clip.
     */
    private int cx0, cy0, cx1, cy1; // clip rect (x0,y0 inclusive, x1,y1 exclusive)
    /**
     * Scales the effective alpha in both blend and add; at 0 every blend is skipped because the
     * alpha falls under the 0.002 cutoff.
     */
    public float alpha = 1f;        // global opacity multiplied into every blend

    // text alignment
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public Canvas(int w, int h) {
        this.w = w; this.h = h;
        this.px = new int[w * h];
        // The clip starts as the whole canvas.
        resetClip();
    }

    // ---- clip + color helpers ----

    public void clip(int x0, int y0, int x1, int y1) {
        // Clamps to the canvas; an inverted rectangle (x1 <= x0) just makes every drawing loop
        // empty.
        cx0 = Math.max(0, x0); cy0 = Math.max(0, y0);
        cx1 = Math.min(w, x1); cy1 = Math.min(h, y1);
    }
    public void resetClip() { cx0 = 0; cy0 = 0; cx1 = w; cy1 = h; }

    public static int argb(int a, int r, int g, int b) {
        // Masking each channel to 8 bits stops an out-of-range value from spilling into its
        // neighbour; for example, r=256 becomes 0.
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /** Multiply a color's alpha channel by f (0..1) — used for fades/flashes. */
    public static int withAlpha(int c, float f) {
        int a = (c >>> 24 & 0xFF);
        // Alpha 200 with f=0.5 gives 100; an f above 1 can raise the alpha, but only up to 255.
        a = Math.max(0, Math.min(255, Math.round(a * f)));
        return (c & 0x00FFFFFF) | (a << 24);
    }

    /** Linear mix of two colors, t in 0..1 (includes alpha). */
    public static int mix(int a, int b, float t) {
        // Each channel is interpolated and rounded separately; halfway between 0 and 255 gives
        // round(127.5) = 128.
        t = Math.max(0f, Math.min(1f, t));
        int aa = a >>> 24, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return argb(Math.round(aa + (ba - aa) * t), Math.round(ar + (br - ar) * t),
                Math.round(ag + (bg - ag) * t), Math.round(ab + (bb - ab) * t));
    }

    /**
     * Source-over compositing: effective alpha a = colorAlpha/255 * cov * alpha. Near 0 the pixel
     * is untouched, near 1 it is overwritten opaque, otherwise RGB = src*a + dst*(1-a), truncated.
     * Opaque red at cov 0.5 over opaque black gives r=127 and output alpha 127.5+127.5 = 255.
     */
    private void blend(int i, int c, float cov) {
        float a = (c >>> 24 & 255) / 255f * cov * alpha;
        if (a <= 0.002f) return;
        if (a >= 0.998f) { px[i] = 0xFF000000 | (c & 0x00FFFFFF); return; }
        int d = px[i];
        float ia = 1 - a;
        int r = (int) ((c >> 16 & 255) * a + (d >> 16 & 255) * ia);
        int g = (int) ((c >> 8 & 255) * a + (d >> 8 & 255) * ia);
        int b = (int) ((c & 255) * a + (d & 255) * ia);
        int da = d >>> 24 & 255;
        int oa = Math.min(255, (int) (a * 255 + da * ia));
        px[i] = oa << 24 | r << 16 | g << 8 | b;
    }

    // ---- fills ----

    public void clear(int c) { Arrays.fill(px, c); }

    /**
     * Each pixel's coverage is the product of its horizontal and vertical overlap with the
     * rectangle, so fractional edges antialias; with x0=2.25, column 2 gets 0.75.
     */
    public void fillRect(float x0, float y0, float x1, float y1, int c) {
        int ix0 = Math.max(cx0, (int) Math.floor(x0)), ix1 = Math.min(cx1, (int) Math.ceil(x1));
        int iy0 = Math.max(cy0, (int) Math.floor(y0)), iy1 = Math.min(cy1, (int) Math.ceil(y1));
        for (int y = iy0; y < iy1; y++) {
            float cy = Math.min(1f, Math.min(y + 1 - y0, y1 - y));
            for (int x = ix0; x < ix1; x++) {
                float cx = Math.min(1f, Math.min(x + 1 - x0, x1 - x));
                blend(y * w + x, c, Math.max(0, Math.min(cx, 1)) * Math.max(0, Math.min(cy, 1)));
            }
        }
    }

    /** Vertical linear gradient from top color to bottom color. */
    public void gradient(float x0, float y0, float x1, float y1, int top, int bottom) {
        // One fillRect per row; t is measured from y0, and Math.max(1, ...) avoids dividing by a
        // height under one pixel. For y0=10 and y1=20, row 15 gets t=0.5.
        int iy0 = Math.max(cy0, (int) y0), iy1 = Math.min(cy1, (int) Math.ceil(y1));
        for (int y = iy0; y < iy1; y++) {
            float t = (y - y0) / Math.max(1, y1 - y0);
            fillRect(x0, y, x1, y + 1, mix(top, bottom, t));
        }
    }

    // ---- rounded rects (SDF) ----

    /** Signed distance to a rounded box, center-relative coords. */
    private static float sdRound(float px, float py, float cx, float cy, float hx, float hy, float r) {
        // q is how far the point lies past the box shrunk by r. Outside a corner the length of its
        // positive part is used, and inside the largest negative component; subtracting r rounds
        // the corners. Center (0,0), half-size 5, r=0 and point (7,0) give 2.
        float qx = Math.abs(px - cx) - (hx - r), qy = Math.abs(py - cy) - (hy - r);
        float ox = Math.max(qx, 0), oy = Math.max(qy, 0);
        return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - r;
    }

    public void fillRound(float x, float y, float ww, float hh, float r, int c) {
        float cx = x + ww / 2, cy = y + hh / 2, hx = ww / 2, hy = hh / 2;
        // Caps the radius at half the shorter side so the corner arcs never overlap; that maximum
        // gives a pill shape.
        r = Math.min(r, Math.min(hx, hy));
        // The extra pixel on each side holds the antialiased fringe.
        int ix0 = Math.max(cx0, (int) Math.floor(x - 1)), ix1 = Math.min(cx1, (int) Math.ceil(x + ww + 1));
        int iy0 = Math.max(cy0, (int) Math.floor(y - 1)), iy1 = Math.min(cy1, (int) Math.ceil(y + hh + 1));
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float d = sdRound(pxx + 0.5f, py + 0.5f, cx, cy, hx, hy, r);
                // Coverage 0.5 - d at the pixel center gives 0.5 on the edge, full coverage from
                // half a pixel inside, and none from half a pixel outside.
                float cov = 0.5f - d;
                if (cov > 0) blend(py * w + pxx, c, Math.min(1f, cov));
            }
    }

    /**
     * The absolute distance makes a band centered on the outline, with coverage hw + 0.5 - |d|.
     * For width 2, a pixel on the outline gets 1.5, clamped to 1, and one 1.5 px away gets 0.
     */
    public void strokeRound(float x, float y, float ww, float hh, float r, float width, int c) {
        float cx = x + ww / 2, cy = y + hh / 2, hx = ww / 2, hy = hh / 2, d0;
        r = Math.min(r, Math.min(hx, hy));
        // The band reaches only hw + 0.5 past the outline, so a pad of ceil(width)+2 always
        // contains it.
        int pad = (int) Math.ceil(width) + 2;
        int ix0 = Math.max(cx0, (int) Math.floor(x) - pad), ix1 = Math.min(cx1, (int) Math.ceil(x + ww) + pad);
        int iy0 = Math.max(cy0, (int) Math.floor(y) - pad), iy1 = Math.min(cy1, (int) Math.ceil(y + hh) + pad);
        float hw = width / 2;
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                d0 = Math.abs(sdRound(pxx + 0.5f, py + 0.5f, cx, cy, hx, hy, r));
                float cov = hw + 0.5f - d0;
                if (cov > 0) blend(py * w + pxx, c, Math.min(1f, cov));
            }
    }

    /** A soft glow just OUTSIDE a rounded rect, fading quadratically over
     *  `spread` px. Additive, so it brightens instead of washing. */
    public void glowRound(float x, float y, float ww, float hh, float r, float spread, int c) {
        // Only pixels strictly outside the shape and closer than spread are touched, with strength
        // (1 - d/spread)^2; with spread 10, a pixel at d=5 gets 0.25.
        float cx = x + ww / 2, cy = y + hh / 2, hx = ww / 2, hy = hh / 2;
        int pad = (int) Math.ceil(spread) + 1;
        int ix0 = Math.max(cx0, (int) (x) - pad), ix1 = Math.min(cx1, (int) (x + ww) + pad);
        int iy0 = Math.max(cy0, (int) (y) - pad), iy1 = Math.min(cy1, (int) (y + hh) + pad);
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float d = sdRound(pxx + 0.5f, py + 0.5f, cx, cy, hx, hy, Math.min(r, Math.min(hx, hy)));
                if (d <= 0 || d >= spread) continue;
                float t = 1f - d / spread;
                add(py * w + pxx, c, t * t);
            }
    }

    /**
     * Adds src channel * a to each destination channel, clamps at 255 and keeps the destination
     * alpha; dst r=200 plus src r=255 at a=0.5 gives 327, clamped to 255.
     */
    private void add(int i, int c, float s) {
        float a = (c >>> 24 & 255) / 255f * s * alpha;
        if (a <= 0.002f) return;
        int d = px[i];
        int r = Math.min(255, (d >> 16 & 255) + (int) ((c >> 16 & 255) * a));
        int g = Math.min(255, (d >> 8 & 255) + (int) ((c >> 8 & 255) * a));
        int b = Math.min(255, (d & 255) + (int) ((c & 255) * a));
        px[i] = (d & 0xFF000000) | r << 16 | g << 8 | b;
    }

    // ---- circles ----

    public void fillCircle(float cx, float cy, float r, int c) {
        // Coverage r + 0.5 - distance from the pixel center, so the rim pixel straddling the
        // radius gets 0.5.
        int ix0 = Math.max(cx0, (int) Math.floor(cx - r - 1)), ix1 = Math.min(cx1, (int) Math.ceil(cx + r + 1));
        int iy0 = Math.max(cy0, (int) Math.floor(cy - r - 1)), iy1 = Math.min(cy1, (int) Math.ceil(cy + r + 1));
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float dx = pxx + 0.5f - cx, dy = py + 0.5f - cy;
                float cov = r + 0.5f - (float) Math.sqrt(dx * dx + dy * dy);
                if (cov > 0) blend(py * w + pxx, c, Math.min(1f, cov));
            }
    }

    /**
     * A band of the given width centered on radius r, using the same half-pixel coverage ramp as
     * strokeRound.
     */
    public void ring(float cx, float cy, float r, float width, int c) {
        float hw = width / 2;
        int ix0 = Math.max(cx0, (int) Math.floor(cx - r - hw - 1)), ix1 = Math.min(cx1, (int) Math.ceil(cx + r + hw + 1));
        int iy0 = Math.max(cy0, (int) Math.floor(cy - r - hw - 1)), iy1 = Math.min(cy1, (int) Math.ceil(cy + r + hw + 1));
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float dx = pxx + 0.5f - cx, dy = py + 0.5f - cy;
                float cov = hw + 0.5f - Math.abs((float) Math.sqrt(dx * dx + dy * dy) - r);
                if (cov > 0) blend(py * w + pxx, c, Math.min(1f, cov));
            }
    }

    // ---- lines / polylines / polygons ----

    public void line(float x0, float y0, float x1, float y1, float width, int c) {
        // Draws a capsule: each pixel's distance to the segment, with the projection t clamped to
        // [0,1], so the ends come out rounded.
        float hw = width / 2;
        int ix0 = Math.max(cx0, (int) Math.floor(Math.min(x0, x1) - hw - 1)),
                ix1 = Math.min(cx1, (int) Math.ceil(Math.max(x0, x1) + hw + 1));
        int iy0 = Math.max(cy0, (int) Math.floor(Math.min(y0, y1) - hw - 1)),
                iy1 = Math.min(cy1, (int) Math.ceil(Math.max(y0, y1) + hw + 1));
        float dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
        for (int py = iy0; py < iy1; py++)
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float qx = pxx + 0.5f - x0, qy = py + 0.5f - y0;
                // A zero-length segment uses the distance to (x0,y0) and draws a dot.
                float t = len2 < 1e-6f ? 0 : Math.max(0, Math.min(1, (qx * dx + qy * dy) / len2));
                float ex = qx - dx * t, ey = qy - dy * t;
                float cov = hw + 0.5f - (float) Math.sqrt(ex * ex + ey * ey);
                if (cov > 0) blend(py * w + pxx, c, Math.min(1f, cov));
            }
    }

    public void polyline(float[] pts, float width, int c) {
        // Joins consecutive point pairs; a trailing odd coordinate is ignored and fewer than 4
        // values draw nothing. Neighbouring segments overlap at joints, so a translucent color
        // blends twice there.
        for (int i = 0; i + 3 < pts.length; i += 2) line(pts[i], pts[i + 1], pts[i + 2], pts[i + 3], width, c);
    }

    /** Scanline polygon fill, 4 vertical sub-samples for smooth edges. */
    public void fillPoly(float[] xs, float[] ys, int c) {
        // Bounds come from xs.length, so ys must be at least as long as xs.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
            minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
        }
        int iy0 = Math.max(cy0, (int) Math.floor(minY)), iy1 = Math.min(cy1, (int) Math.ceil(maxY));
        int ix0 = Math.max(cx0, (int) Math.floor(minX)), ix1 = Math.min(cx1, (int) Math.ceil(maxX));
        // An empty horizontal range returns early; an empty vertical range simply skips the row
        // loop.
        if (ix1 <= ix0) return;
        float[] cov = new float[ix1 - ix0];
        // Each edge crosses a sample line at most once, so xs.length slots are enough.
        float[] xsect = new float[xs.length];
        for (int py = iy0; py < iy1; py++) {
            Arrays.fill(cov, 0);
            for (int s = 0; s < 4; s++) {
                // Four sample lines sit at 1/8, 3/8, 5/8 and 7/8 of the pixel row.
                float sy = py + (s + 0.5f) / 4f;
                int n = 0;
                // The half-open test counts a vertex shared by two edges once and never picks a
                // horizontal edge, so the division below is never by zero.
                for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
                    if ((ys[i] > sy) != (ys[j] > sy))
                        xsect[n++] = xs[i] + (sy - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]);
                Arrays.sort(xsect, 0, n);
                // Sorted crossings pair up into inside spans (even-odd rule); an odd count leaves
                // the last crossing unpaired.
                for (int k = 0; k + 1 < n; k += 2) {
                    float a = xsect[k], b = xsect[k + 1];
                    for (int x = Math.max(ix0, (int) Math.floor(a)); x < Math.min(ix1, (int) Math.ceil(b)); x++) {
                        float l = Math.max(a, x), r = Math.min(b, x + 1);
                        // Each sample line adds at most 1/4; a span covering half a pixel on all
                        // four lines gives 0.5.
                        if (r > l) cov[x - ix0] += (r - l) / 4f;
                    }
                }
            }
            for (int x = ix0; x < ix1; x++)
                if (cov[x - ix0] > 0) blend(py * w + x, c, Math.min(1f, cov[x - ix0]));
        }
    }

    // ---- bilinear image blit ----

    public void blit(int[] src, int sw, int sh, float dx, float dy, float dw, float dh) {
        // Scales a row-major sw x sh source into the destination rectangle with bilinear
        // filtering.
        int ix0 = Math.max(cx0, (int) Math.floor(dx)), ix1 = Math.min(cx1, (int) Math.ceil(dx + dw));
        int iy0 = Math.max(cy0, (int) Math.floor(dy)), iy1 = Math.min(cy1, (int) Math.ceil(dy + dh));
        for (int py = iy0; py < iy1; py++) {
            // Maps the pixel center into source texel space; the -0.5 aligns texel centers. At 2x
            // scale the first pixel gets v = -0.25, which clamps to row 0 with weight 0.
            float v = (py + 0.5f - dy) / dh * sh - 0.5f;
            // Indices clamp at the edges, so the last row and column repeat instead of reading
            // past the array.
            int v0 = Math.max(0, Math.min(sh - 1, (int) Math.floor(v))), v1 = Math.min(sh - 1, v0 + 1);
            float fv = Math.max(0, Math.min(1, v - v0));
            for (int pxx = ix0; pxx < ix1; pxx++) {
                float u = (pxx + 0.5f - dx) / dw * sw - 0.5f;
                int u0 = Math.max(0, Math.min(sw - 1, (int) Math.floor(u))), u1 = Math.min(sw - 1, u0 + 1);
                float fu = Math.max(0, Math.min(1, u - u0));
                int c = mix(mix(src[v0 * sw + u0], src[v0 * sw + u1], fu),
                        mix(src[v1 * sw + u0], src[v1 * sw + u1], fu), fv);
                // Coverage 1 still lets the source alpha and the global alpha apply.
                blend(py * w + pxx, c, 1f);
            }
        }
    }

    /** Raw copy of a pixel buffer into this surface — no alpha blending,
     *  just overwrite. */
    public void copyFrom(int[] src) { System.arraycopy(src, 0, px, 0, Math.min(src.length, px.length)); }

    // ---- text ----

    /** Draw a string with y at the top of the 6-unit cell, cell height =
     *  `size` px, aligned LEFT, CENTER or RIGHT on x. Returns the width used. */
    public float text(String s, float x, float y, float size, int c, int align) {
        // The width is measured first because CENTER and RIGHT shift the start point by it.
        float width = StrokeFont.width(s, size);
        // Any value other than CENTER or RIGHT draws left-aligned.
        if (align == CENTER) x -= width / 2f; else if (align == RIGHT) x -= width;
        // Glyph coordinates are in 6-unit cell units, so size 12 scales them by 2.
        float scale = size / StrokeFont.CELL_H;
        // Stroke thickness is 13% of the size, with a floor of 1.05 px so small text stays
        // visible.
        float stroke = Math.max(1.05f, size * 0.13f);
        float pen = x;
        for (int i = 0; i < s.length(); i++) {
            float[][] g = StrokeFont.glyph(s.charAt(i));
            if (g != null)
                for (float[] poly : g) {
                    if (poly.length == 2) // single-point polyline = a dot
                        fillCircle(pen + poly[0] * scale, y + poly[1] * scale, stroke / 2, c);
                    // Consecutive points of each polyline are joined; separate polylines in one
                    // glyph are not.
                    for (int k = 0; k + 3 < poly.length; k += 2)
                        line(pen + poly[k] * scale, y + poly[k + 1] * scale,
                                pen + poly[k + 2] * scale, y + poly[k + 3] * scale, stroke, c);
                }
            // The pen moves even when glyph returns null, so an unknown character leaves a blank
            // cell, matching StrokeFont.width.
            pen += StrokeFont.ADVANCE * scale;
        }
        return width;
    }
}
