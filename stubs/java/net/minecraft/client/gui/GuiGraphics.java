// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: paints fills, text and texture boxes into a 640x360 BufferedImage and keeps the visible text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Paints GUI fills, strings, texture blits, item boxes and tooltips with AWT into a 640x360 ARGB
 * image, not through the GPU as Minecraft does. Each draw uses the pose stack's last matrix, is
 * clipped by the top of a scissor stack and is tinted by the shader colour. Each string that lands
 * inside the clip is also kept at its device position, so the host can read the screen's text
 * through lines().
 */
public class GuiGraphics {
    public static final int WIDTH = 640, HEIGHT = 360;
    private static final Map<String, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    private record Text(int x, int y, String text) { }

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphics() { this(WIDTH, HEIGHT); }

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
    }

    // ---- what the host reads ----

    /** The painted frame. */
    public BufferedImage image() { return image; }

    /** The visible text drawn into this frame, one entry per draw call, top to bottom then left to right. */
    public List<String> lines() {
        List<Text> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingInt(Text::y).thenComparingInt(Text::x));
        List<String> out = new ArrayList<>();
        for (Text t : sorted) out.add(t.text());
        return out;
    }

    public void save(File png) throws IOException { ImageIO.write(image, "png", png); }

    // ---- GuiGraphics API ----

    public PoseStack m_280168_() { return pose; }

    /** fill */
    public void m_280509_(int l, int t, int r, int b, int argb) {
        prepare();
        g.setColor(tint(argb));
        g.fillRect(Math.min(l, r), Math.min(t, b), Math.abs(r - l), Math.abs(b - t));
    }

    /** enableScissor, in GUI coordinates (not moved by the pose); nested ones intersect. */
    public void m_280588_(int l, int t, int r, int b) {
        Rectangle rect = new Rectangle(l, t, Math.max(0, r - l), Math.max(0, b - t));
        if (!scissors.isEmpty()) rect = rect.intersection(scissors.peek());
        scissors.push(rect);
    }

    /** disableScissor */
    public void m_280618_() { if (!scissors.isEmpty()) scissors.pop(); }

    /** blit from a 256x256 texture */
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {
        blit(tex, x, y, w, h, u, v, w, h, 256, 256);
    }

    /** blit with the texture's size given */
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(tex, x, y, w, h, u, v, w, h, texW, texH);
    }

    /** blit a region (u, v, uW, vH) stretched to w x h */
    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {
        blit(tex, x, y, w, h, u, v, uW, vH, texW, texH);
    }

    /** drawString(Font, String, x, y, colour, shadow) -> end x */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        String s = Font.plain(text);
        prepare();
        if (visible(x, y, font.m_92895_(s), font.f_92710_)) {
            Point2 p = device(x, y);
            texts.add(new Text(p.x, p.y, s));
        }
        int c = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (shadow) paintText(s, x + 1, y + 1, (c & 0xFCFCFC) >> 2 | (c & 0xFF000000));
        paintText(s, x, y, c);
        return x + font.m_92895_(s);
    }

    /** drawString(Font, Component, x, y, colour, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    /** drawString(Font, String, x, y, colour), with shadow */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Font, Component, x, y, colour), with shadow */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawCenteredString(Font, String, centreX, y, colour) */
    public void m_280137_(Font font, String text, int cx, int y, int color) {
        m_280056_(font, text, cx - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(Font, Component, centreX, y, colour) */
    public void m_280653_(Font font, Component text, int cx, int y, int color) {
        m_280137_(font, text.getString(), cx, y, color);
    }

    /** drawWordWrap(Font, text, x, y, width, colour) */
    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.wrap(text.getString(), width)) {
            m_280056_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    /** renderItem: a 16x16 box in a colour of the item's name (nothing for an empty stack). */
    public void m_280480_(ItemStack stack, int x, int y) {
        // Minecraft renders the item's model here. This stub fills a box with a colour taken from
        // the hash of the item's name.
        if (stack == null || stack.m_41619_()) return;
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | colorOf(stack.m_41786_().getString()));
    }

    /** renderFakeItem */
    public void m_280203_(ItemStack stack, int x, int y) { m_280480_(stack, x, y); }

    /** renderTooltip(Font, ItemStack, x, y): the item's name */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        m_280666_(font, List.of(stack.m_41786_()), x, y);
    }

    /** renderTooltip(Font, Component, x, y) */
    public void m_280557_(Font font, Component text, int x, int y) {
        m_280666_(font, List.of(text), x, y);
    }

    /** renderTooltip(Font, lines, Optional<TooltipComponent>, x, y) */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        m_280666_(font, lines, x, y);
    }

    /** renderComponentTooltip(Font, lines, x, y): a dark box beside the mouse, not clipped by scissors. */
    public void m_280666_(Font font, List<? extends Component> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (Component c : lines) w = Math.max(w, font.m_92852_(c));
        int h = lines.size() * 10 - 2;
        int tx = x + 12, ty = y - 12;
        if (tx + w + 4 > WIDTH) tx = Math.max(4, x - 16 - w);
        if (ty + h + 4 > HEIGHT) ty = HEIGHT - h - 4;
        if (ty < 4) ty = 4;
        Deque<Rectangle> saved = new ArrayDeque<>(scissors);
        scissors.clear();
        float[] sc = RenderSystem.getShaderColor().clone();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        m_280509_(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0100010);
        m_280509_(tx - 3, ty - 3, tx + w + 3, ty - 2, 0xFF5000FF);
        for (Component c : lines) { m_280614_(font, c, tx, ty, 0xFFFFFFFF, true); ty += 10; }
        RenderSystem.setShaderColor(sc[0], sc[1], sc[2], sc[3]);
        scissors.addAll(saved);
    }

    // ---- painting ----

    private record Point2(int x, int y) { }

    private Point2 device(double x, double y) {
        double[] p = {x, y};
        pose.last().transform(p, 0, p, 0, 1);
        return new Point2((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    /** Sets the clip (scissor, in device pixels) and the pose transform on the Graphics2D. */
    private void prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
        g.setTransform(pose.last());
    }

    /** Whether a GUI-space box lands at least partly inside the screen and the scissor. */
    private boolean visible(int x, int y, int w, int h) {
        Rectangle box = pose.last().createTransformedShape(new Rectangle(x, y, Math.max(1, w), h)).getBounds();
        Rectangle clip = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        if (!scissors.isEmpty()) clip = clip.intersection(scissors.peek());
        return box.intersects(clip);
    }

    private void paintText(String s, int x, int y, int argb) {
        prepare();
        g.setColor(tint(argb));
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ') continue;
            int cx = x + i * Font.CHAR_WIDTH;
            try {
                g.setFont(AWT_FONT);
                g.drawString(String.valueOf(ch), cx, y + 7);
            } catch (Throwable noFonts) {
                g.fillRect(cx, y, Font.CHAR_WIDTH - 1, 7);
            }
        }
    }

    private void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {
        if (w <= 0 || h <= 0) return;
        prepare();
        BufferedImage img = texture(tex);
        // A texture missing from the classpath becomes a flat block in a colour taken from the
        // texture name's hash, not Minecraft's magenta and black missing-texture pattern.
        if (img == null) {
            g.setColor(tint(0xFF000000 | colorOf(tex.toString())));
            g.fillRect(x, y, w, h);
            return;
        }
        int sx1 = Math.round(u * img.getWidth() / texW), sy1 = Math.round(v * img.getHeight() / texH);
        int sx2 = Math.round((u + uW) * img.getWidth() / texW), sy2 = Math.round((v + vH) * img.getHeight() / texH);
        sx1 = clamp(sx1, img.getWidth()); sx2 = clamp(sx2, img.getWidth());
        sy1 = clamp(sy1, img.getHeight()); sy2 = clamp(sy2, img.getHeight());
        if (sx2 <= sx1 || sy2 <= sy1) return;
        BufferedImage part = tinted(img.getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1));
        g.drawImage(part, x, y, w, h, null);
    }

    private static int clamp(int v, int max) { return Math.max(0, Math.min(max, v)); }

    /** The PNG at assets/<namespace>/<path> on the classpath, or null when there is none. */
    public static BufferedImage texture(ResourceLocation tex) {
        return TEXTURES.computeIfAbsent(tex.toString(), k -> {
            String path = "assets/" + tex.m_135827_() + "/" + tex.m_135815_();
            try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
                return Optional.ofNullable(in == null ? null : ImageIO.read(in));
            } catch (IOException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static int colorOf(String name) {
        return 0x404040 + (name.hashCode() & 0x7F7F7F);
    }

    private static Color tint(int argb) {
        float[] sc = RenderSystem.getShaderColor();
        int a = (argb >>> 24) & 255, r = (argb >> 16) & 255, gr = (argb >> 8) & 255, b = argb & 255;
        return new Color(scale(r, sc[0]), scale(gr, sc[1]), scale(b, sc[2]), scale(a, sc[3]));
    }

    private static int scale(int v, float f) {
        return Math.max(0, Math.min(255, Math.round(v * f)));
    }

    private static BufferedImage tinted(BufferedImage src) {
        float[] sc = RenderSystem.getShaderColor();
        if (sc[0] == 1 && sc[1] == 1 && sc[2] == 1 && sc[3] == 1) return src;
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < src.getHeight(); j++)
            for (int i = 0; i < src.getWidth(); i++) out.setRGB(i, j, tint(src.getRGB(i, j)).getRGB());
        return out;
    }
}
