/*
 * Holds one loaded tile map and draws, scrolls and collides against it for a 320 by 240 view made
 * of 16 pixel tiles. loadMap reads a map record from the shared pack archive into column-major
 * arrays (two tile layers, passability, a background image and static objects) and places the
 * map's sprites on the game layers. It must run before paint, movement or pathing, because they
 * all index those arrays. paint keeps a static off-screen ring buffer of tiles: the first call
 * after a load fills it, later calls redraw only the row or column that scrolled in, and the
 * buffer is then copied to the screen in up to four wrapped pieces. Movement goes through
 * moveActor and the per-direction slide methods, which clamp targets against blocked tiles and
 * entities, and computeDirection picks one step either greedily or by a small bounded best-first
 * search; entities, events, drops and the trigger area are saved and restored by writeState and
 * readState in one fixed order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel coordinates become tile coordinates by shifting right 4 (dividing by 16), and every
 * per-cell array is indexed as columnOffsets[x] + y, so one column of the map is stored
 * contiguously.
 */
public final class GameMap {

    /**
     * Static and shared by every instance; loadMap opens each map's data stream from it by the map
     * path.
     */
    public static PackArchive mapArchive = new PackArchive("/map.idx", "/map.pkg");
    /**
     * When non-empty, moveActor and moveActorAnimated refuse any move that starts inside this
     * rectangle and ends outside it; an empty rectangle turns the check off.
     */
    private Rect viewArea;
    /**
     * Created once as sprite 88 by loadMap and reused across maps; drawDrops draws it under each
     * lying item, and unload releases it.
     */
    private Sprite marker;

    /**
     * Map size in tiles; together with tileHeight it bounds every cell lookup, and anything
     * outside it counts as blocked or is skipped.
     */
    private int tileWidth;
    private int tileHeight;

    /**
     * Map size in pixels (tiles times 16); slideAroundCorner clamps its probe points to these
     * values.
     */
    int pixelWidth;
    int pixelHeight;

    /**
     * Image ids of the tile sheets this map uses; the top byte of each layer cell selects an index
     * into this array.
     */
    private short[] tileIds;
    /**
     * Start index of each column in the flat cell arrays, equal to tileHeight * x; for example,
     * with tileHeight 30, cell (2, 5) is at 65.
     */
    private short[] columnOffsets;

    /**
     * One packed int per cell: sheet index << 24 | source column << 16 | source row << 8 |
     * transform. An empty cell is -1, which decodes to column and row 0xFF, and drawLayerTile
     * skips it.
     */
    private int[] foregroundTiles;
    /**
     * Same packing as foregroundTiles; for each cell it is drawn after the foreground layer, so it
     * lands on top of it.
     */
    private int[] backgroundTiles;
    /**
     * A cell value of 1 blocks movement and pathing; every other value, including the default 0
     * for cells the map data does not list, is walkable.
     */
    private byte[] passability;

    /**
     * Negative when the map has no background image. Otherwise the tile rows covered by the
     * image's height are left out of the ring buffer, and paint draws the image and those rows
     * straight to the screen.
     */
    private short backgroundId;
    /**
     * 0 draws the image once, 1 tiles it across the screen in both directions, 2 tiles it in a
     * single horizontal strip.
     */
    private int backgroundMode;
    /**
     * 0 anchors the background to the top of the screen, ignoring scrolling; any other value
     * places it relative to backgroundOffset, as read by paint.
     */
    private int backgroundAlign;
    /**
     * Parsed by loadMap from the digits after "map" in the map path.
     */
    short mapId;
    int currentMapNumber;
    /**
     * With align 0 and mode 1 it is the screen row where tiling stops, where 0 means no limit;
     * otherwise it is the baseline y that the image's bottom edge rests on.
     */
    private int backgroundOffset;

    /**
     * Per object, three bytes read as r, g and b but used by drawObjects as source column << 16 |
     * source row << 8 | transform for a 16 by 16 region.
     */
    private int[] objectRgb;
    /**
     * Per object: tile x << 24 | tile y << 16 | image id in the low 16 bits; unload masks with
     * 0xFFFF and drawObjects casts to short to get the id back.
     */
    private int[] objectIds;

    /**
     * Negative half of the unused width when the map is narrower than 320 pixels; for example, a
     * 256 pixel wide map gives -32. It is reset to 0 on every load.
     */
    public int centerOffsetX;
    public int centerOffsetY;
    /**
     * Cleared by loadMap so that the next paint redraws the whole ring buffer instead of scrolling
     * it.
     */
    private boolean bufferFilled;
    /**
     * Ring-buffer origin: the buffer pixel position, always a multiple of 16, that holds the
     * top-left visible tile. It wraps at bufferWidth and bufferHeight and is distinct from paint's
     * camera parameters of the same name.
     */
    private int scrollX,  scrollY;
    /**
     * Pixel offset, 0 to 15, of the camera inside the tile at the buffer origin; scrollBy moves it
     * until it leaves that range and only then shifts the origin.
     */
    private int offsetX,  offsetY;
    /**
     * Camera position from the previous paint; scrollBy measures movement against it, and
     * drawObjects uses it to turn map pixels into screen pixels.
     */
    private int lastX,  lastY;

    private static int viewTilesY; // 画面一次截屏内tile的数量 Y方向数量封装
    private static int viewTilesX; // 画面一次截屏内tile的数量 X方向数量封装

    /**
     * With the sizes computed in loadMap the buffer is 336 by 256 pixels, one tile larger than the
     * view on each axis.
     */
    private static int bufferWidth; // 图片缓存宽度封装
    private static int bufferHeight; // 图片缓存高度封装

    private static Graphics bufferGraphics;//开辟一个图片缓存

    private static Image bufferImage; // 图片缓存图片封装
    private String mapName;
    /**
     * Set by expandPath when it reaches the target cell; it ends the search loop in
     * computeDirection.
     */
    private boolean pathFound;
    /**
     * Index of the open-list node with the lowest rank, which is the next node to expand.
     */
    private int pathHead;
    /**
     * Number of node slots used in the current search and the index of the next free slot.
     */
    private int pathCount;
    /**
     * Per-cell search marks: 0 means unvisited, -100 the start, -101 the target, and 50 + slot
     * index a cell already queued. computeDirection resets every mark it set before it returns.
     */
    private byte[] pathCost;
    /**
     * Per node: tile x << 16 | tile y << 8 | parent slot index in the low byte, where 0xFF stands
     * for no parent.
     */
    private int[] pathNodes;
    /**
     * Per node: next slot << 24 | previous slot << 16 | rank << 8. A new node starts as
     * 0xFFFF0000, so both links read back as -1.
     */
    private int[] pathLinks;
    /**
     * Target tile of the running search; expandPath ranks each node by Manhattan distance to it.
     */
    private int targetX;
    private int targetY;
    /**
     * Per event: type << 32 | x << 16 | y; writeState saves these longs and readEvents unpacks
     * them.
     */
    private long[] eventKeys;
    /**
     * Animated sprite 36 for each event, kept at the same index as its key in eventKeys.
     */
    private Sprite[] eventSprites;
    private int eventCount;
    /**
     * Fixed at 50; addDrop ignores drops once this many are active.
     */
    private int effectCapacity;
    /**
     * Item for each active drop. It sits in parallel arrays with the timers, positions and kinds,
     * which removeEffect keeps aligned by moving the last entry into the freed slot.
     */
    private ItemStack[] effects;
    /**
     * Counts the frames a drop has been drawn; drawDrops removes it once the unsigned value passes
     * 200.
     */
    private byte[] effectTimers;
    private short[] effectX;
    private short[] effectY;
    private byte[] effectKinds;
    private int effectCount;
    /**
     * Region tested by isTriggeredOnEnter and isTriggeredOnExit.
     */
    private Rect triggerArea;
    /**
     * 0 disables both trigger checks; 1 fires on exit while the hero is not transformed; 2 fires
     * on enter while the hero is transformed.
     */
    private int triggerMode;

    /**
     * Scripts keyed by the short (tileX << 8 | tileY).
     */
    private SortedShortMap entities = new SortedShortMap();
    /**
     * Non-null while a set is parked by saveEntities or loaded by readState; setEntity writes into
     * it, and drawEvents draws nothing while it exists.
     */
    private SortedShortMap savedEntities;

    /**
     * true limits movement to a 320 by 240 rectangle starting at the battle manager's position;
     * false installs an empty rectangle, which turns the limit off.
     */
    public final void setClipping(boolean clip){
        if(clip){
            viewArea = new Rect(GameData.battleManager.posX, GameData.battleManager.posY, GameData.battleManager.posX + 320, GameData.battleManager.posY + 240);
        }else{
            viewArea = new Rect();
        }
    }

    /**
     * Only fixed-size event and drop storage is allocated here; all map data, the path scratch
     * arrays and the marker come from loadMap.
     */
    public GameMap() {
        viewArea = new Rect();
        eventKeys = new long[20];
        eventSprites = new Sprite[20];
        effectCapacity = 50;
        effects = new ItemStack[effectCapacity];
        effectTimers = new byte[effectCapacity];
        effectX = new short[effectCapacity];
        effectY = new short[effectCapacity];
        effectKinds = new byte[effectCapacity];
        triggerArea = new Rect();
    }

