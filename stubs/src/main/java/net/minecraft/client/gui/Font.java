// Stand-in for Minecraft's Font (no glyphs here): every character advances 6 GUI pixels; text wraps at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Word-wrapped lines no wider than maxWidth; a word longer than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            // Lines are cut by character count rather than measured glyph widths as in Minecraft's
            // splitter, and every output line carries Style.EMPTY, so any styling in the input is
            // lost.
            while (word.length() > perLine) {
                if (line.length() > 0) {
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                lines.add(FormattedCharSequence.forward(word.substring(0, perLine), Style.EMPTY));
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        return lines;
    }

    /** The characters of a sequence, styles dropped. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder b = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            b.appendCodePoint(codePoint);
            return true;
        });
        return b.toString();
    }

    public enum DisplayMode {
        NORMAL
    }
}
