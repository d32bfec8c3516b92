// Console host: plays Minecraft's part for the mod (boot as Forge would, an integrated server, one player
// "Dev", a client) and reads one action a line from standard input (see README).
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.AnimalTameEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;

public class ConsoleHost {
    public static final String MOD_ID = "araxers_bestiary";
    public static final GameProfile DEV = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");

    public MinecraftServer server;
    public ServerPlayer player;
    public final Minecraft mc = Minecraft.m_91087_();
    private int spawned;

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost();
        host.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!host.run(line.trim())) break;
        }
        host.stop();
    }

    /** Loads the mod as Forge would, starts the integrated server and logs the player in. */
    public void boot() {
        ModLoader.load();
        server = new MinecraftServer();
        server.start();
        server.op(DEV.getName(), 4);
        login();
    }

    public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs one action; false for stop. */
    public boolean run(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "stop" -> { return false; }
                case "spawn" -> { for (int i = a.length > 2 ? Integer.parseInt(a[2]) : 1; i > 0; i--) spawn(type(a[1])); }
                case "kill" -> kill(target(a[1]));
                case "hit" -> player.m_5706_(lookAt(target(a[1])));
                case "hurt" -> {
                    LivingEntity mob = nearest(null);
                    player.m_6469_(level().m_269111_().m_269333_(mob != null ? mob : (LivingEntity) spawn(EntityType.f_20501_)), 2.0F);
                }
                case "use" -> use(target(a[1]), item(a[2]));
                case "block" -> {
                    BlockPos pos = BlockPos.m_274561_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
                    level().m_46597_(pos, block(a[1]).m_49966_(), 3);
                    ItemStack stack = hold(a.length > 2 ? item(a[2]) : null);
                    // Only the event is posted: whatever listeners do, no block or item use
                    // follows, as it would after an uncancelled right click in Minecraft.
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, stack, pos));
                }
                case "tame" -> {
                    if (!(target(a[1]) instanceof TamableAnimal animal)) throw new IllegalArgumentException(a[1] + " cannot be tamed");
                    // A tamed one cannot be tamed again: a new one is spawned for it.
                    if (animal.m_21824_()) animal = (TamableAnimal) spawn(type(a[1]));
                    // The Forge event bus returns true when a listener cancels, so m_21828_ runs
                    // only for an uncancelled event; no taming item or random chance comes first,
                    // as it does for Minecraft's wolves.
                    if (!MinecraftForge.EVENT_BUS.post(new AnimalTameEvent(animal, player))) animal.m_21828_(player);
                }
                case "breed" -> breed(type(a[1]));
                case "trade" -> {
                    Villager villager = (Villager) target("minecraft:villager");
                    villager.m_7189_(player);
                    villager.m_6996_(villager.m_6616_().get(0));
                    villager.m_7189_(null);
                }
                case "scope" -> scope(target(a[1]), Integer.parseInt(a[2]));
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "dimension" -> {
                    ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(a[1]));
                    player.m_5489_(server.m_129880_(key));
                    mc.respawn(player);
                }
                case "key", "press" -> mc.keyPress(InputConstants.keyCode(a[1]));
                case "screen" -> mc.screenText().forEach(System.out::println);
                case "click" -> mc.click(num(a[1]), num(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                case "scroll" -> mc.scroll(num(a[1]), num(a[2]), num(a[3]));
                case "drag" -> mc.drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]));
                case "type" -> mc.type(line.substring(line.indexOf(' ') + 1));
                case "screenshot" -> mc.screenshot(new File(a[1]));
                case "mods" -> {
                    Screen screen = ModList.get().getModContainerById(MOD_ID)
                            .flatMap(c -> c.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class))
                            .map(f -> f.screenFunction().apply(mc, null)).orElseThrow();
                    mc.m_91152_(screen);
                }
                case "status" -> status();
                case "js" -> js(a);
                case "logout" -> {
                    mc.logout();
                    server.removePlayer(player);
                }
                case "login" -> login();
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action " + a[0]);
                    System.out.println("result " + server.m_129892_().m_230957_(new CommandSourceStack(server, player, server.m_129944_(DEV)), line));
                }
            }
            if (mc.f_91080_ != null) mc.render(); // the game draws a frame after each input
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        // What the client sent during the action reaches the server before the next action.
        if (server != null) net.minecraftforge.network.NetworkRegistry.deliverToServer();
        return true;
    }

    private void login() {
        player = new ServerPlayer(server, server.m_129783_(), DEV);
        server.addPlayer(player);
        mc.login(player);
    }

    /** Server, players and client each advance one game tick, n times. */
    public void tick(int n) {
        // Each pass steps the server and then the client once; in this class only the tick, breed
        // and scope actions call it, whereas Minecraft's game loop ticks about 20 times a second
        // without being asked.
        for (int i = 0; i < n; i++) {
            server.tick();
            mc.tick();
        }
    }

    private ServerLevel level() {
        return player.m_284548_();
    }

    /** A new mob of the type in the player's level, a few blocks in front of the player. */
    public Entity spawn(EntityType<?> type) {
        Entity e = type.m_20615_(level());
        int slot = spawned++ % 16;
        e.m_6034_(player.m_20185_() + (slot % 8) * 2 - 7, player.m_20186_(), player.m_20189_() + 4 + (slot / 8) * 2);
        level().m_7967_(e);
        return e;
    }

    private LivingEntity nearest(EntityType<?> type) {
        return level().getAllEntities().stream()
                .filter(e -> e instanceof LivingEntity l && l != player && l.m_6084_() && (type == null || e.m_6095_() == type))
                .map(e -> (LivingEntity) e).min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
    }

    /** The nearest living mob of the type, spawned first when there is none. */
    private LivingEntity target(String id) {
        EntityType<?> type = type(id);
        LivingEntity mob = nearest(type);
        return mob != null ? mob : (LivingEntity) spawn(type);
    }

    /** Turns the player to look at the entity's middle. */
    private <T extends Entity> T lookAt(T e) {
        double dx = e.m_20185_() - player.m_20185_(), dz = e.m_20189_() - player.m_20189_();
        double dy = e.m_20186_() + e.m_20206_() / 2 - player.m_146892_().f_82480_;
        player.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        return e;
    }

    private void kill(LivingEntity mob) {
        player.m_5706_(lookAt(mob));
        for (int i = 0; i < 100 && mob.m_6084_(); i++) mob.m_6469_(level().m_269111_().m_269075_(player), 1000.0F);
    }

    private ItemStack hold(Item item) {
        ItemStack stack = item == null ? ItemStack.f_41583_ : new ItemStack(item, 16);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    private void use(LivingEntity mob, Item item) {
        ItemStack stack = hold(item);
        lookAt(mob);
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, stack, mob)) && mob instanceof Mob m) {
            System.out.println(m.m_6071_(player, InteractionHand.MAIN_HAND));
        }
    }

    private void breed(EntityType<?> type) {
        // Two animals in love side by side; on the next tick they breed as Minecraft's do (Animal
        // posts BabyEntitySpawnEvent and ends both parents' love, so they breed only once).
        Animal a = (Animal) spawn(type), b = (Animal) spawn(type);
        b.m_6034_(a.m_20185_() + 1, a.m_20186_(), a.m_20189_());
        a.m_27595_(player);
        b.m_27595_(player);
        tick(1);
    }

    /** Looks at the mob through a spyglass for the given ticks. */
    private void scope(LivingEntity mob, int ticks) {
        hold(item("minecraft:spyglass"));
        player.m_6672_(InteractionHand.MAIN_HAND);
        for (int i = 0; i < ticks; i++) {
            lookAt(mob);
            tick(1);
        }
        player.m_5810_();
    }

    private void status() {
        System.out.println("health " + player.m_21223_() + "/" + player.m_21233_());
        for (MobEffectInstance effect : player.m_21220_()) System.out.println("effect " + effect);
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES.getValues()) {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance != null && !instance.m_22122_().isEmpty()) {
                System.out.println("attribute " + ForgeRegistries.ATTRIBUTES.getKey(attribute) + " = " + instance.m_22135_() + " " + instance.m_22122_());
            }
        }
    }

    /** Calls a BestiaryJS method: the player as "@s" (object form), a name or a UUID, then the other arguments. */
    private void js(String[] a) throws Exception {
        Class<?> js = Class.forName("com.jalnevex.araxers_bestiary.integration.kubejs.BestiaryJS");
        Object[] args = Arrays.copyOfRange(a, 2, a.length, Object[].class);
        boolean self = "@s".equals(args[0]);
        if (self) args[0] = player;
        for (Method m : js.getMethods()) {
            if (m.getName().equals(a[1]) && m.getParameterCount() == args.length
                    && m.getParameterTypes()[0] == (self ? ServerPlayer.class : String.class)) {
                System.out.println(m.invoke(null, args));
                return;
            }
        }
        throw new IllegalArgumentException("no BestiaryJS." + a[1] + " for these arguments");
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static EntityType<?> type(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(rl)) throw new IllegalArgumentException("unknown entity " + id);
        return ForgeRegistries.ENTITY_TYPES.getValue(rl);
    }

    private static Item item(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        if (!ForgeRegistries.ITEMS.containsKey(rl)) throw new IllegalArgumentException("unknown item " + id);
        return ForgeRegistries.ITEMS.getValue(rl);
    }

    private static Block block(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        return block;
    }
}