    /**
     * Frees this map's images by nulling their slots in the shared image cache, then drops the
     * layer data, the marker and the event sprites. Does nothing when no map has been loaded.
     */
    public final void unload() {
        if (tileIds == null) {
            return;
        }

        ImageCache cache = ImageCache.getInstance();
        for (short tileId : tileIds) {
            cache.images[tileId] = null;
        }

        if (backgroundId >= 0) {
            cache.images[backgroundId] = null;
        }

        for (int i = 0, len = objectIds.length; i < len; i++) {
            // Masking with 0xFFFF keeps the image id and drops the packed tile coordinates above
            // it.
            int id = objectIds[i] & 0xFFFF;
            cache.images[id] = null;
        }

        tileIds = null;
        foregroundTiles = null;
        backgroundTiles = null;
        passability = null;
        objectRgb = null;
        objectIds = null;

        marker.release();
        marker = null;

        for (int i = 0; i < eventCount; i++) {
            eventSprites[i].release();
            eventSprites[i] = null;
        }
        eventCount = 0;
    }

    /**
     * Parks the current set and starts an empty one with capacity 20; until restoreEntities runs,
     * setEntity writes to the parked set.
     */
    public final void saveEntities() {
        savedEntities = entities;
        entities = new SortedShortMap(20);
    }

    /**
     * Copies every entity added since saveEntities into the parked set, where an entry with the
     * same key replaces the parked one, then makes the parked set current again. Does nothing when
     * nothing is parked.
     */
    public final void restoreEntities() {
        if (savedEntities == null) {
            return;
        }
        int cnt = entities.size();
        for (int i = 0; i < cnt; i++) {
            savedEntities.put(entities.keyAt(i), entities.get(entities.keyAt(i)));
        }
        entities.clear();
        entities = savedEntities;
        savedEntities = null;
    }

    public final void putEntity(Script character, int tileX, int tileY) {
        // The tile x takes the bits above 8 and the tile y the low 8 bits; for example, (3, 5)
        // gives 0x0305 = 773. getEntity builds the same key from pixel coordinates.
        short key = (short) (tileX << 8 | tileY);
        entities.put(key, character);
    }
    /**
     * Targets the parked set when one exists, so the entity is present once restoreEntities brings
     * that set back.
     */
    public final void setEntity(Script ch, int tileX, int tileY) {
        short key = (short) (tileX << 8 | tileY);
        if (savedEntities != null) {
            savedEntities.put(key, ch);
        } else {
            entities.put(key, ch);
        }
    }

    /**
     * scrollX and scrollY are the camera's top-left in map pixels. The method brings the ring
     * buffer up to date, copies it to the screen, draws the background if there is one, redraws
     * the tiles over the background, and records the camera for the next call.
     */
    public final void paint(Graphics g, int scrollX, int scrollY) {
        // First visible tile, for example camera x 37 gives tile 2, with 5 pixels left over as the
        // sub-tile offset.
        int startTileX = scrollX >> 4;
        int startTileY = scrollY >> 4;
        int displayX = 0,  displayY = 0;

        // After a load, every visible tile is drawn from buffer position (0, 0), and cells past
        // the map's right or bottom edge are left black.
        if (!bufferFilled) {
            for (int i = 0; i < viewTilesX; i++) {
                displayY = 0;
                int tx = i + startTileX;
                if (tx >= tileWidth) {
                    break;
                }
                for (int k = 0; k < viewTilesY; k++) {
                    int ty = k + startTileY;
                    if (ty >= tileHeight) {
                        break;
                    }
                    drawTile(bufferGraphics, tx, ty, displayX, displayY);
                    displayY += 16;
                }
                displayX += 16;
            }
            // Remainder within the first tile, 0 to 15, which paint adds to the buffer origin when
            // copying.
            offsetX = scrollX - (startTileX << 4);
            offsetY = scrollY - (startTileY << 4);
            this.scrollX = 0;
            this.scrollY = 0;
            bufferFilled = true;
        } else {
            int deltaX = Math.abs(scrollX - lastX);
            int deltaY = Math.abs(scrollY - lastY);
            // A move along one axis of at most 16 pixels needs one scrollBy. A move along both
            // axes, or further than one tile, goes through scrollTo, which splits it into such
            // steps. For example, (5, 0) calls scrollBy once, while (3, 3) or (40, 0) go to
            // scrollTo.
            if (deltaX == 0 || deltaY == 0) {
                if (deltaX <= 16 && deltaY <= 16) {
                    if (deltaX != 0 || deltaY != 0) {
                        scrollBy(scrollX, scrollY);
                    }
                } else {
                    scrollTo(scrollX, scrollY);
                }
            } else {
                scrollTo(scrollX, scrollY);
            }
        }

        // Buffer position of the camera's top-left pixel, which is the ring origin plus the
        // sub-tile offset.
        int screenX = (this.scrollX + offsetX);
        int screenY = (this.scrollY + offsetY);
        // Buffer pixels from that position to the buffer's right and bottom edges, capped at the
        // screen size. For example, origin 32 and offset 5 give screenX 37 and visibleWidth 299,
        // so the remaining 21 columns wrap around to the buffer's left edge.
        int visibleWidth = bufferWidth - screenX;
        int visibleHeight = bufferHeight - screenY;
        if (visibleWidth > 320) {
            visibleWidth = 320;
        }
        if (visibleHeight > 240) {
            visibleHeight = 240;
        }
        if (visibleWidth > 0 && visibleHeight > 0) {
            // Top-left piece: copied to screen (0, 0) from the buffer at (screenX, screenY).
            GameUtils.drawImageClipped(g, bufferImage, 0, 0, screenX, screenY, visibleWidth, visibleHeight);
        }

        // Bottom-left piece: the rows that wrapped past the buffer's bottom come from the buffer's
        // top and are drawn below the first piece.
        int leftX = visibleWidth;
        int leftY = 240 - visibleHeight;
        if (leftX > 0 && leftY > 0) {
            GameUtils.drawImageClipped(g, bufferImage, 0, visibleHeight, screenX, 0, leftX, leftY);
        }
        // Top-right piece: the columns that wrapped past the buffer's right edge come from the
        // buffer's left edge, in the same rows as the first piece.
        leftX = 320 - leftX;
        leftY = visibleHeight;
        if (leftX > 0 && leftY > 0) {
            GameUtils.drawImageClipped(g, bufferImage, visibleWidth, 0, 0, screenY, leftX, leftY);
        }
        // Bottom-right piece: the buffer's top-left corner, used only when both axes wrap.
        leftY = 240 - leftY;
        if (leftX > 0 && leftY > 0) {
            GameUtils.drawImageClipped(g, bufferImage, visibleWidth, visibleHeight, 0, 0, leftX, leftY);
        }

        int baseLineOffset = 0;
        // The background goes straight to the screen, clipped to the part above the image's bottom
        // edge in map terms; for example, an image 96 high with camera y 40 leaves a 56 pixel
        // clip.
        if (backgroundId >= 0) {
            int imgSrc = ImageCache.getInstance().getImage(backgroundId).getHeight();
            g.setClip(0, 0, 320, imgSrc - scrollY);
            // Screen-anchored case: drawing starts at the screen's top and ignores the camera.
            if (backgroundAlign == 0) {
                Image bgImg = ImageCache.getInstance().getImage(backgroundId);

                if (backgroundMode == 0) {
                    g.drawImage(bgImg, 0, 0, 0);
                } else if (backgroundMode == 1) {
                    int imgWidth = bgImg.getWidth();
                    int imgHeight = bgImg.getHeight();

                    // Tiles the whole screen. When backgroundOffset is positive, rows starting at
                    // or below it draw nothing, because the inner loop breaks on its first pass.
                    for (int y = 0; y < 240; y += imgHeight) {
                        for (int x = 0; x < 320; x += imgWidth) {
                            if (backgroundOffset > 0 && y >= backgroundOffset) {
                                break;
                            }
                            g.drawImage(bgImg, x, y, 0);
                        }
                    }
                } else if (backgroundMode == 2) {
                    // A single strip across the top of the screen, repeated horizontally.
                    int imgWidth = bgImg.getWidth();
                    for (int x = 0; x < 320; x += imgWidth) {
                        g.drawImage(bgImg, x, 0, 0);
                    }
                }
            } else {
                baseLineOffset = 0;
                Image bgImg = ImageCache.getInstance().getImage(backgroundId);
                int imgWidth = bgImg.getWidth();
                int imgHeight = bgImg.getHeight();

                if (backgroundMode == 0) {
                    // The image's bottom edge sits on screen row backgroundOffset.
                    baseLineOffset += backgroundOffset;
                    g.drawImage(bgImg, 0, baseLineOffset - imgHeight, 0);
                } else if (backgroundMode == 1) {
                    // Rows are stacked upward from backgroundOffset until the top is passed; for
                    // example, offset 100 and image height 40 draw rows at y 60, 20 and -20.
                    for (int y = backgroundOffset; y > 0; y -= imgHeight) {
                        for (int x = 0; x < 320; x += imgWidth) {
                            g.drawImage(bgImg, x, y - imgHeight, 0);
                        }
                    }
                } else if (backgroundMode == 2) {
                    // Map-anchored strip, drawn only when the camera's vertical span overlaps the
                    // band just above backgroundOffset. It scrolls with the map horizontally, so
                    // camera x 70 with a 64 pixel wide image starts the first copy at x -6.
                    if (scrollY <= backgroundOffset && (scrollY + 240) >= (backgroundOffset - imgHeight)) {
                        int y = backgroundOffset - imgHeight - scrollY;
                        int x = -(scrollX % imgWidth);
                        for (; x < 320; x += imgWidth) {
                            g.drawImage(bgImg, x, y, 0);
                        }
                    }
                }
            }

            // Restores the full-screen clip that the clip set before drawing the background
            // narrowed.
            g.setClip(0, 0, 320, 240);
        }
        if (backgroundId >= 0) {
            // 在远景图高度范围内把地图层重新画在远景图之上
            Image bgImage = ImageCache.getInstance().getImage(backgroundId);
            // The same tile-and-remainder split as the buffer fill, but the tiles are drawn
            // directly to the screen shifted by the remainder, so they line up with the copied
            // buffer.
            int firstTileX = scrollX >> 4;
            int firstTileY = scrollY >> 4;
            int dx = scrollX - (firstTileX << 4);
            int dy = scrollY - (firstTileY << 4);
            int drawX = -dx;

            // 21 columns cover 320 pixels plus one partly visible tile.
            for (int x = 0; x < 21; x++) {
                int drawY = -dy;
                int tx = x + firstTileX;
                if (tx >= tileWidth) {
                    break;
                }
                for (int y = 0; y < tileHeight; y++) {
                    int ty = y + firstTileY;
                    if (ty >= tileHeight) {
                        break;
                    }
                    // Stops once the row count from the first visible row, times 16, reaches the
                    // image height; rows below that come from the ring buffer.
                    if (bgImage != null && (y << 4) >= bgImage.getHeight()) {
                        break;
                    }
                    drawLayerTile(g, tx, ty, drawX, drawY, foregroundTiles);
                    drawLayerTile(g, tx, ty, drawX, drawY, backgroundTiles);
                    drawY += 16;
                }
                drawX += 16;
            }
        }
        // Every later scrollBy and the next paint measure movement from here, and drawObjects uses
        // it as the camera.
        lastX = scrollX;
        lastY = scrollY;
    }

