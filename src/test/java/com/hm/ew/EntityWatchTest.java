/*
 * Tests the plugin by feeding text lines to a console-driven server built in a temporary folder.
 * Each test starts a server, spawns entities, joins players and types /ew commands. It then checks
 * either the messages a sender received or how many entities of a type remain in a world. The
 * plugin reads config.yml and plugin.yml from the classpath, and it writes its data folder under
 * the temporary folder.
 */
package com.hm.ew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs EntityWatch through the stand-in server as its console does. */
class EntityWatchTest {

	/**
	 * JUnit supplies a new empty folder for each test, so every test begins with no config.yml and
	 * its own plugin data folder.
	 */
	@TempDir
	File dir;

	/**
	 * Each line runs in the order given, so entities spawned earlier already exist when a later
	 * join or command line runs.
	 */
	private StandInServer start(String... lines) throws Exception {
		StandInServer server = new StandInServer(dir);
		for (String line : lines) server.run(line);
		return server;
	}

	/** What that sender was sent, a line a message, without the chat colour codes. */
	private static String text(StandInServer server, String name) {
		// Each section sign and the character after it are removed, so "§aHi" becomes "Hi". A name
		// that has never joined, other than CONSOLE, has no entry, and the lookup then fails with
		// a NullPointerException.
		return String.join("\n", server.sent(name)).replaceAll("\u00a7.", "");
	}

	@Test
	void startSavesBundledConfigAndReadsEditedLevelsAfterRestart() throws Exception {
		// The first start finds no config.yml and copies the bundled one. The assertion on the
		// next line checks that the copy is byte-for-byte the same.
		start().stop();
		Path config = dir.toPath().resolve("plugins/EntityWatch/config.yml");
		assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
		// The edit has to happen between two server starts, because a plugin instance reads
		// config.yml only once.
		Files.writeString(config, Files.readString(config).replace("entityItemframeAlertLevel: 200", "entityItemframeAlertLevel: 3"));
		// Two frames are below the edited level of 3, so player a receives nothing. After a third
		// frame is spawned, b receives the alert even though its text says "Over 3".
		StandInServer server = start("spawn world ItemFrame 0 64 0 2", "join a world 0 64 0 entitywatch.alert");
		assertEquals("", text(server, "a"));
		server.run("spawn world ItemFrame 0 64 0");
		server.run("join b world 0 64 0 entitywatch.alert");
		assertEquals("[•EntityWatch•] Alert: Over 3 item frame entities have been detected in: world", text(server, "b"));
	}

	@Test
	void joinAlertsOnlyPermittedPlayersForLevelsReached() throws Exception {
		// Player a gets only the item alert, so 299 monsters stay below the bundled monster level.
		// Player b lacks entitywatch.alert and gets nothing.
		StandInServer server = start("spawn world Item 0 64 0 500", "spawn world Monster 0 64 0 299",
				"join a world 0 64 0 entitywatch.alert", "join b world 0 64 0 entitywatch.use");
		assertEquals("[•EntityWatch•] Alert: Over 500 dropped item entities have been detected in: world", text(server, "a"));
		assertEquals("", text(server, "b"));
	}

	@Test
	void listReportsChunksReachingCountAndTotals() throws Exception {
		// The item at x=40 falls in chunk 2 (40 >> 4), apart from the three items in chunk 0. Only
		// chunk 0 gets a Found line. The totals count every entity in the world: 3 + 1 = 4 items.
		StandInServer server = start("spawn world Item 1 64 1 3", "spawn world Item 40 64 1", "spawn world Monster 1 64 1 5",
				"spawn nether Item 0 64 0", "/ew list 2 item");
		assertEquals(String.join("\n", "[•EntityWatch•] Scanning loaded chunks for 2+ entities:", "[•] --( world )--",
				"[•] Found 3 item entities. Chunk: x=1, y=64, z=1",
				"[•] Players: 0 | Items: 4 | Item frames: 0 | Paintings: 0 | Minecarts: 0 | Boats: 0 | Passive mobs: 0 | Monsters : 5 | Arrows: 0 | XP: 0 | Other: 0",
				"[•] --( nether )--",
				"[•] Players: 0 | Items: 1 | Item frames: 0 | Paintings: 0 | Minecarts: 0 | Boats: 0 | Passive mobs: 0 | Monsters : 0 | Arrows: 0 | XP: 0 | Other: 0"),
				text(server, "CONSOLE"));
	}

