import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Game screen: level logic, rendering, menus and the high score table.
 */
public class Game extends BaseScreen implements CommandListener, Runnable {
	// sprite cell dimensions
	public static int cellWidth = 150, cellHeight = 150;
	public static int cellCols, cellRows;

	// scrolling ranges
	public int rangeX, rangeY;

	// sprite resources
	public Sprite[] sprites;

	// names of sprite resources
	public static final String[] spriteNames = { "anime0", "pickups", "axe1", "axe2", "troll0", "troll1", "spider0",
			"spider1", "spider2", "fish", "shooter0", "shooter1", "npc", "boat", "explosion", "pickupfx", "smoke",
			"shot", "dragonhead", "dragonneck", "fireball", "axe0", "puff", };

	// entity id to sprite resource lookup table
	public static final byte[] spriteIndex = { 0, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 10, 11, 12, 12,
			12, 12, 13, 18, 19, 14, 15, 16, 17, 20, 21, 22, };

	// sprite ids loaded for each stage tier
	public static final byte[] tierSprites = { 32, 8, 9 };

	public static final String[] tileSheetNames = { "tiles0", "tiles0", "tiles1" };
	public static final String[] backgroundNames = { "bg0", "bg1", "bg2" };

	public static final String[] stageNames = { TextResources.getText(11), TextResources.getText(12),
			TextResources.getText(13), };

	public static final int[] stageColors = { 0x064BB2, 0x064BB2, 0x81008C };
	// animated tile pairs of each set
	public static final byte[][] tileSetPairs = { { 14, 15 }, { 14, 15 }, { 12, 13 } };
	public static final byte[] stageToSet = { 0, 0, 0, 1, 1, 1, 2, 2, 2, };

	public byte currentSet = -1;

	// tile properties, indexed by tile and property
	public boolean[][] solidTable;
	// properties outside of the map
	public static final boolean[] defaultSolid = { false, false, false, true, false, };
	// index used for empty tiles
	public static byte emptyTile;

	// properties of the empty tile
	public static final boolean[] emptyTileSolid = { false, false, false, true, false, };

	// visible viewport
	public int screenWidth, screenHeight, offsetX, offsetY;
	// center of visible viewport
	public int viewCenterX, viewCenterY;
	// tilemap dimensions
	public short mapWidthPx, mapHeightPx; // in pixels
	// tilemap offset
	public short camX, camY;
	// width and height of tiles
	public short tileWidth = 24, tileHeight = 24;
	// size in tiles of level map
	public short mapCols, mapRows;
	// number of visible tiles
	public int viewCols, viewRows;

	// background image
	private GameImage backgroundImage;
	// background images of all sets
	public GameImage[] backgroundImages;
	// width of the background image
	private int backgroundWidth;
	public GameImage infoBubble;
	public GameImage topPanel;
	public GameImage gameOverImage;
	// tile images
	public GameImage[] tiles;
	public GameImage[] extraSprites;

	// true if we need to redraw the hud
	public boolean needsRedraw = true;

	// random number generator used by sprites
	public Random random;

	// level tilemap
	public byte[][] tileMap;
	// game controller / state machine
	public byte state;
	// current score
	private int score = 0;
	// remaining time
	public int timeLeft;
	// string-ified score
	public String scoreText = new String("00000000");
	// state transition timer
	public long stateTimer = 0, roundTimer = 0, gameTime = 0;
	// current level
	public static int level = 0;
	// game variables
	public static short moves = 0;
	public static byte powerLevel = 1, stageTier = 0, lives = 0, retries = 2;
	public int bestLevel = 0;

	// tile animators
	public Animator leftAnim, rightAnim;
	// player character
	public Player2 player;
	// portals
	public Fireball startPortal, endPortal;

	// list of extra sprites
	public ItemList extraList = new ItemList(2);

	// overlay effect
	public ScrollingText overlay = null;
	// true if a message is displayed
	public boolean showMessage = false;

	// message text
	public String[] messageLines = new String[0];
	public int messageDuration = 1500;
	public long messageStart;
	// true until the player has walked into the level
	public boolean awaitingLanding = false;

	// cell array / lightweight spatial index
	public ItemList[][] cellLists;

	public boolean roundEnding;

	// rendering flags
	public boolean blink;
	public int blinkTimer;

	// intro screen position
	public int splashX, splashY;
	public static final int splashGap = GameView.scaleHeight(64);
	// brand image
	public GameImage brandImage, splashImage, splashImage2;

	public int brandStart, splashPhase;
	public boolean imagesLoaded;

	public int introTimer;

	// main menu
	public MenuScreen dialog;

	// cheat detection
	public static final String[] cheatCodes = { "1234567890", "0987654321" };
	public StringBuffer keyBuffer = new StringBuffer();
	public boolean cheatEnabled = false;
	public static boolean autoSubmit = true;

	// true if the menu screen needs to be activated
	public boolean menuRequested = false;

	// sprite motion lists
	public ItemList activeList = new ItemList(100), drawList = new ItemList(100), removeList = new ItemList(20);
	// bounds of the active area
	public int viewMinX, viewMaxX, viewMinY, viewMaxY;
	// camera focus
	private Sprite2 cameraTarget;
	// if true, the camera does not move horizontally
	public boolean lockCamera = false;

	// cloud layer data
	public int[] cloudOffsets = { 0, 70, 140 };
	public int[] cloudDrift = { 0, 0, 0 };
	public boolean[] cloudDirection = { true, false, true };

	// menu item labels
	public String[] menuItems = { TextResources.getText(15), TextResources.getText(16), TextResources.getText(17),
			TextResources.getText(18), TextResources.getText(19), TextResources.getText(20),
			TextResources.getText(21), TextResources.getText(22), };
	// data for active menu items
	public String[] activeMenuItems;
	// options menu instance
	public MenuScreen optionsDialog;
	// levels menu instance
	public MenuScreen levelDialog;
	// reset confirmation instance
	public MenuScreen confirmDialog;
	// result display instance
	public MenuScreen resultDialog;

	// true if the options have been modified
	public boolean optionsChanged = false;

	// default url for highscore server
	public final String defaultUrl = "http://scores.example/connectx/in";
	// default code for highscore server
	public final String defaultGameCode = "GAME_CODE";
	// default code for highscore server
	public final String defaultPortalCode = "PORTAL_CODE";
	// portal code for highscore server
	public String portalCode = "PORTAL_CODE";
	// game code for highscore server
	public String gameCode = "GAME_CODE";
	// server url for highscore server
	public String serverUrl = "http://scores.example/connectx/in";

	// record store name
	public final String recordStoreName = "hiscore";
	// name for an empty high score entry
	public final String emptyEntry = "- - -";
	// maximum number of high score entries
	public final int maxEntries = 10;
	// flag indicating if score uploading should occur
	public static int uploadEnabled = 1;

	/** High scores table */
	public String[][] scoreNames;
	public int[][] scoreValues;

	// OK command
	private Command okCommand = new Command(TextResources.getText(23), Command.OK, 1);
	// user signal for deleting text
	private Command deleteCommand = new Command(TextResources.getText(55), Command.BACK, 1);

