// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: vertex buffers; nothing is buffered here.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void m_109911_() { } // endBatch
    }
}