    /**
     * Walks the buffer from lastX/lastY to (x, y) in steps of at most 16 pixels, first along x and
     * then along y. lastX and lastY are updated after each step, so each scrollBy call sees a move
     * on one axis only. For example, moving x from 0 to 40 steps through 16, 32 and 40.
     */
    private void scrollTo(int x, int y) {
        int dx = Math.abs(x - lastX);
        int dy = Math.abs(y - lastY);
        int px = lastX;
        int py = lastY;

        if (dx != 0) {
            // Full 16 pixel steps are taken while at least a tile remains; the last step covers
            // the rest exactly.
            int sign = x - px > 0 ? 16 : -16;
            while (x - px != 0) {
                if (dx < 16) {
                    px = x;
                } else {
                    px += sign;
                }
                scrollBy(px, py);
                lastX = px;
                dx = Math.abs(x - px);
            }
        }
        // By now lastX already equals x, so scrollBy skips its horizontal branches and handles the
        // vertical move.
        if (dy != 0) {
            int sign = y - py > 0 ? 16 : -16;
            while (y - py != 0) {
                if (dy < 16) {
                    py = y;
                } else {
                    py += sign;
                }
                scrollBy(px, py);
                lastY = py;
                dy = Math.abs(y - py);
            }
        }
    }

    // 向图片缓存绘制一个tile
    private void drawTile(Graphics g, int x, int y, int drawX, int drawY) {
        // Cells outside the map are skipped, which leaves whatever the buffer already holds at
        // that spot.
        if (x < 0 || y < 0 || x >= tileWidth || y >= tileHeight) {
            return;
        }

        // Rows fully covered by the background image are not buffered, because paint draws them
        // directly. The first row below the image is filled black before its layers; for example,
        // an image 64 high skips rows 0 to 3 and fills row 4.
        if (backgroundId >= 0) {
            Image imgTemp = ImageCache.getInstance().getImage(backgroundId);
            int image_tiles_height = imgTemp.getHeight() >> 4;
            if (y < image_tiles_height) {
                return;
            } else if (y == image_tiles_height) {
                g.setColor(0);
                g.fillRect(drawX, drawY, 16, 16);
            }
        }
        drawLayerTile(g, x, y, drawX, drawY, foregroundTiles);
        drawLayerTile(g, x, y, drawX, drawY, backgroundTiles);
    }

    /**
     * Applies one move of at most one tile along a single axis, checking right, left, up and down
     * in that order. While the sub-tile offset stays within 0 to 15, only the offset changes.
     * Otherwise the ring origin moves one tile with wraparound, the column or row that came into
     * view is drawn over the one that left, and the offset drops by 16.
     */
    private void scrollBy(int x, int y) {
        int tileX = x >> 4;
        int tileY = y >> 4;
        // Map column and row at the view's right and bottom edges; for example, x 37 gives column
        // (37 + 320) >> 4 = 22.
        int endX = (x + 320) >> 4;
        int endY = (y + 240) >> 4;

        if (x > lastX) { // 右移
            int dx = x - lastX;
            // Example: offset 5 plus a move of 8 is 13, so only the offset changes; offset 10 plus
            // 8 is 18, so a new column is drawn and the offset becomes 2.
            if (offsetX + dx < 16) {
                offsetX += dx;
                return;
            }
            // The old origin column holds the tile that just scrolled off the left, so the new
            // right-edge column is drawn there and the origin advances by 16, wrapping at
            // bufferWidth.
            int newBufferX = scrollX + 16;
            if (newBufferX >= bufferWidth) {
                newBufferX = newBufferX - bufferWidth;
            }
            int drawDestX = scrollX;
            int idx = 0;
            // The column is drawn in two runs because the buffer wraps vertically. Buffer rows
            // above the origin row hold the map rows at the bottom of the window. For example,
            // with 16 buffer rows, origin row 3 and top map row 10, buffer rows 0 to 2 get map
            // rows 23 to 25, and buffer rows 3 to 15 get map rows 10 to 22.
            int colStart = tileY - (offsetY >> 4) + viewTilesY - (scrollY >> 4);
            int i = 0;
            int count = scrollY >> 4;
            for (; i < count; i++) {
                drawTile(bufferGraphics, endX, i + colStart, drawDestX, idx);
                idx += 16;
            }
            colStart = tileY - (offsetY >> 4);
            count = viewTilesY - (scrollY >> 4);

            for (int row = 0; row < count; row++) {
                drawTile(bufferGraphics, endX, row + colStart, drawDestX, idx);
                idx += 16;
            }
            // The offset keeps the movement left over past the tile boundary.
            offsetX = offsetX + dx - 16;
            scrollX = newBufferX;
        } else if (x < lastX) { // 左移
            int dx = lastX - x;
            // Moving left while the offset stays non-negative needs no new tiles.
            if (offsetX - dx >= 0) {
                offsetX -= dx;
                return;
            }
            // The origin steps back one tile, wrapping to the buffer's far edge, and the newly
            // visible left column is drawn at the new origin.
            int newBufferX = this.scrollX - 16;
            if (newBufferX < 0) {
                newBufferX += bufferWidth;
            }
            int drawDestX = newBufferX;

            int idx = 0;
            int colStart = tileY - (offsetY >> 4) + viewTilesY - (scrollY >> 4);
            int row = 0;
            int count = scrollY >> 4;
            for (; row < count; row++) {
                drawTile(bufferGraphics, tileX, row + colStart, drawDestX, idx);
                idx += 16;
            }
            colStart = tileY - (offsetY >> 4);
            count = viewTilesY - (scrollY >> 4);

            for (row = 0; row < count; row++) {
                // Rows past the map's bottom are not drawn.
                if (row + colStart >= tileHeight) {
                    break;
                }
                drawTile(bufferGraphics, tileX, row + colStart, drawDestX, idx);
                idx += 16;
            }
            // Example: offset 3 with a move of 8 becomes 3 - 8 + 16 = 11 inside the new leftmost
            // tile.
            offsetX = offsetX - dx + 16;
            this.scrollX = newBufferX;
        } else if (y < lastY) { // 上移
            int dy = lastY - y;
            if (offsetY - dy >= 0) {
                offsetY -= dy;
                return;
            }
            // The origin row moves up one tile with wraparound, and the new top row of tiles is
            // drawn there.
            int newBufferY = this.scrollY - 16;
            if (newBufferY < 0) {
                newBufferY += bufferHeight;
            }
            int drawDestY = newBufferY;

            // The horizontal mirror of the column split: buffer columns left of the origin column
            // get the map columns at the right end of the window, and the rest start at tileX.
            int idx = 0,  offsetTilesX = offsetX >> 4,  count = scrollX >> 4,  rowStart = tileX - offsetTilesX + viewTilesX - count;
            int i = 0;

            for (; i < count; i++) {
                drawTile(bufferGraphics, i + rowStart, tileY, idx, drawDestY);
                idx += 16;
            }
            rowStart = tileX - offsetTilesX;
            count = viewTilesX - (scrollX >> 4);

            for (i = 0; i < count; i++) {
                drawTile(bufferGraphics, i + rowStart, tileY, idx, drawDestY);
                idx += 16;
            }
            offsetY = offsetY - dy + 16;
            scrollY = newBufferY;
        } else if (y > lastY) { // 下移
            int dy = y - lastY;
            if (offsetY + dy < 16) {
                offsetY += dy;
                return;
            }
            // Moving down reuses the old origin row for the new bottom map row (endY), then
            // advances the origin, wrapping at bufferHeight.
            int new_pose_y = this.scrollY + 16;
            if (new_pose_y >= bufferHeight) {
                new_pose_y = new_pose_y - bufferHeight;
            }
            int drawDestY = this.scrollY;

            int idx = 0;
            int offsetTilesX = offsetX >> 4,  count = scrollX >> 4,  rowStart = tileX - offsetTilesX + viewTilesX - count;
            int i = 0;

            for (; i < count; i++) {
                drawTile(bufferGraphics, i + rowStart, endY, idx, drawDestY);
                idx += 16;
            }
            rowStart = tileX - offsetTilesX;
            count = viewTilesX - (scrollX >> 4);

            for (i = 0; i < count; i++) {
                drawTile(bufferGraphics, i + rowStart, endY, idx, drawDestY);
                idx += 16;
            }
            offsetY = offsetY + dy - 16;
            scrollY = new_pose_y;
        }
    }

