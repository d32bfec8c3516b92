// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty buffer view with varint/UTF/id codecs.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends io.netty.buffer.DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf buf) { super(buf); }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeUtf (max 32767 chars): varint byte length, then UTF-8 */
    public FriendlyByteBuf m_130070_(String s) {
        // Too-long strings throw a plain RuntimeException here, where Minecraft's FriendlyByteBuf
        // throws netty's EncoderException.
        if (s.length() > 32767) throw new RuntimeException("String too big (was " + s.length() + " characters, max 32767)");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767 * 3) throw new RuntimeException("String too big (was " + bytes.length + " bytes encoded, max " + 32767 * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf (max 32767 chars) */
    public String m_130277_() {
        int len = m_130242_();
        // Bad lengths throw a plain RuntimeException here, where Minecraft's FriendlyByteBuf
        // throws netty's DecoderException.
        if (len > 32767 * 3) throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + 32767 * 3 + ")");
        if (len < 0) throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > readableBytes()) throw new IndexOutOfBoundsException("String length " + len + " exceeds readable bytes " + readableBytes());
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        skipBytes(len);
        if (s.length() > 32767) throw new RuntimeException("The received string length is longer than maximum allowed (" + s.length() + " > 32767)");
        return s;
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        String s = m_130277_();
        ResourceLocation id = ResourceLocation.m_135820_(s);
        // An invalid id throws a plain RuntimeException here, where Minecraft throws
        // ResourceLocationException.
        if (id == null) throw new RuntimeException("Invalid resource location: " + s);
        return id;
    }
}
