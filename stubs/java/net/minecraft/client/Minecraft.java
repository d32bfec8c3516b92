// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton (player, level, screen, font, sounds, particles, toasts, connection) plus the host's input/render entry points.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;  // player
    public ClientLevel f_91073_;  // level
    public Screen f_91080_;       // screen
    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent();
    private final User user = new User("Dev");
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;
    private GuiGraphics lastFrame;
    private int mouseX, mouseY;

    public static Minecraft m_91087_() { return INSTANCE; }

    public void execute(Runnable task) { task.run(); }

    public Window m_91268_() { return window; }
    public SoundManager m_91106_() { return soundManager; }
    public ToastComponent m_91300_() { return toasts; }
    public User m_91094_() { return user; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ClientPacketListener m_91403_() { return connection; }
    public float m_91296_() { return 0.0F; }
    /** isPaused: a pause screen is open (single player). */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    /** setScreen: the old screen is told it was removed; the new one is set up at 640x360. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        lastFrame = null;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    // ---- host: joining, leaving, ticking ----

    /** The player joins: a client level over the player's server level, a local player mirroring it, a connection. */
    public void login(Player serverPlayer) {
        connection = new ClientPacketListener();
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
    }

    /** Respawn or dimension change: a new client level and local player; posts ClientPlayerNetworkEvent.Clone. */
    public void respawn(Player serverPlayer) {
        LocalPlayer old = f_91074_;
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, f_91074_));
    }

    /** The player leaves: the screen closes, ClientPlayerNetworkEvent.LoggingOut is posted, player/level/connection go. */
    public void logout() {
        m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        f_91074_ = null;
        f_91073_ = null;
        connection = null;
    }

    /** One client tick: the local player copies the server player, then ClientTickEvent START and END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) f_91074_.sync();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // ---- host: input (GUI coordinates, 640x360) ----

    /** A key press: the open screen gets it first; if it does not take it, InputEvent.Key is posted. */
    public void keyPress(int keyCode) {
        if (f_91080_ != null && f_91080_.m_7933_(keyCode, keyCode, 0)) return;
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, keyCode, InputConstants.PRESS, 0));
    }

    /** Typed text, one character at a time, to the open screen. */
    public void type(String text) {
        if (f_91080_ == null) return;
        for (char c : text.toCharArray()) if (f_91080_ != null) f_91080_.m_5534_(c, 0);
    }

    /** A click: press and release of the button at (x, y). Returns whether the press was taken. */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        if (f_91080_ == null) return false;
        boolean taken = f_91080_.m_6375_(x, y, button);
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
        return taken;
    }

    public boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        return f_91080_ != null && f_91080_.m_6050_(x, y, delta);
    }

    /** Press at (x, y), drag by (dx, dy), release there. */
    public boolean drag(double x, double y, double dx, double dy) {
        if (f_91080_ == null) return false;
        moveMouse(x, y);
        f_91080_.m_6375_(x, y, 0);
        boolean taken = f_91080_ != null && f_91080_.m_7979_(x + dx, y + dy, 0, dx, dy);
        moveMouse(x + dx, y + dy);
        if (f_91080_ != null) f_91080_.m_6348_(x + dx, y + dy, 0);
        return taken;
    }

    /** The mouse moves to (x, y); as in the game, a frame is drawn there before the input arrives. */
    public void moveMouse(double x, double y) { mouseX = (int) Math.floor(x); mouseY = (int) Math.floor(y); render(); }

    // ---- host: what is on the screen ----

    /** Renders the open screen into a fresh frame (null when no screen is open). */
    public GuiGraphics render() {
        if (f_91080_ == null) return lastFrame = null;
        GuiGraphics g = new GuiGraphics();
        f_91080_.m_88315_(g, mouseX, mouseY, m_91296_());
        return lastFrame = g;
    }

    /** The last rendered frame (null if none since the screen changed). */
    public GuiGraphics lastFrame() { return lastFrame; }

    /** The text of a freshly rendered frame of the open screen (empty when none is open). */
    public List<String> screenText() {
        GuiGraphics g = render();
        return g == null ? List.of() : g.lines();
    }

    /** Renders the open screen and saves the frame as a PNG; false when no screen is open. */
    public boolean screenshot(File png) throws IOException {
        GuiGraphics g = render();
        if (g == null) return false;
        g.save(png);
        return true;
    }
}