    /**
     * Decodes a packed layer cell and draws its 16 by 16 source region with anchor 20 (TOP |
     * LEFT). The clip is then reset to the buffer's size for the next draw, and this also happens
     * when the target is the screen.
     */
    private void drawLayerTile(Graphics g, int x, int y, int drawX, int drawY, int[] batch) {
        if (x < 0 || y < 0 || x >= tileWidth || y >= tileHeight) {
            return;
        }
        int combined = batch[columnOffsets[x] + y];
        ImageCache cache = ImageCache.getInstance();
        // Unsigned shift, so the sheet index is read from the top byte without sign extension.
        int ti = combined >>> 24;
        int tx = (combined >> 16) & 0xff;
        int ty = (combined >> 8) & 0xff;
        int ot = (combined & 0xff);

        if (tx != 0xFF && ty != 0xFF) {
            try {
                GameUtils.drawRegionClipped(g, cache.getImage(tileIds[ti]),
                        tx << 4, ty << 4, 16, 16, ot,
                        drawX, drawY, 20);
                g.setClip(0, 0, bufferWidth, bufferHeight);
            } catch (Exception e) {
                // 图块绘制失败时跳过
            }
        }
    }

    public final void drawObjects(Graphics g) {
        ImageCache cache = ImageCache.getInstance();
        for (int len = this.objectRgb.length, id = 0; id < len; id++) {
            int r = (this.objectRgb[id] >> 16) & 0xff;
            int gv = (this.objectRgb[id] >> 8) & 0xff;
            int b = this.objectRgb[id] & 0xff;
            // The tile position comes from the top two bytes, is scaled to pixels, and is then
            // made screen-relative with the last painted camera position; an object is drawn only
            // if its top-left point lies in the viewport.
            int x = (this.objectIds[id] >>> 24) << 4;
            int y = ((this.objectIds[id] >> 16) & 0xff) << 4;
            Image image = cache.getImage((short) this.objectIds[id]);
            x = x - lastX;
            y = y - lastY;
            if (MainCanvas.viewport.contains(x, y)) {
                GameUtils.drawRegionClipped(g, image, r << 4, gv << 4, 16, 16, b,
                        x, y, 0);
            }
        }
    }

    /**
     * Resolves a move of one actor from (fromX, fromY) toward (toX, toY) in map pixels and writes
     * the result into posX and posY. Returns false without moving when the target tile is off the
     * map or the move would leave viewArea. Otherwise it returns true only if the actor ended
     * exactly on the requested point.
     */
    public final boolean moveActor(MapActor entity, int direction, int fromX, int fromY, int toX, int toY) {
        int tileX = toX >> 4;
        int tileY = toY >> 4;

        if (tileX < 0 || tileX >= tileWidth || tileY < 0 || tileY >= tileHeight) {
            return false;
        }

        if (!this.viewArea.isEmpty()) {
            if (this.viewArea.contains(fromX, fromY) && !this.viewArea.contains(toX, toY)) {
                return false;
            }
        }

        int actualDir = direction;

        // A negative speed mirrors the direction (0 and 1 swap, 2 and 3 swap), so the check uses
        // the opposite side of the actor.
        if (entity.speed < 0) {
            switch (direction) {
                case 0:
                    actualDir = 1;
                    break;
                case 1:
                    actualDir = 0;
                    break;
                case 2:
                    actualDir = 3;
                    break;
                case 3:
                    actualDir = 2;
                    break;
            }
        }

        switch (actualDir) {
            case 0:
                slideNorth(entity, fromX, fromY, toX, toY);
                break;
            case 1:
                slideSouth(entity, fromX, fromY, toX, toY);
                break;
            case 2:
                slideWest(entity, fromX, fromY, toX, toY);
                break;
            case 3:
                slideEast(entity, fromX, fromY, toX, toY);
                break;
        }

        // False when a slide clamped the move short or a corner slide moved the actor sideways.
        return toX == entity.posX && toY == entity.posY;
    }

    /**
     * Uses the same movement rules as moveActor, then places the actor on one of three draw layers.
     * isRanged takes precedence over isSummon.
     */
    public final void moveActorAnimated(MapActor entity, int direction, int fromX, int fromY,
            int toX, int toY, boolean isRanged, boolean isSummon) {
        // The same checks and slides as moveActor, but the result is placed on a draw layer
        // instead of returned.
        int tileX = toX >> 4;
        int tileY = toY >> 4;

        // On rejection the actor is not placed on any layer.
        if (tileX < 0 || tileX >= tileWidth || tileY < 0 || tileY >= tileHeight) {
            return;
        }

        if (!this.viewArea.isEmpty()) {
            if (this.viewArea.contains(fromX, fromY) && !this.viewArea.contains(toX, toY)) {
                return;
            }
        }

        int actualDir = direction;

        if (entity.speed < 0) {
            switch (direction) {
                case 0:
                    actualDir = 1;
                    break;
                case 1:
                    actualDir = 0;
                    break;
                case 2:
                    actualDir = 3;
                    break;
                case 3:
                    actualDir = 2;
                    break;
            }
        }

        switch (actualDir) {
            case 0:
                slideNorth(entity, fromX, fromY, toX, toY);
                break;
            case 1:
                slideSouth(entity, fromX, fromY, toX, toY);
                break;
            case 2:
                slideWest(entity, fromX, fromY, toX, toY);
                break;
            case 3:
                slideEast(entity, fromX, fromY, toX, toY);
                break;
        }

        // The layer receives the position the slide settled on, not the requested one.
        int spriteX = entity.posX;
        int spriteY = entity.posY;

        if (isRanged) {
            GameData.rangedLayer.place(entity, spriteX, spriteY);
        } else if (isSummon) {
            GameData.summonLayer.place(entity, spriteX, spriteY);
        } else {
            GameData.groundLayer.place(entity, spriteX, spriteY);
        }
    }

    /**
     * Moves up (decreasing y) as far as walkable tiles and entities allow, and clamps endY to that
     * limit.
     */
    private void slideNorth(MapActor entity, int startX, int startY, int endX, int endY) {
        int startTileX = startX >> 4;
        int startTileY = startY >> 4;
        int endTileY = endY >> 4;

        // An x exactly on a tile boundary straddles two columns, so both the column to the left
        // and the current column must be open in the destination row; for example, x 32 checks
        // columns 1 and 2. If either is blocked, the actor stays put and may corner-slide.
        if ((startX - (startTileX << 4)) == 0) {
            if (!isWalkable(((startX - 1) >> 4), endTileY) || !isWalkable(startTileX, endTileY)) {
                entity.posX = startX;
                entity.posY = startY;
                slideAroundCorner(entity);
                return;
            }
        }

        // Climbs one row at a time from the start row, at most tileCount rows, while the row above
        // is walkable and the hero is not running into an entity on the current row.
        int tileCount = Math.abs(startTileY - endTileY) + 1;
        int currentTileY = startTileY;

        for (int count = 0; count < tileCount && isWalkable(startTileX, currentTileY - 1)
                && !isEventAt(entity, startTileX << 4, currentTileY << 4); count++) {
            currentTileY--;
        }

        // The highest allowed y is the top of the last reachable row plus half the hitbox height;
        // for example, row 4 with hitbox height 12 gives 64 + 6 = 70.
        int targetY = (currentTileY << 4) + (entity.hitBox.getHeight() >> 1);

        if (endY < targetY) {
            endY = targetY;
        }

        // No progress while in actionState 1 triggers an attempt to slide around the corner.
        if (endY == startY && entity.actionState == 1) {
            entity.posX = endX;
            entity.posY = endY;
            slideAroundCorner(entity);
        } else {
            entity.posX = endX;
            entity.posY = endY;
        }
    }

