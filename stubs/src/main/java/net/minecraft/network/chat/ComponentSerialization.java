// Stand-in for Minecraft's ComponentSerialization (the game is not available here): components to and from bytes.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /** Literal text or key, the arguments (components, or values as text), the colour, then the appended parts. */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * Uses its own byte layout rather than Minecraft's NBT encoding of the component codec, and
     * keeps only the colour of the style.
     */
    private static void write(ByteBuf buf, Component component) {
        MutableComponent c = (MutableComponent) component;
        buf.writeBoolean(c.key != null);
        ByteBufCodecs.STRING_UTF8.encode(buf, c.key != null ? c.key : c.text);
        ByteBufCodecs.VAR_INT.encode(buf, c.args.length);
        for (Object arg : c.args) {
            buf.writeBoolean(arg instanceof Component);
            if (arg instanceof Component a) {
                write(buf, a);
            } else {
                ByteBufCodecs.STRING_UTF8.encode(buf, String.valueOf(arg));
            }
        }
        ByteBufCodecs.VAR_INT.encode(buf, c.style.color() == null ? 0 : c.style.color().ordinal() + 1);
        ByteBufCodecs.VAR_INT.encode(buf, c.siblings.size());
        for (Component s : c.siblings) {
            write(buf, s);
        }
    }

    private static Component read(ByteBuf buf) {
        boolean translatable = buf.readBoolean();
        String textOrKey = ByteBufCodecs.STRING_UTF8.decode(buf);
        Object[] args = new Object[ByteBufCodecs.VAR_INT.decode(buf)];
        for (int i = 0; i < args.length; i++) {
            args[i] = buf.readBoolean() ? read(buf) : ByteBufCodecs.STRING_UTF8.decode(buf);
        }
        MutableComponent c = translatable ? Component.translatable(textOrKey, args) : Component.literal(textOrKey);
        int color = ByteBufCodecs.VAR_INT.decode(buf);
        c.style = color == 0 ? Style.EMPTY : new Style(ChatFormatting.values()[color - 1]);
        for (int n = ByteBufCodecs.VAR_INT.decode(buf); n > 0; n--) {
            c.append(read(buf));
        }
        return c;
    }
}
