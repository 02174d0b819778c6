/*
 * Runs the game as a state machine keyed by stateIds[0]. update advances loading, play, the ending
 * timer and the SMS send delay; render picks the GameScreen drawing for the state; keyDown and
 * touch send input to one handler per state. Loading reads four text resources and then one image
 * per sheet. Play moves the hero through rooms laid out on a level grid of 640 by 360 pixel units,
 * spawns each room's units, fires its events and runs combat, rewards and weapon training. The
 * menus, shop, enchanting, pause, guide and SMS screens share cursors and moveCursor, and sync
 * writes or reads the whole game as one RMS record.
 */
import com.port.billing.SmsBilling;
import com.port.midp.ui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The game's logic: the states behind every screen that GameScreen draws, the data it loads and
 * the rules it computes.
 */
public final class GameEngine {
	/** States held in stateIds[0]. */
	static final int LOADING = 0, TITLE = 1, CLEAR = 2, HELP = 3, SETTINGS = 4, ABOUT = 5, PLAY = 6, DEATH = 7,
			BOSS = 8, ENDING = 9, MENU = 11, SHOP = 12, SALE = 13, ENCHANT = 28,
			PAUSE = 30, GUIDE = 31, SMS = 33;

	/**
	 * Steps 0 to 3 load the data files and steps 4 to 38 load sheets 0 to 34, so 4 + 35 = 39
	 * steps; update moves to the title once loadStep reaches this.
	 */
	static final int LOAD_STEPS = 39;

	/**
	 * Name of the record store; its record 1 holds the whole save that sync produces.
	 */
	static final String SAVE = "save";

	private final GameScreen screen;

	public int paletteNum;

	public int frameDelay = 80;

	public int tapTimer;

	/** [0] the current state, [1] the state that help and settings go back to. */
	public int[] stateIds = { LOADING, TITLE };

	/**
	 * Set to 7 while an event of kind 9 (a yes or no prompt) is open, and reset to 0 by
	 * closeEvent.
	 */
	public int[] stateFlags = new int[1];

	/**
	 * [6] infinite-magic ticks, [8] quantity, [12] the dropped weapon, [22] >= 0 in a timed boss
	 * fight, [43] dialogue line, [51] training time left, [52..54] the level, room and x it returns
	 * to, [55] 1 once the last boss falls, [85] the SMS offer's grade, [97] 1 shows the portal hint.
	 */
	public int[] flags = new int[100];

	/**
	 * One image array per sheet index; [34] is the loading bar, [27] the title art, [29] the
	 * panels and [30] the room tiles.
	 */
	public Image[][] imagis = new Image[35][];

	/**
	 * Per sheet, the rows of its 'P' lines in sprites.txt, appended in file order.
	 */
	public short[][][] spriteTables = new short[35][][];

	/**
	 * Per sheet, frames indexed by the id on each 'F' line, each frame a list of four-number
	 * parts.
	 */
	public short[][][][] spriteFrames = new short[35][][][];

	/**
	 * By unit kind and animation, the list of {1, frame} entries from 'A' lines; animate wraps
	 * frameIndex at this list's length.
	 */
	public short[][][][] animFrames = new short[26][][][];

	/**
	 * Image file of each sheet from 'S' lines; sheets left null get no image in load.
	 */
	private String[] sheetFiles = new String[35];

	/**
	 * Filled by loadTexts as [table][subtable][row][column]; null until loading step 0 has run.
	 */
	public String[][][][] textTables;

	public String[][] rewardNames;

	/**
	 * The next loading step to run, also the progress bar's value.
	 */
	private int loadStep;

	/**
	 * Row of textTables[0][2] shown as a tip on the loading screen, chosen from the clock.
	 */
	private int tipIndex;

	/**
	 * Title menu cursor, 0 to 5, one per label drawn by drawTitle.
	 */
	private int titlePos;

	/**
	 * Help page, flipped between 0 and 1 by keyDown.
	 */
	private int helpPage;

	/**
	 * Held state of key codes -1 to -7 at index -code - 1; updatePlay walks by keys[3] minus
	 * keys[2].
	 */
	private final int[] keys = new int[7];

	/** The panels' own frames (sheet 29), handed to GameScreen as the menus' entity. */
	private final Entity ui = new Entity();

	private final SoundPlayer sound = new SoundPlayer();

	public PlayerStats player = new PlayerStats();

	/**
	 * Count per item id; entries 18 to 27 count the owned weapons of grades 0 to 9, kept by
	 * addWeapon and sell.
	 */
	public int[] itemCounts = new int[28];

	/** Owned weapons: {owned, grade, level, slot, enchant, slot, enchant, slot, enchant}. */
	public byte[][] weapons = new byte[20][9];

	/**
	 * Attack of each owned weapon before its level's factor is applied by equip.
	 */
	public int[] baseAttack = new int[20];

	/**
	 * Kills made with each owned weapon toward its next level; hit resets it on a level up.
	 */
	public int[] progress = new int[20];

	public int[] itemIcons = new int[28];

	public int[] weaponIcons = new int[10];

	public int[] enchantIcons = new int[18];

	/** By grade: attack, price, sell price, mp cost, magic power, training for levels 0..3, slot levels 1..3, magic. */
	public int[][] weaponData = new int[10][];

	/**
	 * Percent by weapon level from the rules' 'F' line; equip multiplies baseAttack by it and
	 * divides by 100.
	 */
	public int[] attackFactor;

	/**
	 * Per item id, {buy price, sell price} from 'I' lines.
	 */
	int[][] itemPrices = new int[28][];

	public int[] killCount = new int[1];

	/**
	 * [1] counts play ticks and rolls over at 45000 into [0], which enchant 14 reads.
	 */
	public int[] playTime = new int[2];

	/**
	 * Indexed by boss kind minus 11, so 1 to 8: 1 once an untimed boss falls, or the shortest
	 * countdown that beat a timed one.
	 */
	public int[] records = new int[11];

	/**
	 * Per area, [0] becomes 1 when a room whose unlockAt names that area is entered.
	 */
	public byte[][] unlockStates = new byte[22][1];

	/**
	 * Per area, the percent of its rooms visited, rewritten by countExplored on each room entry.
	 */
	public int[] exploreRates = new int[22];

	/**
	 * Per weapon grade, 1 once a weapon of that grade was obtained; collectPercent counts these.
	 */
	public byte[] collected = new byte[10];

	public int currentLevel;

	/** Training zones: [0] the one that event 160 offers. */
	public int[] rankLevels = { 6 };

	/** The in-game menu: its scenes, the open one, each scene's cursor and its entries. */
	public int[] sceneTypes = { 22, 23, 24, 25 };

	/**
	 * The open scene of the in-game menu: 0 items, 1 weapons, 2 the enchant catalog, 3 statistics.
	 */
	public int sceneIndex;

	/**
	 * Cursor remembered for each scene, restored and clamped by openScene.
	 */
	public int[] menuPos = new int[4];

	/**
	 * Scenes 2 and 3 get one-to-one entry maps from the constructor; scenes 0 and 1 use menuList
	 * instead.
	 */
	public byte[][][] menuMaps = { {}, {}, new byte[17][1], new byte[10][1] };

	/** The enchant of each catalog entry, and the statistics row of each statistics entry. */
	public int[] textIndex = new int[17];

	public int[] statRows = new int[10];

	/** The open list: {entry, row on screen, first entry shown}; [1] the enchant list at the prophet. */
	byte[][] cursors = new byte[2][3];

	/** The in-game menu's panel: 0 the list, 2 confirm, 3 result. */
	int menuType;

	/** The result of equipping: 0 equipped, 1 already equipped. */
	int equipResult;

	/**
	 * Item ids (scene 0) or weapon indexes (scene 1), rebuilt each time openScene opens one of
	 * those scenes.
	 */
	byte[] menuList = new byte[0];

	/**
	 * Enchant ids 1 to 17, set by the constructor; id 0 is left out of every list.
	 */
	final byte[] enchantList = new byte[17];

	final byte[] statEntries = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	/** The shop: its stock, the items and weapons for sale, the panel's action and its type. */
	byte[] stock;

	/**
	 * Held item ids 8 to 17, listed first on the sale panel.
	 */
	byte[] saleItems;

	/**
	 * saleItems followed by the index of each owned weapon; shopItem tells them apart by position.
	 */
	byte[] saleList;

	/**
	 * Shop step: 0 the list, 1 choosing a quantity, 2 confirming, 3 the result.
	 */
	int action;

	/**
	 * At step 0 a nonzero value shows an SMS offer of that type; after a purchase it holds buy's
	 * or sell's result code.
	 */
	int shopType;


	/** Enchanting: drawEnchantPanel's mode and result. */
	int enchantMode;

	/**
	 * Result code from enchant, or 1 and 2 for the clear-all prompt and its outcome.
	 */
	int enchantResult;

	/** 0 an item was used, 1 it was refused. */
	public int itemResult;

	/** The SMS shop: page, lines and purchases by type ({.., .., price, messages sent}). */
	public int menuMode;

	public String[] menuItems1 = new String[0];

	public String[] menuItems2 = new String[0];

	public String[][] extraLines = new String[0][];

	/**
	 * By SMS type, {gold granted for type 3, 1 if the purchase repeats, messages needed, messages
	 * sent}; only [3] is saved.
	 */
	public int[][] purchaseCount = new int[7][];

	/**
	 * Per level, [0][1] holds the ten numbers of an 'O' rules line: offer grades at [0] and [1],
	 * attack percent at [6], enchants at [7] to [9].
	 */
	public int[][][][] stageData = new int[20][][][];

	/** The pause menu: its entries (the states they open) and cursor. */
	final byte[] pauseEntries = { GUIDE, SMS, PLAY, HELP, SETTINGS, TITLE };

	/**
	 * Index into pauseEntries, wrapped to 0..5 by keyPause.
	 */
	final byte[] pauseCursor = new byte[1];

	/** The guide: 0 the boss list, 1 a boss's texts; the page shown. */
	int guideType;

	int guidePage;

	/**
	 * Guide lines per page; a text of 25 lines gives (25 + 11) / 12 = 3 pages.
	 */
	static final int GUIDE_LINES = 12;

	/** The SMS shop: the product shown, drawPurchaseResult's status, and the wait while buying. */
	int smsType;

	/**
	 * 0 browsing, 1 sending, 2 granted, 3 failed, 4 more messages needed.
	 */
	int smsStatus;

	/**
	 * Ticks left before sendSms runs; set to 5 when a purchase is confirmed.
	 */
	private int smsWait;

	/**
	 * SMS types that the product list steps through, in order; type 4 is not offered.
	 */
	static final int[] SMS_PRODUCTS = { 0, 1, 2, 3, 5, 6 };

	/** Enchants: [e][0] 1 once obtained. */
	public short[][] enchantStates = new short[18][1];

	/** By enchant: cost, condition threshold, effect, percent, weapon level needed. */
	int[][] enchantData = new int[18][];