	// player highscore form
	public Form nameForm;
	// index of score being edited
	public int editIndex;
	// name entry field
	public TextField nameField;
	// player's name
	public String playerName = "";
	// pending upload action
	public byte pendingAction;
	// return screen
	public BaseScreen returnTo;
	/** Upload prompts */
	public MenuScreen uploadDialog, errorDialog;

	/**
	 * Creates a new Game object.
	 */
	public Game() throws Exception {
		super();
		// set up scrolling ranges
		screenWidth = super.width;
		screenHeight = super.height;
		viewCenterX = screenWidth / 2;
		viewCenterY = screenHeight / 2;
		rangeX = screenWidth * 2;
		rangeY = screenHeight + (screenHeight / 2);

		// random number generator used by sprites
		random = new Random();

		// circular reference used by sprites
		Sprite2.world = this;

		// load hiscores and server settings
		loadHighscores();
		// load previous settings
		loadSettings();

		if (uploadEnabled == 0) {
			activeMenuItems = new String[menuItems.length - 1];
			System.arraycopy(menuItems, 0, activeMenuItems, 0, 3);
			System.arraycopy(menuItems, 4, activeMenuItems, 3, menuItems.length - 4);
		} else {
			activeMenuItems = menuItems;
		}

		// set up dialog display
		dialog = new MenuScreen();
		dialog.showMenu(null, activeMenuItems, false);

		// set up options display
		optionsDialog = new MenuScreen();
		optionsDialog.showMenu(TextResources.getText(19), BaseScreen.canvas.optionLabels, true);
		optionsDialog.setActionEnabled((byte) 0, true);

		// apply saved settings
		for (int i = 0; i < optionsDialog.itemHasValue.length; i++) {
			optionsDialog.itemHasValue[i] = true;
			optionsDialog.itemValue[i] = GameView.settings[i];
		}
	}

	/**
	 * Loads the game resources and starts the current level.
	 */
	public void startGame() throws Exception {
		// free images that are not needed
		brandImage = null;
		splashImage = null;
		splashImage2 = null;

		if (!imagesLoaded) {
			GameView.loadResources("/res2.pak");

			// image used by the top panel render code
			topPanel = new GameImage("toppanel.png");
			offsetY = topPanel.height;

			screenWidth = super.width - offsetX;
			screenHeight = super.height - offsetY;
			// center of visible viewport
			viewCenterY = screenHeight / 2;
			viewCenterX = screenWidth / 2;

			infoBubble = new GameImage("info_bubble.png");
			gameOverImage = new GameImage("gameover.png", true);

			// set up the array of images used to draw the background
			backgroundImages = new GameImage[backgroundNames.length];

			// set up the array of sprite resources
			sprites = new Sprite[spriteNames.length];
			for (byte i = 0; i < spriteNames.length; i++) {
				sprites[i] = new Sprite(spriteNames[i]);
			}

			for (byte i = 0; i < backgroundNames.length; i++) {
				backgroundImages[i] = new GameImage(backgroundNames[i] + ".png");
			}

			GameView.clearState();

			// dimensions for visible tilemap
			viewCols = screenWidth / tileWidth;
			viewRows = screenHeight / tileHeight;
			if ((screenWidth % tileWidth) != 0) {
				viewCols++;
			}
			if ((screenHeight % tileHeight) != 0) {
				viewRows++;
			}
			imagesLoaded = true;
		} else {
			// adjustment for panel height
			screenHeight = super.height - offsetY;
			// center of visible viewport
			viewCenterY = screenHeight / 2;
		}

		// load level tilemaps, entity arrays, etc
		this.setLevel(Game.level, false);

		// wait for user interaction
		state = 0;
		stateTimer = System.currentTimeMillis();
	}

	/**
	 * Loads the splash screen images.
	 */
	public void loadSplash() throws Exception {
		this.release();
		state = 4;
		backgroundImage = null;
		if (splashPhase == 0) {
			brandImage = new GameImage("brand0.png");
		}
		splashImage = new GameImage("splash0.png");
		splashX = -splashImage.width;
		splashImage2 = new GameImage("splash1.png");
		splashY = splashImage2.height;
		backgroundImage = new GameImage(backgroundNames[0] + ".png");
		backgroundWidth = backgroundImage.width;
		currentSet = -1;
		screenHeight = super.height;
	}

	/**
	 * Resets the game variables.
	 */
	public void resetGame() {
		autoSubmit = true;
		cheatEnabled = false;
		overlay = null;
		Game.level = 0;
		Game.moves = 0;
		Game.powerLevel = 1;
		Game.stageTier = 0;
		Game.lives = 0;
		Game.retries = 2;
		score = 0;
		addScore(0);
	}

	/**
	 * Called when this display screen becomes active.
	 */
	public void onShow() {
		needsRedraw = true;
	}

	/**
	 * Called when this screen is hidden; requests the menu in game when an interruption hid it.
	 */
	public void onHide(boolean interrupted) {
		if (interrupted && (state != 4)) {
			menuRequested = true;
		}
	}

	/**
	 * Called when a key is pressed.
	 */
	public void onKeyPressed(int keyCode, int gameAction) {
		// check cheat codes
		if (state == 0) {
			boolean hasMatches = false;

			keyBuffer.append(keyCode - 48);
			String keys = keyBuffer.toString();

			for (int i = 0; i < cheatCodes.length; i++) {
				if (keys.equals(cheatCodes[i])) {
					if (i == 0) {
						cheatEnabled = !cheatEnabled;
						autoSubmit = false;
					} else if (i == 1) {
						bestLevel = 8;
					}
				} else if (cheatCodes[i].startsWith(keys)) {
					hasMatches = true;
				}
			}

			if (!hasMatches) {
				keyBuffer = new StringBuffer();
			}
		}
	}

	/**
	 * Adds a sprite to the appropriate cell. The sprite is not added to the active render list until the next engine update.
	 */
	public void updateCell(final Sprite2 spr) {
		final ItemList cell = getCell(spr.posX, spr.posY);
		if ((cell != null) && (spr.container != cell)) {
			spr.container = cell;
			cell.add(spr);
		}
	}

	/**
	 * Inserts a sprite into the list, ordered by weight.
	 */
	private void insertSorted(final ItemList l, Sprite2 spr) {
		for (int i = 0, c = l.size; i < c; i++) {
			Sprite2 s = (Sprite2) l.get(i);
			if (spr.weight <= s.weight) {
				l.insert(spr, i);
				return;
			}
		}
		l.add(spr);
	}

	/**
	 * Inserts a sprite into the draw list, ordered by draw order.
	 */
	private void insertDrawSorted(Sprite2 spr) {
		for (int i = 0, c = drawList.size; i < c; i++) {
			Sprite s = (Sprite) drawList.get(i);

			if (((Sprite) spr).flipMode <= s.flipMode) {
				drawList.insert(spr, i);
				return;
			}
		}
		drawList.add(spr);
	}

	/**
	 * Finds the cell with the given coordinates.
	 */
	public ItemList getCell(int posX, int posY) {
		int x = posX / cellWidth;
		int y = posY / cellHeight;
		if ((x < 0) || (y < 0) || (x >= cellLists.length) || (y >= cellLists[0].length)) {
			return null;
		}
		return cellLists[x][y];
	}

