/*
 * Runs one playable level. loadLevel reads tile properties, the tile map and the object list,
 * builds a back tile layer and a separate layer for the bottom row, and creates the objects, each
 * of which files itself into a column of cellGrid. Each update call advances a 50 ms game clock
 * and moves objects whose bounds meet a 500-pixel square around the player from their buckets into
 * activeObjects and drawnObjects. It then updates them, drops those queued in removedObjects,
 * checks for leaving the map, reaching its end or falling off screen, and moves the camera. paint
 * draws sky, back tiles, objects, the bottom row and the HUD in that order.
 */
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen extends BaseCanvas {

    /**
     * Screen y of the backdrop strip: 3 for tileset 1, otherwise 35; drawSky fills above and below
     * it with the two level colors.
     */
    public short backdropY;
    /**
     * Bucket size in pixels for cellGrid. loadLevel overwrites both values for every map.
     */
    public static int bucketWidth = 150;
    public static int bucketHeight = 150;
    public static int gridCols;
    public static int gridRows;
    /**
     * Sprite cache indexed by typeIndex slot, filled lazily by loadActorType and replaced only
     * when the tileset changes, so slots stay loaded across levels that share a tileset.
     */
    public AnimatedSprite[] actorTypes;
    public static final String[] actorNames = {"anime0", "pickups", "axe1", "axe2", "troll0", "troll1", "spider0",
    "spider1", "spider2", "fish", "shooter0", "shooter1", "npc", "boat", "explosion", "pickupfx", "smoke", "shot", "dragonhead", "dragonneck", "fireball", "axe0"};
    /**
     * Maps an object type byte to its actorTypes slot; several types share a slot, for example
     * types 1 to 7 all use slot 1 and pick their frame within it.
     */
    public static final byte[] typeIndex = {0, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 10, 11, 12, 12, 12, 12, 13, 18, 19, 14, 15, 16, 17, 20, 21};
    /**
     * Indexed by weaponIndex; loadLevel preloads the entry for the weapon held, and Pickup uses it
     * to throw out the weapon being replaced.
     */
    public static final byte[] weaponPickupTypes = {32, 8, 9 };
    public static final String[] tilesetNames = {"tiles0", "tiles0", "tiles1"};
    public static final String[] backgroundNames = {"bg0", "bg1", "bg2"};
    public static final String[] levelNames = {TextResources.getText(11), TextResources.getText(12), TextResources.getText(13) };
    /**
     * Per tileset, the color above the backdrop and the color below it.
     */
    public static final int[][] levelColors = {{-4726536, -16036986}, {-7566493, -15972482}, {-15194040, -512}};
    public static final byte[][] animatedTiles = {{14, 15}, {14, 15}, {12, 13}};
    /**
     * Tileset for each level, three levels per tileset.
     */
    public static final byte[] levelTilesets = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    public byte currentTileset = -1;
    /**
     * Indexed [tile value][category]: one row per tile value plus a final row for emptyTile, with
     * the category count taken from the prop file plus one.
     */
    public boolean[][] walkable;
    /**
     * Answer for cells outside the map; only category 3 is true, the same as walkableRow.
     */
    public static final boolean[] defaultWalkable = {false, false, false, true, false};
    /**
     * Equals the tile-type count from the prop file, one past the last real tile, so it indexes
     * the extra walkable row; map bytes of -1 are replaced by it.
     */
    public static byte emptyTile;
    public static final boolean[] walkableRow = {false, false, false, true, false};
    public short screenWidth;
    public short screenHeight;
    public short originX;
    public short originY;
    public short focusX;
    public short focusY;
    public short mapWidthPx;
    public short mapHeightPx;
    public short viewX;
    public short viewY;
    public short hudDrawX;
    public short hudDrawY;
    public short levelLength;
    public short hudBarHeight;
    public short tileSize = 16;
    public short tileSizeY = 16;
    public short centerX;
    public short centerY;
    public short mapCols;
    public short mapRows;
    private Font font;
    private Sprite2 sunsetImage;
    private Sprite backdrop;
    public Sprite2 panelImage;
    public Sprite2 tilesetImage;
    public Sprite2[] sprites;
    /**
     * HUD redraw flag: paint draws the HUD only while it is set, then clears it; pickups, deaths
     * and show() set it.
     */
    public boolean dirty = true;
    public Random random;
    public byte[][] tileMap;
    /**
     * 0 while playing; update sets 1 when the last life is lost and 2 near the map's end, and
     * leaves this screen when it is 3.
     */
    public byte phase;
    private int ticks = 0;
    public long startTime = 0L;
    /**
     * Game time in milliseconds, advanced by a fixed 50 per update without an overlay, so message,
     * blink and bob timers all stop while an overlay is shown.
     */
    public long clock = 0L;
    /**
     * Static so progress survives a new LevelScreen; a reload uses powerLevel and weaponIndex to
     * leave out upgrades already taken.
     */
    public static byte levelNumber = 0;
    public static short score = 0;
    public static byte powerLevel = 1;
    public static byte weaponIndex = 0;
    public static byte coinCount = 0;
    public static byte livesLeft = 2;
    public Player2 player;
    public BouncingHazard startBoat;
    public BouncingHazard endBoat;
    public Vector allObjects;
    public MessageBubble overlay;
    public boolean messageVisible;
    public String messageText;
    public int messageDuration;
    public long messageStartTime;
    public boolean showLevelTitle;
    /**
     * Buckets of objects not currently active, indexed [column][row]; loadLevel makes a single
     * full-height row, so only the column varies.
     */
    public Vector[][] cellGrid;
    private TiledLayer bgLayer;
    private TiledLayer fgLayer;
    /**
     * Objects taken out of their bucket for updating; each one's cell field points at this list
     * while it is here.
     */
    public Vector activeObjects;
    public Vector drawnObjects;
    /**
     * Objects to drop from activeObjects and drawnObjects after the update pass, so that pass
     * never shrinks the list it is walking.
     */
    public Vector removedObjects;
    /**
     * Update rectangle, 250 pixels each way from the player's top-left corner, recomputed each
     * tick; GameObject.updateObject resets objects that leave it.
     */
    public int viewLeft;
    public int viewRight;
    public int viewTop;
    public int viewBottom;
    private GameObject cameraTarget;
    /**
     * When true, setCamera keeps viewX and moves only viewY.
     */
    public boolean cameraLocked;
    public int cameraX;
    public int cameraY;

    public LevelScreen() throws Exception {
        this.allObjects = new Vector();
        this.overlay = null;
        this.messageVisible = false;
        this.messageText = "";
        this.messageDuration = 1500;
        this.activeObjects = new Vector();
        this.drawnObjects = new Vector();
        this.removedObjects = new Vector();
        this.cameraLocked = false;
        this.random = new Random();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Set before loadLevel, because the objects loadLevel creates read it in the GameObject
        // constructor.
        GameObject.game = this;
        ResourcePack.open("/res2.pak");
        this.panelImage = new Sprite2("panel.png");
        ResourcePack.closeStream();
        // Size of the game area in pixels; paint also uses these numbers as literals for its clip.
        this.screenWidth = 101;
        this.screenHeight = 73;
        this.centerX = (short) (this.tileSize / 2);
        this.centerY = (short) (this.tileSizeY / 2);
        this.loadLevel(levelNumber, false);
        this.phase = 0;
        this.startTime = System.currentTimeMillis();
    }

    public void show() {
        this.dirty = true;
    }

    /**
     * Does nothing if the point is outside the grid or the object is already in that bucket, so a
     * repeated call adds no duplicate.
     */
    public void placeInCell(GameObject obj) {
        Vector targetCell = this.cellAt(obj.getX(), obj.getY());
        if (targetCell != null && obj.cell != targetCell) {
            obj.cell = targetCell;
            targetCell.addElement(obj);
        }
    }

    private void addToList(Vector list, GameObject obj) {
        list.addElement(obj);
    }

    private void addToDrawn(GameObject obj) {
        this.drawnObjects.addElement(obj);
    }

    /**
     * Integer division rounds toward zero, so a point up to one bucket width left of the map, such
     * as x = -10, still lands in column 0; points further out give null.
     */
    public Vector cellAt(int px, int py) {
        int col = px / LevelScreen.bucketWidth;
        int row = py / LevelScreen.bucketHeight;
        if (col >= 0 && row >= 0 && col < this.cellGrid.length && row < this.cellGrid[0].length) {
            return this.cellGrid[col][row];
        }
        return null;
    }

    /**
     * Returns null if loadActorType has not run for that type's slot since the cache was last
     * replaced.
     */
    public AnimatedSprite getActorType(byte type) {
        return this.actorTypes[LevelScreen.typeIndex[type]];
    }

    public void loadActorType(byte type) throws Exception {
        byte index = LevelScreen.typeIndex[type];
        if (this.actorTypes[index] == null) {
            this.actorTypes[index] = new AnimatedSprite(actorNames[index]);
        }
    }

    /**
     * reload is true only when a life is lost and the level restarts.
     */
    public void loadLevel(int level, boolean reload) throws Exception {
        // Lists and grid are emptied and the collector runs before new data is loaded, so the
        // previous level's objects can be freed first.
        this.activeObjects.removeAllElements();
        this.drawnObjects.removeAllElements();
        this.removedObjects.removeAllElements();
        this.allObjects.removeAllElements();
        this.cellGrid = null;
        System.gc();
        ResourcePack.open("/res2.pak");
        // The initial currentTileset of -1 makes the first call always load a tileset.
        if (this.currentTileset != LevelScreen.levelTilesets[level]) {
            // A new tileset brings a new, empty sprite cache, so every actor type is loaded again
            // on demand.
            this.actorTypes = new AnimatedSprite[actorNames.length];
            byte tileset = LevelScreen.levelTilesets[level];
            // The prop entry holds a tile-type count and a category count minus one, then one byte
            // per tile and category for all but the last category.
            ByteArrayInputStream propBytes = new ByteArrayInputStream(ResourcePack.readEntry(new StringBuffer().append(tilesetNames[tileset]).append(".prop").toString()));
            DataInputStream propStream = new DataInputStream(propBytes);
            short tileTypes = propStream.readShort();
            emptyTile = (byte) tileTypes;
            short rows = (short) (propStream.readShort() + 1);
            this.walkable = new boolean[tileTypes + 1][rows];
            for (short type = 0; type < tileTypes; type++) {
                for (short row = 0; row < rows; row++) {
                    // The last category is not stored: it is true only for tile types 4 and 7.
                    if (row == rows - 1) {
                        if (type != 4 && type != 7) {
                            this.walkable[type][row] = false;
                        } else {
                            this.walkable[type][row] = true;
                        }
                    } else {
                        this.walkable[type][row] = propStream.readByte() != 0;
                    }
                }
            }
            // The empty tile's row is the shared walkableRow array itself.
            this.walkable[emptyTile] = walkableRow;
            this.tilesetImage = new Sprite2(tilesetNames[tileset] + ".png");
            this.backdrop = null;
            Sprite2 bg = new Sprite2(backgroundNames[tileset] + ".png");
            // The backdrop is one screen-wide image with the background drawn four times at x 0,
            // 32, 64 and 96.
            Image image = Image.createImage(screenWidth, bg.height);
            Graphics graphics = image.getGraphics();
            int tiles = 4;
            for (short col = 0; col < tiles; col++) {
                bg.draw(graphics, col * 32, 0);
            }
            this.backdrop = new Sprite(image);
            if (tileset == 1) {
                this.backdropY = 3;
            } else {
                this.backdropY = 35;
            }
            this.backdrop.setPosition(0, this.backdropY);
            this.currentTileset = tileset;
        }
        // The map entry is named by the level number, e.g. 4.map, and holds column and row counts
        // as ints, then one tile byte per cell, column by column.
        DataInputStream mapStream = new DataInputStream(new ByteArrayInputStream(ResourcePack.readEntry(new StringBuffer().append(level).append(".map").toString())));
        this.mapCols = (short) mapStream.readInt();
        this.mapRows = (short) mapStream.readInt();
        this.tileMap = null;
        this.tileMap = new byte[this.mapCols][this.mapRows];
        for (short col = 0; col < this.mapCols; col++) {
            for (short row = 0; row < this.mapRows; row++) {
                this.tileMap[col][row] = mapStream.readByte();
                if (this.tileMap[col][row] == -1) {
                    this.tileMap[col][row] = emptyTile;
                }
            }
        }
        // bgLayer holds every row but the last; the last row gets its own layer, painted after the
        // objects so it covers them. Cells store the tile plus one because TiledLayer treats 0 as
        // empty, so emptyTile cells are left at 0.
        this.bgLayer = new TiledLayer(this.tileMap.length, this.tileMap[0].length - 1, this.tilesetImage.image, 16, 16);
        this.fgLayer = new TiledLayer(this.tileMap.length, 1, this.tilesetImage.image, 16, 16);
        for (short col = 0; col < this.tileMap.length; col++) {
            for (short row = 0; row < this.tileMap[0].length; row++) {
                if (this.tileMap[col][row] != emptyTile) {
                    if (row == this.tileMap[0].length - 1) {
                        this.fgLayer.setCell(col, 0, this.tileMap[col][row] + 1);
                    } else {
                        this.bgLayer.setCell(col, row, this.tileMap[col][row] + 1);
                    }
                }
            }
        }
        // Two animated tiles from the tileset's pair, each set to the opposite tile: the first
        // shows the pair's second entry, the second shows its first.
        int firstAnim = this.fgLayer.createAnimatedTile(LevelScreen.animatedTiles[this.currentTileset][0]);
        this.fgLayer.setAnimatedTile(firstAnim, LevelScreen.animatedTiles[this.currentTileset][1]);
        int secondAnim = this.fgLayer.createAnimatedTile(LevelScreen.animatedTiles[this.currentTileset][1]);
        this.fgLayer.setAnimatedTile(secondAnim, LevelScreen.animatedTiles[this.currentTileset][0]);
        this.mapWidthPx = (short) (this.mapCols * 16);
        this.mapHeightPx = (short) (this.mapRows * 16);
        // Skips a block whose length is an int count of 4-byte entries; the object count follows
        // it.
        mapStream.skip(mapStream.readInt() * 4);
        int objectCount = mapStream.readInt();
        // One bucket column per five objects, each spanning the full map height
        int cellDivisor = objectCount / 5 + 1;
        // Buckets span the full map height, so gridRows is 1. Example: a 1600-pixel map with 12
        // objects gives divisor 3 and bucketWidth 533. The 1-pixel remainder then adds a fourth
        // column. The divisor must not exceed the map width, or bucketWidth becomes 0.
        LevelScreen.bucketHeight = this.mapHeightPx;
        LevelScreen.bucketWidth = this.mapWidthPx / cellDivisor;
        LevelScreen.gridCols = this.mapWidthPx / LevelScreen.bucketWidth;
        if (this.mapWidthPx % LevelScreen.bucketWidth != 0) {
            ++LevelScreen.gridCols;
        }
        LevelScreen.gridRows = this.mapHeightPx / LevelScreen.bucketHeight;
        if (this.mapHeightPx % LevelScreen.bucketHeight != 0) {
            ++LevelScreen.gridRows;
        }
        this.cellGrid = new Vector[LevelScreen.gridCols][LevelScreen.gridRows];
        for (short col = 0; col < LevelScreen.gridCols; col++) {
            for (short row = 0; row < LevelScreen.gridRows; row++) {
                this.cellGrid[col][row] = new Vector();
            }
        }
        // Actor sprites come from res1.pak. Types 0, 1, 27 to 30 and the held weapon's pickup are
        // loaded for every level, so objects made during play, such as the type 28 effect a
        // collected pickup spawns, find their sprites.
        ResourcePack.open("/res1.pak");
        this.loadActorType((byte) 0);
        this.loadActorType(LevelScreen.weaponPickupTypes[LevelScreen.weaponIndex]);
        this.loadActorType((byte) 27);
        this.loadActorType((byte) 28);
        this.loadActorType((byte) 1);
        this.loadActorType((byte) 30);
        this.loadActorType((byte) 29);
        // Each record is a type byte and x and y shorts; enemy, message and boss records carry one
        // more short, read by their case before the next record. Other types create nothing and
        // read no extra data.
        for (short index = 0; index < objectCount; ++index) {
            byte type = mapStream.readByte();
            short posX = mapStream.readShort();
            short posY = mapStream.readShort();
            // Loaded first because the GameObject constructor fetches the sprite with
            // getActorType. The new objects need no reference here, since that constructor files
            // them in cellGrid.
            this.loadActorType(type);
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    new Pickup(type, posX, posY, false, false);
                    break;
                }
                case 7: {
                    // On a reload, upgrades already taken are left out: power only appears while
                    // powerLevel is 1, type 8 while weaponIndex is 0, type 9 while weaponIndex is
                    // below 2.
                    if (reload && LevelScreen.powerLevel != 1) break;
                    new Pickup(type, posX, posY, false, false);
                    break;
                }
                case 8: {
                    if (reload && LevelScreen.weaponIndex >= 1) break;
                    new Pickup(type, posX, posY, false, false);
                    break;
                }
                case 9: {
                    if (reload && LevelScreen.weaponIndex >= 2) break;
                    new Pickup(type, posX, posY, false, false);
                    break;
                }
                case 10:
                case 11: {
                    new WalkingEnemy(type, posX, posY, 8, mapStream.readShort());
                    break;
                }
                case 12:
                case 13:
                case 14: {
                    new TurningEnemy(type, posX, posY, 2, mapStream.readShort());
                    break;
                }
                case 15:
                case 16:
                case 17: {
                    new JumpingEnemy(type, posX, posY, mapStream.readShort());
                    break;
                }
                case 18:
                case 19: {
                    new ShooterEnemy(type, posX, posY, mapStream.readShort());
                    break;
                }
                case 20:
                case 21:
                case 22:
                case 23: {
                    new MessageBubble(type, posX, posY, mapStream.readShort(), false);
                    break;
                }
                case 25: {
                    this.loadActorType((byte) 26);
                    this.loadActorType((byte) 31);
                    new BossEnemy(posX, posY, mapStream.readShort());
                }
            }
        }
        // The sunset image is kept across tileset 1 levels and dropped for the others.
        if (this.currentTileset == 1) {
            if (this.sunsetImage == null) {
                this.sunsetImage = new Sprite2("sunset.png");
            }
        } else {
            this.sunsetImage = null;
        }
        this.showLevelTitle = false;
        this.startBoat = null;
        this.endBoat = null;
        // The first level of each group of three starts the player on startBoat, just left of
        // the map, with no input. The other levels start the player walking in from the left with
        // the title shown; level 4, for example, shows the name followed by ". 2".
        if (level % 3 == 0) {
            this.loadActorType((byte) 24);
            // The boat starts fully left of the map, 4 pixels above the last row's top; the
            // player's bottom sits 8 pixels below the boat's top.
            this.startBoat = new BouncingHazard(-this.getActorType((byte) 24).width, (this.mapRows - 1) * this.tileSizeY - 4, 0, 1, 1);
            this.player = new Player2(this.startBoat.getX(), this.startBoat.getY() - this.getActorType((byte) 0).height + 8);
            this.player.setInput(0);
            this.showMessage(levelNames[this.currentTileset]);
        } else {
            // The last level of a group also gets endBoat five tiles before the right end,
            // except level 8.
            if (level != 8 && level % 3 == 2) {
                this.loadActorType((byte) 24);
                // For a 100-column map the boat sits at x 1520.
                this.endBoat = new BouncingHazard((this.mapCols - 5) * 16, (this.mapRows - 1) * this.tileSizeY - 4, 0, 1, 1);
            }
            // Only the player's rightmost pixel column is on the map (x 0), with its feet on top
            // of the last row.
            this.player = new Player2(-this.getActorType((byte) 0).width + 1, (this.mapRows - 1) * this.tileSizeY - this.getActorType((byte) 0).height);
            this.player.setInput(8);
            this.showLevelTitle = true;
            this.showMessage(new StringBuffer().append(levelNames[this.currentTileset]).append(" . ").append(level % 3 + 1).toString());
        }
        this.cameraTarget = this.player;
        ResourcePack.closeStream();
        // A 7-pixel HUD bar sits at the bottom of the canvas; the camera focus is the middle of
        // the 101 by 73 area, (50, 36).
        this.hudBarHeight = 7;
        this.levelLength = (short) BaseCanvas.canvas.width;
        this.originX = 0;
        this.originY = 0;
        this.focusX = (short) (this.screenWidth / 2);
        this.focusY = (short) (this.screenHeight / 2);
        this.hudDrawX = this.originX;
        this.hudDrawY = (short) (BaseCanvas.canvas.height - this.hudBarHeight);
        this.cameraLocked = false;
        // Aimed at the player's top-left corner here; later updates aim at the player's middle.
        this.setCamera(this.player.getX(), this.player.getY());
    }

    /**
     * Timed by the game clock: update hides the message once messageDuration (1500 ms, 30 updates)
     * has passed.
     */
    public void showMessage(String text) {
        this.messageVisible = true;
        this.messageText = text;
        this.messageStartTime = this.clock;
    }

    public void update() throws Exception {
        // Nothing runs while the canvas is not the current displayable.
        if (BaseCanvas.canvas.display.getCurrent() != BaseCanvas.canvas) {
            return;
        }
        // release drops the level's references before the text screen takes over.
        if (this.phase == 3) {
            this.release();
            BaseCanvas.canvas.currentScreen = new TextScrollScreen((byte) 1);
            return;
        }
        if (this.overlay == null) {
            this.clock += 50L;
            // Key states 256 and 512 open the menu, which receives this screen so play can resume.
            if (BaseCanvas.canvas.keyState == 256 || BaseCanvas.canvas.keyState == 512) {
                BaseCanvas.canvas.currentScreen = new MainMenu(this, BaseCanvas.canvas);
                return;
            }
            if (this.messageVisible && this.clock - this.messageStartTime >= this.messageDuration) {
                this.messageVisible = false;
            }
            this.viewLeft = this.player.getX() - 250;
            this.viewRight = this.player.getX() + 250;
            this.viewTop = this.player.getY() - 250;
            this.viewBottom = this.player.getY() + 250;
            // Only buckets meeting the update rectangle are scanned, with indexes clamped to the
            // grid.
            int startCol = this.viewLeft / LevelScreen.bucketWidth;
            if (startCol < 0) {
                startCol = 0;
            }
            int startRow = this.viewTop / LevelScreen.bucketHeight;
            if (startRow < 0) {
                startRow = 0;
            }
            int endCol = this.viewRight / LevelScreen.bucketWidth;
            if (endCol >= LevelScreen.gridCols) {
                endCol = LevelScreen.gridCols - 1;
            }
            int endRow = this.viewBottom / LevelScreen.bucketHeight;
            if (endRow >= LevelScreen.gridRows) {
                endRow = LevelScreen.gridRows - 1;
            }
            for (int col = startCol; col <= endCol; ++col) {
                for (int row = startRow; row <= endRow; ++row) {
                    Vector bucket = this.cellGrid[col][row];
                    int size = bucket.size();
                    for (int index = 0; index < size; ++index) {
                        GameObject obj = (GameObject) bucket.elementAt(index);
                        // Any object whose bounds overlap the update rectangle moves from its
                        // bucket into both the active and the drawn lists.
                        if (this.viewRight > obj.getX() && this.viewBottom > obj.getY() && this.viewLeft < obj.getX() + obj.width && this.viewTop < obj.getY() + obj.height) {
                            obj.cell.removeElement(obj);
                            this.addToList(this.activeObjects, obj);
                            this.addToDrawn(obj);
                            obj.cell = this.activeObjects;
                            // Removing the element shifts later ones left, so the same index is
                            // checked again against the shorter size. Removing index 2 of 5, for
                            // example, leaves the next object at index 2 and size 4.
                            --size;
                            --index;
                        }
                    }
                }
            }
            // The count is taken once. Objects that finish or leave during this pass only queue
            // themselves in removedObjects, so indexes stay valid.
            int size = this.activeObjects.size();
            int k = 0;
            while (k < size) {
                ((GameObject) this.activeObjects.elementAt(k)).updateObject();
                ++k;
            }
            int removedCount = this.removedObjects.size();
            for (k = 0; k < removedCount; ++k) {
                GameObject obj = (GameObject) this.removedObjects.elementAt(k);
                this.activeObjects.removeElement(obj);
                this.drawnObjects.removeElement(obj);
            }
            this.removedObjects.removeAllElements();
            // Advances the shared pickup bob once per tick.
            Pickup.toggleBob();
            // The walk-in ends once the player is 32 pixels in; its forced input is cleared.
            if (this.showLevelTitle && this.player.tileX >= 32) {
                this.player.clearInput();
                this.showLevelTitle = false;
            }
            // Leaving two tiles past the right edge finishes the level: a 100-column map needs
            // tileX 1632.
            if (this.player.tileX >= (this.mapCols + 2) * 16) {
                MainCanvas.playMelody(5, 1);
                ++LevelScreen.levelNumber;
                BaseCanvas.canvas.currentScreen = new SaveSlotScreen(this, BaseCanvas.canvas, this, (byte)0);
                startTime = clock;
                return;
            }
            // Standing in state 0 within the last two columns and the bottom three rows shows the
            // ending message and forces the player to walk.
            if (this.player.state == 0 && this.player.tileY >= (this.mapRows - 3) * 16 && this.player.tileX >= (this.mapCols - 2) * 16) {
                this.showMessage(TextResources.getText(41));
                this.phase = 2;
                this.player.setInput(8);
                this.startTime = this.clock;
            }
            // The player's top has passed the bottom of the 73-pixel game area: screen y is tileY
            // plus viewY. A life is spent and the level reloads, or with no lives left phase
            // becomes 1.
            if (this.player.tileY >= 73 - this.viewY) {
                this.dirty = true;
                LevelScreen.coinCount = 0;
                if (LevelScreen.livesLeft > 0) {
                    --LevelScreen.livesLeft;
                    BaseCanvas.canvas.repaint();
                    BaseCanvas.canvas.serviceRepaints();
                    this.loadLevel(LevelScreen.levelNumber, true);
                    return;
                }
                this.phase = 1;
                this.showMessage(TextResources.getText(40));

            }
            if (this.player.state != 5) {
                this.updateCamera();
            }
        } else {
            // While an overlay exists only it is updated; the clock, objects and camera stay
            // frozen.
            this.overlay.updateObject();
        }
        BaseCanvas.canvas.repaint();
        BaseCanvas.canvas.serviceRepaints();
    }

    /**
     * The horizontal position always follows the player; the vertical one follows cameraTarget.
     */
    private void updateCamera() {
        this.cameraX = this.player.getX() + this.player.width / 2;
        this.cameraY = this.cameraTarget.getY() + this.cameraTarget.height / 2;
        this.setCamera(this.cameraX, this.cameraY);
    }

    /**
     * viewX is the offset added to map x when drawing, clamped to [screenWidth - mapWidthPx, 0].
     * On a 1600-pixel map, camX 800 gives 50 - 800 = -750, and camX 20 gives 30, clamped to 0.
     */
    public void setCamera(int camX, int camY) {
        if (!this.cameraLocked) {
            this.viewX = (short) (this.focusX - camX);
            if (this.viewX > 0) {
                this.viewX = 0;
            } else if (this.viewX < this.screenWidth - this.mapWidthPx) {
                this.viewX = (short) (this.screenWidth - this.mapWidthPx);
            }
        }
        this.viewY = (short) (this.focusY - camY);
        if (this.viewY > 0) {
            this.viewY = 0;
        } else if (this.viewY < this.screenHeight - this.mapHeightPx) {
            this.viewY = (short) (this.screenHeight - this.mapHeightPx);
        }
        this.cameraX = camX;
        this.cameraY = camY;
    }

    /**
     * Fills the sky above the backdrop with the first level color and the area below it with the
     * second, then draws the backdrop and, on tileset 1, the sunset.
     */
    private void drawSky(Graphics graphics) {
        graphics.setColor(LevelScreen.levelColors[this.currentTileset][0]);
        graphics.fillRect(0, 0, this.screenWidth, this.backdropY);
        graphics.setColor(LevelScreen.levelColors[this.currentTileset][1]);
        int skyBottom = this.backdropY + this.backdrop.getHeight();
        graphics.fillRect(0, skyBottom, this.screenWidth, this.screenHeight - skyBottom);
        this.backdrop.paint(graphics);
        if (this.sunsetImage != null) {
            this.sunsetImage.draw(graphics, 10, 29);
        }
    }

    private void drawBackground(Graphics graphics) {
        this.bgLayer.setPosition(this.viewX, this.viewY);
        this.bgLayer.paint(graphics);
    }

    private void drawForeground(Graphics graphics) {
        // The bottom-row layer lines up with the last map row, at (mapRows - 1) * 16 below the
        // back layer's origin.
        this.fgLayer.setPosition(this.viewX, this.viewY + (this.mapRows - 1) * 16);
        this.fgLayer.paint(graphics);
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 101, 73);
        this.drawSky(graphics);
        this.drawBackground(graphics);
        int count = this.drawnObjects.size();
        for (int i = 0; i < count; ++i) {
            ((AnimatedSprite) this.drawnObjects.elementAt(i)).paint(graphics, this.viewX, this.viewY);
        }
        this.drawForeground(graphics);
        // The HUD is repainted only on frames where dirty is set.
        if (this.dirty) {
            this.drawHud(graphics);
            this.dirty = false;
        }
        if (this.messageVisible) {
            graphics.setClip(0, 0, 101, 73);
            graphics.setFont(this.font);
            // The black pass and then the white pass one pixel left give a shadow.
            graphics.setColor(-16777216);
            graphics.drawString(this.messageText, 101 / 2, 30, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(-1);
            graphics.drawString(this.messageText, 101 / 2 - 1, 30, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void drawHud(Graphics graphics) {
        graphics.setClip(this.hudDrawX, this.hudDrawY, 101, 7);
        this.panelImage.draw(graphics, this.hudDrawX, this.hudDrawY);
        BaseCanvas.canvas.drawNumber(graphics, new StringBuffer().append("").append(LevelScreen.livesLeft).toString(), 82, 74);
        String prefix = new String();
        // Only the last two digits are shown, zero-padded: 7 gives "07" and 123 gives "23".
        int lowDigits = LevelScreen.score % 100;
        if (lowDigits < 10) {
            prefix = "0";
        }
        String scoreText = new StringBuffer().append(prefix).append(lowDigits).toString();
        BaseCanvas.canvas.drawNumber(graphics, scoreText, 16, 74);
        BaseCanvas.canvas.drawNumber(graphics, new StringBuffer().append("").append(LevelScreen.coinCount).toString(), 50, 74);
    }

    /**
     * type selects a walkability category, not a tile; cells outside the map use defaultWalkable.
     */
    public boolean isWalkable(byte type, int col, int row) {
        if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
            return this.walkable[this.tileMap[col][row]][type];
        }
        return LevelScreen.defaultWalkable[type];
    }

    /**
     * Drops references so the level's memory can be collected before the next screen is built.
     */
    public void release() {
        this.walkable = null;
        this.font = null;
        this.sunsetImage = null;
        this.random = null;
        this.tileMap = null;
        this.player = null;
        this.allObjects = null;
        this.actorTypes = null;
        this.backdrop = null;
        this.sprites = null;
        this.cellGrid = null;
        this.activeObjects = null;
    }

}
