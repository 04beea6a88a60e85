/*
 * Glyph polylines in cell units are parsed once, in the static initializer, from compact text
 * specs and stored in a character map. glyph looks up a character, falling back to its uppercase
 * form. width derives a string's pixel width from the fixed advance, matching the per-character
 * pen step Canvas.text uses. Some glyphs (brackets, comma, slash, underscore, Q's tail) extend
 * past the 0..6 cell vertically.
 */
package net.solvatro.drones.client.slaughterbot.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * A tiny vector (stroke) font, built in a 4x6 unit cell. Glyphs are polylines
 * with real segment breaks (gaps between poly-lines within one glyph) so
 * letterforms keep their correct topology.
 *
 * Coordinates: x in [0,4], y in [0,6], y=0 top. Lowercase falls back to the
 * uppercase shape.
 */
public final class StrokeFont {

    /** Per-glyph horizontal advance in cell units. */
    public static final float ADVANCE = 5.4f;
    /**
     * Renderers scale by size / CELL_H to turn cell units into pixels.
     */
    public static final float CELL_H = 6f;

    /**
     * Filled only by def, which only the static block calls.
     */
    private static final Map<Character, float[][]> GLYPHS = new HashMap<>();

    private StrokeFont() {}

    /** Parse "x,y x,y|x,y x,y" — '|' separates the glyph's separate polylines. */
    private static void def(char c, String spec) {
        // Each '|'-separated part becomes its own polyline, so strokes can break within one glyph.
        String[] lines = spec.split("\\|");
        float[][] out = new float[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            // Points are separated by single spaces; a doubled space yields an empty token that
            // Float.parseFloat rejects.
            String[] pts = lines[i].trim().split(" ");
            // Coordinates are stored flat as x0,y0,x1,y1,..., the layout Canvas.text walks in
            // steps of two.
            float[] p = new float[pts.length * 2];
            for (int k = 0; k < pts.length; k++) {
                String[] xy = pts[k].split(",");
                p[k * 2] = Float.parseFloat(xy[0]);
                p[k * 2 + 1] = Float.parseFloat(xy[1]);
            }
            out[i] = p;
        }
        // Defining the same character again replaces the earlier glyph.
        GLYPHS.put(c, out);
    }

    /** All polylines for a char (lowercase falls back to uppercase), or null if unknown. */
    public static float[][] glyph(char c) {
        float[][] g = GLYPHS.get(c);
        // Lowercase letters with no glyph of their own reuse the uppercase shape; other characters
        // return null.
        if (g == null && Character.isLowerCase(c)) g = GLYPHS.get(Character.toUpperCase(c));
        return g;
    }

    /** Pixel width of a string when the cell height is `size`. */
    public static float width(String s, float size) {
        float scale = size / CELL_H;
        // Each character takes one advance (a 4-unit glyph plus a 1.4-unit gap), and the trailing
        // gap is dropped. "AB" at size 12 gives (10.8 - 1.4) * 2 = 18.8; unknown characters still
        // count.
        return s.isEmpty() ? 0 : (s.length() * ADVANCE - 1.4f) * scale;
    }

