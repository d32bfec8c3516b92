// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one resource file of one pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    public interface IoSupplier { InputStream get() throws IOException; }

    private final String packId;
    private final IoSupplier opener;

    public Resource(String packId, IoSupplier opener) { this.packId = packId; this.opener = opener; }

    /** open */
    public InputStream m_215507_() throws IOException { return opener.get(); }

    /** sourcePackId */
    public String m_215506_() { return packId; }
}