	public Sprite getSprite(byte id) {
		return sprites[spriteIndex[id]];
	}

	/**
	 * Loads the sprite resource for the given id if needed.
	 */
	public void loadSprite(byte id) throws Exception {
		byte ind = spriteIndex[id];
		if (sprites[ind] == null) {
			sprites[ind] = new Sprite(spriteNames[ind]);
		}
	}

	/**
	 * Frees the game resources.
	 */
	public void release() {
		// clear visible lists
		activeList.clear();
		drawList.clear();
		removeList.clear();
		extraList.clear();
		cellLists = null;
		startPortal = null;
		endPortal = null;
		tileMap = null;
		player = null;
		cameraTarget = null;
		tiles = null;
		backgroundImage = null;
		leftAnim = null;
		rightAnim = null;
		backgroundImages = null;
		sprites = null;
		topPanel = null;
		extraSprites = null;
		infoBubble = null;
		gameOverImage = null;
		imagesLoaded = false;
	}

	/**
	 * Loads the given level.
	 */
	public void setLevel(int level, boolean keepSprites) throws Exception {
		activeList.clear();
		drawList.clear();
		removeList.clear();
		extraList.clear();
		cellLists = null;
		player = null;
		cameraTarget = null;
		startPortal = null;
		endPortal = null;
		tileMap = null;
		GameView.loadResources("/res2.pak");
		// check if the tileset needs to be reloaded
		if (currentSet != stageToSet[level]) {
			// release resources of the previous set
			final byte newSet = stageToSet[level];
			tiles = null;
			backgroundImage = null;
			leftAnim = null;
			rightAnim = null;
			// load new resources
			if (backgroundImages[newSet] == null) {
				backgroundImages[newSet] = new GameImage(backgroundNames[newSet] + ".png");
			}
			backgroundImage = backgroundImages[newSet];
			backgroundWidth = backgroundImage.width;
			// load tile properties
			final String propFileName = tileSheetNames[newSet] + ".prop";
			final InputStream propIn = GameView.openResource(propFileName);
			final DataInputStream propData = new DataInputStream(propIn);
			final short tileCount = propData.readShort();
			emptyTile = (byte) tileCount;
			final short propCount = (short) (propData.readShort() + 1);
			solidTable = new boolean[tileCount + 1][propCount];
			// read tile properties from the file
			for (short i = 0; i < tileCount; i++) {
				for (short j = 0; j < propCount; j++) {
					// last property is not stored in the file
					if (j == (propCount - 1)) {
						if ((i != 4) && (i != 7)) {
							solidTable[i][j] = false;
						} else {
							solidTable[i][j] = true;
						}
					} else {
						solidTable[i][j] = (propData.readByte() != 0);
					}
				}
			}
			propData.close();
			// set defaults
			solidTable[emptyTile] = emptyTileSolid;
			tiles = (new Sprite(tileSheetNames[newSet])).frames;
			// set up new animators
			leftAnim = new Animator(this, new GameImage[] { tiles[tileSetPairs[newSet][0]],
					tiles[tileSetPairs[newSet][1]] }, tileSetPairs[newSet][0], 200);

			rightAnim = new Animator(this, new GameImage[] { tiles[tileSetPairs[newSet][1]],
					tiles[tileSetPairs[newSet][0]] }, tileSetPairs[newSet][1], 200);
			currentSet = newSet;
		}

		// read the level map
		DataInputStream dIn = new DataInputStream(GameView.openResource(level + ".map"));
		mapCols = (short) dIn.readInt();
		mapRows = (short) dIn.readInt();
		tileMap = new byte[mapCols][mapRows];
		for (short i = 0; i < mapCols; i++) {
			for (short j = 0; j < mapRows; j++) {
				tileMap[i][j] = dIn.readByte();
				// re-map empty tile indexes
				if (tileMap[i][j] == -1) {
					tileMap[i][j] = emptyTile;
				}
			}
		}
		mapWidthPx = (short) (mapCols * 24);
		mapHeightPx = (short) (mapRows * 24);
		// skip background tiles
		dIn.skip(4 * dIn.readInt());
		int count = dIn.readInt(); // entity count
		// adjust cell size
		int xCount = (count / 5) + 1;
		cellHeight = mapHeightPx;
		cellWidth = mapWidthPx / xCount;
		cellCols = mapWidthPx / cellWidth;
		if ((mapWidthPx % cellWidth) != 0) {
			cellCols++;
		}
		cellRows = mapHeightPx / cellHeight;
		if ((mapHeightPx % cellHeight) != 0) {
			cellRows++;
		}
		cellLists = new ItemList[cellCols][cellRows];
		for (short i = 0; i < cellCols; i++) {
			for (short j = 0; j < cellRows; j++) {
				cellLists[i][j] = new ItemList(50);
			}
		}

		// sprites come from the item PAK
		GameView.loadResources("/res1.pak");
		loadSprite((byte) 0);
		loadSprite(tierSprites[stageTier]);
		loadSprite((byte) 27);
		loadSprite((byte) 28);
		loadSprite((byte) 1);
		loadSprite((byte) 30);
		loadSprite((byte) 29);
		loadSprite((byte) 33);

		// add tilemap entities
		for (short i = 0; i < count; i++) {
			byte id = dIn.readByte();
			short entityX = dIn.readShort();
			short entityY = dIn.readShort();
			loadSprite(id);
			switch (id) {
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
					new Pickup(id, entityX, entityY, false, false);
					break;
				case 7 :
					// skipped on restart unless still needed
					if (keepSprites && (Game.powerLevel != 1)) {
						break;
					}
					new Pickup(id, entityX, entityY, false, false);
					break;
				case 8 :
					if (keepSprites && (Game.stageTier >= 1)) {
						break;
					}
					new Pickup(id, entityX, entityY, false, false);
					break;
				case 9 :
					if (keepSprites && (Game.stageTier >= 2)) {
						break;
					}
					new Pickup(id, entityX, entityY, false, false);
					break;
				case 10 :
				case 11 :
					Walker.createWalker(id, entityX, entityY + 6, 8, dIn.readShort());
					break;
				case 12 :
				case 13 :
				case 14 :
					Walker.createHopper(id, entityX, entityY, 2, dIn.readShort());
					break;
				case 15 :
				case 16 :
				case 17 :
					Walker.createPipeDweller(id, entityX, entityY, dIn.readShort());
					break;
				case 18 :
				case 19 :
					Walker.createTurtle(id, entityX, entityY, dIn.readShort());
					break;
				case 20 :
				case 21 :
				case 22 :
				case 23 :
					new ScrollingText(id, entityX, entityY + 4, dIn.readShort(), false);
					break;
				case 25 : // boss
					loadSprite((byte) 26);
					loadSprite((byte) 31);
					new Boss(entityX, entityY, dIn.readShort());
					break;
				default :
					break;
			}
		}

		dIn.close();
		awaitingLanding = false;

		// portal creation logic (start)
		if ((level % 3) == 0) {
			loadSprite((byte) 24);
			// generate the starting portal
			startPortal = new Fireball(-getSprite((byte) 24).getWidth(), (mapRows - 1) * tileHeight - 8, 0, 1, 1);
			player = new Player2(startPortal.posX + startPortal.getWidth() - 28, (startPortal.posY
					- getSprite((byte) 0).getHeight()) + 8);
			player.setControls(0);
		} else {
			// add the goal portal
			if ((level != 8) && ((level % 3) == 2)) {
				loadSprite((byte) 24);
				endPortal = new Fireball((mapCols - 5) * 24, (mapRows - 1) * tileHeight - 8, 0, 1, 1);
			}
			// the player walks in from the left edge
			player = new Player2(-getSprite((byte) 0).getWidth() + 1, (mapRows - 1) * tileHeight
					- getSprite((byte) 0).getHeight());
			player.setControls(8);
			awaitingLanding = true;
		}
		showMessage(getLevelName(level));
		cameraTarget = player;
		GameView.clearState();

		mapHeightPx += 24;
		lockCamera = false;
		centerCameraOnPlayer();
		timeLeft = 300;
		introTimer = 5;
	}