    /**
     * Moves down (increasing y); the same straddle check as slideNorth applies, but the tile scan
     * starts at the row below the start.
     */
    private void slideSouth(MapActor entity, int startX, int startY, int endX, int endY) {
        int startTileX = startX >> 4;
        int startTileY = startY >> 4;
        int endTileY = endY >> 4;

        if ((startX - (startTileX << 4)) == 0) {
            if (!isWalkable(((startX - 1) >> 4), endTileY) || !isWalkable(startTileX, endTileY)) {
                entity.posX = startX;
                entity.posY = startY;
                slideAroundCorner(entity);
                return;
            }
        }

        int tileCount = Math.abs(startTileY - endTileY) + 1;
        int currentTileY = startTileY + 1;

        // The entity check looks at the row just entered (currentTileY - 1), so the hero stops on
        // reaching an entity's row.
        for (int count = 0; count < tileCount && isWalkable(startTileX, currentTileY)
                && !isEventAt(entity, startTileX << 4, (currentTileY - 1) << 4); count++) {
            currentTileY++;
        }

        // Limit is the last pixel of the last reachable row; for example, start row 5 with row 7
        // blocked stops at 7 * 16 - 1 = 111. No hitbox margin is applied downward.
        int targetY = (currentTileY << 4) - 1;

        if (endY > targetY) {
            endY = targetY;
        }

        if (endY == startY && entity.actionState == 1) {
            entity.posX = endX;
            entity.posY = endY;
            slideAroundCorner(entity);
        } else {
            entity.posX = endX;
            entity.posY = endY;
        }
    }

    /**
     * Moves left (decreasing x); a y on a tile boundary requires both the row above and the
     * current row to be open in the destination column.
     */
    private void slideWest(MapActor entity, int startX, int startY, int endX, int endY) {
        int startTileX = startX >> 4;
        int startTileY = startY >> 4;
        int endTileX = endX >> 4;

        if ((startY - (startTileY << 4)) == 0) {
            if (!isWalkable(endTileX, ((startY - 1) >> 4)) || !isWalkable(endTileX, startTileY)) {
                entity.posX = startX;
                entity.posY = startY;
                slideAroundCorner(entity);
                return;
            }
        }

        int tileCount = Math.abs(startTileX - endTileX) + 1;
        int currentTileX = startTileX;

        for (int count = 0; count < tileCount && isWalkable(currentTileX - 1, startTileY)
                && !isEventAt(entity, currentTileX << 4, startTileY << 4); count++) {
            currentTileX--;
        }

        // Example: scanning stops at column 3 and the hitbox is 10 wide, so x cannot go below 48 +
        // 5 = 53.
        int targetX = (currentTileX << 4) + (entity.hitBox.getWidth() >> 1);

        if (endX < targetX) {
            endX = targetX;
        }

        if (endX == startX && entity.actionState == 1) {
            entity.posX = endX;
            entity.posY = endY;
            slideAroundCorner(entity);
        } else {
            entity.posX = endX;
            entity.posY = endY;
        }
    }

    /**
     * Moves right (increasing x), with the same straddle check and a scan that starts at the
     * column to the right.
     */
    private void slideEast(MapActor entity, int startX, int startY, int endX, int endY) {
        int startTileX = startX >> 4;
        int startTileY = startY >> 4;
        int endTileX = endX >> 4;

        if ((startY - (startTileY << 4)) == 0) {
            if (!isWalkable(endTileX, ((startY - 1) >> 4)) || !isWalkable(endTileX, startTileY)) {
                entity.posX = startX;
                entity.posY = startY;
                slideAroundCorner(entity);
                return;
            }
        }

        int tileCount = Math.abs(startTileX - endTileX) + 1;
        int currentTileX = startTileX + 1;

        for (int count = 0; count < tileCount && isWalkable(currentTileX, startTileY)
                && !isEventAt(entity, (currentTileX - 1) << 4, startTileY << 4); count++) {
            currentTileX++;
        }

        // Example: scanning stops at column 7 and the hitbox is 10 wide, so x cannot exceed 112 -
        // 5 = 107.
        int targetX = (currentTileX << 4) - (entity.hitBox.getWidth() >> 1);

        if (endX > targetX) {
            endX = targetX;
        }

        if (endX == startX && entity.actionState == 1) {
            entity.posX = endX;
            entity.posY = endY;
            slideAroundCorner(entity);
        } else {
            entity.posX = endX;
            entity.posY = endY;
        }
    }

    /**
     * Corner sliding for an actor in actionState 1 that was stopped along its facing axis. If a
     * sideways move of speed pixels is clear and the diagonal tile ahead is walkable, the actor is
     * shifted sideways instead.
     */
    private void slideAroundCorner(MapActor entity) {
        // Holds the chosen target packed as x << 16 | y; 0 means no sideways move was found.
        int result = 0;

        if (entity.actionState != 1) {
            return;
        }

        // entity.x and entity.y are compared with the resolved posX and posY; any progress along
        // the facing axis means the actor was not stuck, so nothing is done.
        if (entity.x != entity.posX) {
            if (entity.moveDirection == 2 || entity.moveDirection == 3) {
                return;
            }
        }

        if (entity.y != entity.posY) {
            if (entity.moveDirection == 0 || entity.moveDirection == 1) {
                return;
            }
        }

        int checkRange = entity.speed;
        int x = entity.x;
        int y = entity.y;
        int tileX = x >> 4;
        int tileY = y >> 4;

        // The actor must be at least one tile in from every map edge, because the diagonal checks
        // below look one tile out on each side.
        if (tileX <= 0 || tileY <= 0 || tileX >= tileWidth - 1 || tileY >= tileHeight - 1) {
            return;
        }

        // Probe points lie speed pixels away on each axis, clamped to the map's pixel bounds.
        int minY = y - checkRange;
        if (minY < 0) {
            minY = 0;
        }

        int maxY = y + checkRange;
        if (maxY > pixelHeight) {
            maxY = pixelHeight;
        }

        int minX = x - checkRange;
        if (minX < 0) {
            minX = 0;
        }

        int maxX = x + checkRange;
        if (maxX > pixelWidth) {
            maxX = pixelWidth;
        }

        // A side counts as passable when every tile in the actor's row or column from its tile to
        // the probe tile is walkable and resolveCollision also returns true.
        boolean northPassable = isAreaClear(entity.x, entity.y, x, minY, 0) && EntityManager.getInstance().resolveCollision(entity);
        boolean southPassable = isAreaClear(entity.x, entity.y, x, maxY, 1) && EntityManager.getInstance().resolveCollision(entity);
        boolean westPassable = isAreaClear(entity.x, entity.y, minX, y, 2) && EntityManager.getInstance().resolveCollision(entity);
        boolean eastPassable = isAreaClear(entity.x, entity.y, maxX, y, 3) && EntityManager.getInstance().resolveCollision(entity);

        int targetX = 0;
        int targetY = 0;

        // The east shift is checked after the west shift and the north shift after the south one,
        // so when both sides are free the later one wins. For example, a north-facing actor at x
        // 40 with speed 3 and both sides open goes to x 43.
        switch (entity.moveDirection) {
            case 0: {
                boolean westWalkable = isWalkable(tileX - 1, tileY - 1);
                boolean eastWalkable = isWalkable(tileX + 1, tileY - 1);

                if (westPassable && westWalkable) {
                    targetX = entity.x - entity.speed;
                    targetY = entity.y;
                }
                if (eastPassable && eastWalkable) {
                    targetX = entity.x + entity.speed;
                    targetY = entity.y;
                }
                break;
            }
            case 1: {
                boolean westWalkable = isWalkable(tileX - 1, tileY + 1);
                boolean eastWalkable = isWalkable(tileX + 1, tileY + 1);

                if (westPassable && westWalkable) {
                    targetX = entity.x - entity.speed;
                    targetY = entity.y;
                }
                if (eastPassable && eastWalkable) {
                    targetX = entity.x + entity.speed;
                    targetY = entity.y;
                }
                break;
            }
            case 2: {
                boolean southWalkable = isWalkable(tileX - 1, tileY + 1);
                boolean northWalkable = isWalkable(tileX - 1, tileY - 1);

                if (southPassable && southWalkable) {
                    targetY = entity.y + entity.speed;
                    targetX = entity.x;
                }
                if (northPassable && northWalkable) {
                    targetY = entity.y - entity.speed;
                    targetX = entity.x;
                }
                break;
            }
            case 3: {
                boolean southWalkable = isWalkable(tileX + 1, tileY + 1);
                boolean northWalkable = isWalkable(tileX + 1, tileY - 1);

                if (southPassable && southWalkable) {
                    targetY = entity.y + entity.speed;
                    targetX = entity.x;
                }
                if (northPassable && northWalkable) {
                    targetY = entity.y - entity.speed;
                    targetX = entity.x;
                }
                break;
            }
        }

        // Also applied when no side was chosen, in which case the target is (0, 0).
        if (!EntityManager.getInstance().isAreaFree(targetX, targetY)) {
            return;
        }

        // Packing both coordinates into one int lets a single zero test mean that no side was
        // chosen; unpacking assumes both values fit in 16 bits.
        result = targetY | (targetX << 16);
        if (result == 0) {
            return;
        }

        entity.posX = result >> 16;
        entity.posY = result & 0xffff;
    }

    /**
     * Only the hero is stopped by entities, and only while no script is running or the running one
     * has finished.
     */
    private boolean isEventAt(MapActor entity, int x, int y) {
        return entity == GameData.hero && getEntity(x, y) != null && (GameData.runningScript == null || GameData.runningScript.isDone());
    }