    static {
        def('A', "0,6 0,2 2,0 4,2 4,6|0,3.6 4,3.6");
        def('B', "0,0 0,6 3,6 4,5 4,4 3,3 0,3|0,0 3,0 4,1 4,2 3,3");
        def('C', "4,1 3,0 1,0 0,1 0,5 1,6 3,6 4,5");
        def('D', "0,0 0,6 2.6,6 4,4.6 4,1.4 2.6,0 0,0");
        def('E', "4,0 0,0 0,6 4,6|0,3 3,3");
        def('F', "4,0 0,0 0,6|0,3 3,3");
        def('G', "4,1 3,0 1,0 0,1 0,5 1,6 3,6 4,5 4,3.4 2.2,3.4");
        def('H', "0,0 0,6|4,0 4,6|0,3 4,3");
        def('I', "1,0 3,0|2,0 2,6|1,6 3,6");
        def('J', "4,0 4,5 3,6 1,6 0,5");
        def('K', "0,0 0,6|4,0 0,3.6|1.3,2.8 4,6");
        def('L', "0,0 0,6 4,6");
        def('M', "0,6 0,0 2,3 4,0 4,6");
        def('N', "0,6 0,0 4,6 4,0");
        def('O', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0");
        def('P', "0,6 0,0 3,0 4,1 4,2 3,3 0,3");
        def('Q', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0|2.6,4.6 4.2,6.2");
        def('R', "0,6 0,0 3,0 4,1 4,2 3,3 0,3|2,3 4,6");
        def('S', "4,1 3,0 1,0 0,1 0,2 1,3 3,3 4,4 4,5 3,6 1,6 0,5");
        def('T', "0,0 4,0|2,0 2,6");
        def('U', "0,0 0,5 1,6 3,6 4,5 4,0");
        def('V', "0,0 2,6 4,0");
        def('W', "0,0 1,6 2,2.6 3,6 4,0");
        def('X', "0,0 4,6|4,0 0,6");
        def('Y', "0,0 2,3 4,0|2,3 2,6");
        def('Z', "0,0 4,0 0,6 4,6");

        def('0', "1,0 3,0 4,1 4,5 3,6 1,6 0,5 0,1 1,0|0.6,5.2 3.4,0.8");
        def('1', "0.8,1.2 2.2,0 2.2,6|0.8,6 3.6,6");
        def('2', "0,1 1,0 3,0 4,1 4,2 0,6 4,6");
        def('3', "0,1 1,0 3,0 4,1 4,2 3,3 1.6,3|3,3 4,4 4,5 3,6 1,6 0,5");
        def('4', "3,6 3,0 0,4.2 4,4.2");
        def('5', "4,0 0.4,0 0,3 3,2.6 4,3.6 4,5 3,6 1,6 0,5");
        def('6', "3.8,0.6 3,0 1,0 0,1 0,5 1,6 3,6 4,5 4,4 3,3 1,3 0,4");
        def('7', "0,0 4,0 1.6,6");
        def('8', "1,3 0,2 0,1 1,0 3,0 4,1 4,2 3,3 1,3 0,4 0,5 1,6 3,6 4,5 4,4 3,3");
        def('9', "0.2,5.4 1,6 3,6 4,5 4,1 3,0 1,0 0,1 0,2 1,3 3,3 4,2");

        // The period is a tiny closed square rather than a single point.
        def('.', "1.8,5.6 2.2,5.6 2.2,6 1.8,6 1.8,5.6");
        def(',', "2.2,5.4 2.2,6 1.6,7");
        def(':', "2,1.6 2,2|2,4.6 2,5");
        def('-', "0.6,3 3.4,3");
        def('+', "0.6,3 3.4,3|2,1.6 2,4.4");
        // The slash overshoots the cell at both ends.
        def('/', "0.4,6.4 3.6,-0.4");
        def('%', "0,6 4,0|0.6,0.4 1.2,0.4 1.2,1.6 0.6,1.6 0.6,0.4|2.8,4.4 3.4,4.4 3.4,5.6 2.8,5.6 2.8,4.4");
        def('°', "1.2,0 2.4,0 2.8,0.6 2.8,1.4 2.4,2 1.2,2 0.8,1.4 0.8,0.6 1.2,0");
        def('\'', "2,0 2,1.6");
        def('"', "1.2,0 1.2,1.6|2.8,0 2.8,1.6");
        def('(', "3,-0.4 1.6,1 1.2,3 1.6,5 3,6.4");
        def(')', "1,-0.4 2.4,1 2.8,3 2.4,5 1,6.4");
        def('!', "2,0 2,4|2,5.6 2,6");
        def('?', "0.4,1 1.4,0 2.8,0 3.8,1 3.8,2 2,3.4 2,4.2|2,5.6 2,6");
        def('<', "3.6,0.8 0.6,3 3.6,5.2");
        def('>', "0.4,0.8 3.4,3 0.4,5.2");
        def('_', "0,6.4 4,6.4");
        def('#', "1.2,0 0.8,6|3.2,0 2.8,6|0,2 4,2|0,4 4,4");
        def('=', "0.4,2.2 3.6,2.2|0.4,3.8 3.6,3.8");
        def('*', "2,1 2,5|0.4,2 3.6,4|3.6,2 0.4,4");
        def('[', "3,-0.4 1.4,-0.4 1.4,6.4 3,6.4");
        def(']', "1,-0.4 2.6,-0.4 2.6,6.4 1,6.4");
        def('|', "2,-0.4 2,6.4");
        def('@', "3,4 3,2 1.6,2 1,3 1.6,4 3,4 4,3 4,1 3,0 1,0 0,1 0,5 1,6 3.4,6");
        def('&', "4,6 1,2 1,1 1.6,0 2.6,0 3,1 3,1.6 0,4.4 0,5 1,6 2.4,6 4,3.6");
    }
}