	/**
	 * Returns the display name of the given level.
	 */
	public String getLevelName(int level) {
		if ((level % 3) == 0) {
			return stageNames[stageToSet[level]];
		} else {
			return stageNames[stageToSet[level]]
					+ " . "
					+ (level % 3 + 1);
		}
	}

	/**
	 * Updates the score by the given amount.
	 */
	public void addScore(int count) {
		score += count;

		scoreText = score + "";
		scoreText = "00000000".substring(0, "00000000".length() - scoreText.length()) + scoreText;
		needsRedraw = true;
	}

	/**
	 * Enables the on-screen message.
	 */
	public void showMessage(String s) {
		showMessage = true;
		messageLines = wrapText(s, this.screenWidth, GameView.plainFont);
		messageStart = gameTime;
	}

	/**
	 * Advances the game by one frame.
	 */
	public void update() throws Exception {
		if (menuRequested) {
			dialog.reset();
			dialog.setCallbacks(this, this, BaseScreen.canvas, this);
			BaseScreen.canvas.setScreen(dialog);
			menuRequested = false;
			return;
		}
		// ignore the update if the screen is not visible
		if (!BaseScreen.canvas.isShown()) {
			return;
		}

		if (introTimer > 0) {
			introTimer--;
			if (introTimer <= 0) {
				GameView.playSound(11, 0);
			}
		}

		if (state == 4) {
			gameTime += 50;

			if (splashPhase == 0) {
				// show brand logo
				if ((gameTime - brandStart) >= 1500) {
					splashPhase = 1;
					brandImage = null;
					GameView.playSound(10, 0);
				} else {
					// scroll background slowly
					MenuScreen.scrollTime++;
				}
			} else if (splashPhase == 1) {
				if (splashX < 0) {
					int dx = splashX / 2;
					if (dx > -1) {
						dx = -1;
					}
					splashX -= dx;
				} else {
					if (splashY > 0) {
						int dy = splashY / 4;
						if (dy < 1) {
							dy = 1;
						}
						splashY -= dy;
					} else {
						blinkTimer--;
						if (blinkTimer <= 0) {
							blink = !blink;
							blinkTimer = 5;
						}

						// display menu
						if (canvas.keyState != 0) {
							menuRequested = true;
							return;
						}
					}
				}
			}
			canvas.renderFrame();
			return;
		}
		if (state == 3) {
			resultDialog = new MenuScreen();
			resultDialog.showText(TextResources.getText(9));
			resultDialog.setCallbacks(this, null, null, this);
			BaseScreen.canvas.setScreen(resultDialog);
			return;
		}
		if (BaseScreen.canvas.isKeyHeld(512)) {
			menuRequested = true;
			return;
		}
		if (overlay != null) {
			overlay.update();
		} else {
			gameTime += 50;

			if (state == 2) {
				// convert the remaining time to score
				if (timeLeft > 0) {
					if (timeLeft >= 5) {
						addScore(200);
						timeLeft -= 5;
					} else {
						addScore(timeLeft * 40);
						timeLeft = 0;
					}
					needsRedraw = true;
					stateTimer = gameTime;
				}
			} else {
				if ((timeLeft > 0) && ((gameTime % 1000) == 0)) {
					timeLeft--;
					needsRedraw = true;
				}
			}

			if (showMessage) {
				if ((gameTime - messageStart) >= messageDuration) {
					showMessage = false;
				}
			}

			// determine the active area
			viewMinX = player.posX - rangeX;
			viewMaxX = player.posX + rangeX;
			viewMinY = player.posY - rangeY;
			viewMaxY = player.posY + rangeY;

			// optimized version with cell lists
			int minX = viewMinX / cellWidth;
			if (minX < 0) {
				minX = 0;
			}
			int minY = viewMinY / cellHeight;
			if (minY < 0) {
				minY = 0;
			}
			int maxX = viewMaxX / cellWidth;
			if (maxX >= cellCols) {
				maxX = cellCols - 1;
			}
			int maxY = viewMaxY / cellHeight;
			if (maxY >= cellRows) {
				maxY = cellRows - 1;
			}
			for (int x = minX; x <= maxX; x++) {
				for (int y = minY; y <= maxY; y++) {
					ItemList list = cellLists[x][y];
					for (int i = 0, count = list.size; i < count; i++) {
						Sprite2 spr = (Sprite2) list.get(i);
						if ((viewMaxX > spr.posX) && (viewMaxY > spr.posY) && (viewMinX < (spr.posX + spr.getWidth()))
								&& (viewMinY < (spr.posY + spr.getHeight()))) {
							spr.container.remove(spr);
							insertSorted(activeList, spr);
							insertDrawSorted(spr);
							spr.container = activeList;
							i--;
							count--;
						}
					}
				}
			}

			// tick active sprites
			for (int i = 0, c = activeList.size; i < c; i++) {
				Sprite2 s = (Sprite2) activeList.get(i);
				s.update();
			}

			for (int i = 0, c = removeList.size; i < c; i++) {
				Sprite2 s = (Sprite2) removeList.get(i);
				activeList.remove(s);
				drawList.remove(s);
			}

			removeList.clear();

			/*
			 * Tick the global animators. We use two to avoid problems with two sets of animated tiles on the screen at the
			 * same time
			 */
			leftAnim.tick();
			rightAnim.tick();

			Pickup.tickSway();

			if (awaitingLanding) {
				if (player.tileX >= 48) {
					player.clearControls();
					awaitingLanding = false;
				}
			}

			if ((player.tileX >= ((mapCols + 2) * tileWidth)) && (timeLeft == 0) && (gameTime - stateTimer >= 1000)) {
				// start the next level
				showMessage(TextResources.getText(51));
				needsRedraw = true;
				BaseScreen.canvas.renderFrame();

				level++;
				if (level > bestLevel) {
					bestLevel = level;
					saveSettings();
				}
				setLevel(level, false);
				needsRedraw = true;
				state = 0;
				stateTimer = gameTime;
				return;
			}
			if ((state != 2) && ((player.state == 0) || (player.state == 2))
					&& (((Sprite2) player).tileY >= ((mapRows - 3) * tileHeight))
					&& (player.tileX >= ((mapCols - 2) * tileWidth))) {
				GameView.stopSound(11);
				GameView.startSound(5, 1);
				showMessage(TextResources.getText(50));
				state = 2;
				player.setControls(8);
				stateTimer = gameTime;
			}

			if (state == 1) {
				if (gameTime - roundTimer >= 1500) {
					dialog.reset();
					dialog.setCallbacks(this, null, null, this);

					if (!autoSubmit || !checkHighscore(score, dialog)) {
						BaseScreen.canvas.setScreen(dialog);
					}
					return;
				}
			} else if (roundEnding) {
				if (gameTime - roundTimer >= 1000) {
					roundEnding = false;
					setLevel(level, true);
				}
			} else if ((((Sprite2) player).tileY >= (screenHeight - camY))
					|| (((Sprite2) player).tileY >= mapHeightPx - 24)) {
				if (player.state != 5) {
					GameView.stopSound(11);
					GameView.startSound(6, 1);
				}

				needsRedraw = true;
				lives = 0;
				// check for death condition
				if (retries <= 0) {
					state = 1;
				} else {
					roundEnding = true;
					retries--;
				}
				roundTimer = gameTime;
			}

			// update camera
			if (player.state != 5) {
				centerCameraOnPlayer();
			}
		}
		BaseScreen.canvas.renderFrame();
	}