	/**
	 * The current room's units, rebuilt by enterRoom from units[level][room].
	 */
	public Node[] activeNodes = new Node[0];

	/**
	 * Ticks counted while flags[22] is 0 or more, that is during a timed boss fight; hit keeps the
	 * best one in records.
	 */
	public int countdown;

	/**
	 * Sets up the loading bar first because render draws it on the very first LOADING frame,
	 * before any data is loaded.
	 */
	public GameEngine(GameScreen screen) {
		this.screen = screen;
		imagis[34] = new Image[] { loadImage("/img/loadbar.png") };
		// -1 means no timed boss fight is running.
		flags[22] = -1;
		// Enchant ids start at 1, so entry i of the catalog shows enchant i + 1.
		for (int i = 0; i < 17; i++) {
			enchantList[i] = (byte) (i + 1);
			textIndex[i] = i + 1;
			menuMaps[2][i][0] = (byte) i;
		}
		for (int i = 0; i < 10; i++) {
			statRows[i] = i;
			menuMaps[3][i][0] = (byte) i;
		}
	}

	/**
	 * Returns null when the image can't be read, after printing the exception, so sheets with
	 * missing files draw with a null image.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
	}

	/**
	 * Called once per tick; states without a case here change only through input.
	 */
	public void update() {
		if (tapTimer > 0)
			tapTimer--;
		switch (stateIds[0]) {
		case LOADING:
			// Runs the step and then advances, so steps 0 to 38 each run once before the title
			// appears.
			load(loadStep++);
			if (loadStep >= LOAD_STEPS)
				stateIds[0] = TITLE;
			break;
		case PLAY:
			updatePlay();
			// Enchant conditions are rechecked on every play tick, so one is marked obtained as
			// soon as its threshold is met.
			updateEnchants();
			break;
		case ENDING:
			endTimer++;
			break;
		case SMS:
			// Counts down the delay that lets the sending status be drawn before the blocking
			// billing call.
			if (smsStatus == 1 && --smsWait <= 0)
				sendSms();
			break;
		default:
			break;
		}
	}

	public void render() {
		switch (stateIds[0]) {
		case LOADING:
			GameScreen.drawProgressBar(imagis, loadStep, LOAD_STEPS);
			// The tip line needs the texts that step 0 loads, so it is skipped until then.
			if (textTables != null)
				screen.drawTitleLine(textTables[0][2], tipIndex);
			break;
		case TITLE:
		case CLEAR:
			drawTitle();
			if (stateIds[0] == CLEAR)
				screen.drawClearDialog();
			break;
		case HELP:
			screen.drawPagedText(imagis, ui, helpPage, 2, spriteTables, spriteFrames);
			break;
		case SETTINGS:
			screen.drawSoundSettings(imagis, sound, spriteTables, spriteFrames);
			break;
		case ABOUT:
			screen.drawCreditsScreen(imagis, spriteTables, spriteFrames);
			break;
		case PLAY:
		case BOSS:
			renderPlay();
			// The boss intro draws over the frozen play view until a confirm key starts the fight.
			if (stateIds[0] == BOSS)
				screen.drawBossInfo(imagis, ui, bossRooms[bossIndex][1][1], bossRooms[bossIndex][1][0], spriteTables,
						spriteFrames);
			break;
		case MENU:
			renderMenu();
			break;
		case SHOP:
			screen.drawRelicPanel(imagis, ui, (byte) shopType, itemCounts, stock, (byte) action, cursors, player,
					textTables[1][0], spriteTables, spriteFrames);
			break;
		case SALE:
			screen.drawItemSalePanel(imagis, ui, (byte) shopType, itemCounts, saleItems, saleList, weapons,
					(byte) action, cursors, player, textTables[1][0], spriteTables, spriteFrames);
			break;
		case PAUSE:
			screen.drawMainMenu(imagis, ui, pauseEntries, pauseCursor, spriteTables, spriteFrames);
			break;
		case GUIDE:
			String[][] guide = textTables[10][0];
			// The page count is rounded up, matching the count in keyGuide.
			screen.drawMonsterMenu(imagis, ui, (byte) guideType, cursors, guide, guidePage,
					(guide[cursors[0][0]].length + GUIDE_LINES - 1) / GUIDE_LINES, GUIDE_LINES, spriteTables, spriteFrames);
			break;
		case SMS:
			screen.drawPurchaseResult(imagis, smsType, smsStatus, purchaseCount[smsType][2] - purchaseCount[smsType][3],
					textTables[11][0], spriteTables, spriteFrames);
			break;
		case ENCHANT:
			screen.drawEnchantPanel(imagis, weapons, progress, enchantList, ui, enchantStates, (byte) enchantMode,
					(byte) enchantResult, cursors, player, textTables[1][0], spriteTables, spriteFrames);
			break;
		case DEATH:
			screen.drawQuitConfirm(imagis, (byte) deathMode, spriteTables, spriteFrames);
			break;
		case ENDING:
			// The first ending picture shows for 150 ticks, the second after that.
			screen.drawEnding(endTimer < 150 ? 0 : 1);
			break;
		default:
			break;
		}
	}

	private void drawTitle() {
		// Draws the title art from sheet 27, then six labels matching the cases of chooseTitle.
		screen.drawSpriteBatch(imagis[27], spriteFrames[27][0], 140, 360, spriteTables[27], (byte) 1, 0, 0, 0, 0, 640, 360);
		String[] labels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
				"\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
		for (int i = 0; i < labels.length; i++) {
			// The continue label uses another color when there is no save, though choosing it then
			// does nothing.
			int color = i == 1 && !hasSave() ? 4144959 : 16646090;
			// Rows are 30 pixels apart from y 100; touch maps a tap at y 160 to (160 - 95) / 30 =
			// 2.
			if (i == titlePos)
				GameScreen.drawOutlinedText(labels[i], 320, 100 + i * 30, 17, GameScreen.screen, screen.fonts[0], color, 16711680);
			else
				screen.drawTextAt(labels[i], 120, 100 + i * 30, 17, color, screen.fonts[0]);
		}
	}

	/** Draws one of the panels' frames; y is an offset from 360 in the bottom-up sprite axis. */
	public void drawFrame(short[][] frame, int x, int y) {
		// Converts y to the bottom-up sprite axis by adding 360, the screen height.
		screen.drawSpriteBatch(imagis[29], frame, x, 360 + y, spriteTables[29], (byte) 1, 0, 0, 0, 0, 640, 360);
	}

	/**
	 * Codes -1 to -7 map to 0 to 6, e.g. -4 gives 3; any other code gives -1 and is ignored by
	 * setKey.
	 */
	static int keyIndex(int code) {
		return code <= -1 && code >= -7 ? -code - 1 : -1;
	}

	public void setKey(int code, int held) {
		int k = keyIndex(code);
		if (k >= 0)
			keys[k] = held;
	}

	public void clearKeys() {
		for (int i = 0; i < keys.length; i++)
			keys[i] = 0;
	}

