// Stand-in for a Bukkit server, which no registry here serves: it loads the plugin that plugin.yml
// names, keeps worlds of entities and runs console lines (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Serves worlds, chunks and players to the plugin and runs console lines: spawn, join, as, and
 * /commands.
 */
public class StandInServer implements Server, PluginManager {
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Thing> senders = new HashMap<>();
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;

    /** Loads and enables the plugin of plugin.yml, with its data folder under dir/plugins/. */
    public StandInServer(File dir) throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(dir, "plugins/" + name));
        Thing console = new Thing("CONSOLE", null);
        console.sender = (CommandSender) proxy(CommandSender.class, console);
        senders.put("CONSOLE", console);
        Bukkit.setServer(this);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
    }

    /** Runs one console line: spawn, join, as or a /command. */
    public void run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("spawn")) {
            int count = w.length > 6 ? Integer.parseInt(w[6]) : 1;
            for (int i = 0; i < count; i++) put(w[1], Class.forName("org.bukkit.entity." + w[2]), w, new Thing(w[2], null));
        } else if (w[0].equals("join")) {
            Thing thing = new Thing(w[1], Set.of(Arrays.copyOfRange(w, 6, w.length)));
            senders.put(w[1], thing);
            Player player = (Player) put(w[2], Player.class, w, thing);
            thing.sender = player;
            // Join handlers are invoked in the order reflection returns them and EventPriority is
            // ignored, unlike Bukkit, which calls handlers in priority order.
            for (Listener listener : listeners)
                for (Method m : listener.getClass().getMethods())
                    if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == PlayerJoinEvent.class)
                        m.invoke(listener, new PlayerJoinEvent(player));
        } else if (w[0].equals("as")) dispatch(senders.get(w[1]).sender, Arrays.copyOfRange(w, 2, w.length));
        else if (w[0].startsWith("/")) dispatch(senders.get("CONSOLE").sender, w);
        else if (!w[0].isEmpty()) System.out.println("Unknown line: " + line);
    }

    /** Puts a new entity of that type at x, y, z = w[3..5] in the world, making the world and chunk when new. */
    private Entity put(String worldName, Class<?> type, String[] w, Thing thing) {
        Location at = thing.location = new Location(Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
        StandInWorld world = worlds.computeIfAbsent(worldName, StandInWorld::new);
        thing.chunk = world.chunks.computeIfAbsent(List.of(at.getBlockX() >> 4, at.getBlockZ() >> 4), k -> new ArrayList<>());
        Entity entity = (Entity) proxy(type, thing);
        thing.chunk.add(entity);
        return entity;
    }

    private static Object proxy(Class<?> type, Thing thing) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, thing);
    }

    private void dispatch(CommandSender sender, String[] typed) {
        String label = typed[0].substring(1);
        Map<String, Object> command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(typed, 1, typed.length))) {
            sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    /** What the console or that player has been sent. */
    public List<String> sent(String name) {
        return senders.get(name).messages;
    }

    /** The entities of that type now in that world. */
    public long count(String worldName, Class<?> type) {
        return worlds.get(worldName).chunks.values().stream().flatMap(List::stream).filter(type::isInstance).count();
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override
    public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }

    private static class StandInWorld implements World {
        private final String name;
        private final Map<List<Integer>, List<Entity>> chunks = new LinkedHashMap<>();

        StandInWorld(String name) { this.name = name; }

        @Override
        public String getName() { return name; }

        @Override
        public Chunk[] getLoadedChunks() {
            return chunks.values().stream().map(entities -> (Chunk) () -> entities.toArray(new Entity[0])).toArray(Chunk[]::new);
        }
    }

    /** What stands behind an entity, a player or the console; permissions null means all. */
    private static class Thing implements InvocationHandler {
        private final String name;
        private final Set<String> permissions;
        private final List<String> messages = new ArrayList<>();
        private Location location;
        private List<Entity> chunk;
        private CommandSender sender;

        Thing(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getLocation": return location;
                case "remove": chunk.remove(proxy); return null;
                case "sendMessage":
                    messages.add((String) args[0]);
                    System.out.println("[" + name + "] " + args[0]);
                    return null;
                case "hasPermission": return permissions == null || permissions.contains(args[0]);
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return name;
                // Any entity, player or sender method not handled above throws in this stub,
                // whereas real Bukkit objects implement them.
                default: throw new UnsupportedOperationException(method.getName());
            }
        }
    }
}
