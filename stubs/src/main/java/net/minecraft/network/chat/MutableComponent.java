// Stand-in for Minecraft's MutableComponent (the game is not available here): a text component with style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    final String text;
    final String key;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();
    Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(ChatFormatting color) {
        // Replaces the whole style with this one value, where Minecraft merges the format into the
        // existing style.
        style = new Style(color);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component s : siblings) {
            out.append(s.getString());
        }
        return out.toString();
    }

    /** Fills %s, %n$s and %% the way String.format would, with components as their text. */
    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int end = pattern.indexOf('s', i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
            } else if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else if (pattern.charAt(i + 1) == 's') {
                out.append(arg(next++));
                i++;
            } else if (end > 0 && pattern.substring(i + 1, end).matches("\\d+\\$")) {
                out.append(arg(Integer.parseInt(pattern.substring(i + 1, end - 1)) - 1));
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String arg(int i) {
        if (i < 0 || i >= args.length) {
            // An index outside the arguments gives empty text here, where Minecraft shows the
            // whole translated pattern unformatted.
            return "";
        }
        return args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
    }
}