	@Test
	void clearRemovesTypeFromQualifyingChunksOnly() throws Exception {
		// Only the three items in the qualifying chunk are removed. The lone item at x=40 and both
		// monsters remain.
		StandInServer server = start("spawn world Item 1 64 1 3", "spawn world Monster 1 64 1 2", "spawn world Item 40 64 1",
				"/ew clear 2 item");
		assertTrue(text(server, "CONSOLE").contains("Cleared 3 item entities. Chunk: x=1, y=64, z=1"));
		assertEquals(1, server.count("world", Item.class));
		assertEquals(2, server.count("world", Monster.class));
	}

	@Test
	void trimLeavesTheCountGiven() throws Exception {
		StandInServer server = start("spawn world Item 1 64 1 10", "/ew trim 6 item");
		assertEquals(6, server.count("world", Item.class));
	}

	@Test
	void helpWithoutArgumentsAndInvalidCommandText() throws Exception {
		// sent returns the live message list, so the help.clear() call below empties it before the
		// next command. "/ew clear 2" has no type and produces the four-line invalid-command text.
		StandInServer server = start("/ew");
		List<String> help = server.sent("CONSOLE");
		assertEquals(6, help.size());
		assertTrue(help.get(0).endsWith("v2.2 - Commands:"));
		assertTrue(help.get(5).contains("EntityWatch/config.yml"));
		help.clear();
		server.run("/ew clear 2");
		assertEquals(4, help.size());
		assertTrue(help.get(0).endsWith("Invalid command. Please use:"));
		assertTrue(help.get(3).contains("/ew trim"));
	}

	@Test
	void refusalWithoutUsePermissionThenUsage() throws Exception {
		// The refusal comes first. onCommand then returns false, so the usage from plugin.yml
		// follows with <command> replaced by the label.
		StandInServer server = start("join a world 0 64 0 entitywatch.alert", "as a /ew list");
		assertEquals("You do not have permission to use EntityWatch.\n/ew [list|clear|trim] [x] [type]", text(server, "a"));
	}

	@Test
	void categoriesAndClearAllSparesPlayers() throws Exception {
		// Ghast and Slime are counted as monsters, Golem and WaterMob as passive mobs, and the
		// plain Entity as other. After "clear 0 all" the only entity left is player a, since
		// Player extends Entity.
		StandInServer server = start("spawn world Ghast 1 64 1", "spawn world Slime 1 64 1", "spawn world Golem 1 64 1",
				"spawn world WaterMob 1 64 1", "spawn world Entity 1 64 1", "join a world 1 64 1", "/ew list 0 all");
		assertTrue(text(server, "CONSOLE").endsWith("Players: 1 | Items: 0 | Item frames: 0 | Paintings: 0 | Minecarts: 0 | Boats: 0 | Passive mobs: 2 | Monsters : 2 | Arrows: 0 | XP: 0 | Other: 1"));
		server.run("/ew clear 0 all");
		assertEquals(1, server.count("world", Entity.class));
		assertEquals(1, server.count("world", Player.class));
	}

	@Test
	void clearOtherLeavesItems() throws Exception {
		// The totals line is printed after clearing, so it already shows Other: 0.
		StandInServer server = start("spawn world Item 1 64 1 3", "spawn world Entity 1 64 1 2", "/ew clear 1 other");
		assertTrue(text(server, "CONSOLE").contains("Cleared 2 other entities."));
		assertTrue(text(server, "CONSOLE").contains("Items: 3 |"));
		assertTrue(text(server, "CONSOLE").endsWith("Other: 0"));
		assertEquals(3, server.count("world", Item.class));
	}

	@Test
	void countKeepsOnlyItsDigits() throws Exception {
		// "12x" is read as 12 because only its digits are kept. "abc" has no digits and is read as
		// 0.
		StandInServer server = start("spawn world Item 1 64 1 12", "/ew list 12x item");
		assertTrue(text(server, "CONSOLE").contains("for 12+ entities:\n[•] --( world )--\n[•] Found 12 item entities."));
		server.run("/ew list abc item");
		assertTrue(text(server, "CONSOLE").contains("for 0+ entities:"));
	}
}
