/*
 * Loads a tile map from a ".map" resource into parallel per-tile arrays, and builds from special
 * tile types the props, pickups, hazard actors (held in dropsToAdd), enemies, clipped areas, exit
 * and player start. Each frame, update(cycle) moves the player, clamps the camera, refreshes
 * visibility and runs the enemy and hazard state machines; updateEntities resolves the player's
 * contacts with ladders, solid and special tiles, pickups and hazards; drawTiles paints tiles,
 * entities, player and HUD back to front. Actor and most sprite positions are 16.16 fixed-point
 * pixels, tile coordinates are multiplied by tileSize, and the exit and player anchor hold plain
 * pixels. Tile scans start at firstTile, which updateFirstTile keeps at the first tile reaching
 * the camera's left edge, and stop at the first tile beyond the 128 px view, so tiles must arrive
 * in ascending x order. loadLevel must run before update, updateEntities or drawTiles, because
 * they read the tile arrays, tileset and camera it sets up.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Size in pixels of the visible area; the camera clamping, inView and the right-edge cut-off
     * of the tile scans all use these two values.
     */
    private static final int VIEW_WIDTH = 128;
    private static final int VIEW_HEIGHT = 128;

    /**
     * Pixels per tile coordinate unit: map x and y are multiplied by it, so with the value 4 set
     * in the constructor a tile at column 25 starts at x 100.
     */
    int tileSize;
    // vertical offset added when drawing tiles
    int mapOffsetY;
    /**
     * Reset to 0 before each tile scan and checked against 2 or 3 as a stop condition alongside
     * the right-edge test.
     */
    byte tempHitCount;
    int facingDelta;
    /**
     * screenX and tileOffsetY are scratch pixel positions that drawTiles and updateFirstTile reuse
     * for the tile being examined.
     */
    int screenX;
    int tileOffsetY;
    /**
     * tempDX and tempDY hold the pixel top-left of the tile, pickup or hazard under test, and
     * tempDW and tempDH hold its half width and half height, so the box centre passed to overlaps
     * is (tempDX + tempDW, tempDY + tempDH).
     */
    int tempDH;
    int tempDW;
    int tempDX;
    int tempDY;
    GameCanvas game;
    Player player;
    /**
     * Reused arguments for setEnemyState: start frame, frame count, frame delay and play mode,
     * created on first use.
     */
    int[] animParams;
    /**
     * Pickups built from tile types 20..29; a taken health or badge pickup gets type -1, which
     * hides it from drawing and further tests.
     */
    Sprite[] pickups;
    /**
     * Props from tile types 5 and 8. Each active prop is drawn twice: behind the player with the
     * image for its own frame, and in front of the player with image 2.
     */
    Sprite[] props;
    /**
     * Index permutation read only by the kind 9 case of the hazard drawing loop.
     */
    int[] drawOrder;
    /**
     * Walking speed per enemy typeIndex (kind minus 51), shifted into 16.16 when it is stored as
     * the Actor speed.
     */
    static final byte[] enemyMoveSpeeds;
    /**
     * Frame counts for the looping attack animation, per typeIndex.
     */
    static final byte[] enemyAttackFrameCounts;
    /**
     * First index 0 when dir is -1 and 1 otherwise, second index typeIndex; enemyHurtFrames and
     * enemyAnimFrames use the same layout.
     */
    static final byte[][] enemyAttackFrames;
    static final byte[][] enemyHurtFrames;
    /**
     * Walk loop frame counts per typeIndex; enemyAnimFrameDelays holds the matching delays, which
     * setEnemyState shifts into 16.16.
     */
    static final byte[] enemyAnimFrameCounts;
    static final byte[] enemyAnimFrameDelays;
    static final byte[][] enemyAnimFrames;
    /**
     * Enemies in map order. checkTileHit and the kind 9 hazard update also treat enemies[0] as the
     * boss, so those paths need at least one enemy.
     */
    Actor[] enemies;
    /**
     * Enemy box sizes in pixels per typeIndex; the collision code halves them to get half sizes.
     */
    static final byte[] enemyHeights;
    static final byte[] enemyWidths;
    /**
     * Five wander phase lengths, walked in order by wanderPhaseIndex.
     */
    int[] wanderPhase = new int[5];
    /**
     * Hazard actors: falling objects (30, 84), timed fields (31, 32) and fireballs (9, 34), filled
     * by addHazard.
     */
    Actor[] dropsToAdd;
    /**
     * Hazard box sizes per typeIndex 0..5: kinds 30, 31 and 32 use 0..2, fireballs use 4 and kind
     * 84 uses 5.
     */
    static final byte[] hazardHeights;
    static final byte[] hazardWidths;
    /**
     * Sprites from tile type 11; each one stores its clip width in frame and its clip height in
     * size.
     */
    Sprite[] clippedAreas;
    /**
     * True while the five wanderPhase timers run; wanderTimer counts down to the next run.
     */
    boolean wandering;
    /**
     * Counts boss defeats on levelIndex 3: values 1..3 choose the next form, and a death at 4 ends
     * the stage.
     */
    byte bossPhase;
    /**
     * Scratch row index into a game.sprites entry for the enemy being drawn.
     */
    byte enemyPose;
    /**
     * Zeroed for every tile in loadLevel and again in updateCamera.
     */
    byte[] tileFlags;
    /**
     * Per-tile behaviour code from the map. loadLevel rewrites enemy tiles to type 1 once their
     * actor exists, so the scans handle them like other type 1 tiles.
     */
    byte[] tileTypes;
    byte wanderPhaseIndex;
    /**
     * Starting health per typeIndex; addHealth caps any enemy at 100.
     */
    static final byte[] maxActorHealth;
    /**
     * Health change applied to the player when an attacking enemy's blow lands, per typeIndex.
     */
    static final byte[] hitHealthDeltas = {-5, -10, -10, -15, -20};
    /**
     * Frame index per tile into tileset.frameRects, which holds four ints per frame; entries +2
     * and +3 are that frame's width and height.
     */
    byte[] tileFrames;
    /**
     * Tile row as a signed byte (-128..127) and tile column as an unsigned 16-bit char (0..65535),
     * both in tile units.
     */
    byte[] tileY;
    char[] tileX;
    /**
     * Read from the map header. It selects the tileset "/ts" + levelId and the prop image set; at
     * 1 it also adds the background band and turns off wandering.
     */
    int levelId;
    /**
     * Pixel extent of the map, taken as the largest tile right and bottom edge; the camera is
     * clamped against it.
     */
    int mapWidth;
    int mapHeight;
    int tileCount;
    /**
     * Camera top-left in pixels, subtracted from world positions to get screen positions.
     */
    int cameraX;
    int cameraY;
    /**
     * Index of the first tile whose right edge is not left of the screen; every tile loop starts
     * here.
     */
    int firstTile;
    Image tileImage;
    /**
     * Enemy table column last computed by setEnemyState. drawTiles also reads it for the state 3
     * frame, so it holds the value for whichever enemy was set up last.
     */
    int animType;
    /**
     * Starts at 5000 and drops by 100 per update, so the first wander run begins after 50 updates.
     */
    int wanderTimer = 5000;
    /**
     * drawX and drawY are the screen position of the enemy being drawn; playerRelX and playerRelY
     * are the player's screen position, computed once per update.
     */
    int drawX;
    int drawY;
    int playerRelX;
    int playerRelY;
    /**
     * Scratch values. update uses them as prop box sizes and as screen positions of enemies and
     * hazards, and the drop-in test stores 16.16 distances in them.
     */
    int hitBoxWidth;
    int hitBoxHeight;
    /**
     * Level exit from tile type 56; its posX and posY are plain pixels, not 16.16.
     */
    Sprite exit;
    TileSheet tileset;
    /**
     * Player position in whole pixels, refreshed at the start of updateEntities.
     */
    int playerPixelX;
    int playerPixelY;
    boolean facingMatches;
    /**
     * Screen position of the pickup, prop or clipped area being drawn.
     */
    int spriteX;
    int spriteY;

    static {
        // The tables below are indexed by typeIndex: five entries for the enemy kinds 51..55, and
        // six for the hazard boxes.
        maxActorHealth = new byte[]{30, 30, 50, 50, 100};
        hazardWidths = new byte[]{10, 12, 10, 10, 10, 16};
        hazardHeights = new byte[]{14, 14, 10, 10, 18, 6};
        enemyWidths = new byte[]{19, 19, 16, 25, 19};
        enemyHeights = new byte[]{20, 15, 11, 11, 24};
        enemyAnimFrames = new byte[][]{{0, 0, 0, 0, 0}, {4, 3, 3, 4, 4}};
        enemyAnimFrameCounts = new byte[]{3, 2, 2, 3, 3};
        enemyAnimFrameDelays = new byte[]{8, 8, 8, 8, 4};
        enemyMoveSpeeds = new byte[]{10, 10, 32, 12, 10};
        enemyAttackFrames = new byte[][]{{0, 0, 0, 0, 0}, {2, 2, 2, 2, 2}};
        enemyAttackFrameCounts = new byte[]{2, 2, 2, 2, 2};
        enemyHurtFrames = new byte[][]{{3, 2, 2, 3, 3}, {7, 5, 5, 7, 7}};
    }

    /**
     * Starts every list empty, so the entity loops find no entries before loadLevel adds them.
     */
    public Level(GameCanvas game) {
        wandering = false;
        bossPhase = 0;
        pickups = new Sprite[0];
        drawOrder = new int[]{0, 2, 4, 1, 3};
        dropsToAdd = new Actor[0];
        enemies = new Actor[0];
        clippedAreas = new Sprite[0];
        player = null;
        // 4 px per tile unit; addProp and addPickup use the literal 4, so they assume this value.
        tileSize = 4;
        mapOffsetY = 0;
        props = new Sprite[0];
        this.game = game;
        cameraY = 0;
        cameraX = 0;
        // The player receives this level reference; loadLevel creates another player only if this
        // field is null.
        player = new Player(this);
    }

    /**
     * Reads a little-endian 16-bit value with the first byte as the low byte. Example: bytes 0x10
     * then 0x02 give 0x0210, which is 528. On an IOException the partly built value is returned.
     */
    final char loadCharFromStream(DataInputStream is) {
        char c = 0;
        try // shifts and ORs to "build" a number from streamed bytes
        {
            c = 0;
            c |= is.read();
            c |= is.read() << 8;
        } catch (IOException _ex) {
            return c;
        }
        return c;
    }

    /**
     * Reads a little-endian 32-bit int, lowest byte first. Example: bytes 3, 1, 0, 0 give 3 + 256
     * = 259. On an IOException the bytes read so far are returned.
     */
    final int loadRawIntFromStream(DataInputStream is) {
        int i = 0;
        try // shifts and ORs to "build" a number from streamed bytes
        {
            i = 0;
            i |= is.read();
            i |= is.read() << 8;
            i |= is.read() << 16;
            i |= is.read() << 24;
        } catch (IOException _ex) {
            return i;
        }
        return i;
    }

    /**
     * Releases the tile image and the per-tile arrays before a reload; the entity lists are left
     * as they are.
     */
    final void clearTileData() {
        tileImage = null;
        tileX = null;
        tileY = null;
        tileFrames = null;
        tileTypes = null;
        tileFlags = null;
    }

    /**
     * Stores the prop in 16.16. Its y is raised by the height of the first prop image for
     * game.levelIndex so that the image bottom sits on the tile row. The literal 4 matches the
     * tileSize set in the constructor, and the multiply binds tighter than the shift.
     */
    private void addProp(int id, int localCol, int localRow, byte type) {
        Sprite tmpCopy[];
        Sprite newProp = new Sprite(localCol * 4 << 16, localRow * 4 - game.propImages[game.levelIndex][0].getHeight() << 16);
        newProp.type = type;
        newProp.frame = 0;
        // Each add copies the array into one a slot longer, so props keeps map order, which is
        // also the draw order.
        tmpCopy = new Sprite[props.length];
        System.arraycopy(props, 0, tmpCopy, 0, props.length);
        props = new Sprite[props.length + 1];
        System.arraycopy(tmpCopy, 0, props, 0, tmpCopy.length);
        props[props.length - 1] = newProp;
        System.gc();
    }

    /**
     * Creates an enemy that is inactive and not landed, in state -1 with a 250 wait, facing -1.
     * Its x is centred on the tile column using the width of game.sprites[4][0], and its y is
     * raised by that sprite's height. Example: column 50 and a 20 by 24 sprite give x 200 - 10 =
     * 190 and y row * 4 - 24, both shifted into 16.16 because the shift binds after the sums.
     */
    private void addEnemy(int id, int localCol, int localRow, int varType) {
        Actor tmpCopy[];
        Actor newEnemy = new Actor(localCol * tileSize - (game.sprites[4][0].width >> 1) << 16, localRow * tileSize - game.sprites[4][0].height << 16);
        // Kinds 51 and 52 become 53 and 54, so the map never yields typeIndex 0 or 1. Example: 52
        // becomes 54, which gives typeIndex 3 and health 50.
        if (varType == 52) {
            varType = 54;
        }
        if (varType == 51) {
            varType = 53;
        }
        newEnemy.frame = 0;
        newEnemy.landed = false;
        newEnemy.active = false;
        newEnemy.dir = -1;
        newEnemy.state = -1;
        newEnemy.timer = 250;
        newEnemy.kind = varType;
        newEnemy.typeIndex = varType - 51;
        newEnemy.health = maxActorHealth[newEnemy.typeIndex];
        tmpCopy = new Actor[enemies.length];
        System.arraycopy(enemies, 0, tmpCopy, 0, enemies.length);
        enemies = new Actor[enemies.length + 1];
        System.arraycopy(tmpCopy, 0, enemies, 0, tmpCopy.length);
        enemies[enemies.length - 1] = newEnemy;
        System.gc();
    }

    /**
     * Adds a signed amount and clamps the result to 0..100. Only a result below zero sets state 4;
     * landing exactly on 0 leaves the state alone. Example: health 30 plus -30 gives 0 with no
     * state change, while health 20 plus -30 gives -10, so the enemy gets state 4 and health 0. A
     * +200 always ends at 100.
     */
    private void addHealth(Actor enemy, int healthToAdd) {
        enemy.health += healthToAdd;
        if (enemy.health < 0) {
            enemy.state = 4;
            enemy.health = 0;
        }
        if (enemy.health > 100) {
            enemy.health = 100;
        }
    }

    /**
     * Returns a new array one longer than list, with the pickup at the end, so the caller must
     * store the result. A null list counts as empty. Each pickup starts at its tile's 16.16
     * position with size 0.
     */
    private Sprite[] addPickup(Sprite[] list, byte baseType, int id, int localCol, int localRow, byte type) {
        Sprite newPickup = new Sprite(localCol * 4 << 16, localRow * 4 << 16);
        newPickup.size = 0;
        newPickup.type = type;
        // Types 20..29 take kind = type - baseType, which is the itemImages index drawn later, and
        // are raised by the height of itemImages[1] so they rest on the row. Example: type 21 with
        // base 20 gives kind 1.
        if (type >= 20 && type < 30) {
            newPickup.kind = (byte) (newPickup.type - baseType);
            newPickup.posY -= game.itemImages[1].getHeight() << 16;
        }
        if (list == null) {
            list = new Sprite[0];
        }
        Sprite[] tmpCopy = new Sprite[list.length];
        System.arraycopy(list, 0, tmpCopy, 0, list.length);
        Sprite[] grown = new Sprite[list.length + 1];
        System.arraycopy(tmpCopy, 0, grown, 0, tmpCopy.length);
        grown[grown.length - 1] = newPickup;
        System.gc();
        return grown;
    }

    /**
     * Only types 9, 30, 31, 32, 34 and 84 create an actor; other types are dropped. typeIndex
     * indexes hazardWidths and hazardHeights in the view and collision tests, so it must
     * stay in 0..5.
     */
    private void addHazard(int id, int localCol, int localRow, byte varType, byte width, byte height) {
        Actor newActor;
        switch (varType) {
            case 9:
            case 34:
                // Fireballs sit centred on the tile's right edge: x = col * tileSize + tileSize -
                // half the fireball width, and y is raised by the fireball height. The shift binds
                // after the sums, so the whole pixel value becomes 16.16.
                newActor = new Actor(localCol * tileSize + tileSize - (game.fireballSprite.width >> 1) << 16, localRow * tileSize - game.fireballSprite.height << 16);
                newActor.frame = 0;
                newActor.kind = varType;
                newActor.typeIndex = 4;
                break;
            case 30:
            case 32:
                // x = col * tileSize + half the tile width - hazardWidths[type - 30], and y sits
                // one pixel under the tile top. Example: kind 30 at column 10 on a tile 8 wide
                // gives 40 + 4 - 10 = 34.
                newActor = new Actor(localCol * tileSize + (width >> 1) - hazardWidths[varType - 30] << 16, localRow * tileSize + 1 << 16);
                newActor.kind = varType;
                newActor.typeIndex = varType - 30;
                newActor.frame = 0;
                break;
            case 31:
                newActor = new Actor(localCol * tileSize << 16, localRow * tileSize << 16);
                newActor.kind = varType;
                newActor.typeIndex = varType - 30;
                newActor.frame = 0;
                break;
            case 84:
                newActor = new Actor(localCol * tileSize << 16, localRow * tileSize << 16);
                newActor.frame = 0;
                newActor.kind = varType;
                newActor.typeIndex = 5;
                break;
            default:
                return;
        }
        // Grows dropsToAdd by one slot, keeping map order.
        Actor tmpCopy[] = new Actor[dropsToAdd.length];
        System.arraycopy(dropsToAdd, 0, tmpCopy, 0, dropsToAdd.length);
        dropsToAdd = new Actor[dropsToAdd.length + 1];
        System.arraycopy(tmpCopy, 0, dropsToAdd, 0, tmpCopy.length);
        dropsToAdd[dropsToAdd.length - 1] = newActor;
        System.gc();
    }

    /**
     * Appends a clipped area at the tile's top-left in 16.16, copying the old list into one that
     * is a slot longer.
     */
    private void addClippedArea(int id, int localCol, int localRow, byte type, byte width, byte height) {
        Sprite newDrop = new Sprite(localCol * tileSize << 16, localRow * tileSize << 16);
        newDrop.size = height;
        newDrop.frame = width;
        newDrop.type = type;
        newDrop.kind = 0;
        Sprite tmpCopy[] = new Sprite[clippedAreas.length];
        System.arraycopy(clippedAreas, 0, tmpCopy, 0, clippedAreas.length);
        clippedAreas = new Sprite[clippedAreas.length + 1];
        System.arraycopy(tmpCopy, 0, clippedAreas, 0, tmpCopy.length);
        clippedAreas[clippedAreas.length - 1] = newDrop;
        System.gc();
    }

    /**
     * Reports whether a box at (localX, localY) of full size localW by localH hits a blocking
     * tile. Tiles whose type equals ignoredType are ignored, and type 1 counts only when
     * wantsTriggerHits is false. Tiles must be stored in ascending x order, because the scan ends
     * at the first tile right of the view.
     */
    final boolean checkTileHit(int localX, int localY, int localW, int localH, byte ignoredType, boolean wantsTriggerHits) {
        tempHitCount = 0;
        for (int i = firstTile; i < tileCount; i++) {
            switch (tileTypes[i]) {
                default:
                    break;

                // Type 1 tiles fall through to the blocking cases unless trigger hits are wanted.
                case 1:
                    if (wantsTriggerHits) {
                        continue;
                    }
                case 4:
                case 9:
                case 10:
                    if (tileTypes[i] == ignoredType) {
                        continue;
                    }
                    // Tile x in pixels. Once a tile starts past the view's right edge, no later
                    // tile can be in view, so the scan ends with no hit.
                    tempDX = tileX[i];
                    tempDX *= tileSize;
                    if (tempDX - cameraX > VIEW_WIDTH || tempHitCount == 2) {
                        return false;
                    }
                    tempDY = tileY[i];
                    tempDY *= tileSize;
                    // Half the frame width and height from frameRects; the byte cast keeps only
                    // the low eight bits.
                    tempDW = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 2] >> 1);
                    tempDH = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 3] >> 1);
                    // Type 9 tiles are tested one tile higher than they are stored.
                    if (tileTypes[i] == 9) {
                        tempDY -= tileSize;
                    }
                    // Both boxes are given as a centre and half sizes: the tile centre is (tempDX
                    // + tempDW, tempDY + tempDH), and the caller's centre is its top-left plus
                    // half its size.
                    if (overlaps(tempDX + tempDW, tempDY + tempDH, tempDW, tempDH, localX + (localW >> 1), localY + (localH >> 1), localW >> 1, localH >> 1)) {
                        // With trigger hits wanted (the enemy blocked test passes true), touching
                        // a type 9 tile while enemies[0] is not dying stops enemies[0] where it is
                        // and heals it to the 100 cap. The call then reports no hit, so the walker
                        // does not turn.
                        if (wantsTriggerHits && tileTypes[i] == 9 && enemies[0].state != 4) {
                            enemies[0].target.posX = enemies[0].pos.posX;
                            enemies[0].reset = true;
                            enemies[0].speed = 0;
                            addHealth(enemies[0], 200);
                            return false;
                        }
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Resolves the player's contact with the world for one frame. Ladder tiles (types 2 and 3) go
     * to player.checkOnLadder; solid and special tiles go to player.touchObject or advanceStage;
     * then pickups and hazards change the player's items and health. Both tile passes start at
     * firstTile and stop past the view's right edge, so firstTile must be current.
     */
    final void updateEntities(int cycle) {
        tempHitCount = 0;
        // ladders
        playerPixelX = player.worldX >> 16;
        playerPixelY = player.worldY >> 16;
        for (int i = firstTile; i < tileCount; i++) {
            if (tileTypes[i] == 2 || tileTypes[i] == 3) {
                tempDX = tileX[i];
                tempDX *= tileSize;
                if (tempDX - cameraX > VIEW_WIDTH || tempHitCount == 3) {
                    break;
                }
                tempDY = tileY[i];
                tempDY *= tileSize;
                tempDW = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 2] >> 1);
                tempDH = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 3] >> 1);
                // The ladder test narrows the player's box to half of boxHalfW, so the player's
                // centre must come within tempDW + boxHalfW / 2 of the ladder centre.
                if (overlaps(
                        tempDX + tempDW, tempDY + tempDH,
                        tempDW, tempDH,
                        player.worldX >> 16, player.worldY >> 16,
                        (player.boxHalfW >> 1), player.boxHalfH)) {
                    player.checkOnLadder(tempDX + tempDW, tempDY + tempDH, tempDW, tempDH, cycle, tileTypes[i]);
                }
            }
        }

        // solid and special tiles
        tempHitCount = 0;
        // While player.climbing is set, the solid and special tile pass is skipped entirely.
        if (!player.climbing) {
            // The label lets the right-edge test end the whole scan from inside the switch; a
            // plain break would only leave the switch.
            scan:
            for (int i = firstTile; i < tileCount; i++) {
                switch (tileTypes[i]) {
                    default:
                        break;

                    // Types in this list go to player.touchObject on overlap, except 6 and 56,
                    // which are handled below.
                    case 1:
                    case 6:
                    case 9:
                    case 11:
                    case 30:
                    case 33:
                    case 34:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        tempDX = tileX[i];
                        tempDX *= tileSize;
                        if (tempDX - cameraX > VIEW_WIDTH || tempHitCount == 3) {
                            break scan;
                        }
                        tempDY = tileY[i];
                        tempDY *= tileSize;
                        tempDW = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 2] >> 1);
                        tempDH = (byte) (tileset.frameRects[(tileFrames[i] << 2) + 3] >> 1);
                        // A type 6 tile is touched once for each active prop in frame 0 while the
                        // player overlaps it. So touchObject can run several times per frame, and
                        // not at all when no prop qualifies.
                        if (tileTypes[i] == 6 && props != null) {
                            for (int j = 0; j < props.length; j++) {
                                if (props[j].active && props[j].frame == 0
                                        && overlaps(
                                        tempDX + tempDW, tempDY + tempDH,
                                        tempDW, tempDH,
                                        player.worldX >> 16, player.worldY >> 16,
                                        player.boxHalfW, player.boxHalfH)) {
                                    player.touchObject(tempDX + tempDW, tempDY + tempDH, tempDW, tempDH, cycle);
                                }
                            }
                        } else if (overlaps(
                                tempDX + tempDW, tempDY + tempDH,
                                tempDW, tempDH,
                                player.worldX >> 16, player.worldY >> 16,
                                player.boxHalfW, player.boxHalfH)) {
                            // Touching the type 56 tile moves on to the next stage instead of
                            // touching it.
                            if (tileTypes[i] == 56) {
                                advanceStage();
                            } else {
                                player.touchObject(tempDX + tempDW, tempDY + tempDH, tempDW, tempDH, cycle);
                            }
                        }
                        break;
                }
            }

        }
        // pickups
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].active) {
                tempDX = pickups[i].posX >> 16;
                tempDY = pickups[i].posY >> 16;
                tempDW = 6; // sprite width / 2
                tempDH = 8; // sprite height / 2
                if (overlaps(
                        tempDX + tempDW, tempDY + tempDH,
                        tempDW, tempDH,
                        playerPixelX, playerPixelY,
                        player.boxHalfW, player.boxHalfH)) {
                    // The key is taken only when the player has none. Size 10000 and frame 5 start
                    // the countdown that update runs before the key is hidden.
                    if (pickups[i].type == 20 && !player.hasKey) {
                        player.hasKey = true;
                        pickups[i].size = 10000;
                        pickups[i].frame = 5;
                        game.playSoundEffect((byte) 1);
                    } else if (pickups[i].type == 21) {
                        // A health pickup stays in place while health is 100 or more. Otherwise it
                        // gives 25, and its type -1 hides it from drawing and further tests.
                        if (player.body.health < 100) {
                            player.applyDelta((byte) 25);
                            pickups[i].type = -1;
                            game.playSoundEffect((byte) 1);
                        }
                    } else if (pickups[i].type == 22) {
                        player.hasBadge = true;
                        pickups[i].type = -1;
                        game.playSoundEffect((byte) 1);
                    }
                }
            }
        }

        // hazards touching the player
        for (int i = 0; i < dropsToAdd.length; i++) {
            if (dropsToAdd[i].active) {
                // Hazard boxes start 4 px right of and 4 px below the actor position; kind 84 then
                // moves up 8, and kind 32 moves a further 4 right.
                tempDX = (dropsToAdd[i].pos.posX >> 16) + 4;
                tempDY = (dropsToAdd[i].pos.posY >> 16) + 4;
                if (dropsToAdd[i].kind == 84) {
                    tempDY -= 8;
                }
                if (dropsToAdd[i].kind == 32) {
                    tempDX += 4;
                }
                tempDW = (byte) (hazardWidths[dropsToAdd[i].typeIndex] >> 1);
                tempDH = (byte) (hazardHeights[dropsToAdd[i].typeIndex] >> 1);
                // For hazards, the player's box centre is moved right by boxHalfW, unlike in the
                // pickup test above.
                if (overlaps(
                        tempDX + tempDW, tempDY + tempDH,
                        tempDW, tempDH,
                        playerPixelX + player.boxHalfW, playerPixelY,
                        player.boxHalfW, player.boxHalfH)) {
                    // A falling 30 or 84 in state 1 lands on the player. Otherwise fireballs (34,
                    // 9) hurt while their frame is not 0, and fields 31 and 32 hurt only while on
                    // (state 1). Fireball and field damage is -1 for each frame of contact.
                    if ((dropsToAdd[i].kind != 30 && dropsToAdd[i].kind != 84) || dropsToAdd[i].state != 1) {
                        if ((dropsToAdd[i].kind != 34 && dropsToAdd[i].kind != 9) || dropsToAdd[i].frame == 0) {
                            if (dropsToAdd[i].kind == 31 && dropsToAdd[i].state == 1) {
                                player.applyDelta((byte) -1);
                                if (player.state != 2) {
                                    player.setAction(31);
                                }
                            } else if (dropsToAdd[i].kind == 32 && dropsToAdd[i].state == 1) {
                                player.applyDelta((byte) -1);
                                if (player.state != 2) {
                                    player.setAction(32);
                                }
                            }
                        } else {
                            player.applyDelta((byte) -1);
                            if (player.state != 2) {
                                player.setAction(34);
                            }
                        }
                    } else {
                        // The falling object stops in state 2 with a 500 removal timer, and target
                        // now refers to the same object as pos. The player loses 20 and plays
                        // reaction 30 only from state 0.
                        dropsToAdd[i].state = 2;
                        if (dropsToAdd[i].kind == 30) {
                            dropsToAdd[i].setAnim(1, 1, 0, Actor.PLAY_ONCE);
                        }
                        dropsToAdd[i].target = dropsToAdd[i].pos;
                        dropsToAdd[i].reset = true;
                        dropsToAdd[i].timer = 500;
                        player.applyDelta((byte) -20);
                        if (player.state == 0) {
                            player.setAction(30);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the sign of facingDelta with facing (facing 1 is toward +x, as the knockback and
     * spawn code use it). With fromPlayer true the delta is player minus actor. Example: actor at x
     * 100, player at 60 gives delta -40, so facing 1 returns true. A delta of 0 counts as
     * non-negative. Writes facingDelta and facingMatches as a side effect.
     */
    private boolean isFacing(Actor actor, boolean fromPlayer, int facing) {
        if (fromPlayer) {
            facingDelta = (player.worldX - actor.pos.posX);
        } else {
            facingDelta = (actor.pos.posX - player.worldX);
        }
        facingMatches = false;
        if (facingDelta < 0 && facing == 1) {
            facingMatches = true;
        } else if (facingDelta >= 0 && facing == -1) {
            facingMatches = true;
        } else {
            facingMatches = false;
        }

        return facingMatches;
    }

    /**
     * Tests whether a box with top-left (x, y) on screen reaches into the 128 by 128 view. Edges
     * count, so x = -width or x = 128 still returns true. Example: width 20 at x -20 is in view,
     * but at x -21 it is not.
     */
    static final boolean inView(int x, int y, int width, int height) {
        if (x >= -width && x <= VIEW_WIDTH && y >= -height && y <= VIEW_HEIGHT) {
            return true;
        }
        return false;
    }

    /**
     * Each box is a centre plus half sizes. The boxes are apart when the centre distance on either
     * axis is at least the sum of the half sizes, so touching edges do not overlap. Example:
     * centres at x 10 and 20 with half widths 5 and 5 are 10 apart, which is not below 10, so the
     * result is false.
     */
    final boolean overlaps(int rect1X, int rect1Y, int rect1Width, int rect1Height, int rect2X, int rect2Y, int rect2Width, int rect2Height) {
        if (Math.abs(rect1X - rect2X) >= rect1Width + rect2Width) {
            return false;
        }
        if (Math.abs(rect1Y - rect2Y) >= rect1Height + rect2Height) {
            return false;
        }
        return true;
    }

    /**
     * Paints back to front: background band, tiles from firstTile, exit, pickups, props behind the
     * player, enemies, the player, prop image 2 in front, clipped areas, hazards and finally the
     * HUD. It recomputes firstTile first, so it does not depend on a preceding update for that.
     */
    final void drawTiles(Graphics g) {
        if (levelId == 1) {
            // background band for level 1
            g.setColor(118 << 16 | 87 << 8 | 49);
            g.fillRect(0, -cameraY - 8, VIEW_WIDTH, VIEW_HEIGHT / 2 - 8);
        }
        // draw all visible tiles
        updateFirstTile();
        for (int i = firstTile; i < tileCount; i++) {
            // off-screen?
            screenX = tileX[i];
            screenX *= tileSize;
            screenX -= cameraX;
            // Tiles are sorted by x, so the first tile past the right edge ends the loop.
            if (screenX > VIEW_WIDTH) {
                break;
            }
            tileOffsetY = tileY[i];
            tileOffsetY *= tileSize;
            // mapOffsetY shifts every tile vertically without moving entities.
            tileset.drawTile(g, tileFrames[i], screenX, tileOffsetY + mapOffsetY - cameraY, false);
        }
        // draw exit
        if (exit != null && game.levelIndex < 3 && exit.active) {
            // exit holds plain pixels, so no shift is needed; the friendly sprite's frame is
            // levelId.
            game.friendlySprite.drawX = exit.posX - cameraX;
            game.friendlySprite.drawY = exit.posY - cameraY;
            game.friendlySprite.frame = levelId;
            game.friendlySprite.draw(g);
        }
        // draw pickups
        if (pickups != null && pickups.length > 0) {
            // The clip is reset to the full view before these image draws, because clipped areas
            // and the HUD bars narrow it.
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i].type != -1 && pickups[i].active) {
                    spriteX = (pickups[i].posX >> 16) - cameraX;
                    spriteY = (pickups[i].posY >> 16) - cameraY;
                    // kind indexes itemImages, as set in addPickup.
                    g.drawImage(game.itemImages[pickups[i].kind], spriteX, spriteY, 0);
                }
            }
        }
        // draw things behind player
        if (props != null) {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            for (int i = 0; i < props.length; i++) {
                if (props[i].active) {
                    spriteX = (props[i].posX >> 16) - cameraX;
                    spriteY = (props[i].posY >> 16) - cameraY;
                    // Behind-player props draw the image for their own frame anchored at its right
                    // edge; update shifts the view box of frame 1 props left by the image width to
                    // match.
                    g.drawImage(game.propImages[levelId][props[i].frame], spriteX, spriteY, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }
        // draw enemies
        if (enemies != null && enemies.length > 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active) {
                    enemyPose = enemies[i].state;
                    drawX = (enemies[i].pos.posX >> 16) - cameraX;
                    drawY = (enemies[i].pos.posY >> 16) - cameraY;
                    // Attacking enemies are shifted by a per-type offset, mirrored in x by dir.
                    if (enemies[i].state == 1) {
                        drawX += enemies[i].dir * game.enemyAttackOffsets[enemies[i].typeIndex][0];
                        drawY += game.enemyAttackOffsets[enemies[i].typeIndex][1];
                    }
                    if (enemies[i].state < 4) {
                        // enemyPose starts as the enemy state and picks the sprite row. States -1,
                        // 2 and 3 and kinds 53 and 54 use row 0, so only an attacking (state 1)
                        // enemy of another kind uses row 1.
                        if (enemyPose == -1 || enemyPose == 3
                                || enemyPose == 2 || enemies[i].kind == 53 || enemies[i].kind == 54) {
                            enemyPose = 0;
                        }

                        // Landed enemies other than kind 55 draw from their own row, kind - 51;
                        // kind 55 and enemies still dropping in use row 4.
                        if ((enemies[i].kind != 55) && (enemies[i].landed)) {
                            game.sprites[enemies[i].kind - 51][enemyPose].drawX = drawX;
                            game.sprites[enemies[i].kind - 51][enemyPose].drawY = drawY;
                            if (enemies[i].state == 3) {
                                // While dropping in (state 3), the frame comes from the walk table
                                // with the shared animType column instead of the enemy's own
                                // frame.
                                game.sprites[enemies[i].kind - 51][enemyPose].frame = enemyAnimFrames[enemies[i].dir == -1 ? 0 : 1][animType];
                            } else {
                                game.sprites[enemies[i].kind - 51][enemyPose].frame = enemies[i].frame;
                            }
                            game.sprites[enemies[i].kind - 51][enemyPose].draw(g);
                        } else {
                            if (enemies[i].state == 4) {
                                enemyPose = 2;
                            }
                            game.sprites[4][enemyPose].drawX = drawX;
                            game.sprites[4][enemyPose].drawY = drawY;
                            if (enemies[i].state == 3) {
                                game.sprites[4][enemyPose].frame = enemyAnimFrames[enemies[i].dir == -1 ? 0 : 1][animType];
                            } else {
                                game.sprites[4][enemyPose].frame = enemies[i].frame;
                            }
                            game.sprites[4][enemyPose].draw(g);
                        }
                        // The mine sprite is drawn over a dropping-in enemy using the enemy's
                        // frame.
                        if (enemies[i].state == 3) {
                            game.mineSprite.drawX = drawX;
                            game.mineSprite.drawY = drawY;
                            game.mineSprite.frame = enemies[i].frame;
                            game.mineSprite.draw(g);
                        }
                    } else if (enemies[i].kind == 55) {
                        game.sprites[4][2].drawX = drawX;
                        game.sprites[4][2].drawY = drawY - 10;
                        game.sprites[4][2].frame = enemies[i].frame;
                        game.sprites[4][2].draw(g);
                    } else {
                        game.mineSprite.drawX = drawX;
                        game.mineSprite.drawY = drawY;
                        game.mineSprite.frame = enemies[i].frame;
                        game.mineSprite.draw(g);
                    }
                }
            }
        }
        // draw player
        player.paint(g, cameraX, cameraY);
        // draw things in front of player
        if (props != null) {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            for (int i = 0; i < props.length; i++) {
                if (props[i].active) {
                    spriteX = (props[i].posX >> 16) - cameraX;
                    spriteY = (props[i].posY >> 16) - cameraY;
                    g.drawImage(game.propImages[levelId][2], spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // draw clipped areas
        if (clippedAreas != null) {
            for (int i = 0; i < clippedAreas.length; i++) {
                if (clippedAreas[i].active) {
                    spriteX = (clippedAreas[i].posX >> 16) - cameraX;
                    spriteY = (clippedAreas[i].posY >> 16) - cameraY;
                    // Only the part of prop image 2 inside the area's width (frame) and height
                    // (size) shows.
                    g.setClip(spriteX, spriteY, clippedAreas[i].frame, clippedAreas[i].size);
                    g.drawImage(game.propImages[levelId][2], spriteX, spriteY, 0);
                }
            }

        }
        // draw hazards
        if (dropsToAdd != null && dropsToAdd.length > 0) {
            for (int i = 0; i < dropsToAdd.length; i++) {
                // Kind -1 marks a hazard that has finished falling and been removed.
                if (dropsToAdd[i].kind == -1 || !dropsToAdd[i].active) {
                    continue;
                }
                switch (dropsToAdd[i].kind) {
                    case 9:
                        game.fireballSprite.drawX = (dropsToAdd[drawOrder[i]].pos.posX >> 16) - cameraX;
                        game.fireballSprite.drawY = (dropsToAdd[drawOrder[i]].pos.posY >> 16) - cameraY;
                        game.fireballSprite.frame = dropsToAdd[drawOrder[i]].frame;
                        game.fireballSprite.draw(g);
                        break;
                    case 30:
                        game.statueSprite.drawX = (dropsToAdd[i].pos.posX >> 16) - cameraX;
                        game.statueSprite.drawY = (dropsToAdd[i].pos.posY >> 16) - cameraY;
                        game.statueSprite.frame = dropsToAdd[i].frame;
                        game.statueSprite.draw(g);
                        break;
                    case 31:
                        // Fields 31 and 32 and fireball 34 are drawn only while on, in state 1.
                        if (dropsToAdd[i].state == 1) {
                            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                            g.drawImage(game.fieldImage,
                                    (dropsToAdd[i].pos.posX >> 16) - cameraX,
                                    (dropsToAdd[i].pos.posY >> 16) - cameraY,
                                    0);
                        }
                        break;
                    case 32:
                        if (dropsToAdd[i].state == 1) {
                            game.blueSprite.drawX = (dropsToAdd[i].pos.posX >> 16) - cameraX;
                            game.blueSprite.drawY = (dropsToAdd[i].pos.posY >> 16) - cameraY;
                            game.blueSprite.frame = dropsToAdd[i].frame;
                            game.blueSprite.draw(g);
                        }
                        break;
                    case 34:
                        if (dropsToAdd[i].state == 1) {
                            game.fireballSprite.drawX = (dropsToAdd[i].pos.posX >> 16) - cameraX;
                            game.fireballSprite.drawY = (dropsToAdd[i].pos.posY >> 16) - cameraY;
                            game.fireballSprite.frame = dropsToAdd[i].frame;
                            game.fireballSprite.draw(g);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
        paintHUD(g);
    }

    /**
     * Draws the health and mana bars by clipping the full bar images to a width scaled from the
     * current values, then the HUD frame, the score and the item icons.
     */
    private void paintHUD(Graphics g) {
        // draw HUD
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // A near-black fill sits behind both bars, so the empty part of each bar shows dark.
        g.setColor((1 << 16) | (1 << 8) | 1);
        g.fillRect(30, 1, game.hudImages[1].getWidth(), game.hudImages[1].getHeight());
        g.fillRect(41, 15, game.hudImages[2].getWidth(), game.hudImages[2].getHeight());
        if (player.body.health > 0) {
            // healthBarWidth is a 16.16 width per health point, and the clip width is
            // healthBarWidth * health >> 16. Example: healthBarWidth 26214 and health 50 give
            // 1310700 >> 16, which is 19 px.
            g.setClip(30, 1, ((game.healthBarWidth * player.body.health) >> 16), game.hudImages[1].getHeight());
            g.drawImage(game.hudImages[1], 30, 1, 0);
        }
        // Mana uses the same scaling with manaBarWidth.
        if (player.mana > 0) {
            // mana from left to right
            g.setClip(41, 15, ((game.manaBarWidth * player.mana) >> 16), game.hudImages[2].getHeight());
            g.drawImage(game.hudImages[2], 41, 15, 0);
        }
        g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        // draw HUD box plus HUD items
        g.drawImage(game.hudImages[0], 64, 0, Graphics.HCENTER | Graphics.TOP);
        // The score is drawn at (10, 5) with the game's alternate text routine.
        game.drawTextAlt(g, "" + player.score, 10, 5, 0);
        if (player.hasKey) {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            g.drawImage(game.itemImages[0], 33, 12, 0);
        }
        if (player.hasBadge) {
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            g.drawImage(game.itemImages[2], 107, 9, 0);
        }
    }

    /**
     * Steps firstTile back by 64, then forward past every tile whose right edge is left of the
     * screen, so it follows the camera both ways. When the camera moves left between calls, it can
     * uncover at most 64 tile indices for firstTile to reach all of them.
     */
    final void updateFirstTile() {
        // update first tile
        firstTile -= 64;
        if (firstTile < 0) {
            firstTile = 0;
        }
        for (int i = firstTile; i < tileCount; i++) {
            // off-screen?
            screenX = tileX[i];
            screenX *= tileSize;
            screenX -= cameraX;
            // The full frame width is used here, so a tile counts as visible while any part of it
            // is at or right of x 0.
            if (screenX + tileset.frameRects[(tileFrames[i] << 2) + 2] >= 0) {
                break;
            }
            firstTile++;
        }
    }

    /**
     * Reads dataName + ".map": one skipped byte, then tileCount and levelId as little-endian ints,
     * then five bytes per tile (x as two bytes, y, frame, type). Special types create entities as
     * they are read, and mapWidth and mapHeight grow to cover each tile. Any exception stops
     * reading and leaves later tile entries at zero. The stream is then closed, and updateCamera
     * places the player and camera.
     */
    final void loadLevel(String dataName) {
        System.gc();
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(dataName + ".map"));
        firstTile = 0;
        clearTileData();
        try {
            // tile sprite
            is.read();
            tileCount = loadRawIntFromStream(is);
            levelId = loadRawIntFromStream(is);
            // The tile image and its frame data come from "/ts" + levelId and "/ts" + levelId +
            // ".dat".
            tileImage = Image.createImage("/ts" + levelId);
            tileset = new TileSheet(tileImage, "/ts" + levelId + ".dat");
            tileset.setPartition(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            tileX = new char[tileCount];
            tileY = new byte[tileCount];
            tileFrames = new byte[tileCount];
            tileTypes = new byte[tileCount];
            tileFlags = new byte[tileCount];
            // read tiles
            for (int i = 0; i < tileCount; i++) {
                tileX[i] = loadCharFromStream(is);
                tileY[i] = (byte) is.read();
                tileFrames[i] = (byte) is.read();
                tileTypes[i] = (byte) is.read();
                tileFlags[i] = 0;
                // anything special to do with this tile?
                if (tileTypes[i] == 5 || tileTypes[i] == 8) {
                    addProp(i, tileX[i], tileY[i], tileTypes[i]);
                } else if (tileTypes[i] >= 20 && tileTypes[i] < 30) {
                    pickups = addPickup(pickups, (byte) 20, i, tileX[i], tileY[i], tileTypes[i]);
                } else if ((tileTypes[i] >= 30 && tileTypes[i] < 50) || tileTypes[i] == 9 || tileTypes[i] == 84) {
                    addHazard(i, tileX[i], tileY[i], tileTypes[i], tileset.getTileWidth(tileFrames[i]), tileset.getTileHeight(tileFrames[i]));
                } else if (tileTypes[i] >= 50 && tileTypes[i] < 60) {
                    switch (tileTypes[i]) {
                        case 50:
                            // player
                            if (player == null) {
                                player = new Player(this);
                            }
                            // Each type 50 tile moves the player anchor; when there are several,
                            // the last one read wins.
                            setPlayerPosition(tileX[i], tileY[i]);
                            break;
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                            // enemy
                            addEnemy(i, tileX[i], tileY[i], tileTypes[i]);
                            // The enemy tile becomes type 1, so the tile scans handle it like
                            // other type 1 tiles from now on.
                            tileTypes[i] = 1;
                            break;
                        case 56:
                            // exit point
                            exit = new Sprite();
                            // The exit position stays in plain pixels, raised by the friendly
                            // sprite's height so its bottom meets the row. It starts hidden until
                            // update finds it in view.
                            exit.posX = tileX[i] * tileSize;
                            exit.posY = tileY[i] * tileSize - game.friendlySprite.height;
                            exit.active = false;
                            break;
                        default:
                            break;
                    }
                } else if (tileTypes[i] >= 60) {
                    // Other types 60 and above are cleared to 0 so that no scan matches them.
                    tileTypes[i] = 0;
                } else if (tileTypes[i] == 11) {
                    addClippedArea(i, tileX[i], tileY[i], tileTypes[i], tileset.getTileWidth(tileFrames[i]), tileset.getTileHeight(tileFrames[i]));
                }
                // get max X/Y values
                mapWidth = Math.max(tileX[i] * tileSize + tileset.getTileWidth(tileFrames[i]), mapWidth);
                mapHeight = Math.max(tileY[i] * tileSize + tileset.getTileHeight(tileFrames[i]), mapHeight);
            }
        } catch (Exception _ex) {
        }
        try {
            is.close();
        } catch (Exception _ex) {
        }
        updateCamera();
    }

    /**
     * Ends the current stage. On reaching levelIndex 4 it shows a single frame (0 or 5, chosen by
     * facing), switches to the exit substate and plays sound 6. Any lower index copies score,
     * health, badge and key into game and switches to the start substate for the next stage.
     */
    public final void advanceStage() {
        game.levelIndex++;
        if (game.levelIndex == 4) {
            if (player.facing == -1) {
                player.body.setAnim(0, 0, 0, Actor.PLAY_ONCE);
            } else {
                player.body.setAnim(5, 0, 0, Actor.PLAY_ONCE);
            }
            game.setSubState(GameCanvas.SUBSTATE_EXIT);
            game.playSoundEffect((byte) 6);
            return;
        }
        game.carriedScore = player.score;
        game.carriedHealth = player.body.health;
        game.carriedBadge = player.hasBadge;
        game.carriedKey = player.hasKey;
        game.setSubState(GameCanvas.SUBSTATE_START);
    }

    /**
     * Places the player from its anchor, centres the camera on it, then sets the collision box and
     * refreshes firstTile. loadLevel calls it after reading, and it needs the anchor set by a type
     * 50 tile.
     */
    final void updateCamera() {
        // reset camera
        cameraX = 0;
        cameraY = 0;
        player.spriteHalfW = (game.redSprite.width >> 1);
        player.spriteHalfH = (game.redSprite.height >> 1);
        // The anchor is in plain pixels; world x is moved right by half the sprite width, and both
        // values become 16.16.
        player.worldX = ((player.anchor.posX + player.spriteHalfW) << 16);
        player.worldY = (player.anchor.posY << 16);
        // center camera on player
        cameraX = (player.worldX >> 16) - (VIEW_WIDTH >> 1);
        cameraY = (player.worldY >> 16) - (VIEW_HEIGHT - (VIEW_HEIGHT >> 2));
        // does camera go beyond edges?
        // X
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - VIEW_WIDTH) {
            cameraX = mapWidth - VIEW_WIDTH;
        }
        // Y
        if ((cameraY + VIEW_HEIGHT) > mapHeight) {
            cameraY = mapHeight - VIEW_HEIGHT;
        }
        // player's collision box
        player.boxW = (game.redSprite.width >> 1) + (game.redSprite.width >> 2);
        player.boxH = game.redSprite.height - 2;
        player.boxHalfW = player.boxW >> 1;
        player.boxHalfH = player.boxH >> 1;
        updateFirstTile();
        // reset tile flags
        for (int i = 0; i < tileCount; i++) {
            tileFlags[i] = 0;
        }
    }

    /**
     * Chooses start frame, frame count, delay and play mode for the enemy's state, then starts
     * that animation. An enemy still dropping in uses column 4 (kind 55's) of the tables, others
     * use column kind - 51, and a dir of -1 picks row 0. State -1 holds one idle frame, 0 loops
     * the walk, 1 loops the attack, 2 holds a hurt frame, 3 plays the five-frame drop-in and 4
     * plays the death. Other states reuse animParams from the previous call.
     */
    private void setEnemyState(Actor newEnemy, byte stateIndex, int data) {
        animType = newEnemy.kind;
        // lazy init
        if (animParams == null) {
            animParams = new int[4];
        }
        // figure out type
        if (animType != 55 && !newEnemy.landed) {
            animType = 55;
        }
        animType -= 51;
        switch (stateIndex) {
            case -1:
                animParams[0] = enemyAnimFrames[newEnemy.dir == -1 ? 0 : 1][animType];
                animParams[1] = 0;
                animParams[2] = 0;
                animParams[3] = Actor.PLAY_ONCE;
                break;

            case 0:
                // Example: a landed kind 53 with dir 1 gives column 2: start frame 3, 2 frames,
                // delay 8, looping.
                animParams[0] = enemyAnimFrames[newEnemy.dir == -1 ? 0 : 1][animType];
                animParams[1] = enemyAnimFrameCounts[animType];
                animParams[2] = enemyAnimFrameDelays[animType];
                animParams[3] = Actor.PLAY_LOOP;
                break;

            case 1:
                animParams[0] = enemyAttackFrames[newEnemy.dir == -1 ? 0 : 1][animType];
                animParams[1] = enemyAttackFrameCounts[animType];
                animParams[2] = enemyAnimFrameDelays[animType];
                animParams[3] = Actor.PLAY_LOOP;
                break;

            case 2:
                animParams[0] = enemyHurtFrames[newEnemy.dir == -1 ? 0 : 1][animType];
                animParams[1] = 0;
                animParams[2] = 0;
                animParams[3] = Actor.PLAY_ONCE;
                break;

            case 3:
                animParams[0] = 0;
                animParams[1] = 5;
                animParams[2] = 6;
                animParams[3] = Actor.PLAY_ONCE;
                break;

            case 4:
                if (newEnemy.kind != 55) {
                    animParams[0] = 2;
                    animParams[1] = 3;
                    animParams[2] = 3;
                    animParams[3] = Actor.PLAY_ONCE;
                } else {
                    animParams[0] = 0;
                    animParams[1] = 5;
                    animParams[2] = 3;
                    animParams[3] = Actor.PLAY_ONCE;
                }
                break;

            default:
                break;
        }
        // The delay is shifted into 16.16 for setAnim; the other three values pass unchanged.
        newEnemy.setAnim(animParams[0], animParams[1], animParams[2] << 16, animParams[3]);
    }

    /**
     * Sets the player's anchor in plain pixels from a tile position, raised by half the sprite
     * height. The anchor object is created on first use and reused after that.
     */
    private void setPlayerPosition(int tilePosX, int tilePosY) {
        int coordX = tileSize * tilePosX;
        int coordY = tileSize * tilePosY;
        coordY -= game.redSprite.height >> 1;
        if (player.anchor == null) {
            player.anchor = new Sprite(coordX, coordY);
            return;
        }
        player.anchor.posX = coordX;
        player.anchor.posY = coordY;
    }

    /**
     * Runs one game step: player, camera, visibility of pickups, exit, clipped areas and props,
     * the wander timer, then the enemy and hazard state machines. Timers here drop by 100 per
     * step. A player state of -66 freezes everything after firstTile is refreshed.
     */
    final void update(int cycle) {
        updateFirstTile();
        if (player.state == -66) {
            return;
        }

        // update player
        player.update(cycle);
        // update camera
        cameraX = (player.worldX >> 16) - (VIEW_WIDTH >> 1);
        cameraY = (player.worldY >> 16) - (VIEW_HEIGHT - (VIEW_HEIGHT >> 2));
        // does camera go beyond edges?
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - VIEW_WIDTH) {
            cameraX = mapWidth - VIEW_WIDTH;
        }
        if ((cameraY + VIEW_HEIGHT) > mapHeight) {
            cameraY = mapHeight - VIEW_HEIGHT;
        }
        // player screen X/Y for easy, one time calculation
        playerRelX = (player.worldX >> 16) - cameraX;
        playerRelY = (player.worldY >> 16) - cameraY;
        // update pickups
        if (pickups != null && pickups.length > 0) {
            for (int i = 0; i < pickups.length; i++) {
                // A collected key (frame 5) stays hidden while size counts down by 100 per step.
                // From 10000 that takes 100 steps, and on the next step frame 1 ends the
                // countdown.
                if (pickups[i].type == 20 && pickups[i].frame == 5) {
                    // collected?
                    pickups[i].active = false;
                    if (pickups[i].size > 0) {
                        pickups[i].size -= 100;
                    } else {
                        pickups[i].size = 0;
                        pickups[i].frame = 1;
                    }
                } else {
                    // Other pickups are active only while their 20 by 16 box reaches the view.
                    pickups[i].active = inView((pickups[i].posX >> 16) - cameraX, (pickups[i].posY >> 16) - cameraY, 20, 16);
                }
            }
        }
        // update exit visibility
        if (exit != null) {
            // The exit's 28 by 24 box uses plain pixels, like exit itself.
            exit.active = inView(
                    exit.posX - cameraX, exit.posY - cameraY,
                    28, 24);
        }
        // update clipped areas
        if (clippedAreas != null) {
            // Clipped areas use their stored clip width and height as the view box.
            for (int i = 0; i < clippedAreas.length; i++) {
                clippedAreas[i].active = inView(
                        (clippedAreas[i].posX >> 16) - cameraX, (clippedAreas[i].posY >> 16) - cameraY,
                        clippedAreas[i].frame, clippedAreas[i].size);
            }
        }
        // update props
        if (props != null && props.length > 0) {
            for (int i = 0; i < props.length; i++) {
                hitBoxHeight = 0;
                hitBoxWidth = 0;
                // Only frame 1 props get their image size as a view box, shifted left by its width
                // because they draw right-anchored. Others use a zero box, so they count as
                // visible only while their point lies within 0..128 on both axes.
                if (props[i].frame == 1) {
                    hitBoxWidth = game.propImages[levelId][props[i].frame].getWidth();
                    hitBoxHeight = game.propImages[levelId][props[i].frame].getHeight();
                }
                props[i].active = inView(
                        (props[i].posX >> 16) - cameraX - hitBoxWidth, (props[i].posY >> 16) - cameraY,
                        hitBoxWidth, hitBoxHeight);
            }
        }
        // There is no wandering on levelId 1. Elsewhere, once wanderTimer runs out, five phases of
        // random length are counted down in turn: 0..400 for phases 0, 2 and 4 and 0..100 for
        // phases 1 and 3, all multiples of 100.
        if (levelId != 1) {
            if (wanderTimer > 0 && !wandering) {
                wanderTimer -= 100;
            } else if (!wandering) {
                wandering = true;
                // Math.abs of nextInt() % n gives 0..n-1, because the remainder keeps the sign of
                // nextInt.
                wanderPhase[0] = Math.abs(game.random.nextInt() % 5) * 100;
                wanderPhase[1] = Math.abs(game.random.nextInt() % 2) * 100;
                wanderPhase[2] = Math.abs(game.random.nextInt() % 5) * 100;
                wanderPhase[3] = Math.abs(game.random.nextInt() % 2) * 100;
                wanderPhase[4] = Math.abs(game.random.nextInt() % 5) * 100;
                wanderPhaseIndex = 0;
                game.playSoundEffect((byte) 8);
            }

            if (wandering) {
                // wanderPhaseIndex walks the phases in order. After the fifth, the next wait is
                // 5000..7499.
                if (wanderPhase[wanderPhaseIndex] > 0) {
                    wanderPhase[wanderPhaseIndex] -= 100;
                } else {
                    // go to next phase
                    wanderPhaseIndex++;
                    if (wanderPhaseIndex >= wanderPhase.length) {
                        wandering = false;
                        wanderTimer = 5000 + Math.abs(game.random.nextInt() % 2500);
                    }
                }
            }
        }
        // update enemies
        if (enemies != null && enemies.length > 0) {
            for (int i = 0; i < enemies.length; i++) {
                // State 5 enemies are gone: they are made inactive and skipped, including their
                // movement update.
                if (enemies[i].state == 5) {
                    enemies[i].active = false;
                    continue;
                }

                // hitBoxWidth and hitBoxHeight hold the enemy's screen position here.
                hitBoxWidth = (enemies[i].pos.posX >> 16) - cameraX;
                hitBoxHeight = (enemies[i].pos.posY >> 16) - cameraY;
                enemyUpdate:
                {
                    // Off-screen enemies stop in place and reset to idle with a 40 wait, except on
                    // levelIndex 3, where the boss keeps running while off-screen.
                    if (game.levelIndex != 3 && !inView(hitBoxWidth, hitBoxHeight, game.sprites[enemies[i].typeIndex][0].width, game.sprites[enemies[i].typeIndex][0].height)) {
                        enemies[i].speed = 0;
                        enemies[i].active = false;
                        enemies[i].target.posX = enemies[i].pos.posX;
                        enemies[i].reset = true;
                        enemies[i].state = -1;
                        enemies[i].timer = 40;
                        enemies[i].setAnim(0, 0, 0, Actor.PLAY_ONCE);
                        break enemyUpdate;
                    }
                    enemies[i].active = true;

                    // player attacking this enemy?
                    if ((enemies[i].state == -1 || enemies[i].state == 0) && enemies[i].landed && overlaps(
                            (enemies[i].pos.posX >> 16) + (enemyWidths[enemies[i].typeIndex] >> 2),
                            enemies[i].pos.posY >> 16,
                            enemyWidths[enemies[i].typeIndex] >> 1, enemyHeights[enemies[i].typeIndex] >> 1,
                            (player.worldX >> 16) - (player.boxHalfW >> 1),
                            player.worldY >> 16,
                            player.boxHalfW, player.boxHalfH)
                            && player.state == 1 && isFacing(enemies[i], true, player.facing)
                            && (player.body.frame == 0 || player.body.frame == 2)) {
                        // The player's blow lands when the enemy is idle or walking and landed,
                        // the boxes overlap, the player is attacking (state 1) and facing it, and
                        // the player's body is on frame 0 or 2. State 2 is set before addHealth so
                        // that a killing blow, which sets state 4, is not overwritten;
                        // setEnemyState then uses whichever state remains.
                        enemies[i].state = 2;
                        game.playSoundEffect((byte) 2);
                        enemies[i].target.posX = enemies[i].pos.posX;
                        // Every kind loses 30 health. Kind 55 is also knocked back: its target
                        // moves tileSize << 19 in 16.16, which is 8 tiles or 32 px with tileSize 4.
                        // Other kinds pause for 200, which is 2 updates.
                        addHealth(enemies[i], -30);
                        if (enemies[i].kind == 55) {
                            enemies[i].timer = 1000;
                            enemies[i].reset = false;
                            enemies[i].target.posX += player.facing * tileSize << 19;
                            enemies[i].speed = 16 << 16;
                        } else {
                            enemies[i].timer = 200;
                            enemies[i].speed = 0;
                            enemies[i].reset = true;
                        }
                        setEnemyState(enemies[i], enemies[i].state, 0);
                    }

                    // A walking enemy within 24 px vertically of the player that faces away turns
                    // round and pauses. Its timer of 98 drops to -2 after one step, and the step
                    // after that resumes walking.
                    if (enemies[i].state == 0 && Math.abs(enemies[i].pos.posY - player.worldY) < 24 << 16
                            && !isFacing(enemies[i], false, enemies[i].dir)) {
                        enemies[i].state = -1;
                        enemies[i].timer = 100 - 2;
                        enemies[i].dir = enemies[i].dir == -1 ? 1 : -1;
                        break enemyUpdate;
                    }

                    // state stuff
                    switch (enemies[i].state) {
                        // Idle countdown: from 250 it takes three steps (250, 150, 50), and the
                        // fourth step switches to walking and goes on to the range check in the
                        // same step. Kind 55 counts as landed from then on.
                        case -1:
                            if (enemies[i].timer > 0) {
                                enemies[i].timer -= 100;
                                break enemyUpdate;
                            }
                            enemies[i].timer = 0;
                            enemies[i].state = 0;
                            enemies[i].reset = true;
                            if (enemies[i].kind == 55) {
                                enemies[i].landed = true;
                            }
                            break;

                        case 0:
                            break;

                        case 1:
                            // do damage?
                            if (enemies[i].frame % 2 == 1 && player.state >= 0 && player.state < 2 && overlaps(
                                    (enemies[i].pos.posX >> 16) + (enemyWidths[enemies[i].typeIndex] >> (enemies[i].dir == -1 ? 1 : 0)),
                                    enemies[i].pos.posY >> 16,
                                    enemyWidths[enemies[i].typeIndex] >> 1, enemyHeights[enemies[i].typeIndex] >> 1,
                                    (player.worldX >> 16) + player.boxHalfW,
                                    player.worldY >> 16,
                                    player.boxHalfW, player.boxHalfH)) {
                                // The blow lands only on odd attack frames while the player is in
                                // state 0 or 1. The enemy box centre moves right by its full width
                                // for dir 1 and by half its width for dir -1.
                                player.applyDelta(hitHealthDeltas[enemies[i].typeIndex]);
                                player.setAction(enemies[i].kind);
                            }
                            // attack finished?
                            if (!enemies[i].finished && player.state != -1) {
                                break enemyUpdate;
                            }
                            enemies[i].state = -1;
                            enemies[i].timer = 500;
                            if (player.state == -1) {
                                enemies[i].timer = 15000;
                            }
                            setEnemyState(enemies[i], enemies[i].state, 7);
                            break enemyUpdate;

                        case 2:
                            // Hurt pause, then idle for 300.
                            if (enemies[i].timer > 0) {
                                enemies[i].timer -= 100;
                                break enemyUpdate;
                            }
                            enemies[i].state = -1;
                            enemies[i].timer = 300;
                            setEnemyState(enemies[i], enemies[i].state, 6);
                            break enemyUpdate;

                        case 3:
                            // When the drop-in reaches frame 3 the enemy lands and, except for
                            // kind 53, moves down by the height difference between the drop-in
                            // sprite and its own sprite.
                            if (!enemies[i].landed && enemies[i].frame == 3) {
                                enemies[i].landed = true;
                                if (enemies[i].kind != 53) {
                                    enemies[i].pos.posY += Math.abs(game.sprites[4][0].height - game.sprites[enemies[i].typeIndex][0].height) << 16;
                                }
                                enemies[i].target.posY = enemies[i].pos.posY;
                                break enemyUpdate;
                            }
                            // After landing, once the animation finishes, the enemy walks 96 px
                            // toward dir at its table speed.
                            if (enemies[i].landed && enemies[i].finished) {
                                enemies[i].state = 0;
                                setEnemyState(enemies[i], enemies[i].state, 7);
                                enemies[i].target.posX = enemies[i].pos.posX + (enemies[i].dir * 96 << 16);
                                int moveIndex = enemies[i].kind;
                                if (moveIndex != 55 && !enemies[i].landed) {
                                    moveIndex = 55;
                                }
                                moveIndex -= 51;
                                enemies[i].speed = enemyMoveSpeeds[moveIndex] << 16;
                                enemies[i].reset = false;
                            }
                            break enemyUpdate;

                        case 4:
                            // When the death animation finishes, enemies below levelIndex 3 are
                            // removed (state 5). On levelIndex 3 the boss comes back in a new form
                            // until bossPhase reaches 4, when its next death ends the stage.
                            if (enemies[i].finished) {
                                if (game.levelIndex < 3) {
                                    enemies[i].state = 5;
                                } else {
                                    enemies[i].reset = true;
                                    if (bossPhase == 4) {
                                        enemies[i].target.posX = enemies[i].pos.posX;
                                        enemies[i].active = false;
                                        enemies[i].state = 5;
                                        advanceStage();
                                    } else {
                                        // next boss phase
                                        bossPhase++;
                                        if (enemies[i].kind != 53) {
                                            // Moves y by the old form's sprite height minus the
                                            // drop-in sprite height, using typeIndex before it
                                            // changes.
                                            enemies[i].pos.posY += game.sprites[enemies[i].typeIndex][0].height - game.sprites[4][0].height << 16;
                                        }
                                        // After the increment, phase 1 gives kind 53, phases 2 and
                                        // 3 give kind 54 and phase 4 gives kind 55.
                                        if (bossPhase < 2) {
                                            enemies[i].kind = 53;
                                            enemies[i].typeIndex = 2;
                                        } else if (bossPhase < 4) {
                                            enemies[i].kind = 54;
                                            enemies[i].typeIndex = 3;
                                        } else {
                                            enemies[i].kind = 55;
                                            enemies[i].typeIndex = 4;
                                        }
                                        // what side to spawn from
                                        if (bossPhase % 2 == 0) {
                                            // left
                                            enemies[i].pos.posX = cameraX - enemyWidths[enemies[i].typeIndex] << 16;
                                            // Even phases enter from left of the view and odd
                                            // phases from the right, each aimed 192 px across.
                                            // Example: phase 2, kind 54 of width 25, with cameraX
                                            // 100, starts at x 75 with target 267 and dir 1.
                                            enemies[i].target.posX = enemies[i].pos.posX + (192 << 16);
                                            enemies[i].dir = 1;
                                        } else {
                                            // right
                                            enemies[i].pos.posX = cameraX + VIEW_WIDTH + enemyWidths[enemies[i].typeIndex] << 16;
                                            // Right entry starts one enemy width past the view's
                                            // right edge and heads left.
                                            enemies[i].target.posX = enemies[i].pos.posX - (192 << 16);
                                            enemies[i].dir = -1;
                                        }

                                        // The boss is reset as a not-landed enemy with full health
                                        // for the new form, so it begins again from idle.
                                        enemies[i].frame = 0;
                                        enemies[i].landed = false;
                                        enemies[i].active = true;
                                        enemies[i].state = -1;
                                        enemies[i].timer = 250;
                                        enemies[i].health = maxActorHealth[enemies[i].typeIndex];
                                    }
                                }
                            }
                            break enemyUpdate;

                        case 5:
                            enemies[i].active = false;
                            break enemyUpdate;

                        default:
                            break enemyUpdate;
                    }

                    // player within attack range?
                    if (enemies[i].landed && isFacing(enemies[i], false, enemies[i].dir) && overlaps(
                            (enemies[i].pos.posX >> 16) + (enemyWidths[enemies[i].typeIndex] >> 2),
                            enemies[i].pos.posY >> 16,
                            enemyWidths[enemies[i].typeIndex] >> 1, enemyHeights[enemies[i].typeIndex] >> 1,
                            (player.worldX >> 16) - (player.facing == 1 ? player.boxHalfW : 0),
                            player.worldY >> 16,
                            player.boxHalfW, player.boxHalfH)) {
                        // The enemy attacks only a player in state 0 who is not airborne, on a
                        // ladder or in water. Otherwise it waits for 200.
                        if (player.state != 0 || player.airborne || player.onLadder || player.inWater) {
                            enemies[i].state = -1;
                            enemies[i].timer = 200;
                            setEnemyState(enemies[i], enemies[i].state, 1);
                            break enemyUpdate;
                        }
                        // Attacks when landed, facing the player and overlapping it; the player's
                        // box moves left by boxHalfW when the player faces right. Attacking stops
                        // the enemy in place.
                        enemies[i].state = 1;
                        enemies[i].target.posX = enemies[i].pos.posX;
                        enemies[i].speed = 0;
                        setEnemyState(enemies[i], enemies[i].state, 2);
                        enemies[i].reset = true;
                    } else {
                        // reset asks for a new walk leg: a target 96 px ahead in dir, at the table
                        // speed.
                        if (enemies[i].reset) {
                            enemies[i].target.posX = enemies[i].pos.posX + (enemies[i].dir * 96 << 16);
                            // A not-landed enemy takes kind 55's speed (index 4).
                            int moveIndex = enemies[i].kind;
                            if (moveIndex != 55 && !enemies[i].landed) {
                                moveIndex = 55;
                            }
                            moveIndex -= 51;
                            enemies[i].speed = enemyMoveSpeeds[moveIndex] << 16;
                            setEnemyState(enemies[i], enemies[i].state, 3);
                            enemies[i].reset = false;
                        }

                        // blocked: turn around
                        if (checkTileHit(
                                (enemies[i].pos.posX >> 16) + (enemyWidths[enemies[i].typeIndex] >> 2),
                                enemies[i].pos.posY >> 16,
                                enemyWidths[enemies[i].typeIndex] >> 1, enemyHeights[enemies[i].typeIndex],
                                enemies[i].dir == -1 ? (byte) 10 : (byte) 4, true) || enemies[i].reset) {
                            int moveIndex = enemies[i].kind;
                            if (moveIndex != 55 && !enemies[i].landed) {
                                moveIndex = 55;
                            }
                            moveIndex -= 51;
                            // A blocking tile ahead reverses dir and sets a new 96 px target for
                            // states below 4. Type 10 tiles are ignored when walking left, and
                            // type 4 tiles when walking right.
                            if (enemies[i].state < 4) {
                                enemies[i].speed = enemyMoveSpeeds[moveIndex] << 16;
                                enemies[i].dir = enemies[i].dir == -1 ? 1 : -1;
                                enemies[i].target.posX = enemies[i].pos.posX + (enemies[i].dir * 96 << 16);
                            }
                            setEnemyState(enemies[i], enemies[i].state, 4);
                            enemies[i].reset = false;
                        }

                        // Enemies not yet landed start dropping in when the player is -32 to 32 +
                        // enemyWidths[4] px away horizontally (-32 to 51) and within enemyHeights[4]
                        // of their centre vertically. enemyHeights[4] << 15 is half that height in
                        // 16.16.
                        if (!enemies[i].landed && enemies[i].kind != 55) {
                            hitBoxWidth = player.worldX - enemies[i].pos.posX;
                            hitBoxHeight = Math.abs(player.worldY - (enemies[i].pos.posY + (enemyHeights[4] << 15)));
                            if (hitBoxWidth > -32 << 16 && hitBoxWidth < (32 << 16) + (enemyWidths[4] << 16)
                                    && hitBoxHeight < enemyHeights[4] << 16) {
                                enemies[i].speed = 0;
                                enemies[i].target.posX = enemies[i].pos.posX;
                                enemies[i].state = 3;
                                setEnemyState(enemies[i], enemies[i].state, 5);
                            }
                        }
                    }

                    // animation finished?
                    if (enemies[i].finished) {
                        setEnemyState(enemies[i], enemies[i].state, 5);
                    }
                }
                // move enemy
                enemies[i].update(cycle);
            }

        }

        // Nothing below runs without hazards.
        if (dropsToAdd == null || dropsToAdd.length <= 0) {
            return;
        }

        // update hazards
        for (int i = 0; i < dropsToAdd.length; i++) {
            hitBoxWidth = (dropsToAdd[i].pos.posX >> 16) - cameraX;
            hitBoxHeight = (dropsToAdd[i].pos.posY >> 16) - cameraY;
            // Off-screen hazards other than fireball 9 are switched off and their animation is
            // reset.
            if (!inView(hitBoxWidth, hitBoxHeight, hazardWidths[dropsToAdd[i].typeIndex], hazardHeights[dropsToAdd[i].typeIndex])
                    && dropsToAdd[i].kind != 9) {
                dropsToAdd[i].active = false;
                dropsToAdd[i].setAnim(0, 0, 0, Actor.PLAY_ONCE);
            } else {
                switch (dropsToAdd[i].kind) {
                    case 9:
                        // Fireball 9 goes out once the boss is dying or dead in its last phase;
                        // otherwise it shows a random frame 0..2 each step.
                        if (enemies[0].state > 3 && bossPhase == 4) {
                            dropsToAdd[i].active = false;
                            break;
                        }
                        dropsToAdd[i].active = true;
                        // random frame...
                        dropsToAdd[i].setAnim(Math.abs(game.random.nextInt() % 3), 0, 0, Actor.PLAY_ONCE);
                        break;
                    case 30:
                    case 84:
                        // An object that has started falling and was switched off while off-screen
                        // is removed, with kind -1, when it returns to view.
                        if (!dropsToAdd[i].active && dropsToAdd[i].state > 0) {
                            // already fallen, remove it
                            dropsToAdd[i].active = false;
                            dropsToAdd[i].kind = -1;
                            continue;
                        }

                        dropsToAdd[i].active = true;
                        // player below?
                        if (playerRelX - hitBoxWidth < 3 + hazardWidths[dropsToAdd[i].typeIndex]
                                && playerRelX - hitBoxWidth > -5 && playerRelY - hitBoxHeight > 0
                                && playerRelY - hitBoxHeight < 64
                                && dropsToAdd[i].state == 0) {
                            // Falls once the player's screen position is from -4 to 2 + width px
                            // right of it and from 1 to 63 px below, while it is still in state 0.
                            // Example: kind 30 has width 10, so the player must be -4 to 12 px
                            // right of it.
                            dropsToAdd[i].origin.posX = dropsToAdd[i].pos.posX;
                            dropsToAdd[i].origin.posY = dropsToAdd[i].pos.posY;
                            dropsToAdd[i].target.posX = dropsToAdd[i].pos.posX;
                            // The target is 20 tiles (80 px) below, at a speed of 32 px in 16.16.
                            dropsToAdd[i].target.posY = dropsToAdd[i].pos.posY + ((20 * tileSize) << 16);
                            dropsToAdd[i].speed = 32 << 16;
                            dropsToAdd[i].reset = false;
                            dropsToAdd[i].state = 1;
                            game.playSoundEffect((byte) 4);
                        }

                        if (dropsToAdd[i].state == 1) {
                            // After falling more than 8 px it stops on the first tile box it hits,
                            // ignoring type 30 and counting type 1 as solid, or when reset is set.
                            if (dropsToAdd[i].pos.posY - dropsToAdd[i].origin.posY > (8 << 16)
                                    && (checkTileHit(
                                    dropsToAdd[i].pos.posX >> 16,
                                    (dropsToAdd[i].pos.posY >> 16) - (dropsToAdd[i].kind == 84 ? 8 : 0),
                                    hazardWidths[dropsToAdd[i].typeIndex], hazardHeights[dropsToAdd[i].typeIndex],
                                    (byte) 30,
                                    false)
                                    || dropsToAdd[i].reset)) {
                                dropsToAdd[i].state = 2;
                                if (dropsToAdd[i].kind == 30) {
                                    dropsToAdd[i].setAnim(1, 1, 0, Actor.PLAY_ONCE);
                                }
                                dropsToAdd[i].speed = 0;
                                dropsToAdd[i].reset = true;
                                dropsToAdd[i].target = dropsToAdd[i].pos;
                                dropsToAdd[i].timer = 500;
                            }
                            break;
                        }
                        // Landed objects count down their 500 timer in five steps, then are
                        // removed with kind -1 on the sixth.
                        if (dropsToAdd[i].state == 2) {
                            if (dropsToAdd[i].timer > 0) {
                                dropsToAdd[i].timer -= 100;
                                break;
                            }
                            dropsToAdd[i].state = -1;
                            dropsToAdd[i].active = false;
                            dropsToAdd[i].kind = -1;
                        }
                        break;

                    case 31:
                    case 32:
                    case 34:
                        // random delay on first activation
                        if (!dropsToAdd[i].active) {
                            // Fields and fireball 34 get a random delay of 0..499 each time they
                            // come back into view.
                            dropsToAdd[i].timer = Math.abs(game.random.nextInt() % 500);
                            dropsToAdd[i].state = 0;
                        }

                        dropsToAdd[i].active = true;
                        // While the timer runs it counts down; if the animation finishes in that
                        // time, the hazard returns to state 0 on a still frame.
                        if (dropsToAdd[i].timer > 0) {
                            dropsToAdd[i].timer -= 100;
                            if (dropsToAdd[i].finished) {
                                dropsToAdd[i].state = 0;
                                dropsToAdd[i].setAnim(0, 0, 0, Actor.PLAY_ONCE);
                            }
                            break;
                        }
                        // When the timer runs out the hazard switches on: state 1, a looping
                        // three-frame animation at delay 5, lasting 2000..4999.
                        dropsToAdd[i].state = 1;
                        dropsToAdd[i].setAnim(0, 3, 5 << 16, Actor.PLAY_LOOP);
                        dropsToAdd[i].timer = 2000 + Math.abs(game.random.nextInt() % 3000);
                        break;

                    default:
                        break;
                }
            }
            dropsToAdd[i].update(cycle);
        }
    }
}