	/**
	 * Centers the camera on the camera target.
	 */
	private void centerCameraOnPlayer() {
		setCamera(cameraTarget.posX + (cameraTarget.getWidth() / 2), cameraTarget.posY + (cameraTarget.getHeight() / 2));
	}

	/**
	 * Sets the camera position to keep the given target in view.
	 */
	public void setCamera(int x, int y) {
		if (!lockCamera) {
			camX = (short) (viewCenterX - x);
			if (camX > 0) {
				camX = 0;
			} else if (camX < (screenWidth - mapWidthPx)) {
				camX = (short) (screenWidth - mapWidthPx);
			}
		}

		camY = (short) (viewCenterY - y);
		if (camY > 0) {
			camY = 0;
		} else if (camY < (screenHeight - mapHeightPx)) {
			camY = (short) (screenHeight - mapHeightPx);
		}
	}

	/**
	 * Draws the background.
	 */
	public void drawBackground(Graphics g, int offX, int bgHeight) {
		if (currentSet != -1) {
			g.setColor(GameView.colors[currentSet]);
		} else {
			g.setColor(GameView.colors[0]);
		}
		g.fillRect(0, 0, screenWidth, bgHeight);
		int count = screenWidth / backgroundWidth + 1;
		if ((screenWidth % backgroundWidth) != 0) {
			count++;
		}
		int x = offX % backgroundWidth;
		for (int i = 0; i < count; i++) {
			backgroundImage.draw(g, x, bgHeight - backgroundImage.height);
			if (currentSet == 2) {
				// draw slowly moving cloud layers
				for (int j = 0; j < 3; j++) {
					for (int k = 1; k < 5; k++) {
						g.setClip(0, bgHeight - cloudOffsets[j] + (k * 5), super.width, 10 * (5 - k));
						backgroundImage.draw(g, x + (cloudDrift[j] * k / 4), bgHeight - backgroundImage.height);
					}
					// update drift and movement direction
					if (cloudDirection[j]) {
						cloudDrift[j]--;
						if (cloudDrift[j] <= -12) {
							cloudDirection[j] = false;
						}
					} else {
						cloudDrift[j]++;
						if (cloudDrift[j] >= 12) {
							cloudDirection[j] = true;
						}
					}
					cloudOffsets[j] += 2;
					if (cloudOffsets[j] >= 180) {
						cloudOffsets[j] = 0;
					}
				}
				g.setClip(0, 0, super.width, super.height);
			}
			x += backgroundWidth;
		}
	}

	/**
	 * Draws the tilemap.
	 */
	private void drawTiles(Graphics g) {
		int dx, dy;

		// draw the entire subset of the tilemap that is visible
		short minX = (short) (-camX / tileWidth);
		short minY = (short) (-camY / tileHeight);
		if (minX < 0) {
			minX = 0;
		}
		if (minY < 0) {
			minY = 0;
		}

		short maxX = (short) (minX + viewCols);
		short maxY = (short) (minY + viewRows);
		if (maxX >= mapCols) {
			maxX = (short) (mapCols - 1);
		}
		if (maxY >= (mapRows - 1)) {
			maxY = (short) (mapRows - 2);
		}
		if (camX < 0) {
			dx = camX % tileWidth;
		} else {
			dx = camX;
		}
		if (camY < 0) {
			dy = camY % tileHeight;
		} else {
			dy = camY;
		}
		g.setColor(0x391303);
		for (short j = minY; j <= maxY; j++) {
			int x = dx;
			for (short i = minX; i <= maxX; i++) {
				if (tileMap[i][j] == 8) {
					tiles[tileMap[i][j - 1]].draw(g, x, dy);
				}
				if (tileMap[i][j] < emptyTile) {
					if ((tileMap[i][j] == 5) || (tileMap[i][j] == 6)) {
						g.fillRect(x, dy, this.tileWidth, this.tileHeight);
					} else {
						tiles[tileMap[i][j]].draw(g, x, dy);
					}
				}
				x += tileWidth;
			}
			dy += tileHeight;
		}
	}

	/**
	 * Draws the tilemap floor.
	 */
	private void drawFloor(Graphics g) {
		short j = (short) ((screenHeight - camY) / tileHeight);
		if (j >= (mapRows - 1)) {
			j = (short) (mapRows - 1);

			// draw the visible part of the bottom row
			short minX = (short) (-camX / tileWidth);
			if (minX < 0) {
				minX = 0;
			}
			short maxX = (short) (minX + viewCols);
			if (maxX >= mapCols) {
				maxX = (short) (mapCols - 1);
			}
			int x;
			if (camX < 0) {
				x = camX % tileWidth;
			} else {
				x = camX;
			}
			int y = (j * tileHeight) + camY;
			for (short i = minX; i <= maxX; i++) {
				if (tileMap[i][j] < emptyTile) {
					tiles[tileMap[i][j]].draw(g, x, y);
				}
				x += tileWidth;
			}
			// extend the colors past the bottom of the map
			g.setColor(Game.stageColors[currentSet]);
			g.fillRect(0, y + 24, super.width, 48);
		}
	}