    /**
     * Converts pixels to a tile and builds the same key as putEntity.
     */
    public final Script getEntity(int x, int y) {
        int tileX = x >> 4;
        int tileY = y >> 4;
        short key = (short) (tileX << 8 | tileY);
        return (Script) this.entities.get(key);
    }

    /**
     * Checks only the single column or row through the start tile, between the start and end tiles
     * inclusive, along the given direction; any other direction value passes without checks.
     */
    private boolean isAreaClear(int startX, int startY, int endX, int endY, int direction) {
        int startTileX = startX >> 4;
        int startTileY = startY >> 4;
        int endTileX = endX >> 4;
        int endTileY = endY >> 4;

        switch (direction) {
            case 0: {
                for (int y = endTileY; y <= startTileY; y++) {
                    if (!isWalkable(startTileX, y)) {
                        return false;
                    }
                }
                break;
            }
            case 1: {
                for (int y = startTileY; y <= endTileY; y++) {
                    if (!isWalkable(startTileX, y)) {
                        return false;
                    }
                }
                break;
            }
            case 2: {
                for (int x = endTileX; x <= startTileX; x++) {
                    if (!isWalkable(x, startTileY)) {
                        return false;
                    }
                }
                break;
            }
            case 3: {
                for (int x = startTileX; x <= endTileX; x++) {
                    if (!isWalkable(x, startTileY)) {
                        return false;
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Off-map tiles count as blocked, so movement and search never step outside the grid.
     */
    public final boolean isWalkable(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= tileWidth || tileY >= tileHeight) {
            return false;
        }
        int index = columnOffsets[tileX] + tileY;
        byte value = passability[index];
        if (value == 1) {
            return false;
        }
        return true;
    }

    /**
     * Loads the map named by mapPath. The stream holds, in order: tile sheet ids, the grid size,
     * two layer records per cell, sparse passability entries, ground-layer sprites, an optional
     * background block, objects, and ranged-layer sprites. Any failure while reading is printed
     * and leaves the map partly loaded, and the stream is closed only on success.
     */
    public final void loadMap(String mapPath) {
        centerOffsetX = 0;
        centerOffsetY = 0;

        if (marker == null) {
            marker = new Sprite((short) 88);
        }

        mapName = mapPath;
        // Example: a path ending in "map12" gives 12. The parse runs before the try block, so a
        // suffix that is not a number throws NumberFormatException to the caller.
        mapId = (short) Integer.parseInt(mapPath.substring(mapPath.indexOf("map") + 3));
        currentMapNumber = mapId;

        try {
            // The buffer is static and sized once: 320 / 16 = 20 columns plus one spare, and 240 /
            // 16 = 15 rows plus one spare. The spare tile on each axis lets the sub-tile offset
            // move without showing unpainted pixels.
            if (bufferImage == null) {
                viewTilesX = 320 / 16;
                if ((viewTilesX << 4) < 320) {
                    viewTilesX += 1;
                }
                viewTilesY = 240 / 16;
                if ((viewTilesY << 4) < 240) {
                    viewTilesY += 1;
                }
                viewTilesY += 1;
                viewTilesX += 1;

                bufferWidth = viewTilesX << 4;
                bufferHeight = viewTilesY << 4;
                bufferImage = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            }

            // Clearing the buffer and the ring origin, together with bufferFilled false, makes the
            // next paint do a full fill for the new map.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            this.bufferFilled = false;
            this.scrollY = 0;
            this.scrollX = 0;

            DataInputStream dataInput = mapArchive.openStream(mapPath);

            ImageCache cache = ImageCache.getInstance();
            // Read as a signed byte, so the count must be between 0 and 127. Each sheet is loaded
            // into the image cache right away.
            byte tileCount = dataInput.readByte();
            this.tileIds = new short[tileCount];

            for (int i = 0; i < tileCount; i++) {
                this.tileIds[i] = dataInput.readShort();
                cache.getImage(this.tileIds[i]);
            }

            this.tileWidth = (short) dataInput.readShort();
            this.tileHeight = (short) dataInput.readShort();

            this.pixelWidth = (tileWidth << 4);
            this.pixelHeight = (tileHeight << 4);
            this.foregroundTiles = new int[tileWidth * tileHeight];
            this.backgroundTiles = new int[tileWidth * tileHeight];
            this.passability = new byte[tileWidth * tileHeight];

            this.columnOffsets = new short[tileWidth];

            for (int x = 0; x < tileWidth; x++) {
                columnOffsets[x] = (short) (tileHeight * x);
            }

            int totalTiles;
            // The file lists cells row by row (y outer), while storage is column-major through
            // columnOffsets.
            for (int y = 0; y < tileHeight; y++) {
                for (int x = 0; x < tileWidth; x++) {
                    byte tempType = dataInput.readByte();
                    // Each layer record starts with a sheet index byte; a negative value means an
                    // empty cell with nothing more to read, otherwise three bytes follow: column,
                    // row and transform.
                    foregroundTiles[columnOffsets[x] + y] = -1;
                    if (tempType >= 0) {
                        int value = tempType << 24 | dataInput.readByte()<< 16 | dataInput.readByte() << 8;
                        int replaceCol = dataInput.readByte() & 0xFF;
                        value |= replaceCol;
                        foregroundTiles[columnOffsets[x] + y] = value;
                    }

                    tempType = dataInput.readByte();
                    backgroundTiles[columnOffsets[x] + y] = -1;
                    if (tempType >= 0) {
                        int value = tempType << 24 | dataInput.readByte() << 16 | dataInput.readByte() << 8;
                        int replaceCol = dataInput.readByte() & 0xFF;
                        value |= replaceCol;
                        backgroundTiles[columnOffsets[x] + y] = value;
                    }
                }
            }

            // Only cells listed here get a passability value; all others keep 0 and are walkable.
            totalTiles = (short) dataInput.readShort();
            for (int x, y, index = 0; index < totalTiles; index++) {
                x = dataInput.readByte();
                y = dataInput.readByte();
                int type = dataInput.readByte();
                int col = columnOffsets[x];
                int row = y;
                int offset = col + row;// 计算一个byte型地图应该出现的位置
                passability[offset] = (byte) type;
            }

            // Ground-layer sprites are placed at the bottom centre of their tile; for example,
            // tile (2, 3) gives (40, 64).
            totalTiles = (short) dataInput.readShort();
            Sprite sprite;
            for (int x, y, type, direction, index = 0; index < totalTiles; index++) {
                x = dataInput.readByte();
                y = dataInput.readByte();
                type = dataInput.readShort();
                direction = dataInput.readShort();
                sprite = new Sprite((short) type);
                sprite.direction = (short) direction;
                sprite.reset();
                GameData.groundLayer.place(sprite, (x << 4) + 8, (y + 1) << 4);
            }

            // Reset first because the background block is present only when the id is
            // non-negative.
            this.backgroundMode = 0;
            this.backgroundAlign = 0;
            this.backgroundOffset = 0;

            this.backgroundId = (short) dataInput.readShort();
            if (this.backgroundId >= 0) {
                cache.getImage(this.backgroundId);
                this.backgroundMode = dataInput.readByte();
                this.backgroundAlign = dataInput.readByte();

                // Two bytes of the background record are read and discarded to keep the stream
                // aligned.
                dataInput.readByte();
                dataInput.readByte();

                this.backgroundOffset = dataInput.readShort();
            }

            totalTiles = (short) dataInput.readShort();
            this.objectRgb = new int[totalTiles];
            this.objectIds = new int[totalTiles];
            for (int x, y, type, index = 0; index < totalTiles; index++) {
                x = dataInput.readByte();
                y = dataInput.readByte();
                type = dataInput.readShort();
                cache.getImage(type);
                int r = dataInput.readByte();
                int g = dataInput.readByte();
                int b = dataInput.readByte();

                this.objectRgb[index] = r << 16 | g << 8 | b & 0xFF;
                this.objectIds[index] = x << 24 | y << 16 | type & 0xFFFF;
            }

            // Ranged-layer sprites are placed at their tile's top-left corner, unlike ground
            // sprites.
            totalTiles = (short) dataInput.readShort();
            for (int x, y, type, direction, index = 0; index < totalTiles; index++) {
                x = dataInput.readByte();
                y = dataInput.readByte();
                type = dataInput.readShort();
                direction = dataInput.readShort();
                sprite = new Sprite((short) type);
                sprite.direction = (short) direction;
                sprite.reset();
                GameData.rangedLayer.place(sprite, x << 4, y << 4);
            }

            // Search scratch space: one mark per cell and 80 node slots, which is the most that 20
            // expansions of 4 neighbours each can fill.
            this.pathCost = new byte[tileWidth * tileHeight];
            this.pathLinks = new int[80];
            this.pathNodes = new int[80];

            // Example: a map 256 pixels wide gives -((320 - 256) >> 1) = -32.
            if (this.pixelWidth < 320) {
                this.centerOffsetX = -((320 - this.pixelWidth) >> 1);
            }

            if (this.pixelHeight < 240) {
                this.centerOffsetY = -((240 - this.pixelHeight) >> 1);
            }
            dataInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the next step from tile (currentX, currentY) toward the target: 0 up, 1 down, 2
     * left, 3 right, 10 for none. The target is first clamped into the map. Direct mode picks an
     * axis greedily; otherwise a best-first search of at most 20 expansions runs, and the first
     * step of the best path found is used.
     */
    public final int computeDirection(MapActor actor, int currentX, int currentY, int targetX, int targetY,
            boolean useDirectPath) {
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetX >= tileWidth) {
            targetX = tileWidth - 1;
        }
        if (targetY >= tileHeight) {
            targetY = tileHeight - 1;
        }

        if (currentX == targetX && targetY == currentY) {
            return 10;
        }

        // Keeps the current heading while it still reduces the distance on one axis, which avoids
        // zigzagging. For example, an actor facing 3 at (2, 5) with target (6, 1) keeps 3; the
        // same actor facing 1 gets directionX, which is 3.
        if (useDirectPath || actor.directMove) {
            int directionX = 10;
            if (currentX != targetX) {
                if (currentX < targetX) {
                    directionX = 3;
                } else {
                    directionX = 2;
                }
            }

            int directionY = 10;
            if (currentY != targetY) {
                if (currentY < targetY) {
                    directionY = 1;
                } else {
                    directionY = 0;
                }
            }

            if (actor.moveDirection == directionX || actor.moveDirection == directionY) {
                return actor.moveDirection;
            } else if (directionX == 10) {
                if (directionY == 10) {
                    return 10;
                }
                return directionY;
            } else if (directionY != 10 && directionX == actor.moveDirection) {
                return directionY;
            } else {
                return directionX;
            }
        }

        this.targetX = targetX;
        this.targetY = targetY;
        // The target and start are marked with their own sentinels so that expandPath can
        // recognise the target and never queue the start.
        setPathCost(targetX, targetY, -101);
        setPathCost(currentX, currentY, -100);

        int calcStartX = currentX;
        int calcStartY = currentY;
        this.pathFound = false;

        // Iteration 0 expands the start with no parent. Each later iteration pops the
        // lowest-ranked node, which is the one closest to the target by Manhattan distance,
        // unlinks it from the open list and expands its four neighbours. The node stays in the
        // arrays as a parent.
        for (int iterations = 0; iterations < 20; iterations++) {
            if (this.pathFound) {
                break;
            }

            int prevIndex;
            if (iterations == 0) {
                prevIndex = -1;
            } else {
                int nextNode = getPathNext(pathHead);
                calcStartX = getPathX(pathHead);
                calcStartY = getPathY(pathHead);
                setPathPrev(pathHead, -1);
                setPathNext(pathHead, -1);
                prevIndex = pathHead;

                if (nextNode >= 0) {
                    setPathPrev(nextNode, -1);
                    pathHead = nextNode;
                } else {
                    pathHead = 0;
                }
            }

            expandPath(calcStartX - 1, calcStartY, prevIndex);
            expandPath(calcStartX + 1, calcStartY, prevIndex);
            expandPath(calcStartX, calcStartY - 1, prevIndex);
            expandPath(calcStartX, calcStartY + 1, prevIndex);
        }

        byte nextX = 0;
        byte nextY = 0;
        // The head is the best-ranked remaining node, which is the target itself once it has been
        // reached, and following its parents leads back to the start.
        int currentIndex = pathHead;

        // 沿父节点回溯到起点旁的第一步
        while (currentIndex != -1) {
            nextX = getPathX(currentIndex);
            nextY = getPathY(currentIndex);

            // The cast keeps only the parent byte, so 0xFF reads as -1 and ends the walk at the
            // node whose parent is the start; that node is the first step.
            currentIndex = (byte) pathNodes[currentIndex];
        }

        // Every mark is cleared so the next search starts with all cells at 0. This includes the
        // cell of every slot, so slots never filled this time clear whatever cell their old
        // contents name.
        setPathCost(currentX, currentY, 0);
        setPathCost(targetX, targetY, 0);

        for (int i = 0; i < pathLinks.length; i++) {
            setPathCost(getPathX(i), getPathY(i), 0);
        }

        pathHead = 0;
        pathCount = 0;

        // (0, 0) is read as no path, so a first step onto tile (0, 0) also returns 10.
        if (nextX == 0 && nextY == 0) {
            return 10;
        } else if (currentY > nextY) {
            return 0;
        } else if (currentY < nextY) {
            return 1;
        } else if (currentX > nextX) {
            return 2;
        } else if (currentX < nextX) {
            return 3;
        }
        return 10;
    }

    /**
     * Queues tile (x, y) with the given parent unless it is off the map, blocked, or already
     * marked. Reaching the target cell sets pathFound and still queues it. The new node is ranked
     * by Manhattan distance to the target and linked into the open list in ascending rank order.
     */
    private boolean expandPath(int x, int y, int parentIndex) {
        if (this.pathFound) {
            return true;
        }

        if (x < 0 || x >= tileWidth || y < 0 || y >= tileHeight) {
            return false;
        }

        if (passability[columnOffsets[x] + y] == 1) {
            return false;
        }

        if (getPathCost(x, y) == -101) {
            this.pathFound = true;
        }

        // Any non-zero mark other than the target sentinel means the cell was already queued or is
        // the start.
        if (getPathCost(x, y) != 0) {
            if (getPathCost(x, y) != -101) {
                return false;
            }
        }

        int rank = 0;
        int insertAfter = -1;

        rank = Math.abs(x - this.targetX) + Math.abs(y - this.targetY);
        int newIndex = pathCount;

        // The mark records the slot index; it is stored as a byte.
        setPathCost(x, y, 50 + newIndex);

        pathNodes[newIndex] = ((x & 0xFF) << 16) | ((y & 0xFF) << 8) | (parentIndex & 0xFF);
        pathLinks[newIndex] = 0xFFFF0000 | ((rank & 0xFF) << 8) | 0;

        int head = pathHead;
        // The first node of a search becomes the whole list, with no links to set.
        if (head == 0 && pathCount == pathHead) {
            pathCount++;
            return false;
        }
        int headRank = getPathRank(head);
        // A worse rank than the head walks forward to the first node ranked higher, or to the
        // tail, and the new node goes just before that node or after the tail; an equal or better
        // rank puts the new node in front as the new head.
        if (headRank < rank) {
            boolean searchComplete = false;
            while (headRank <= rank) {
                int next = getPathNext(head);

                if (next < 0) {
                    searchComplete = true;
                    break;
                }
                headRank = getPathRank(next);
                head = next;
            }

            insertAfter = searchComplete ? head
                    : (getPathPrev(head) != -1 &&
                    getPathNext(getPathPrev(head)) != -1
                    ? getPathPrev(head) : 0);

            setPathNext(insertAfter, newIndex);
            setPathPrev(newIndex, insertAfter);

            if (!searchComplete) {
                setPathPrev(head, newIndex);
                setPathNext(newIndex, head);
            }

            if (!searchComplete && head == pathHead) {
                pathHead = newIndex;
            }
        } else {
            setPathNext(newIndex, head);
            setPathPrev(head, newIndex);
            pathHead = newIndex;
        }
        pathCount++;
        return false;
    }

    private byte getPathCost(int x, int y) {
        return pathCost[columnOffsets[x] + y];
    }

    private void setPathCost(int x, int y, int value) {
        int index = columnOffsets[x] + y;
        pathCost[index] = (byte) value;
    }

    /**
     * Read back as a signed byte, so tile coordinates and slot indices fit in 8 bits, and 0xFF
     * stands for -1.
     */
    private byte getPathX(int nodeIndex) {
        int value = pathNodes[nodeIndex];
        return (byte) (value >> 16);
    }

    private byte getPathY(int nodeIndex) {
        int value = pathNodes[nodeIndex];
        return (byte) (value >> 8);
    }

    /**
     * The next link lives in the top byte; the lower 24 bits are kept.
     */
    private void setPathNext(int nodeIndex, int nextIndex) {
        int value = pathLinks[nodeIndex];
        value &= 0xFFFFFF;
        value |= (nextIndex & 0xFF) << 24;
        pathLinks[nodeIndex] = value;
    }

    /**
     * Unsigned shift, then a cast to byte, so an unset link reads as -1.
     */
    private byte getPathNext(int nodeIndex) {
        int value = pathLinks[nodeIndex];
        return (byte) (value >>> 24);
    }

    private byte getPathPrev(int nodeIndex) {
        int value = pathLinks[nodeIndex];
        return (byte) (value >> 16);
    }

    /**
     * The previous link lives in bits 16 to 23; the other bits are kept.
     */
    private void setPathPrev(int nodeIndex, int prevIndex) {
        int value = pathLinks[nodeIndex];
        value &= ~0x00FF0000;
        value |= (prevIndex & 0xFF) << 16;
        pathLinks[nodeIndex] = value;
    }

    private byte getPathRank(int nodeIndex) {
        int value = pathLinks[nodeIndex];
        return (byte) (value >> 8);
    }

    /**
     * Records an event at pixel position (x, y) with an animated marker whose direction is the
     * type. Only 20 slots exist and they are not grown.
     */
    final void addEvent(short x, short y, byte type) {
        long value = 0;
        value |= (long) x << 16;
        value |= (long) y << 0;
        value |= ((long) type & 0xFF) << 32;

        this.eventKeys[this.eventCount] = value;

        Sprite marker = new Sprite((short) 36);
        marker.direction = (short) type;
        marker.x = x;
        marker.y = y;
        marker.resetAnimation();

        this.eventSprites[this.eventCount] = marker;
        this.eventCount++;
    }

    /**
     * Events are hidden while a script is still running or an entity set is parked. Each marker is
     * drawn and then advanced one animation frame.
     */
    public final void drawEvents(Graphics g, int offsetX, int offsetY) {
        if (GameData.runningScript != null && !GameData.runningScript.isDone()) {
            return;
        }

        if (this.savedEntities != null) {
            return;
        }

        for (int i = 0; i < this.eventCount; i++) {
            this.eventSprites[i].render(g, offsetX, offsetY);
            this.eventSprites[i].update();
        }
    }

    /**
     * Reads exactly what writeState writes and in the same order. The map is reloaded from the
     * archive by name, so loadMap's parsed mapId replaces the value read here, while
     * currentMapNumber is read after the load and keeps the saved value.
     */
    final void readState(DataInputStream dataInput) throws IOException {
        this.eventKeys = new long[20];
        this.eventSprites = new Sprite[20];
        this.eventCount = 0;

        GameData.mapTitle = dataInput.readUTF();

        this.mapName = dataInput.readUTF();
        this.mapId = dataInput.readShort();
        loadMap(this.mapName);

        this.currentMapNumber = dataInput.readShort();
        this.entities.clear();
        this.savedEntities = null;

        Hashtable spriteCache = new Hashtable();
        short totalSprites = (short) dataInput.readShort();

        for (int i = 0; i < totalSprites; i++) {
            short sprite = dataInput.readShort();
            String spriteName = dataInput.readUTF();

            // Entities with the same name share one Script within a set. The cache is cleared
            // between sets, so the parked set gets its own instances.
            Script ch = (Script) spriteCache.get(spriteName);
            if (ch == null) {
                ch = new Script(spriteName);
                spriteCache.put(spriteName, ch);
            }

            this.entities.put(sprite, ch);
        }

        spriteCache.clear();
        totalSprites = (short) dataInput.readShort();

        // A count of 0 leaves no parked set, so a parked set that was empty when saved comes back
        // as none.
        if (totalSprites != 0) {
            this.savedEntities = new SortedShortMap();
            for (int i = 0; i < totalSprites; i++) {
                short sprite = dataInput.readShort();
                String name = dataInput.readUTF();

                Script ch = (Script) spriteCache.get(name);
                if (ch == null) {
                    ch = new Script(name);
                    spriteCache.put(name, ch);
                }

                this.savedEntities.put(sprite, ch);
            }
        }

        // Rebuilds the events through addEvent, which also recreates their marker sprites.
        readEvents(dataInput);

        this.triggerMode = (short) dataInput.readShort();
        this.triggerArea.read(dataInput);
    }

    /**
     * Saves only the map name and numbers, each entity's key and script name, the packed event
     * keys and the trigger. Layers, objects and drops come from the map data or are lost, and
     * Scripts are recreated by name in readState.
     */
    final void writeState(DataOutputStream out) throws IOException {
        out.writeUTF(GameData.mapTitle);
        out.writeUTF(this.mapName);
        out.writeShort(this.mapId);
        out.writeShort((short) this.currentMapNumber);

        int totalSprites = this.entities.size();
        out.writeShort((short) totalSprites);

        for (int i = 0; i < totalSprites; i++) {
            out.writeShort((short) this.entities.keyAt(i));
            Script ch = (Script) this.entities.valueAt(i);
            out.writeUTF(ch.name);
        }

        if (this.savedEntities == null) {
            out.writeShort((short) 0);
        } else {
            totalSprites = this.savedEntities.size();
            out.writeShort((short) totalSprites);

            for (int i = 0; i < totalSprites; i++) {
                out.writeShort((short) this.savedEntities.keyAt(i));
                Script ch = (Script) this.savedEntities.valueAt(i);
                out.writeUTF(ch.name);
            }
        }

        out.writeShort((short) this.eventCount);
        for (int i = 0; i < this.eventCount; i++) {
            out.writeLong(this.eventKeys[i]);
        }

        out.writeShort((short) this.triggerMode);
        this.triggerArea.write(out);
    }

    private void readEvents(DataInputStream dataInput) throws IOException {
        this.eventKeys = new long[20];

        short eventCount = (short) dataInput.readShort();
        for (int i = 0; i < eventCount; i++) {
            long packed = dataInput.readLong();

            // Unpacks the layout that addEvent builds; for example, 0x0000000300400080 gives type
            // 3, x 64 and y 128.
            int x = (int) ((packed >> 16) & 0xFFFF);
            int y = (int) (packed & 0xFFFF);
            int type = (int) ((packed >> 32) & 0xFFFF);

            addEvent((short) x, (short) y, (byte) type);
        }
    }

    /**
     * The low 16 bits of itemInfo are the item id and the high 16 bits the kind; for example,
     * 0x00020015 gives item 21 of kind 2. A drop is ignored when all 50 slots are in use.
     */
    public final void addDrop(int itemInfo, int x, int y) {
        if (this.effectCount >= this.effectCapacity) {
            return;
        }

        short itemId = (short) itemInfo;
        int type = (itemInfo >> 16) & 0xFFFF;

        this.effectX[this.effectCount] = (short) x;
        this.effectY[this.effectCount] = (short) y;

        ItemStack item = new ItemStack(GameData.getItem(itemId));
        this.effects[this.effectCount] = item;
        this.effectKinds[this.effectCount] = (byte) type;

        this.effectTimers[this.effectCount] = (byte) 0;
        this.effectCount++;
    }

    /**
     * Moves the last drop into the freed slot, so drop order is not kept and the caller has to
     * look at the same index again.
     */
    private void removeEffect(int index) {
        this.effectX[index] = this.effectX[this.effectCount - 1];
        this.effectY[index] = this.effectY[this.effectCount - 1];
        this.effects[index] = this.effects[this.effectCount - 1];
        this.effectKinds[index] = this.effectKinds[this.effectCount - 1];
        this.effectTimers[index] = this.effectTimers[this.effectCount - 1];
        this.effectCount--;
    }

    /**
     * Per frame, each drop either expires, is picked up by the hero, or is drawn with the marker
     * below it and has its timer advanced.
     */
    public final void drawDrops(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < this.effectCount; i++) {
            // The timer is compared as unsigned, so a drop lasts about 200 frames.
            if ((this.effectTimers[i] & 0xFF) > 200) {
                removeEffect(i);
                // The slot now holds the drop moved in from the end, so the index is checked
                // again.
                i--;
                continue;
            }
            int dx = Math.abs(GameData.hero.x - this.effectX[i]);
            int dy = Math.abs(GameData.hero.y - this.effectY[i]);

            // Pickup range is under 16 pixels horizontally and under 32 vertically from the hero;
            // the item goes to the hero and a message with the item's name is shown.
            if (dx < 16 && dy < 32) {
                StringBuffer message = new StringBuffer();
                message.append("获得").append(effects[i].unit.name);

                GameData.hero.receiveItem(effects[i]);
                GameData.battleManager.showMessage(message.toString().toCharArray());

                removeEffect(i);
                i--;
                continue;
            }

            this.effects[i].unit.render(g, this.effectX[i] - offsetX, this.effectY[i] - offsetY);

            this.marker.x = this.effectX[i] + 8;
            this.marker.y = this.effectY[i] + 16;
            this.marker.render(g, offsetX, offsetY);

            this.effectTimers[i] += 1;
        }

        // Advanced once per call rather than once per drop, so all drop markers animate together.
        this.marker.update();
    }

    final void setTriggerArea(Rect area, int mode) {
        this.triggerArea = area;
        this.triggerMode = mode;
    }

    /**
     * True only with mode 2, the point inside the area, and the hero transformed.
     */
    public final boolean isTriggeredOnEnter(int x, int y) {
        if (this.triggerMode == 0) {
            return false;
        }

        if (!this.triggerArea.contains(x, y)) {
            return false;
        }

        if (this.triggerMode == 2 && GameData.hero.transformed) {
            return true;
        }

        return false;
    }

    /**
     * True only with mode 1, the point inside the area, and the hero not transformed.
     */
    public final boolean isTriggeredOnExit(int x, int y) {
        if (this.triggerMode == 0) {
            return false;
        }

        if (!this.triggerArea.contains(x, y)) {
            return false;
        }

        if (this.triggerMode == 1 && !GameData.hero.transformed) {
            return true;
        }

        return false;
    }

    /**
     * Removes matching scripts from the active set and from the parked set, if one exists.
     */
    final void clearEntitiesNamed(String name) {
        removeByName(this.entities, name);
        if (this.savedEntities != null) {
            removeByName(this.savedEntities, name);
        }
    }

    /**
     * Keys are collected first and removed afterwards, because removing during the index loop
     * would shift later entries and skip some.
     */
    private static void removeByName(SortedShortMap entities, String name) {
        short[] keysToRemove = new short[entities.size()];
        int removeCount = 0;

        for (int i = 0, totalSprites = entities.size(); i < totalSprites; i++) {
            Script entity = (Script) entities.valueAt(i);
            if (entity.name.equals(name)) {
                keysToRemove[removeCount] = (short) entities.keyAt(i);
                removeCount += 1;
            }
        }

        for (int i = 0; i < removeCount; i++) {
            entities.remove(keysToRemove[i]);
        }
    }
}
