// Stand-in for Minecraft's ByteBufCodecs (the game is not available here): stream codecs of plain values in a netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> {
        int rest = v;
        while ((rest & ~0x7F) != 0) {
            b.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        b.writeByte(rest);
    }, b -> {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = b.readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> {
            // Errors here are plain Java exceptions, where Minecraft throws netty's
            // EncoderException and DecoderException; a write also checks only the character count.
            if (s.length() > maxLength) {
                throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(b, bytes.length);
            b.writeBytes(bytes);
        }, b -> {
            int length = VAR_INT.decode(b);
            if (length < 0 || length > maxLength * 3) {
                throw new IllegalStateException("String byte length " + length + " out of range for max " + maxLength);
            }
            String s = b.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (s.length() > maxLength) {
                throw new IllegalStateException("String too long (" + s.length() + " > " + maxLength + ")");
            }
            return s;
        });
    }
}