	/**
	 * Draws the screen.
	 */
	public void paint(Graphics g) {
		if (state == 4) {
			drawBackground(g, -MenuScreen.scrollTime, screenHeight);
			if ((splashPhase == 0) && (brandImage != null)) {
				int x = viewCenterX - (brandImage.width / 2);
				int y = viewCenterY - (brandImage.height / 2);
				brandImage.draw(g, x, y);
			}
			if (splashPhase == 1) {
				int y = super.height - splashImage.height;
				splashImage.draw(g, splashX, y);
				splashImage2.draw(g, -3, splashGap + splashY + y);
				// draw logo
				MenuScreen.logoImage.drawAnchored(g, viewCenterX, (super.height / 6) - (MenuScreen.logoImage.height / 2),
						Graphics.TOP | Graphics.HCENTER);
				if (blink) {
					g.setFont(GameView.plainFont);
					GameView.drawShadowText(g, TextResources.getText(52), super.centerX, super.height
							- MenuScreen.copyrightImage.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
				}
				MenuScreen.copyrightImage.drawAnchored(g, super.centerX, super.height - 2, Graphics.BOTTOM
						| Graphics.HCENTER);
			}

			return;
		} else {
			g.translate(offsetX, offsetY);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(g, camX >> 1, screenHeight);
			drawTiles(g);
			for (int i = 0, c = drawList.size; i < c; i++) {
				Sprite s = (Sprite) drawList.get(i);
				if (s != overlay) {
					s.paint(g, camX, camY);
				}
			}
			drawFloor(g);
			// overlay effect
			if (overlay != null) {
				overlay.paint(g, camX, camY);
			}
			if (showMessage) {
				// always center vertically
				g.setFont(GameView.plainFont);
				g.setClip(0, 0, screenWidth, screenHeight);
				int y = (screenHeight - (messageLines.length * GameView.plainFontHeight)) / 2;
				for (int i = 0; i < messageLines.length; i++) {
					g.setColor(0x000000);
					g.drawString(messageLines[i], viewCenterX, y, Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xFFFFFF);
					g.drawString(messageLines[i], viewCenterX - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
					y += GameView.plainFontHeight;
				}
			}
			if (state == 1) {
				gameOverImage.drawAnchored(g, viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
			}
			g.translate(-offsetX, -offsetY);
			// draw header
			g.setClip(0, 0, super.width, super.height);
			if (needsRedraw) {
				needsRedraw = false;
				drawHud(g);
			}

			if (state != 2) {
				MenuScreen.backImage.drawAnchored(g, super.width - 1, super.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}

			if (cheatEnabled) {
				g.setFont(GameView.titleFont);
				GameView.drawShadowText(g, "cheat on", super.width, 1, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Draws the user interface.
	 */
	public void drawHud(Graphics g) {
		topPanel.draw(g, 0, 0);
		int dy = 0;
		// draw score, moved to a second row on narrow screens
		int x = super.width - BaseScreen.canvas.textWidth(scoreText) - 8;
		if (x <= 143) {
			dy = -4;
			BaseScreen.canvas.drawDigits(g, scoreText, 13, 32 + dy);
		} else {
			BaseScreen.canvas.drawDigits(g, scoreText, x, 21);
		}
		String s = "" + lives;
		BaseScreen.canvas.drawDigits(g, s, 27, 21 + dy);
		s = "" + retries;
		BaseScreen.canvas.drawDigits(g, s, 56, 21 + dy);
		String pad = new String();
		int val = moves % 100;
		if (val < 10) {
			pad = "0";
		}
		s = pad + val;
		BaseScreen.canvas.drawDigits(g, s, 88, 21 + dy);
		s = "" + timeLeft;
		BaseScreen.canvas.drawDigits(g, s, 121, 21 + dy);
	}

	/**
	 * Returns the given property of the tile at the given position.
	 */
	public boolean isSolid(byte side, int x, int y) {
		if ((y >= 0) && (y < mapRows) && (x >= 0) && (x < mapCols)) {
			return solidTable[tileMap[x][y]][side];
		} else {
			return defaultSolid[side];
		}
	}

	/**
	 * Frees the game data.
	 */
	public void onExit() {
		solidTable = null;
		random = null;
		tileMap = null;
		player = null;
		extraList = null;
		sprites = null;
		backgroundImage = null;
		tiles = null;
		cellLists = null;
		activeList = null;
	}

	/**
	 * Splits a given string to the maximum length in pixels.
	 */
	public static String[] wrapText(String text, final int maxWidth, Font f) {
		final Vector lines = new Vector();
		String s = null;
		int start = 0;
		int end;
		int lineBreak;
		final int length = text.length();
		do {
			end = start;
			lineBreak = text.indexOf('\n', end);
			do {
				int previousEnd = end;
				String last = s;
				end = nextWordBreak(text, end);
				if ((lineBreak > -1) && (lineBreak < end)) {
					end = lineBreak;
				}
				s = text.substring(start, end).trim();
				if (f.stringWidth(s) > maxWidth) {
					// If the first word does not fit on one line,
					// break that word... no use requiring scrolling.
					if (previousEnd == start) {
						for (int i = s.length() - 1; i > 0; i--) {
							String first = s.substring(0, i);
							if (f.stringWidth(first) <= maxWidth) {
								end = previousEnd + i;
								s = first;
								break;
							}
						}
					} else {
						end = previousEnd;
						s = last;
					}
					break;
				} else if (end == lineBreak) {
					end++;
					break;
				}
			} while (end < length);
			lines.addElement(s);
			start = end;
		} while (start < length);
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Determines the next word break in the given String, starting from the given position.
	 */
	private static int nextWordBreak(String text, int start) {
		// wide characters and periods break on their own
		char first = text.charAt(start);
		if (isWideChar(first) || isPeriod(first)) {
			return start + 1;
		}
		int end = -1;
		while ((end = text.indexOf(' ', start)) == 0) {
			start++;
		}
		if (end == -1) {
			end = text.length();
		} else {
			end++;
		}
		// look for a period in the middle of the result, or for a wide character
		for (int i = start + 1; i < end; i++) {
			char last = text.charAt(i);
			if (isPeriod(last)) {
				return i + 1;
			}
			if (isWideChar(last)) {
				return i;
			}
		}
		return end;
	}

	private static boolean isPeriod(int ch) {
		return (ch == '.');
	}

	private static boolean isWideChar(int ch) {
		return (((ch >= 0x2E80) && (ch < 0xAC00)) || // various Eastern blocks
				((ch >= 0xF900) && (ch < 0xFB00)) || // compatibility blocks
				((ch >= 0xFF00) && (ch < 0xFFE0))); // full-width forms
	}

	/**
	 * Handles the selection in one of the menus.
	 */
	public void onSelect(MenuScreen src, int idx, String key, byte action) throws Exception {
		if (src == optionsDialog) {
			if (action == 0) {
				if (idx < 3) {
					optionsChanged = true;
					if (src.itemHasValue[idx]) {
						src.itemValue[idx] = !src.itemValue[idx];
						GameView.settings[idx] = src.itemValue[idx];
						// special behavior for sound setting
						if (idx == 0) {
							if (!src.itemValue[0]) {
								GameView.stopMusic();
							} else {
								if (state == 4) {
									GameView.playSound(10, 0);
								} else if (state == 0) {
									GameView.playSound(11, 0);
								}
							}
						}
					}
				}
			} else {
				if (optionsChanged) {
					saveSettings();
				}
				optionsChanged = false;
			}
			return;
		} else if (src == levelDialog) {
			if (action == 0) {
				src.loading = true;
				BaseScreen.canvas.renderFrame();
				GameView.stopMusic();
				resetGame();
				Game.level = idx;

				if (Game.level > 6) {
					Game.stageTier = 2;
				} else if (Game.level > 3) {
					Game.stageTier = 1;
				}
				if (Game.level > 4) {
					Game.powerLevel = 2;
				}

				startGame();
				BaseScreen.canvas.setScreen(this);
			}
			return;
		} else if (src == confirmDialog) {
			confirmDialog = null;
			src.loading = true;
			BaseScreen.canvas.renderFrame();
			GameView.stopMusic();
			resetGame();
			startGame();
			BaseScreen.canvas.setScreen(this);
			return;
		} else if (src == resultDialog) {
			resultDialog = null;
			loadSplash();
			if (autoSubmit) {
				if (!this.checkHighscore(score, this)) {
					BaseScreen.canvas.setScreen(this);
				}
			} else {
				BaseScreen.canvas.setScreen(this);
			}
			GameView.stopCurrentSound(11);
			GameView.startSound(10, 0);
			return;
		} else if ((src == uploadDialog) || (src == errorDialog)) {
			if (action == 0) {
				pendingAction = 1;

				MenuScreen result = new MenuScreen();
				result.showTitledText(TextResources.getText(38), TextResources.getText(41));
				result.setCallbacks(this, null, null, this);
				BaseScreen.canvas.setScreen(result);
				// send without waiting for confirmation
				try {
					this.sendScore(this.serverUrl, 1, this.gameCode, this.portalCode,
							this.scoreNames[0][this.editIndex], "default", "" + this.scoreValues[0][this.editIndex]);
				} catch (Exception ex) {
					// the upload is simply skipped
				}

			} else if (action == 1) {
				pendingAction = 0;
				showScores((byte) 0, returnTo, false);
			}
			return;
		}

		if (action != 0) {
			return;
		}

		if (key.equals(menuItems[0])) {
			confirmDialog = new MenuScreen();
			confirmDialog.setCallbacks(this, null, null, this);
			confirmDialog.showText(TextResources.getText(8));
			BaseScreen.canvas.setScreen(confirmDialog);
		} else if (key.equals(menuItems[1])) {
			String[] items = new String[bestLevel + 1];
			for (int i = 0; i < (bestLevel + 1); i++) {
				items[i] = getLevelName(i);
			}
			levelDialog = new MenuScreen();
			levelDialog.showMenu(TextResources.getText(16), items, false);
			levelDialog.setCallbacks(this, src, BaseScreen.canvas, this);
			BaseScreen.canvas.setScreen(levelDialog);
		} else if (key.equals(menuItems[2])) {
			requestScores((byte) 0, src);
		} else if (key.equals(menuItems[3])) {
			requestScores((byte) 1, src);
		} else if (key.equals(menuItems[4])) {
			optionsDialog.setCallbacks(this, src, BaseScreen.canvas, this);
			BaseScreen.canvas.setScreen(optionsDialog);
		} else if (key.equals(menuItems[5])) {
			MenuScreen mdialog = new MenuScreen();
			mdialog.setCallbacks(null, src, BaseScreen.canvas, this);
			mdialog.showTitledText(TextResources.getText(20), BaseScreen.canvas.getGameTitle()
					+ TextResources.getText(26));
			BaseScreen.canvas.setScreen(mdialog);
		} else if (key.equals(menuItems[6])) {
			MenuScreen mdialog = new MenuScreen();
			mdialog.setCallbacks(null, src, BaseScreen.canvas, this);
			mdialog.showTitledText(TextResources.getText(21), TextResources.getText(27));
			BaseScreen.canvas.setScreen(mdialog);
		} else if (key.equals(menuItems[7])) {
			BaseScreen.canvas.exitApp();
		}
	}

	/**
	 * Writes the option settings to persistent storage.
	 */
	public void saveSettings() {
		try {
			// one byte for the settings, one byte for the best level
			byte[] sets = new byte[] { 0, (byte) bestLevel };
			for (int i = 0; i < 3; i++) {
				if (GameView.settings[i]) {
					sets[0] |= 1 << i;
				}
			}
			BaseScreen.canvas.saveRecord("settings", sets);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the option settings from persistent storage.
	 */
	public void loadSettings() {
		try {
			byte[] sets = BaseScreen.canvas.loadRecord("settings");
			for (int i = 0; i < 3; i++) {
				GameView.settings[i] = (sets[0] & (1 << i)) != 0;
			}
			bestLevel = sets[1];
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the server settings and loads the high score table.
	 */
	public void loadHighscores() throws Exception {
		try {
			// try to load a fixed value for game code
			String i = BaseScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (i != null) {
				gameCode = i.trim();
			}
			// try to load a fixed value for portal code
			i = BaseScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (i != null) {
				portalCode = i.trim();
			}
			// try to load a fixed value for server url
			i = BaseScreen.canvas.midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (i != null) {
				i = i.trim();
				serverUrl = i;
			}
			i = BaseScreen.canvas.midlet.getAppProperty("ms-highscoreUpload");
			if (i != null) {
				i = i.trim();
				uploadEnabled = Integer.parseInt(i);
			}
		} catch (Exception e) {
			// keep the defaults
		}

		scoreNames = new String[2][maxEntries];
		scoreValues = new int[2][maxEntries];
		for (int i = 0; i < maxEntries; i++) {
			scoreValues[0][i] = 0;
			scoreNames[0][i] = emptyEntry;

			scoreValues[1][i] = 0;
			scoreNames[1][i] = emptyEntry;
		}

		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(BaseScreen.canvas.loadRecord(recordStoreName));
			DataInputStream str = new DataInputStream(bIn);
			for (int i = 0; i < maxEntries; i++) {
				scoreValues[0][i] = str.readInt();
				scoreNames[0][i] = str.readUTF();
			}
			playerName = str.readUTF();
			str.close();
		} catch (Exception e) {
			// no stored table yet
		}
	}

	/**
	 * Asks whether the score should be uploaded.
	 */
	public void showUploadPrompt() {
		uploadDialog = new MenuScreen();
		uploadDialog.showTitledText(TextResources.getText(38), TextResources.getText(39));
		uploadDialog.setCallbacks(this, null, null, this);
		uploadDialog.setActionEnabled((byte) 0, true);
		uploadDialog.setActionEnabled((byte) 1, true);
		BaseScreen.canvas.setScreen(uploadDialog);
	}

	/**
	 * Handles the commands of the name entry form.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == deleteCommand) {
			String name = nameField.getString();
			if (name.length() > 0) {
				nameField.setString(name.substring(0, name.length() - 1));
			}
		} else if (c == okCommand) {
			try {
				this.playerName = nameField.getString().trim();
				if (playerName.length() <= 0) {
					// force entry of some kind of name
					MenuScreen errDialog = new MenuScreen();
					errDialog.showTitledText(null, TextResources.getText(37));
					BaseScreen.canvas.setScreen(errDialog);
					return;
				} else {
					nameForm = null;
					nameField = null;
					scoreNames[0][editIndex] = playerName;
					// save to storage
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					DataOutputStream str = new DataOutputStream(bOut);
					for (byte i = 0; i < maxEntries; i++) {
						str.writeInt(scoreValues[0][i]);
						str.writeUTF(scoreNames[0][i]);
					}
					str.writeUTF(playerName);
					byte[] data = bOut.toByteArray();
					str.close();
					BaseScreen.canvas.saveRecord(recordStoreName, data);
				}
			} catch (Exception ex) {
				// the table is kept in memory only
			}
			if (uploadEnabled == 1) {
				showUploadPrompt();
			} else {
				showScores((byte) 0, returnTo, false);
			}
			BaseScreen.canvas.switchDisplayable(BaseScreen.canvas);
		}
	}

	/**
	 * Inserts the score into the table and asks for the player's name if it is a high score.
	 *
	 * @return true if the score entered the table
	 */
	public boolean checkHighscore(int score, BaseScreen returnScreen) {
		for (byte i = 0; i < maxEntries; i++) {
			if (score > scoreValues[0][i]) {
				for (byte j = (byte) (maxEntries - 1); j > i; j--) {
					scoreValues[0][j] = scoreValues[0][j - 1];
					scoreNames[0][j] = scoreNames[0][j - 1];
				}
				this.editIndex = i;
				scoreValues[0][i] = score;

				nameForm = new Form(TextResources.getText(35));

				String positionText = "" + (i + 1);
				String scoreText = "" + score;
				nameField = new TextField(TextResources.getText(36, new String[] { positionText, scoreText, }),
						playerName, 10, TextField.ANY);
				nameForm.append(nameField);
				nameForm.addCommand(okCommand);
				nameForm.setCommandListener(this);
				BaseScreen.canvas.switchDisplayable(nameForm);
				returnTo = returnScreen;
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the local table, or requests the online table from the server.
	 */
	public void requestScores(byte action, BaseScreen returnScreen) {
		this.pendingAction = action;
		this.returnTo = returnScreen;
		if (pendingAction == 1) {
			MenuScreen result = new MenuScreen();
			result.showTitledText(TextResources.getText(18), TextResources.getText(42));
			result.setCallbacks(this, returnScreen, BaseScreen.canvas, this);
			BaseScreen.canvas.setScreen(result);

			try {
				this.sendScore(this.serverUrl, 2, this.gameCode, this.portalCode, this.scoreNames[0][editIndex],
						"default", "" + this.scoreValues[0][editIndex]);
			} catch (Exception ex) {
				// the request is simply skipped
			}
		} else {
			showScores((byte) 0, returnScreen, true);
		}
	}

	/**
	 * Shows the local (0) or online (1) high score table.
	 */
	public void showScores(byte type, BaseScreen returnScreen, boolean showWarning) {
		String title;

		if (type == 0) {
			title = TextResources.getText(17);
		} else {
			title = TextResources.getText(18);
		}

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < maxEntries; i++) {
			b.append((i + 1) + ". " + scoreNames[type][i] + " - " + scoreValues[type][i] + '\n');
		}

		MenuScreen result = new MenuScreen();
		result.showTitledText(title, b.toString());
		result.setCallbacks(this, returnScreen, BaseScreen.canvas, this);

		if (!showWarning) {
			result.setActionEnabled((byte) 0, true);
			result.setActionEnabled((byte) 1, false);
		}

		BaseScreen.canvas.setScreen(result);
	}

	/**
	 * Handles the response of the high score server.
	 */
	public void onResponse(int action, byte[] response) {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(response));
			stream.readLong(); // ID
			switch (stream.readInt()) { // command
				case 1 : // score table
					stream.readInt();
					stream.readUTF();
					int count = stream.readInt();
					if (count > maxEntries) {
						count = maxEntries;
					}

					for (int i = 0; i < count; i++) {
						scoreNames[1][i] = stream.readUTF();
						scoreValues[1][i] = Integer.parseInt(stream.readUTF());
					}

					showScores((byte) 1, returnTo, false);
					return;
				default :
					break;
			}
		} catch (Exception e) {
			// handled below as a failed request
		}

		if (action == 2) {
			MenuScreen errDialog = new MenuScreen();
			errDialog.showTitledText(TextResources.getText(18), TextResources.getText(43));
			errDialog.setCallbacks(this, returnTo, BaseScreen.canvas, this);
			BaseScreen.canvas.setScreen(errDialog);
		} else if (action == 1) {
			errorDialog = new MenuScreen();
			errorDialog.showTitledText(TextResources.getText(38), TextResources.getText(40));
			errorDialog.setCallbacks(this, null, null, this);
			errorDialog.setActionEnabled((byte) 0, true);
			BaseScreen.canvas.setScreen(errorDialog);
		}
	}

	/* Networking Code */

	// Networking constants
	private static final int START_SIGNATURE = -1;
	private static final long ID = -1;

	// The ram buffer used to create the request data.
	private ByteArrayOutputStream ramOut;
	private DataOutputStream ramDOut;
	public int requestAction, requestOffset;
	private String requestUrl;

	/**
	 * Builds a local error response.
	 */
	private byte[] buildErrorResponse(int command, String s) {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bao);

			dout.writeLong(ID);
			dout.writeInt(START_SIGNATURE);
			dout.writeInt(command);
			dout.writeUTF(s);

			return bao.toByteArray();
		} catch (Exception ioe) {
			ioe.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends a request with the given score to the high score server.
	 */
	public void sendScore(String server, int action, String gameCodeValue, String portalCodeValue,
			String playerNameValue, String device, String scoreValue) throws Exception {
		requestAction = action;
		requestUrl = server;

		ramOut = new ByteArrayOutputStream();
		ramDOut = new DataOutputStream(ramOut);

		ramDOut.writeInt(action); // command
		ramDOut.writeUTF(portalCodeValue); // portalCode
		ramDOut.writeUTF(gameCodeValue); // gameCode
		requestOffset = ramOut.size();
		ramDOut.writeUTF("playerName");
		ramDOut.writeUTF(playerNameValue);
		ramDOut.writeUTF("score");
		ramDOut.writeUTF(scoreValue);

		// Start up a thread that will send the data and
		// get the response.
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Runs the blocking network I/O functions in another thread.
	 */
	public void run() {
		byte[] request = null;
		HttpConnection conn = null;
		try {
			request = ramOut.toByteArray();
			ramOut.close();
			ramDOut.close();
			conn = (HttpConnection) Connector.open(requestUrl);
			requestUrl = null;

			// If the key is non-null and has more than zero characters,
			// then encrypt the data.
			String key = "SECRET_KEY";
			if ((key != null) && (key.length() > 0)) {
				// The encryption key as a byte array.
				byte[] xorValue = key.getBytes();

				// Encrypt the data after the header.
				for (int i = requestOffset; i < request.length; i++) {
					request[i] ^= xorValue[i % xorValue.length];
				}
			}

			// Set up the connection and then open data streams.
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Length", Integer.toString(request.length));
			conn.setRequestProperty("Connection", "close");
			OutputStream out = conn.openOutputStream();
			out.write(request);
			out.flush();
			out.close();
			DataInputStream in = conn.openDataInputStream();

			// now read the data from the input stream.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception("" + responseCode);
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			int rc;
			while ((rc = in.read()) != -1) {
				bao.write(rc);
			}
			request = bao.toByteArray();
			bao.close();
			in.close();

		} catch (Exception ioe) {
			request = buildErrorResponse(1001, ioe.toString());
			ioe.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		onResponse(requestAction, request);
	}
}
