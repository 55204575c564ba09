/*
 * Bukkit plugin that sorts the entities in every world's loaded chunks into ten categories and
 * compares each world's totals with alert levels read from config.yml in onEnable. A joining
 * player who holds entitywatch.alert is sent, through scanEntities, one alert line per category
 * and world whose total reaches its level. The /ew command, gated by entitywatch.use, goes to
 * clearEntities, which lists chunks where a chosen type reaches a threshold, removes all such
 * entities from those chunks, or removes them down to the threshold, then prints a per-world
 * summary. Both paths read the same alert-level fields, so onEnable must have loaded them first.
 */
package com.hm.ew;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityWatch extends JavaPlugin implements Listener {

	private Logger log;
	
    /**
     * Short aliases for chat colours, used to build the two message prefixes and the red or gray
     * colouring of the summary line.
     */
    private final ChatColor GREEN = ChatColor.GREEN;
    private final ChatColor GOLD = ChatColor.GOLD;
    private final ChatColor GRAY = ChatColor.GRAY;
    private final ChatColor RED = ChatColor.RED;
    private final ChatColor WHITE = ChatColor.WHITE;
    /**
     * Prefix starts headline messages such as alerts and help headers; listPrefix starts each line
     * of a listing. Both end in WHITE, so the text after them starts white.
     */
    private final String Prefix = GRAY + "[" + RED + "•EntityWatch•" + GRAY + "] " + WHITE;
    private final String listPrefix = GRAY + "[" + RED + "•" + GRAY + "] " + WHITE;
    
	/**
	 * Per-world alert thresholds, one per category, loaded in onEnable. A category alerts, or
	 * turns red in the summary, when its world total is greater than or equal to its level, so a
	 * level of 5 fires at exactly 5 entities.
	 */
	private int entityItemsAlertLevel;
    private int entityItemframeAlertLevel;
    private int entityPaintingAlertLevel;
    private int entityMinecartAlertLevel;
    private int entityMonsterAlertLevel;
    private int entityAnimalAlertLevel;
    private int entityArrowAlertLevel;
    private int entityBoatAlertLevel;
    private int entityExperienceorbAlertLevel;
    private int entityOtherAlertLevel;
	
	
	public void onEnable() {
    	// Writes the bundled config.yml only if none exists yet. It runs before the getInt reads
    	// below so that a first start reads the shipped levels. A key missing from both the file
    	// and the bundled defaults reads as 0, which makes that category alert in every world.
    	saveDefaultConfig();
        Bukkit.getServer().getPluginManager().registerEvents(this, this);
        log = getLogger();
        log.info("EntityWatch version 2.2 has been enabled.");
        entityItemsAlertLevel = getConfig().getInt("entityItemsAlertLevel");
        entityItemframeAlertLevel = getConfig().getInt("entityItemframeAlertLevel");
        entityPaintingAlertLevel = getConfig().getInt("entityPaintingAlertLevel");
        entityMinecartAlertLevel = getConfig().getInt("entityMinecartAlertLevel");
        entityMonsterAlertLevel = getConfig().getInt("entityMonsterAlertLevel");
        entityAnimalAlertLevel = getConfig().getInt("entityAnimalAlertLevel");
        entityArrowAlertLevel = getConfig().getInt("entityArrowAlertLevel");
        entityBoatAlertLevel = getConfig().getInt("entityBoatAlertLevel");
        entityExperienceorbAlertLevel = getConfig().getInt("entityExperienceorbAlertLevel");
        entityOtherAlertLevel = getConfig().getInt("entityOtherAlertLevel");
        log.info("EntityWatch configurations successfully loaded!");
    }
    
    public void onDisable() {
    	log.info("EntityWatch has been disabled.");
    }    
    
    /**
     * Keeps only the characters Character.isDigit accepts, in order: "a1b2" gives "12". A null
     * argument gives "0", but an empty string or a string with no digits gives "", so callers that
     * pass the result to Integer.valueOf must keep the result non-empty themselves.
     */
    public static String getOnlyNumerics(String text) {
		 if (text == null) return "0";
		 StringBuffer buffer = new StringBuffer();
		 for (int i=0; i<text.length(); i++) {
		 char c = text.charAt(i);
		 if (Character.isDigit(c)) buffer.append(c);
		 }
		 return buffer.toString();
    }
    
	
	/**
	 * Joining players are checked only for the alert permission; players without it get no scan
	 * and no message.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		if (p.hasPermission("entitywatch.alert"))
		{
			scanEntities(p);
		}
	}
	

	/**
	 * Returns true for /ew whenever the sender has permission, whatever clearEntities prints. It
	 * returns false when permission is denied and for any other command name, and Bukkit then also
	 * shows the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (cmd.getName().equalsIgnoreCase("ew")){
			if (sender.hasPermission("entitywatch.use"))
			{		
				clearEntities(sender, args);
				return true;
			}
			else sender.sendMessage(ChatColor.RED + "You do not have permission to use EntityWatch.");
		}
		return false;
	}	
	
	
	/**
	 * Counts entities per world, resetting the counters for each world, so alerts are never summed
	 * across worlds. Only chunks that are currently loaded are visited, so entities in unloaded
	 * chunks are not counted.
	 */
	public void scanEntities (Player p) {
        List<World> worlds = Bukkit.getServer().getWorlds();
        for (World world : worlds) {
			int entityItems = 0;
			int entityOther = 0;
			int entityMonster = 0;
			int entityItemframe = 0; 
			int entityPainting = 0;
			int entityMinecart = 0;
			int entityAnimal = 0;
			int entityArrow = 0;
			int entityBoat = 0;
			int entityExperienceorb = 0;
			for (Chunk chunk : world.getLoadedChunks())
				for (Entity e : chunk.getEntities()) 
				{
					// Monster, Ghast and Slime are tested first, so an entity that also matches a
					// later category counts only as a monster. Players fall into the empty branch
					// and are counted nowhere, and anything that matches no test counts as other.
					if (e instanceof Monster
					|| e instanceof Ghast
					|| e instanceof Slime) entityMonster++;
					else if (e instanceof ItemFrame) entityItemframe++;
					else if (e instanceof Painting) entityPainting++;
					else if (e instanceof Minecart) entityMinecart++;
					else if (e instanceof Ageable
					|| e instanceof Golem
					|| e instanceof WaterMob) entityAnimal++;
					else if (e instanceof Arrow) entityArrow++;
					else if (e instanceof Boat) entityBoat++;
					else if (e instanceof ExperienceOrb) entityExperienceorb++;
					else if (e instanceof Item) entityItems++;
					else if (e instanceof Player)
					{
					}
					else entityOther++;
				}
			// Every category is checked on its own, so one world can produce up to ten alert
			// lines.
			if (entityItems >= entityItemsAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityItemsAlertLevel + " dropped item entities have been detected in: " + world.getName());
			if (entityItemframe >= entityItemframeAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityItemframeAlertLevel + " item frame entities have been detected in: " + world.getName());
			if (entityPainting >= entityPaintingAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityPaintingAlertLevel + " painting entities have been detected in: " + world.getName());
			if (entityMinecart >= entityMinecartAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityMinecartAlertLevel + " minecart entities have been detected in: " + world.getName());
			if (entityMonster >= entityMonsterAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityMonsterAlertLevel + " monster entities have been detected in: " + world.getName());
			if (entityAnimal >= entityAnimalAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityAnimalAlertLevel + " passive mob entities have been detected in: " + world.getName());
			if (entityArrow >= entityArrowAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityArrowAlertLevel + " arrow entities have been detected in: " + world.getName());
			if (entityBoat >= entityBoatAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityBoatAlertLevel + " boat entities have been detected in: " + world.getName());
			if (entityExperienceorb >= entityExperienceorbAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityExperienceorbAlertLevel + " experience orb entities have been detected in: " + world.getName());
			if (entityOther >= entityOtherAlertLevel) p.sendMessage(Prefix + RED + "Alert: " + WHITE + "Over " + entityOtherAlertLevel + " other entities have been detected in: " + world.getName());
        }
	}
	
	
	/**
	 * Handles every /ew subcommand. list, clear and trim share one pass per chunk: the first loop
	 * counts entities by category and computes an average position, the second removes entities,
	 * then a per-chunk line and a per-world summary are sent. Any other input, including no
	 * arguments, falls through to the help text.
	 */
	public void clearEntities(CommandSender sender, String[] args) {
		String type = "all";
		int maxentities = 0;
		String action = "";
		if (args.length > 0) action = args[0].toLowerCase();
		// && binds tighter than ||, so clear and trim are accepted only with exactly three
		// arguments, while list is accepted with any number of them. For example, "/ew clear 50"
		// shows the help text, but "/ew list" runs with the defaults.
		if (args.length == 3 && (action.equals("clear")|| action.equals("trim")) || action.equals("list"))
		{
			if (args.length >= 2) 
			{
				// The leading "0" keeps the string non-empty when the argument has no digits, so
				// Integer.valueOf gets "0" instead of "". For example, "abc" gives 0 and "12x"
				// gives "012", which is 12. A count too long for an int is no count a chunk reaches.
				try { maxentities = Integer.valueOf(getOnlyNumerics("0" + args[1])); }
				catch (NumberFormatException e) { maxentities = Integer.MAX_VALUE; }
				// The type is not checked against the known names. An unknown type matches no
				// category, so typeEntities stays 0. With a threshold of 0, "/ew list 0 foo" then
				// reports "Found 0 foo entities" for every loaded chunk.
				if (args.length >= 3) type = args[2].toLowerCase();
			}
			else if (action.equals("list")) maxentities = 500;
				// Sent on every accepted command, whichever line set maxentities. It shows 0 for
				// "/ew list abc", because the argument has no digits.
				sender.sendMessage(Prefix + "Scanning loaded chunks for " + maxentities +"+ entities:");
			List<World> worlds = Bukkit.getServer().getWorlds();
		    for (World world : worlds) {
			    int entityItems = 0;
			    int entityPlayers = 0;
			    int entityOther = 0;
			    int entityItemframe = 0;
			    int entityPainting = 0;
			    int entityMinecart = 0;
			    int entityAnimal = 0;
			    int entityMonster = 0;
			    int entityArrow = 0;
			    int entityBoat = 0;
			    int entityExperienceorb = 0;
			    sender.sendMessage(listPrefix + GREEN + "--( " + GREEN + world.getName() + " )--");
			    for (Chunk chunk : world.getLoadedChunks()) {			    	
			    	Entity[] entities = chunk.getEntities();
					// x, y and z stay 0 for a chunk without entities, so such a chunk, when
					// reported at threshold 0, shows position 0,0,0. These are block coordinates
					// averaged over the entities, not chunk indexes.
					int x = 0;
					int y = 0;
					int z = 0;
					int num = 0;
					int clearedEntities = 0;
					int typeEntities = 0;
					for (Entity e : entities) 
					{
						// Unlike scanEntities, Ageable, Golem and WaterMob are tested before
						// Monster here, so an entity that matches both groups counts as a passive
						// mob in this method but as a monster in the join alerts.
						if (e instanceof Player) entityPlayers++;
						else if (e instanceof ItemFrame) 
						{
							entityItemframe++;
							if (type.equals("itemframe")) typeEntities++;
						}
						else if (e instanceof Painting) 
						{
							entityPainting++;
							if (type.equals("painting")) typeEntities++;
						}
						else if (e instanceof Minecart) 
						{
							entityMinecart++;
							if (type.equals("minecart")) typeEntities++;
						}
						else if (e instanceof Ageable
						|| e instanceof Golem
						|| e instanceof WaterMob) 
						{
							entityAnimal++;
							if (type.equals("passivemob")) typeEntities++;
						}
						else if (e instanceof Monster
						|| e instanceof Ghast
						|| e instanceof Slime)
						{
							entityMonster++;
							if (type.equals("monster")) typeEntities++;
						}
						else if (e instanceof Arrow)
						{
							entityArrow++;
							if (type.equals("arrow")) typeEntities++;
						}
						else if (e instanceof Boat)
						{
							entityBoat++;
							if (type.equals("boat")) typeEntities++;
						}
						else if (e instanceof ExperienceOrb)
						{
							entityExperienceorb++;
							if (type.equals("xp")) typeEntities++;
						}
						else if (e instanceof Item)
						{
							entityItems++;
							if (type.equals("item")) typeEntities++;
						}
						else 
						{
							entityOther++;
							if (type.equals("other")) typeEntities++;
						}
						// With type "all", every entity, players included, adds to typeEntities.
						// The removal test below never matches a player, though, so players can
						// make a chunk qualify without being removed.
						if (type.equals("all")) typeEntities++;
						// Running average of the entities' block positions in this chunk
						Location loc = e.getLocation();
						int nX = loc.getBlockX();
						int nY = loc.getBlockY();
						int nZ = loc.getBlockZ();
						// The running average truncates at each step with integer division. For
						// example, blocks 10 and 11 give (10*1+11)/2 = 10. A third entity at 13
						// then gives (10*2+13)/3 = 11.
						if (num == 0) {x = nX; y = nY; z = nZ; num = 1;}
						else {x = (x * num + nX) / (num + 1); y = (y * num + nY) / (num + 1); z = (z * num + nZ) / (num + 1); num = num + 1;}
					}
					for (Entity e : entities) 
					{
						// typeEntities comes from the first loop and is not changed here. For
						// clear, the test is the same for every entity, so every matching entity
						// in a qualifying chunk is removed. For trim, it is checked again before
						// each entity: with 8 matches and a threshold of 5, removals happen while
						// 8, 7 and 6 exceed 5, which leaves 5.
						if ((action.equals("clear") && typeEntities >= maxentities) || (action.equals("trim") && typeEntities - clearedEntities > maxentities))
						{
							if (((type.equals("item") || type.equals("all")) && e instanceof Item) 
							|| ((type.equals("itemframe") || type.equals("all")) && e instanceof ItemFrame) 
							|| ((type.equals("painting") || type.equals("all")) && e instanceof Painting) 
							|| ((type.equals("minecart") || type.equals("all")) && e instanceof Minecart) 
							|| ((type.equals("passivemob") || type.equals("all")) && (e instanceof Ageable
							|| e instanceof Golem
							|| e instanceof WaterMob)) 
							|| ((type.equals("monster") || type.equals("all")) && (e instanceof Monster
							|| e instanceof Ghast
							|| e instanceof Slime)) 
							|| ((type.equals("arrow") || type.equals("all")) && e instanceof Arrow)
							|| ((type.equals("boat") || type.equals("all")) && e instanceof Boat)
							|| ((type.equals("xp") || type.equals("all")) && e instanceof ExperienceOrb)
							|| ((type.equals("other") || type.equals("all")) && !(e instanceof Player
							|| e instanceof Item
							|| e instanceof ItemFrame
							|| e instanceof Painting
							|| e instanceof Minecart
							|| e instanceof Ageable
							|| e instanceof Golem
							|| e instanceof WaterMob
							|| e instanceof Monster
							|| e instanceof Ghast
							|| e instanceof Slime
							|| e instanceof Arrow
							|| e instanceof Boat
							|| e instanceof ExperienceOrb)))
							{
								// Each removal also lowers that category's world total, so the
								// summary line after a clear or trim shows what remains rather
								// than what was found. clearedEntities counts only actual
								// removals.
								if ((type.equals("item") || type.equals("all")) && e instanceof Item) {e.remove(); entityItems = entityItems - 1;} 
								else if ((type.equals("itemframe") || type.equals("all")) && e instanceof ItemFrame) {e.remove(); entityItemframe = entityItemframe - 1;} 
								else if ((type.equals("painting") || type.equals("all")) && e instanceof Painting) {e.remove(); entityPainting = entityPainting - 1;} 
								else if ((type.equals("minecart") || type.equals("all")) && e instanceof Minecart) {e.remove(); entityMinecart = entityMinecart - 1;} 
								else if ((type.equals("passivemob") || type.equals("all")) && (e instanceof Ageable || e instanceof Golem || e instanceof WaterMob)) {e.remove(); entityAnimal = entityAnimal - 1;} 
								else if ((type.equals("monster") || type.equals("all")) && (e instanceof Monster || e instanceof Ghast || e instanceof Slime)) {e.remove(); entityMonster = entityMonster - 1;} 
								else if ((type.equals("arrow") || type.equals("all")) && e instanceof Arrow) {e.remove(); entityArrow = entityArrow - 1;} 
								else if ((type.equals("boat") || type.equals("all")) && e instanceof Boat) {e.remove(); entityBoat = entityBoat - 1;} 
								else if ((type.equals("xp") || type.equals("all")) && e instanceof ExperienceOrb) {e.remove(); entityExperienceorb = entityExperienceorb - 1;} 
								else if ((type.equals("other") || type.equals("all")) && !(e instanceof Player || e instanceof Item || e instanceof ItemFrame || e instanceof Painting || e instanceof Minecart || e instanceof Ageable || e instanceof Golem || e instanceof WaterMob || e instanceof Monster || e instanceof Ghast || e instanceof Slime || e instanceof Arrow || e instanceof Boat || e instanceof ExperienceOrb)) {e.remove(); entityOther = entityOther - 1;} 
								clearedEntities = clearedEntities + 1;
							}
						}
					}
						// In list mode, a chunk is reported when its count reaches the threshold.
						// In clear and trim mode, a chunk is reported only when something was
						// removed, so a trim that removes nothing stays silent.
						if (!type.equals("all")) 
						{
							if (action.equals("clear") || action.equals("trim")) {if (clearedEntities > 0) sender.sendMessage(listPrefix + "Cleared " + GOLD + clearedEntities + " " + type + WHITE + " entities. Chunk: x=" + x + ", y=" + y + ", z=" + z);}
							else if (typeEntities >= maxentities) sender.sendMessage(listPrefix + "Found " + GOLD + typeEntities + " " + type + WHITE + " entities. Chunk: x=" + x + ", y=" + y + ", z=" + z);
						}
						else
						{
							if (action.equals("clear") || action.equals("trim")) {if (clearedEntities > 0) sender.sendMessage(listPrefix + "Cleared " + GOLD + clearedEntities + WHITE + " entities. Chunk: x=" + x + ", y=" + y + ", z=" + z);}
							else if (typeEntities >= maxentities) sender.sendMessage(listPrefix + "Found " + GOLD + typeEntities + WHITE + " entities. Chunk: x=" + x + ", y=" + y + ", z=" + z);
					}
			    }
			    // Each category in the summary is red when its world total, after any removals, is
			    // at or above its alert level, and gray otherwise. The Players figure is always
			    // gray and has no alert level.
			    ChatColor itemC = GRAY;
			    ChatColor otherC = GRAY;
			    ChatColor itemframeC = GRAY;
			    ChatColor paintingC = GRAY;
			    ChatColor minecartC = GRAY;
			    ChatColor animalC = GRAY;
			    ChatColor monsterC = GRAY;
			    ChatColor arrowC = GRAY;
			    ChatColor boatC = GRAY;
			    ChatColor experienceorbC = GRAY;
			    if (entityItems >= entityItemsAlertLevel) itemC = RED;
			    if (entityMonster >= entityMonsterAlertLevel) monsterC = RED;
			    if (entityItemframe >= entityItemframeAlertLevel) itemframeC = RED;
			    if (entityPainting >= entityPaintingAlertLevel) paintingC = RED;
			    if (entityMinecart >= entityMinecartAlertLevel) minecartC = RED;
			    if (entityAnimal >= entityAnimalAlertLevel) animalC = RED;
			    if (entityArrow >= entityArrowAlertLevel) arrowC = RED;
			    if (entityBoat >= entityBoatAlertLevel) boatC = RED;
			    if (entityExperienceorb >= entityExperienceorbAlertLevel) experienceorbC = RED;
			    if (entityOther >= entityOtherAlertLevel) otherC = RED;
			    sender.sendMessage(listPrefix + GRAY + "Players: " + entityPlayers + itemC + " | Items: " + entityItems + itemframeC + " | Item frames: " + entityItemframe + paintingC + " | Paintings: " + entityPainting + minecartC + " | Minecarts: " + entityMinecart + boatC + " | Boats: " + entityBoat + animalC + " | Passive mobs: " + entityAnimal + monsterC + " | Monsters : " + entityMonster + arrowC + " | Arrows: " + entityArrow + experienceorbC + " | XP: " + entityExperienceorb + otherC + " | Other: " + entityOther);
			}
			
		}
		else {
			 // With no arguments, a header, the command list, the type names and a note on the
			 // config file are shown. Rejected arguments get "Invalid command" and only the three
			 // command lines. In the chat strings, §o starts italics and §r resets formatting.
			 if (args.length == 0) sender.sendMessage(Prefix + WHITE + "v2.2 - Commands:");
			 if (args.length != 0) sender.sendMessage(Prefix + RED + "Invalid command. Please use:");
			 sender.sendMessage(listPrefix + GOLD + "/ew list §ox type" + WHITE + " - List chunks with over §ox type §rentities.");
			 sender.sendMessage(listPrefix + GOLD + "/ew clear §ox type" + WHITE + " - Clear all §otype §rentities from chunks with over §ox type §rentities.");
			 sender.sendMessage(listPrefix + GOLD + "/ew trim §ox §rtype" + WHITE + " - Trim down to §ox type §rentities chunks with over §ox type §rentities.");
			 if (args.length == 0) sender.sendMessage(listPrefix + "Types: §oall §r| §oitem §r| §oitemframe §r| §opainting §r| §ominecart §r| §oboat §r| §opassivemob §r| §omonster §r| §oarrow §r| §oxp §r| §oother§r.");
			 if (args.length == 0) sender.sendMessage(listPrefix + "Alert levels can be changed in §oEntityWatch/config.yml" + " §rfile.");
		}
	}
}