	/**
	 * Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key.
	 */
	public void keyDown(int code) {
		switch (stateIds[0]) {
		case TITLE:
			// Up adds 5 modulo 6, one step back, so 0 wraps to 5.
			if (code == -1 || code == -2)
				titlePos = (titlePos + (code == -1 ? 5 : 1)) % 6;
			else if (code == -5 || code == -6)
				chooseTitle();
			break;
		case CLEAR:
			// Loading first carries the saved SMS purchase counts into memory; newGame resets
			// everything else, so one-time purchases survive the overwrite.
			if (code == -6) {
				loadSave();
				try {
					RecordStore.deleteRecordStore(SAVE);
				} catch (Exception e) {
					System.out.println(e);
				}
				newGame();
			} else if (code == -7) {
				stateIds[0] = TITLE;
			}
			break;
		case HELP:
			// Help has two pages, so left, right and fire all flip to the other one.
			if (code == -3 || code == -4 || code == -5)
				helpPage = 1 - helpPage;
			else if (code == -7)
				stateIds[0] = stateIds[1];
			break;
		case SETTINGS:
			// Left lowers and right raises the volume by one.
			if (code == -3 || code == -4)
				SoundPlayer.setVolume((byte) 1, SoundPlayer.getVolume((byte) 1) + (code == -3 ? -1 : 1));
			else if (code == -7)
				stateIds[0] = stateIds[1];
			break;
		case ABOUT:
			if (code == -7)
				stateIds[0] = TITLE;
			break;
		case PLAY:
			keyPlay(code);
			break;
		case BOSS:
			if (code == -5 || code == -6) {
				stateIds[0] = PLAY;
				// Boss kinds 16 to 19 are timed: flags[22] becomes 0 and countdown starts from 0.
				flags[22] = bossRooms[bossIndex][1][1] >= 16 ? 0 : -1;
				countdown = 0;
			}
			break;
		case DEATH:
			keyDeath(code);
			break;
		case MENU:
			// In these menus the left soft key acts as fire.
			keyMenu(code == -6 ? -5 : code);
			break;
		case SHOP:
		case SALE:
			keyShop(code);
			break;
		case ENCHANT:
			keyEnchant(code);
			break;
		case PAUSE:
			keyPause(code == -6 ? -5 : code);
			break;
		case GUIDE:
			keyGuide(code == -6 ? -5 : code);
			break;
		case SMS:
			keySms(code);
			break;
		// Any key leaves the ending, saving the finished game.
		case ENDING:
			stateIds[0] = TITLE;
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * Called for fire on the title; stateIds[1] is set so help and settings return to the title.
	 */
	private void chooseTitle() {
		stateIds[1] = TITLE;
		helpPage = 0;
		switch (titlePos) {
		case 0:
			// An existing save is not overwritten without the CLEAR prompt.
			if (hasSave())
				stateIds[0] = CLEAR;
			else
				newGame();
			break;
		case 1:
			if (hasSave()) {
				// newGame first rebuilds every array that sync fills, then loadSave overwrites
				// them and the hero is placed where the save left him; with no save nothing
				// happens.
				newGame();
				loadSave();
				enterRoom(currentLevel, currentRoom, hero.posX);
			}
			break;
		case 2:
			stateIds[0] = HELP;
			break;
		case 3:
			stateIds[0] = SETTINGS;
			break;
		case 4:
			stateIds[0] = ABOUT;
			break;
		default:
			exitToSystem();
			break;
		}
	}

	/** A pointer press: the soft-key corners, and what each screen offers where it lands. */
	public void touch(int x, int y, int count) {
		// The bottom 60 pixels act as soft keys: the left 120 pixels as -6, the right 120 as -7.
		if (y >= 300 && (x < 120 || x >= 520)) {
			keyDown(x < 120 ? -6 : -7);
		} else if (stateIds[0] == TITLE && y >= 95 && y < 275) {
			titlePos = (y - 95) / 30;
			keyDown(-5);
		} else if (stateIds[0] == SETTINGS || stateIds[0] == HELP) {
			// On settings and help the left half of the screen acts as left and the right half as
			// right.
			keyDown(x < 320 ? -3 : -4);
		} else if (stateIds[0] == ENDING || panelUp() && eventStates[cutscene][1] != 9) {
			keyDown(-5);
		}
	}

	public void pause() {
		clearKeys();
		screen.paused = true;
	}

	public void resume() {
		screen.paused = false;
	}

	/** Ends the loop: GameScreen then runs exitGame and destroyGame. */
	public void exitToSystem() {
		// Saves only from the play-side states (PLAY and above) while the hero lives, so a death
		// never lands in the save.
		if (stateIds[0] >= PLAY && player.hp[0] > 0)
			save();
		screen.stopped = true;
		screen.paused = true;
	}

	/**
	 * Rebuilds all progress state, then starts at level 0, room 0, x 100 with 500 gold and one
	 * grade 0 weapon equipped.
	 */
	void newGame() {
		player = new PlayerStats();
		itemCounts = new int[28];
		weapons = new byte[20][9];
		baseAttack = new int[20];
		progress = new int[20];
		killCount = new int[1];
		playTime = new int[2];
		records = new int[11];
		unlockStates = new byte[22][1];
		exploreRates = new int[22];
		collected = new byte[10];
		flags = new int[100];
		// flags was just replaced, so the no-timed-fight marker and the portal hint are set again.
		flags[22] = -1;
		flags[97] = 1;
		objVisible = new byte[20][8];
		done = new byte[170];
		enchantStates = new short[18][1];
		// Repeatable purchases restart their message count; one-time purchases keep theirs, so
		// paid stays true.
		for (int t = 0; t < 7; t++)
			if (purchaseCount[t][1] == 1)
				purchaseCount[t][3] = 0;
		player.gold[0] = 500;
		// The weapon table is empty here, so addWeapon returns index 0, which is equipped next.
		addWeapon(0);
		equip(0);
		currentLevel = 0;
		hero.facing = 1;
		enterRoom(0, 0, 100);
		stateIds[0] = PLAY;
	}

	/** Adds a weapon of the grade to the owned weapons; returns its index, or -1 when full. */
	int addWeapon(int grade) {
		// Takes the first slot whose owned byte is 0; slot states start at -1, locked until hit
		// reaches each slot's level.
		for (int w = 0; w < weapons.length; w++) {
			if (weapons[w][0] == 0) {
				weapons[w] = new byte[] { 1, (byte) grade, 0, 0, 0, -1, 0, -1, 0 };
				baseAttack[w] = weaponData[grade][0];
				progress[w] = 0;
				collected[grade] = 1;
				itemCounts[18 + grade]++;
				return w;
			}
		}
		return -1;
	}

	void equip(int w) {
		// Copies the weapon's level and grade into the player, then recomputes attack; e.g. base
		// 40 at a factor of 150 gives 40 * 150 / 100 = 60.
		player.attackIndex = w;
		player.weaponLevel = weapons[w][2];
		player.weaponGrade = weapons[w][1];
		player.attack[1] = baseAttack[w] * attackFactor[player.weaponLevel] / 100;
	}

	/**
	 * Exactly one of in and out is set while sync runs; out chooses writing, otherwise io reads
	 * from in.
	 */
	private DataInputStream in;

	private DataOutputStream out;

	/**
	 * Writing returns v unchanged, so a[i] = io(a[i]) leaves fields as they were on save and
	 * replaces them on load.
	 */
	private int io(int v) throws IOException {
		if (out != null) {
			out.writeInt(v);
			return v;
		}
		return in.readInt();
	}

	private void io(int[] a) throws IOException {
		for (int i = 0; i < a.length; i++)
			a[i] = io(a[i]);
	}

	private void io(byte[] a) throws IOException {
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) io(a[i]);
	}

	/** Writes the game to the save, or reads it back, field by field in one order. */
	private void sync() throws IOException {
		// Save and load share this sequence, so any field added or moved changes where every later
		// field lies in old saves.
		io(player.hp);
		io(player.magic);
		io(player.exp);
		io(player.gold);
		io(player.attack);
		io(player.charLevel);
		player.weaponLevel = io(player.weaponLevel);
		player.weaponGrade = io(player.weaponGrade);
		player.attackIndex = io(player.attackIndex);
		io(itemCounts);
		// Arrays carry no lengths in the record, so their sizes must match those that newGame
		// allocates.
		for (int w = 0; w < weapons.length; w++)
			io(weapons[w]);
		io(baseAttack);
		io(progress);
		io(killCount);
		io(playTime);
		io(records);
		for (int a = 0; a < 22; a++)
			io(unlockStates[a]);
		io(exploreRates);
		io(collected);
		io(flags);
		for (int l = 0; l < 20; l++)
			io(objVisible[l]);
		io(done);
		for (int e = 0; e < 18; e++)
			enchantStates[e][0] = (short) io(enchantStates[e][0]);
		for (int t = 0; t < 7; t++)
			purchaseCount[t][3] = io(purchaseCount[t][3]);
		currentLevel = io(currentLevel);
		currentRoom = io(currentRoom);
		hero.posX = io(hero.posX);
	}

	boolean hasSave() {
		try {
			// Opening with create true makes an empty store when none exists; any exception counts
			// as no save.
			RecordStore rs = RecordStore.openRecordStore(SAVE, true);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n > 0;
		} catch (Exception e) {
			return false;
		}
	}

	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Setting out makes sync write; it is cleared afterwards and on failure so later calls
			// read.
			out = new DataOutputStream(bytes);
			sync();
			out = null;
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(SAVE, true);
			// The first save adds record 1, and later saves overwrite that same record.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			out = null;
			System.out.println(e);
		}
	}

	boolean loadSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE, true);
			if (rs.getNumRecords() == 0)
				return false;
			in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			// A read that fails partway leaves the fields read so far already replaced, and
			// returns false.
			sync();
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		} finally {
			in = null;
		}
	}

	/** The world by level: rooms (mapInfo: layout, x, y, area), doors, tiles, units, events, portals. */
	public byte[][] mapInfo = new byte[20][0];

	/**
	 * Pairs {width, height} in map units per room layout, from the 'Z' line; roomW reads index
	 * layout * 2.
	 */
	public byte[] roomSizes;

	/**
	 * Per level and room, door triples {ux, uy, side bits} that doorAt searches.
	 */
	public byte[][][] objData = new byte[20][8][0];

	/**
	 * Per level and room, 1 once entered; read by the minimap and countExplored, and saved.
	 */
	public byte[][] objVisible = new byte[20][8];

	/**
	 * Filled by 'M' lines as [v0][v1]; only the minimap reads it.
	 */
	public byte[][][] mapData = new byte[3][20][0];

	/**
	 * Per room, triples {x, y, value shifted left by 3}, with x and y already offset by the room's
	 * map position in tile units.
	 */
	short[][][] tiles = new short[20][8][0];

	/** {kind, x} by room. */
	short[][][] units = new short[20][8][0];

	/** {event, x} by room. */
	short[][][] events = new short[20][8][0];

	/** {x, level, room} by room. */
	short[][][] portals = new short[20][8][0];

	/**
	 * Area that entering the room unlocks, or a negative value for none.
	 */
	byte[][] unlockAt = new byte[20][8];

	/** Events: {repeat, kind, text, next (255 none, 250 the shop, 251 the prophet)}. */
	public byte[][] eventStates = new byte[170][4];

	/**
	 * Per event, 1 once a non-repeating event was closed, so checkEvents skips it; saved with the
	 * game.
	 */
	byte[] done = new byte[170];

	/** By enemy kind: hp, attack, exp, gold. */
	int[][] enemyStats = new int[26][];

	/** By boss: {{level, room}, {drop grade, type}}. */
	public byte[][][] bossRooms = new byte[8][][];

	/**
	 * Room index within currentLevel; mapInfo holds four bytes per room.
	 */
	int currentRoom;

	/** By level: what the training zone there costs. */
	int[] zoneCosts = new int[20];

	/** The boss being fought (0..7), or -1. */
	int bossIndex = -1;

	/**
	 * Ticks left of the attack animation, set to 3 by attack.
	 */
	private int attackTimer;

	/**
	 * Ticks of protection after a hit (12) or a revive (30); while odd the hero is not drawn, so
	 * he blinks.
	 */
	private int hurtTimer;

	private int endTimer;

	/** drawQuitConfirm's mode: 1 offers a revive potion, 0 game over. */
	private int deathMode;

	final Entity hero = new Entity();

	/**
	 * World pixel of the screen's left edge, clamped to the room by updatePlay.
	 */
	int camX;

	int camY;

	/** The event shown (a marker or a panel), 0 none; the trigger the player stands in. */
	int cutscene;

	/**
	 * The event trigger the hero stood in on the last check; events open only when this changes.
	 */
	private int zone;

	/**
	 * Ticks of the dark fill after entering a room, set to 6.
	 */
	private int fade;

	/**
	 * Parses world.txt line by line by its first letter; each 'R' starts a new room of the latest
	 * 'L' level, so room lines must follow their 'R'.
	 */
	private void loadWorld(String[] lines) {
		int level = 0;
		int room = -1;
		int rx = 0;
		int ry = 0;
		for (int i = 0; i < lines.length; i++) {
			int[] v = numbers(lines[i]);
			switch (lines[i].charAt(0)) {
			case 'Z':
				roomSizes = toBytes(v, 0, v.length);
				break;
			case 'L':
				level = v[0];
				room = -1;
				break;
			case 'R':
				room++;
				// The room's map position is kept so the lines after it can turn room-local x into
				// world pixels, 640 per map unit.
				rx = v[1];
				ry = v[2];
				mapInfo[level] = append(mapInfo[level], toBytes(v, 0, 4));
				unlockAt[level][room] = (byte) v[4];
				break;
			case 'D':
				objData[level][room] = append(objData[level][room], toBytes(v, 0, 3));
				break;
			case 'T':
				for (int j = 0; j < v.length; j += 3)
					tiles[level][room] = append(tiles[level][room], new short[] { (short) (v[j] + rx * 32), (short) (v[j + 1] + ry * 18), (short) (v[j + 2] << 3) });
				break;
			case 'G':
				portals[level][room] = append(portals[level][room], new short[] { (short) (v[0] + rx * 640), (short) v[1], (short) v[2] });
				// A portal also adds a unit of kind 22 at its x so it is drawn with the room.
				units[level][room] = append(units[level][room], new short[] { 22, (short) (v[0] + rx * 640) });
				break;
			case 'N':
				units[level][room] = append(units[level][room], new short[] { (short) v[0], (short) (v[1] + rx * 640) });
				break;
			case 'E':
				// Stored as {repeat, kind, text, next} from v[5], v[2], v[3], v[4]; a negative x
				// places no trigger, so such an event opens only by chaining.
				eventStates[v[0]] = new byte[] { (byte) v[5], (byte) v[2], (byte) v[3], (byte) v[4] };
				if (v[1] >= 0)
					events[level][room] = append(events[level][room], new short[] { (short) v[0], (short) (v[1] + rx * 640) });
				break;
			case 'M':
				mapData[v[0]][v[1]] = toBytes(v, 2, v.length - 2);
				break;
			case 'B':
				// Boss kinds 12 to 19 fill entries 0 to 7 as {{level, room}, {drop grade, kind}}.
				bossRooms[v[0] - 12] = new byte[][] { toBytes(v, 1, 2), { (byte) v[3], (byte) v[0] } };
				break;
			case 'X':
				enemyStats[v[0]] = copyOf(v, 1, 4);
				break;
			case 'Y':
				zoneCosts[v[0]] = v[1];
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Map unit column of the room's left edge in the current level.
	 */
	int roomX(int room) {
		return mapInfo[currentLevel][room * 4 + 1];
	}

	int roomY(int room) {
		return mapInfo[currentLevel][room * 4 + 2];
	}

	int roomW(int room) {
		// Width in map units, looked up through the room's layout.
		return roomSizes[mapInfo[currentLevel][room * 4] << 1];
	}

	/** The room of the current level that holds the map unit, or -1. */
	int roomAt(int ux, int uy) {
		// E.g. a room at column 3 of width 2 holds columns 3 and 4.
		for (int r = 0; r < mapInfo[currentLevel].length / 4; r++) {
			if (ux >= roomX(r) && ux < roomX(r) + roomW(r) && uy >= roomY(r)
					&& uy < roomY(r) + roomSizes[(mapInfo[currentLevel][r * 4] << 1) + 1])
				return r;
		}
		return -1;
	}

	/** Whether the room has a door at its map unit (ux, uy from its corner) on the side (8, 4, 1, 2). */
	boolean doorAt(int room, int ux, int uy, int side) {
		byte[] doors = objData[currentLevel][room];
		// Side is a bit mask, so one door entry can open several sides.
		for (int i = 0; i < doors.length; i += 3)
			if (doors[i] == ux && doors[i + 1] == uy && (doors[i + 2] & side) != 0)
				return true;
		return false;
	}

	/**
	 * Places the hero and resets the room's runtime state; it also cancels any timed fight and
	 * reopens the room's triggers.
	 */
	void enterRoom(int level, int room, int x) {
		currentLevel = level;
		currentRoom = room;
		hero.posX = x;
		// The hero starts 20 pixels above the room's bottom in the bottom-up axis.
		hero.posY = roomY(room) * 360 + 20;
		objVisible[level][room] = 1;
		if (unlockAt[level][room] >= 0)
			unlockStates[unlockAt[level][room]][0] = 1;
		countExplored();
		short[] u = units[level][room];
		activeNodes = new Node[u.length / 2];
		for (int i = 0; i < activeNodes.length; i++) {
			Node n = new Node();
			n.kind = u[i * 2];
			n.posX = u[i * 2 + 1];
			// Units stand on the hero's height, as rooms have one floor.
			n.posY = hero.posY;
			n.frames = spriteFrames[n.kind];
			if (enemyStats[n.kind] != null)
				n.bar = new int[] { enemyStats[n.kind][0], enemyStats[n.kind][0] };
			activeNodes[i] = n;
		}
		bossIndex = -1;
		flags[22] = -1;
		// Entering a boss room switches to the boss intro, which pauses play until confirmed.
		for (int b = 0; b < 8; b++) {
			if (bossRooms[b][0][0] == level && bossRooms[b][0][1] == room) {
				bossIndex = b;
				stateIds[0] = BOSS;
			}
		}
		cutscene = 0;
		zone = 0;
		fade = 6;
	}

	/** Each area's explore rate: the share of its rooms, over every level, visited. */
	void countExplored() {
		// E.g. an area with 4 rooms, 3 of them visited, rates 3 * 100 / 4 = 75.
		int[] rooms = new int[22];
		int[] seen = new int[22];
		for (int l = 0; l < 20; l++) {
			for (int r = 0; r < mapInfo[l].length / 4; r++) {
				rooms[mapInfo[l][r * 4 + 3]]++;
				seen[mapInfo[l][r * 4 + 3]] += objVisible[l][r];
			}
		}
		for (int a = 0; a < 22; a++)
			exploreRates[a] = rooms[a] == 0 ? 0 : seen[a] * 100 / rooms[a];
	}

	/**
	 * Kind 0 markers don't stop play; any other open event does.
	 */
	boolean panelUp() {
		return cutscene > 0 && eventStates[cutscene][1] != 0;
	}

	private void updatePlay() {
		if (fade > 0)
			fade--;
		// A panel freezes time, enemies and movement, but the fade still runs out.
		if (panelUp())
			return;
		playTime[1]++;
		if (playTime[1] >= 45000) {
			playTime[0]++;
			playTime[1] = 0;
		}
		if (flags[6] > 0)
			flags[6]--;
		// Holding item 1 restores a fiftieth of max hp every 12 ticks, e.g. 10 hp at 500 max.
		if (itemCounts[1] > 0 && playTime[1] % 12 == 0)
			player.hp[0] = Math.min(player.hp[1], player.hp[0] + player.hp[1] / 50);
		if (flags[22] >= 0)
			countdown++;
		if (hurtTimer > 0)
			hurtTimer--;
		// In a training zone the timer set by answer counts down, and at 0 the hero returns to the
		// saved spot.
		if (isTrainingZone() && --flags[51] <= 0) {
			enterRoom(flags[52], flags[53], flags[54]);
			return;
		}
		// Right minus left: 1, -1 or 0, moved 16 pixels a tick.
		int dx = keys[3] - keys[2];
		if (dx != 0) {
			hero.facing = (byte) (dx > 0 ? 1 : 2);
			walk(dx * 16);
		}
		if (attackTimer > 0)
			attackTimer--;
		setAnimation(hero, attackTimer > 0 ? 2 : dx != 0 ? 1 : 0);
		for (int i = 0; i < activeNodes.length; i++) {
			Node n = activeNodes[i];
			animate(n);
			if (n.active && enemyStats[n.kind] != null) {
				int gap = hero.posX - n.posX;
				// Enemies within 300 pixels close in by 4 pixels a tick and stop inside 12.
				if (Math.abs(gap) < 300 && Math.abs(gap) > 12)
					n.posX += gap > 0 ? 4 : -4;
				n.facing = (byte) (gap >= 0 ? 1 : 2);
				if (Math.abs(gap) < 24 && hurtTimer == 0) {
					// Contact within 24 pixels deals the enemy's attack less bonus(3) percent,
					// e.g. 40 at 25 percent gives 30; hurtTimer spaces the hits.
					player.hp[0] = Math.max(0, player.hp[0] - enemyStats[n.kind][1] * (100 - bonus(3)) / 100);
					hurtTimer = 12;
				}
			}
		}
		animate(hero);
		if (player.hp[0] <= 0) {
			// Offers a revive when item 11 is held.
			deathMode = itemCounts[11] > 0 ? 1 : 0;
			stateIds[0] = DEATH;
			return;
		}
		checkEvents();
		int left = roomX(currentRoom) * 640;
		// Keeps the hero 180 pixels from the left edge within the room; e.g. a room at column 1 of
		// width 2 clamps camX to 640..1560.
		camX = Math.max(left, Math.min(hero.posX - 180, left + roomW(currentRoom) * 640 - 360));
		camY = roomY(currentRoom) * 360;
		// Screen position handed to the HUD through player.
		player.posX = 140 + hero.posX - camX;
		player.posY = hero.posY - camY - 350;
	}

	/**
	 * The frame restarts only when the animation changes, so a held animation keeps cycling.
	 */
	void setAnimation(Entity e, int animation) {
		if (e.animations[0] != animation) {
			e.animations[0] = (byte) animation;
			e.frameIndex = 0;
		}
	}

	void animate(Entity e) {
		// Wraps at the animation's frame count for the entity's kind.
		e.frameIndex = (e.frameIndex + 1) % animFrames[e.kind][e.animations[0]].length;
	}

	/** Moves the player; walking out of a side door enters the room beyond it. */
	private void walk(int dx) {
		// A side door is checked only at row 0 of the room; without a door or neighbour the hero
		// stops 10 pixels inside the edge.
		int rx = roomX(currentRoom);
		int ry = roomY(currentRoom);
		int w = roomW(currentRoom);
		int x = hero.posX + dx;
		if (x < rx * 640 + 10) {
			if (doorAt(currentRoom, 0, 0, 4) && roomAt(rx - 1, ry) >= 0) {
				// Lands 20 pixels past the edge, inside the neighbour, so the next step doesn't
				// bounce back.
				enterRoom(currentLevel, roomAt(rx - 1, ry), rx * 640 - 20);
				return;
			}
			x = rx * 640 + 10;
		} else if (x > (rx + w) * 640 - 10) {
			if (doorAt(currentRoom, w - 1, 0, 8) && roomAt(rx + w, ry) >= 0) {
				enterRoom(currentLevel, roomAt(rx + w, ry), (rx + w) * 640 + 20);
				return;
			}
			x = (rx + w) * 640 - 10;
		}
		hero.posX = x;
	}

	/** Up or down: a top or bottom door over the map unit the player stands in. */
	private void climb(int side) {
		// Side 1 looks one row up and side 2 one row down, in the bottom-up map axis.
		int ux = hero.posX / 640 - roomX(currentRoom);
		int target = roomAt(hero.posX / 640, roomY(currentRoom) + (side == 1 ? 1 : -1));
		if (doorAt(currentRoom, ux, 0, side) && target >= 0)
			enterRoom(currentLevel, target, hero.posX);
	}

	/** Walking into an event's trigger opens it once; a marker (kind 0) stays while the player is there. */
	private void checkEvents() {
		// A trigger counts within 30 pixels of its x while it repeats or is not yet done; the last
		// match wins.
		short[] ev = events[currentLevel][currentRoom];
		int found = 0;
		for (int i = 0; i < ev.length; i += 2) {
			if (Math.abs(hero.posX - ev[i + 1]) < 30 && (eventStates[ev[i]][0] == 1 || done[ev[i]] == 0))
				found = ev[i];
		}
		if (found != zone) {
			zone = found;
			cutscene = 0;
			if (found > 0)
				openEvent(found);
		}
	}

	/**
	 * Event 160 offers the training zone; its price goes in gold[1] for the prompt and for answer.
	 */
	void openEvent(int id) {
		if (id == 160)
			player.gold[1] = zoneCosts[rankLevels[0]];
		cutscene = id;
		flags[43] = 0;
		if (eventStates[id][1] == 9)
			stateFlags[0] = 7;
	}

	/** The lines of a dialogue or picture text. */
	int lineCount(int id) {
		// Kind 8 reads textTables[0][0], kind 16 is one line, kind 15 uses table 3, and kinds 0 to
		// 6 use the tables list, e.g. kind 2 reads table 4.
		int kind = eventStates[id][1];
		int text = eventStates[id][2];
		if (kind == 8)
			return textTables[0][0][text].length;
		if (kind == 16)
			return 1;
		int[] tables = { 0, 2, 4, 5, 6, 7, 8 };
		return textTables[kind == 15 ? 3 : tables[kind]][text].length;
	}

	/**
	 * Closing marks a one-time event done and follows its next byte, read with & 0xFF since
	 * toBytes stored 250 and up as negative bytes.
	 */
	void closeEvent() {
		int id = cutscene;
		if (eventStates[id][0] == 0)
			done[id] = 1;
		cutscene = 0;
		stateFlags[0] = 0;
		// A marker trigger is forgotten so checkEvents reopens it; a panel's trigger stays so it
		// doesn't reopen at once.
		if (eventStates[zone][1] == 0)
			zone = 0;
		if (id == 167)
			player.gold[0] += 500;
		int next = eventStates[id][3] & 0xFF;
		if (next < 250)
			openEvent(next);
		else if (next == 250)
			openShop(SHOP);
		else if (next == 251)
			openEnchant();
	}

	/** A yes or no to the prompt of an event of kind 9. */
	void answer(boolean yes) {
		// Closes first, so a follow-up event opened here replaces the prompt.
		int id = cutscene;
		closeEvent();
		if (id == 160 && yes) {
			// Short of gold, event 128 opens instead; otherwise the fee buys 3750 ticks and the
			// return point is saved.
			if (player.gold[0] < player.gold[1]) {
				openEvent(128);
			} else {
				player.gold[0] -= player.gold[1];
				flags[51] = 3750;
				flags[52] = currentLevel;
				flags[53] = currentRoom;
				flags[54] = hero.posX;
				enterRoom(rankLevels[0], 0, 100);
			}
		} else if (id >= 116 && id <= 125) {
			if (yes)
				equip(flags[12]);
			// After the last boss's drop prompt the ending starts.
			if (flags[55] == 1) {
				flags[55] = 0;
				stateIds[0] = ENDING;
				endTimer = 0;
			}
		}
	}

	/**
	 * The three levels that gainExp picks for rankLevels[0].
	 */
	boolean isTrainingZone() {
		return currentLevel == 6 || currentLevel == 14 || currentLevel == 19;
	}

	/** The percent that the equipped weapon's enchants add to an effect (1 attack .. 6 gold). */
	int bonus(int effect) {
		// Slot bytes are -1 locked, 0 open, 1 filled; e.g. two filled slots with effect 1 worth 10
		// and 15 return 25.
		int n = 0;
		byte[] w = weapons[player.attackIndex];
		for (int slot = 3; slot <= 7; slot += 2)
			if (w[slot] == 1 && enchantData[w[slot + 1]][2] == effect)
				n += enchantData[w[slot + 1]][3];
		return n;
	}

	/** What the equipped weapon's attack takes off an enemy. */
	int damage() {
		// E.g. attack 60 with a 25 percent bonus takes 60 * 125 / 100 = 75.
		return player.attack[1] * (100 + bonus(1)) / 100;
	}

	/** Takes hp off an enemy; a kill deactivates it and gives its rewards. */
	void hit(Node n, int amount) {
		n.bar[0] -= amount;
		// Effect 4 heals that percent of the damage dealt, capped at max hp.
		player.hp[0] = Math.min(player.hp[1], player.hp[0] + amount * bonus(4) / 100);
		if (n.bar[0] > 0)
			return;
		n.bar[0] = 0;
		n.active = false;
		killCount[0]++;
		int[] stats = enemyStats[n.kind];
		// Effect 6 scales the gold, then holding item 2 doubles it.
		player.gold[0] += stats[3] * (100 + bonus(6)) / 100 * (itemCounts[2] > 0 ? 2 : 1);
		// Experience is five times as much in a training zone, then scaled by effect 5.
		gainExp(stats[2] * (isTrainingZone() ? 5 : 1) * (100 + bonus(5)) / 100);
		int w = player.attackIndex;
		byte[] weapon = weapons[w];
		// Weapons level up to 4; each level opens the slots whose level, weaponData[grade][9 +
		// slot], has been reached, and equip refreshes the attack.
		if (weapon[2] < 4 && ++progress[w] >= maxTraining(weapon[1], weapon[2])) {
			progress[w] = 0;
			weapon[2]++;
			for (int slot = 0; slot < 3; slot++)
				if (weapon[3 + slot * 2] == -1 && weapon[2] >= weaponData[weapon[1]][9 + slot])
					weapon[3 + slot * 2] = 0;
			equip(w);
		}
		// Boss kinds 12 to 19: an untimed fight records 1, a timed one keeps its shortest
		// countdown.
		if (n.kind >= 12 && n.kind <= 19) {
			int type = n.kind;
			if (flags[22] < 0)
				records[type - 11] = 1;
			else if (records[type - 11] == 0 || countdown < records[type - 11])
				records[type - 11] = countdown;
			flags[22] = -1;
			int grade = bossRooms[type - 12][1][0];
			// The dropped weapon's index, or -1 when all 20 slots are full; answer equips it on
			// yes.
			flags[12] = addWeapon(grade);
			bossIndex = -1;
			flags[55] = type == 19 ? 1 : 0;
			if (flags[12] >= 0) {
				openEvent(116 + grade);
			} else if (type == 19) {
				stateIds[0] = ENDING;
				endTimer = 0;
			}
		}
	}

	void gainExp(int amount) {
		player.exp[0] += amount;
		// Loops for several level-ups at once; e.g. 450 exp against 200 at level 2 leaves 250 at
		// level 3, needing 300. At levelCap the surplus stays.
		while (player.exp[0] >= player.exp[1] && player.charLevel[0] < levelCap()) {
			player.exp[0] -= player.exp[1];
			player.charLevel[0]++;
			player.exp[1] = player.charLevel[0] * 100;
			player.hp[1] += 20;
			player.magic[1] += 5;
			player.hp[0] = player.hp[1];
			player.magic[0] = player.magic[1];
		}
		// Levels below 30 train in level 6, below 60 in level 14, else in 19.
		rankLevels[0] = player.charLevel[0] < 30 ? 6 : player.charLevel[0] < 60 ? 14 : 19;
	}

	/** Fire: the enemies in reach in front of the player. */
	void attack() {
		attackTimer = 3;
		for (int i = 0; i < activeNodes.length; i++) {
			Node n = activeNodes[i];
			// The gap is measured toward the facing side, so enemies from 20 pixels behind to 70
			// ahead are hit.
			int gap = (n.posX - hero.posX) * (hero.facing == 2 ? -1 : 1);
			if (n.active && enemyStats[n.kind] != null && gap > -20 && gap < 70)
				hit(n, damage());
		}
	}

	/** The weapon grade's magic: every enemy on screen, for mp (free while flags[6] runs). */
	void magic() {
		// grade[3] is the mp cost and grade[4] the power, scaled by effect 2, for all enemies
		// within 360 pixels.
		int[] grade = weaponData[player.weaponGrade];
		if (flags[6] <= 0) {
			if (player.magic[0] < grade[3])
				return;
			player.magic[0] -= grade[3];
		}
		for (int i = 0; i < activeNodes.length; i++) {
			Node n = activeNodes[i];
			if (n.active && enemyStats[n.kind] != null && Math.abs(n.posX - hero.posX) < 360)
				hit(n, grade[4] * (100 + bonus(2)) / 100);
		}
	}

	/** Uses an item: 12..14 restore hp, 15 mp, 16 starts infinite magic; false when refused. */
	boolean useItem(int item) {
		// Item 17 returns to level 0, room 0, and is refused there, in a training zone or in a
		// boss room.
		if (item < 12 || item > 17 || itemCounts[item] <= 0)
			return false;
		if (item == 17) {
			if (currentLevel == 0 || isTrainingZone() || bossIndex >= 0)
				return false;
			enterRoom(0, 0, 100);
		} else if (item <= 14) {
			if (player.hp[0] >= player.hp[1])
				return false;
			// Items 12, 13 and 14 restore 100, 300 and 800 hp.
			int[] restore = { 100, 300, 800 };
			player.hp[0] = Math.min(player.hp[1], player.hp[0] + restore[item - 12]);
		} else if (item == 15) {
			if (player.magic[0] >= player.magic[1])
				return false;
			player.magic[0] = Math.min(player.magic[1], player.magic[0] + 50);
		} else {
			// Only item 16 reaches here: 375 ticks of free magic.
			flags[6] = 375;
		}
		itemCounts[item]--;
		return true;
	}

	private void keyDeath(int code) {
		if (code != -6 && code != -7)
			return;
		// With a revive, -6 spends it and -7 moves to the game-over prompt.
		if (deathMode == 1 && code == -6) {
			itemCounts[11]--;
			player.hp[0] = player.hp[1];
			hurtTimer = 30;
			stateIds[0] = PLAY;
		} else if (deathMode == 1) {
			deathMode = 0;
		} else if (code == -6) {
			// Restarts and then reloads the last save over it; with no save the new game stands.
			newGame();
			if (loadSave())
				enterRoom(currentLevel, currentRoom, hero.posX);
		} else {
			stateIds[0] = TITLE;
		}
	}

	private void keyPlay(int code) {
		if (panelUp()) {
			// A prompt takes -6 as yes and -7 as no; other panels advance a line on fire and close
			// after the last.
			if (eventStates[cutscene][1] == 9) {
				if (code == -6 || code == -7)
					answer(code == -6);
			} else if (code == -5) {
				if (++flags[43] >= lineCount(cutscene))
					closeEvent();
			}
			return;
		}
		if (code == -1) {
			// Up on a marker marks it done and opens its next event.
			if (cutscene > 0) {
				int next = eventStates[cutscene][3] & 0xFF;
				done[cutscene] = 1;
				openEvent(next);
				return;
			}
			short[] p = portals[currentLevel][currentRoom];
			for (int i = 0; i < p.length; i += 3) {
				// A portal within 40 pixels leads to its level and room, 100 pixels inside the
				// room's left edge.
				if (Math.abs(hero.posX - p[i]) < 40) {
					if (p[i + 1] != 0)
						flags[97] = 0;
					// currentLevel is set first because roomX reads it.
					currentLevel = p[i + 1];
					enterRoom(currentLevel, p[i + 2], roomX(p[i + 2]) * 640 + 100);
					return;
				}
			}
			climb(1);
		} else if (code == -2) {
			climb(2);
		} else if (code == -5) {
			attack();
		} else if (code == -6) {
			stateIds[0] = MENU;
			openScene(0);
		} else if (code == -7) {
			stateIds[0] = PAUSE;
		} else if (code == 35) {
			magic();
		} else if (code == 49) {
			useItem(selectedSkill());
		} else if (code == 51) {
			useItem(selectedMagic());
		}
	}

	private void renderPlay() {
		GameScreen.drawSprites(tiles[currentLevel][currentRoom], imagis[30], camX, camY, spriteTables[30],
				GameScreen.screen, 0, 0, 360, 320);
		for (int i = 0; i < activeNodes.length; i++)
			screen.drawUnitSprite(activeNodes[i], imagis, spriteTables, spriteFrames, animFrames, camX, camY);
		if (hurtTimer % 2 == 0)
			screen.drawUnitSprite(hero, imagis, spriteTables, spriteFrames, animFrames, camX, camY);
		// The boss bar is hidden while the boss intro shows.
		screen.drawHudStatus(imagis, player, (short) (stateIds[0] == PLAY ? bossIndex : -1), bossRooms, spriteTables,
				spriteFrames);
		screen.drawMinimap(0, mapData, mapInfo[currentLevel], objData[currentLevel], objVisible[currentLevel],
				roomSizes, hero.posX, hero.posY, hero.posX / 640, hero.posY / 360);
		if (cutscene > 0) {
			int kind = eventStates[cutscene][1];
			int mask = 1;
			// For text panels the current line's first column picks the mask: negative gives 1.
			if (kind != 0 && kind != 8 && kind != 9 && kind != 16) {
				int[] tables = { 0, 2, 4, 5, 6, 7, 8 };
				String[] line = textTables[kind == 15 ? 3 : tables[kind]][eventStates[cutscene][2]][flags[43]];
				mask = Short.parseShort(line[0]) < 0 ? 1 : 0;
			}
			screen.drawEventPanel(ui, ui, (short) 1, (short) mask, cutscene, eventStates, textTables, imagis,
					spriteTables, spriteFrames);
		}
		if (fade > 0)
			GameScreen.fillScreen(fade * 40, 0, 0, 0, 640, 360, GameScreen.screen);
	}

	/**
	 * Scene 0 lists held items 0 to 11 and always 12 to 17; scene 1 lists owned weapons.
	 */
	void openScene(int scene) {
		sceneIndex = scene;
		menuType = 0;
		if (scene == 0) {
			menuList = new byte[0];
			for (int i = 0; i < 18; i++)
				if (itemCounts[i] > 0 || i >= 12)
					menuList = append(menuList, new byte[] { (byte) i });
		} else if (scene == 1) {
			menuList = new byte[0];
			for (int w = 0; w < weapons.length; w++)
				if (weapons[w][0] == 1)
					menuList = append(menuList, new byte[] { (byte) w });
		}
		int n = listLength();
		// The remembered cursor is clamped to the rebuilt list, then reached by moving from entry
		// 0.
		menuPos[scene] = Math.min(menuPos[scene], n - 1);
		cursors[0] = new byte[] { 0, 0, 0 };
		moveCursor(cursors[0], n, menuPos[scene]);
		updateEnchants();
		screen.updateBars();
	}

	/**
	 * Scenes 2 and 3 use their fixed lists, the others menuList.
	 */
	int listLength() {
		return sceneIndex == 2 ? enchantList.length : sceneIndex == 3 ? statEntries.length : menuList.length;
	}

	/** Moves a list cursor {entry, row, first shown} by d entries within n, three rows on screen. */
	static void moveCursor(byte[] c, int n, int d) {
		// E.g. with first 0, moving to entry 4 makes first 2 and row 2; moving back to 1 makes
		// first 1 and row 0.
		int entry = Math.max(0, Math.min(n - 1, c[0] + d));
		int first = Math.min(c[2], entry);
		if (entry > first + 2)
			first = entry - 2;
		c[0] = (byte) entry;
		c[1] = (byte) (entry - first);
		c[2] = (byte) first;
	}

	/**
	 * On a confirm panel fire uses the item; on the result panel any key returns to the list.
	 */
	private void keyMenu(int code) {
		if (menuType != 0) {
			int item = menuList[cursors[0][0]];
			if (menuType == 2 && code == -5) {
				itemResult = useItem(item) ? 0 : 1;
				menuType = 3;
			} else if (menuType == 3 || code == -7) {
				menuType = 0;
			}
			return;
		}
		if (code == -3 || code == -4) {
			// Left adds 3 modulo 4, one scene back.
			openScene((sceneIndex + (code == -3 ? 3 : 1)) % 4);
		} else if (code == -1 || code == -2) {
			moveCursor(cursors[0], listLength(), code == -1 ? -1 : 1);
			menuPos[sceneIndex] = cursors[0][0];
			screen.updateBars();
		} else if (code == -7) {
			stateIds[0] = PLAY;
		} else if (code == -5 && sceneIndex == 0 && menuList[cursors[0][0]] >= 12 && itemCounts[menuList[cursors[0][0]]] > 0) {
			menuType = 2;
		} else if (code == -5 && sceneIndex == 1) {
			int w = menuList[cursors[0][0]];
			// Equips in any case; the result tells whether it was already equipped.
			equipResult = w == player.attackIndex ? 1 : 0;
			equip(w);
			menuType = 3;
		}
	}

	private void renderMenu() {
		String[][] texts = textTables[1][0];
		switch (sceneIndex) {
		case 0:
			screen.drawEquipPanel(imagis, (byte) menuType, ui, menuList, cursors, itemCounts, texts, spriteTables,
					spriteFrames);
			break;
		case 1:
			screen.drawItemDetail(imagis, (byte) menuType, (byte) equipResult, ui, weapons, progress, menuList,
					cursors, player, texts, spriteTables, spriteFrames);
			break;
		case 2:
			screen.drawEnchantCatalog(imagis, ui, enchantList, enchantStates, cursors, player, texts, spriteTables,
					spriteFrames);
			break;
		default:
			screen.drawStatsScreen(imagis, ui, statEntries, cursors, texts, spriteTables, spriteFrames);
			break;
		}
	}

	/** Marks each enchant obtained once its condition is met; thresholds come from the data. */
	void updateEnchants() {
		// Boss time enchants pass when a timed record is under the threshold, boss enchants when
		// that boss fell; enchants without a case always pass, and none is ever cleared here.
		for (int e = 1; e < 18; e++) {
			int need = enchantData[e][1];
			int have;
			switch (e) {
			case 1:
				have = player.attack[1];
				break;
			case 2:
			case 5:
			case 8:
			case 17:
				int time = records[e == 2 ? 8 : e == 5 ? 7 : e == 8 ? 6 : 5];
				have = time > 0 && time <= need ? need : 0;
				break;
			case 3:
				have = player.magic[1];
				break;
			case 4:
			case 7:
			case 9:
			case 15:
				have = records[e == 4 ? 1 : e == 7 ? 2 : e == 9 ? 3 : 4] > 0 ? need : -1;
				break;
			case 10:
			case 11:
				have = killCount[0];
				break;
			case 13:
				have = player.charLevel[0];
				break;
			case 14:
				have = playTime[0];
				break;
			case 16:
				have = player.gold[0];
				break;
			default:
				have = need;
				break;
			}
			if (have >= need)
				enchantStates[e][0] = 1;
		}
	}

	void openShop(int state) {
		stateIds[0] = state;
		action = 0;
		// Within 2 levels of the 30 cap, buying first shows the level-cap offer.
		shopType = state == SHOP && player.charLevel[0] >= levelCap() - 2 && levelCap() < 99 ? 2 : 0;
		saleItems = new byte[0];
		saleList = new byte[0];
		for (int i = 8; i < 18; i++)
			if (itemCounts[i] > 0)
				saleItems = append(saleItems, new byte[] { (byte) i });
		saleList = append(saleList, saleItems);
		for (int w = 0; w < weapons.length; w++)
			if (weapons[w][0] == 1)
				saleList = append(saleList, new byte[] { (byte) w });
		int n = state == SHOP ? stock.length : saleList.length;
		// Keeps the previous entry, clamped to the new list.
		int entry = Math.min(cursors[0][0], n - 1);
		cursors[0] = new byte[] { 0, 0, 0 };
		moveCursor(cursors[0], n, entry);
	}

	/** The item under the shop's cursor (a weapon's grade + 18 when selling one). */
	int shopItem() {
		// Buying returns the stock entry; selling returns an item id or a weapon's grade + 18, so
		// prices treat grades as items 18 to 27.
		int c = cursors[0][0];
		if (stateIds[0] == SHOP)
			return stock[c];
		return c < saleItems.length ? saleItems[c] : weapons[saleList[c]][1] + 18;
	}

	private void keyShop(int code) {
		boolean buying = stateIds[0] == SHOP;
		int item = shopItem();
		// An offer panel: -6 opens its SMS purchase, and any key dismisses it.
		if (action == 0 && shopType != 0) {
			if (code == -6)
				openSms(shopType, stateIds[0]);
			shopType = 0;
		} else if (action == 0) {
			if (code == -6 && buying) {
				openSms(3, SHOP);
			} else if (code == -1 || code == -2) {
				moveCursor(cursors[0], buying ? stock.length : saleList.length, code == -1 ? -1 : 1);
			} else if (code == -3 || code == -4) {
				openShop(buying ? SALE : SHOP);
			} else if (code == -7) {
				stateIds[0] = PLAY;
			} else if (code == -5) {
				flags[8] = 1;
				// Items 8 to 17 ask for a quantity; anything else goes straight to the confirm
				// step.
				action = item >= 8 && item <= 17 ? 1 : 2;
				shopTotal();
			}
		} else if (action == 1) {
			// The quantity is kept between 1 and what can be carried or is held, e.g. cap 99 with
			// 97 held allows 2.
			int max = buying ? itemCap() - itemCounts[item] : itemCounts[item];
			if (code == -1 || code == -4)
				flags[8] = Math.min(Math.max(1, max), flags[8] + 1);
			else if (code == -2 || code == -3)
				flags[8] = Math.max(1, flags[8] - 1);
			else if (code == -5)
				action = 2;
			else if (code == -7)
				action = 0;
			shopTotal();
		} else if (action == 2) {
			if (code == -5 || code == -6) {
				shopType = buying ? buy(item, flags[8]) : sell();
				action = 3;
			} else if (code == -7) {
				action = 0;
			}
		} else {
			// Selling rebuilds the list because the sold entry may be gone.
			if (buying)
				action = 0;
			else
				openShop(SALE);
			// A carry limit result while the cap is 99 shows the item-cap offer next.
			shopType = shopType == 2 && itemCap() < 999 ? 1 : 0;
		}
	}

	/**
	 * gold[1] holds the total shown and then charged or paid.
	 */
	private void shopTotal() {
		int c = cursors[0][0];
		if (stateIds[0] == SHOP)
			player.gold[1] = buyPrice(stock[c], flags[8]);
		else
			player.gold[1] = sellPrice(c < saleItems.length ? 0 : 1, saleList[c], flags[8]);
	}

	/** Buys count of an item for gold[1]: 0 bought, 1 not enough gold, 2 carry limit, 3 used at once, 4 already on. */
	int buy(int item, int count) {
		// Items 0 to 2 are owned once, 3 to 7 take effect at once, others are added; a full weapon
		// table refunds the gold.
		if (item <= 2 && itemCounts[item] > 0)
			return 4;
		if (player.gold[0] < player.gold[1])
			return 1;
		if (item < 18 && item > 2 && itemCounts[item] + count > itemCap())
			return 2;
		player.gold[0] -= player.gold[1];
		switch (item) {
		case 3:
			player.hp[1] += 50;
			return 3;
		case 4:
			player.magic[1] += 20;
			return 3;
		case 5:
			baseAttack[player.attackIndex] += 10;
			equip(player.attackIndex);
			return 3;
		case 6:
			player.hp[0] = player.hp[1];
			player.magic[0] = player.magic[1];
			return 3;
		case 7:
			gainExp(500);
			return 3;
		default:
			if (item < 18) {
				itemCounts[item] += count;
			} else if (addWeapon(item - 18) < 0) {
				player.gold[0] += player.gold[1];
				return 2;
			}
			return 0;
		}
	}

	/** Sells what is under the cursor for gold[1]: 0 sold, 1 the equipped weapon can't be sold. */
	int sell() {
		// Items lose the chosen quantity; a weapon frees its slot.
		int c = cursors[0][0];
		if (c < saleItems.length) {
			itemCounts[saleItems[c]] -= flags[8];
		} else {
			int w = saleList[c];
			if (w == player.attackIndex)
				return 1;
			weapons[w][0] = 0;
			itemCounts[18 + weapons[w][1]]--;
		}
		player.gold[0] += player.gold[1];
		return 0;
	}

	/**
	 * Starts in slot selection, with cursors[0][1] the slot row and cursors[1] the enchant list.
	 */
	void openEnchant() {
		stateIds[0] = ENCHANT;
		enchantMode = 0;
		enchantResult = 0;
		cursors[0] = new byte[] { 0, 0, 0 };
		cursors[1] = new byte[] { 0, 0, 0 };
		sceneIndex = 2;
		menuPos[2] = 0;
		screen.updateBars();
	}

	/**
	 * Mode 0 picks a slot, 1 an enchant, 2 confirms and 3 shows the result; enchantResult 1 in
	 * modes 0 and 2 means clearing the filled slots.
	 */
	private void keyEnchant(int code) {
		byte[] weapon = weapons[player.attackIndex];
		boolean yes = code == -5 || code == -6;
		if (enchantMode == 0) {
			if (code == -1 || code == -2) {
				// Up adds 2 modulo 3, one slot back.
				cursors[0][1] = (byte) ((cursors[0][1] + (code == -1 ? 2 : 1)) % 3);
			} else if (code == -6) {
				enchantMode = 2;
				enchantResult = 1;
			} else if (code == -5) {
				enchantMode = 1;
				enchantResult = 0;
				screen.updateBars();
			} else if (code == -7) {
				enchantMode = 1;
				enchantResult = 1;
			}
		} else if (enchantMode == 1 && enchantResult == 1) {
			stateIds[0] = PLAY;
		} else if (enchantMode == 1) {
			if (code == -1 || code == -2) {
				moveCursor(cursors[1], enchantList.length, code == -1 ? -1 : 1);
				menuPos[2] = cursors[1][0];
				screen.updateBars();
			} else if (code == -5 && enchantStates[enchantList[cursors[1][0]]][0] == 1) {
				enchantMode = 2;
			} else if (code == -7) {
				enchantMode = 0;
			}
		} else if (enchantMode == 2) {
			// Clearing reopens every filled slot and shows result 2.
			if (yes && enchantResult == 1) {
				for (int slot = 3; slot <= 7; slot += 2) {
					if (weapon[slot] == 1) {
						weapon[slot] = 0;
						weapon[slot + 1] = 0;
					}
				}
				enchantMode = 3;
				enchantResult = 2;
			} else if (yes) {
				enchantMode = 3;
				enchantResult = enchant(cursors[0][1], enchantList[cursors[1][0]]);
			} else if (code == -7) {
				enchantMode = enchantResult == 1 ? 0 : 1;
			}
		} else {
			enchantMode = 0;
		}
	}

	/** Puts the enchant in the equipped weapon's slot: 0 done, 1 not enough gold, 3 taken, 4 level too low, 5 not open. */
	int enchant(int slot, int e) {
		// Checks the slot before the weapon level and gold, so the reported reason follows that
		// order.
		byte[] weapon = weapons[player.attackIndex];
		if (weapon[3 + slot * 2] == -1)
			return 5;
		if (weapon[3 + slot * 2] == 1)
			return 3;
		if (weapon[2] < enchantData[e][4])
			return 4;
		int cost = enchantCost(player.weaponLevel, GameScreen.levelColor(player.weaponGrade), e);
		if (player.gold[0] < cost)
			return 1;
		player.gold[0] -= cost;
		weapon[3 + slot * 2] = 1;
		weapon[4 + slot * 2] = (byte) e;
		equip(player.attackIndex);
		return 0;
	}

	private void keyPause(int code) {
		// The entry is read before the cursor moves.
		int entry = pauseEntries[pauseCursor[0]];
		if (code == -1 || code == -2) {
			pauseCursor[0] = (byte) ((pauseCursor[0] + (code == -1 ? 5 : 1)) % 6);
		} else if (code == -7) {
			stateIds[0] = PLAY;
		} else if (code == -5) {
			// Help, settings and SMS return to the pause menu.
			stateIds[1] = PAUSE;
			helpPage = 0;
			// The guide needs SMS purchase 0 and offers it until paid.
			if (entry == GUIDE && !paid(0)) {
				openSms(0, PAUSE);
			} else if (entry == GUIDE) {
				stateIds[0] = GUIDE;
				guideType = 0;
				cursors[0] = new byte[] { 0, 0, 0 };
			} else if (entry == SMS) {
				if (itemCounts[0] > 0)
					openSms(1, PAUSE);
			} else {
				// Going to the title saves first.
				if (entry == TITLE)
					save();
				stateIds[0] = entry;
			}
		}
	}

	private void keyGuide(int code) {
		// Pages of the selected boss's text, rounded up.
		int pages = (textTables[10][0][cursors[0][0]].length + GUIDE_LINES - 1) / GUIDE_LINES;
		if (code == -7) {
			if (guideType == 0)
				stateIds[0] = PAUSE;
			guideType = 0;
		} else if (guideType == 0 && code >= -4 && code <= -1) {
			// Four bosses: up and left add 3 modulo 4, one back.
			cursors[0][0] = (byte) ((cursors[0][0] + (code == -1 || code == -3 ? 3 : 1)) % 4);
		} else if (guideType == 0 && code == -5) {
			guideType = 1;
			guidePage = 0;
		} else if (guideType == 1 && (code == -3 || code == -4)) {
			guidePage = Math.max(0, Math.min(pages - 1, guidePage + (code == -3 ? -1 : 1)));
		}
	}

	/**
	 * from is the state that -7 on the SMS screen returns to.
	 */
	void openSms(int type, int from) {
		stateIds[1] = from;
		stateIds[0] = SMS;
		smsType = type;
		smsStatus = 0;
		menuMode = 0;
		showOffer();
	}

	/** The grade that the shown weapon offer sells, from the current level's data. */
	private void showOffer() {
		// Types 5 and 6 offer the grade in [0] or [1] of the current level's offer data.
		if (smsType == 5 || smsType == 6)
			flags[85] = stageData[currentLevel][0][1][smsType - 5];
	}

	/**
	 * E.g. needing 2 messages with 1 sent, paid is false.
	 */
	boolean paid(int type) {
		return purchaseCount[type][3] >= purchaseCount[type][2];
	}

	/**
	 * Purchase 1 raises the carry limit from 99 to 999.
	 */
	int itemCap() {
		return paid(1) ? 999 : 99;
	}

	/**
	 * Purchase 2 raises the level cap from 30 to 99.
	 */
	int levelCap() {
		return paid(2) ? 99 : 30;
	}

	private void keySms(int code) {
		// Input is ignored while sending; after a result any key returns to browsing.
		if (smsStatus == 1)
			return;
		if (smsStatus == 4) {
			if (code == -5 || code == -6) {
				smsStatus = 1;
				smsWait = 5;
			} else if (code == -7) {
				smsStatus = 0;
			}
		} else if (smsStatus != 0) {
			smsStatus = 0;
		} else if (code == -3 || code == -4) {
			int i = ImageUtil.indexOf(smsType, SMS_PRODUCTS);
			// Adding length - 1 modulo length steps one product back.
			smsType = SMS_PRODUCTS[(i + (code == -3 ? SMS_PRODUCTS.length - 1 : 1)) % SMS_PRODUCTS.length];
			menuMode = 0;
			showOffer();
		} else if (code == -1 || code == -2) {
			menuMode = code == -2 ? 1 : 0;
		} else if (code == -5 || code == -6) {
			// A one-time purchase already made reports success without sending.
			if (paid(smsType) && purchaseCount[smsType][1] == 0) {
				smsStatus = 2;
			} else {
				smsStatus = 1;
				smsWait = 5;
			}
		} else if (code == -7) {
			stateIds[0] = stateIds[1];
		}
	}

	/** Sends one message through the billing service; the last one needed grants the product. */
	void sendSms() {
		// A failed send keeps the count, so retrying resumes at the same message.
		if (!SmsBilling.send(smsType)) {
			smsStatus = 3;
			return;
		}
		int[] p = purchaseCount[smsType];
		p[3]++;
		if (p[3] < p[2]) {
			smsStatus = 4;
			return;
		}
		smsStatus = 2;
		if (smsType == 3) {
			player.gold[0] += p[0];
		} else if (smsType >= 5) {
			int[] offer = stageData[currentLevel][0][1];
			int w = addWeapon(flags[85]);
			baseAttack[w] = weaponData[flags[85]][0] * offer[6] / 100;
			// A weapon offer arrives at level 4 with its attack scaled by offer[6] percent and all
			// three slots filled with offer[7] to offer[9].
			weapons[w] = new byte[] { 1, (byte) flags[85], 4, 1, (byte) offer[7], 1, (byte) offer[8], 1, (byte) offer[9] };
		}
		// A repeatable purchase resets its count so it can be bought again.
		if (p[1] == 1)
			p[3] = 0;
	}

	/**
	 * Levels above 3 use the level 3 threshold.
	 */
	public int maxTraining(int grade, int level) {
		return weaponData[grade][5 + Math.min(level, 3)];
	}

	/** The price of count of an item (18..27 the weapon grades). */
	public int buyPrice(int item, int count) {
		return (item >= 18 ? weaponData[item - 18][1] : itemPrices[item][0]) * count;
	}

	/** What count of an item (kind 0) or the weapon id (kind 1) sells for. */
	public int sellPrice(int kind, byte id, int count) {
		// Kind 1 looks up the weapon's grade, kind 0 the item's sell price.
		return (kind == 1 ? weaponData[weapons[id][1]][2] : itemPrices[id][1]) * count;
	}

	/** An enchant's cost on a weapon of the level whose grade is shown in color (GameScreen.levelColor). */
	public int enchantCost(int level, int color, int enchant) {
		// The tier is the first of grades 0, 3 and 6 with the same color, or 3 when none matches;
		// e.g. base 100, tier 1, level 2 costs 100 * 2 * 3 = 600.
		int tier = 0;
		while (tier < 3 && GameScreen.levelColor(tier * 3) != color)
			tier++;
		return enchantData[enchant][0] * (tier + 1) * (level + 1);
	}

	/**
	 * E.g. 11 of 22 areas gives 50.
	 */
	public int unlockPercent() {
		int n = 0;
		for (int a = 0; a < 22; a++)
			n += unlockStates[a][0];
		return n * 100 / 22;
	}

	/**
	 * The sum of 22 percents, so up to 2200.
	 */
	public int exploreTotal() {
		int n = 0;
		for (int a = 0; a < 22; a++)
			n += exploreRates[a];
		return n;
	}

	/**
	 * Ten grades, 10 percent each.
	 */
	public int collectPercent() {
		int n = 0;
		for (int g = 0; g < 10; g++)
			n += collected[g];
		return n * 10;
	}

	/**
	 * Enchants 1 to 17 out of 17.
	 */
	public int enchantCollectPercent() {
		int n = 0;
		for (int e = 1; e < 18; e++)
			n += enchantStates[e][0];
		return n * 100 / 17;
	}

	/**
	 * The first held of items 12 to 14, or -1, which useItem refuses.
	 */
	public int selectedSkill() {
		for (int i = 12; i <= 14; i++)
			if (itemCounts[i] > 0)
				return i;
		return -1;
	}

	/**
	 * The first held of items 15 and 16, or -1.
	 */
	public int selectedMagic() {
		for (int i = 15; i <= 16; i++)
			if (itemCounts[i] > 0)
				return i;
		return -1;
	}

	/** One step of loading: the data files first, then each sheet's image. */
	private void load(int step) {
		// Steps 1 to 3 read textTables, so step 0 must run first.
		switch (step) {
		case 0:
			textTables = loadTexts(readLines("/data/texts.txt"));
			rewardNames = textTables[9][0];
			tipIndex = (int) (System.currentTimeMillis() % textTables[0][2].length);
			break;
		case 1:
			loadSprites(readLines("/data/sprites.txt"));
			// The panel entity is bound to sheet 29's frames.
			ui.kind = 29;
			ui.frames = spriteFrames[29];
			break;
		case 2:
			loadRules(readLines("/data/rules.txt"));
			break;
		case 3:
			upArrow = loadImage("/arrow/up.png");
			loadWorld(readLines("/data/world.txt"));
			extraLines = textTables[11][1];
			menuItems1 = textTables[11][2][0];
			menuItems2 = textTables[11][2][1];
			break;
		default:
			int sheet = step - 4;
			if (sheet < 35 && sheetFiles[sheet] != null)
				imagis[sheet] = new Image[] { loadImage("/img/" + sheetFiles[sheet]) };
			break;
		}
	}

	/**
	 * Loaded at step 3; not used by the code shown here.
	 */
	public Image upArrow;

	/**
	 * Reads UTF-8 one character at a time, drops '\r', skips empty lines and lines starting with
	 * '#', and keeps a last line with no newline; on IOException it returns the lines read so far.
	 */
	static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			InputStream stream = GameEngine.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					if (line.length() > 0 && line.charAt(0) != '#')
						lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.addElement(line.toString());
			reader.close();
		} catch (IOException e) {
			System.out.println(e);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * E.g. "a||b" gives {"a", "", "b"}; an empty string gives one empty part.
	 */
	static String[] split(String s, char sep) {
		int n = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == sep)
				n++;
		String[] parts = new String[n];
		int start = 0;
		for (int i = 0; i < n; i++) {
			int end = s.indexOf(sep, start);
			if (end < 0)
				end = s.length();
			parts[i] = s.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/** The numbers after a line's first word. */
	static int[] numbers(String line) {
		// E.g. "R 3 1 0 2 -1" gives {3, 1, 0, 2, -1}; words need single spaces, or parseInt gets
		// an empty word and throws.
		String[] words = split(line, ' ');
		int[] v = new int[words.length - 1];
		for (int i = 1; i < words.length; i++)
			v[i - 1] = Integer.parseInt(words[i]);
		return v;
	}

	/** Text tables: "@a b" starts textTables[a][b], each following row is an entry split by "|". */
	static String[][][][] loadTexts(String[] lines) {
		// The first pass counts rows per table and the second allocates and fills; rows before any
		// "@" go to [0][0], and both indexes must stay below 16.
		int[][] rows = new int[16][16];
		int a = 0;
		int b = 0;
		int maxA = 0;
		int[] maxB = new int[16];
		for (int pass = 0; pass < 2; pass++) {
			String[][][][] texts = pass == 0 ? null : new String[maxA + 1][][][];
			if (texts != null) {
				for (int i = 0; i <= maxA; i++) {
					texts[i] = new String[maxB[i]][][];
					for (int j = 0; j < maxB[i]; j++)
						texts[i][j] = new String[rows[i][j]][];
				}
				rows = new int[16][16];
			}
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].charAt(0) == '@') {
					// The "@ " prefix makes numbers drop "@" as the first word, e.g. "@3 1" gives
					// {3, 1}.
					int[] v = numbers("@ " + lines[i].substring(1));
					a = v[0];
					b = v[1];
					maxA = Math.max(maxA, a);
					maxB[a] = Math.max(maxB[a], b + 1);
				} else {
					if (texts != null)
						texts[a][b][rows[a][b]] = split(lines[i], '|');
					rows[a][b]++;
				}
			}
			if (texts != null)
				return texts;
		}
		return null;
	}

	/**
	 * An 'S' line names the sheets first to last that share an image; later 'P', 'F' and 'K' lines
	 * apply to every sheet in that range.
	 */
	private void loadSprites(String[] lines) {
		int first = 0;
		int last = 0;
		for (int i = 0; i < lines.length; i++) {
			char c = lines[i].charAt(0);
			if (c == 'S') {
				String[] words = split(lines[i], ' ');
				first = Integer.parseInt(words[1]);
				last = Integer.parseInt(words[2]);
				for (int s = first; s <= last; s++) {
					sheetFiles[s] = words[3];
					spriteTables[s] = new short[0][];
					spriteFrames[s] = new short[0][][];
				}
				continue;
			}
			int[] v = numbers(lines[i]);
			if (c == 'A') {
				short[][] frames = new short[v.length - 3][];
				for (int f = 0; f < frames.length; f++)
					frames[f] = new short[] { 1, (short) v[f + 3] };
				// An 'A' line sets animation v[2] for each unit kind from v[0] to v[1].
				for (int k = v[0]; k <= v[1]; k++)
					animFrames[k] = setAt(animFrames[k], v[2], frames);
				continue;
			}
			for (int s = first; s <= last; s++) {
				if (c == 'P') {
					spriteTables[s] = setAt(spriteTables[s], spriteTables[s].length, toShorts(v, 0, v.length));
				} else if (c == 'F') {
					short[][] parts = new short[(v.length - 1) / 4][];
					for (int p = 0; p < parts.length; p++)
						parts[p] = toShorts(v, 1 + p * 4, 4);
					spriteFrames[s] = setAt(spriteFrames[s], v[0], parts);
				} else if (c == 'K') {
					// 'K' reuses frames v[1] onward at v[0] onward, v[2] of them, sharing the same
					// arrays.
					for (int f = 0; f < v[2]; f++)
						spriteFrames[s] = setAt(spriteFrames[s], v[0] + f, spriteFrames[s][v[1] + f]);
				}
			}
		}
	}

	/**
	 * Each line's first letter picks the table; the number after it is usually the entry index.
	 */
	private void loadRules(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			int[] v = numbers(lines[i]);
			switch (lines[i].charAt(0)) {
			case 'W':
				weaponData[v[0]] = copyOf(v, 1, 13);
				break;
			case 'F':
				attackFactor = v;
				break;
			case 'I':
				itemPrices[v[0]] = copyOf(v, 1, 2);
				break;
			case 'S':
				stock = toBytes(v, 0, v.length);
				break;
			case 'P':
				purchaseCount[v[0]] = new int[] { v[1], v[2], v[3], 0 };
				break;
			case 'O':
				// The first 'O' line fills every level still without data; later lines replace
				// only their own level.
				for (int l = 0; l < 20; l++)
					if (l == v[0] || stageData[l] == null)
						stageData[l] = new int[][][] { { {}, copyOf(v, 1, 10) } };
				break;
			case 'C':
				enchantData[v[0]] = copyOf(v, 1, 5);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies n values from index from; a shorter line throws.
	 */
	static int[] copyOf(int[] v, int from, int n) {
		int[] r = new int[n];
		System.arraycopy(v, from, r, 0, n);
		return r;
	}

	/**
	 * Values wrap to a byte, e.g. 250 becomes -6, which is why next events are read with & 0xFF.
	 */
	static byte[] toBytes(int[] v, int from, int n) {
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++)
			r[i] = (byte) v[from + i];
		return r;
	}

	/**
	 * Returns a new array of a followed by v, leaving both unchanged.
	 */
	static byte[] append(byte[] a, byte[] v) {
		byte[] r = new byte[a.length + v.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(v, 0, r, a.length, v.length);
		return r;
	}

	static short[] append(short[] a, short[] v) {
		short[] r = new short[a.length + v.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(v, 0, r, a.length, v.length);
		return r;
	}

	static short[] toShorts(int[] v, int from, int n) {
		short[] r = new short[n];
		for (int i = 0; i < n; i++)
			r[i] = (short) v[from + i];
		return r;
	}

	/** a with element i set, grown as needed; missing elements are empty. */
	static short[][] setAt(short[][] a, int i, short[] e) {
		// E.g. length 2 and i 4 give length 5 with [2] and [3] empty; within length, a is changed
		// in place.
		short[][] r = a == null ? new short[0][] : a;
		if (i >= r.length) {
			r = new short[i + 1][];
			for (int j = 0; j < r.length; j++)
				r[j] = a != null && j < a.length ? a[j] : new short[0];
		}
		r[i] = e;
		return r;
	}

	/**
	 * The same growth rule as above, one level deeper.
	 */
	static short[][][] setAt(short[][][] a, int i, short[][] e) {
		short[][][] r = a == null ? new short[0][][] : a;
		if (i >= r.length) {
			r = new short[i + 1][][];
			for (int j = 0; j < r.length; j++)
				r[j] = a != null && j < a.length ? a[j] : new short[0][];
		}
		r[i] = e;
		return r;
	}
}
