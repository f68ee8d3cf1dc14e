package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Lazily created singleton holding animations by file index. There are fixed slots for 200 file
 * indices, and all frame lists together share 300 image ids.
 */
public final class AnimationCache {
    /** Maps file index → animation filename */
    private String[] fileNames = new String[200];
    /** Loaded animation cache, indexed by file index */
    SpriteFrames[] animations = new SpriteFrames[200];
    /** Reference counts (one byte each) */
    private byte[] refCounts = new byte[200];
    /** Flat array of image indices */
    short[] imageIds = new short[300];
    /** Offset into imageIds per file index */
    short[] imageStart = new short[200];
    /** Number of frames per file index */
    byte[] imageCount = new byte[200];
    /** Singleton */
    private static AnimationCache instance;
    private PackArchive pack = new PackArchive("/ani.idx", "/ani.pkg");

    /**
     * The index from /anis.dat is read once here. clearCache does not reload it.
     */
    private AnimationCache() {
        loadIndex();
    }

    public static AnimationCache getInstance() {
        if (instance == null) {
            instance = new AnimationCache();
        }
        return instance;
    }

    /**
     * Drops the loaded animations and the reference counts but keeps the index tables read by the
     * constructor.
     */
    public final void clearCache() {
        animations = new SpriteFrames[200];
        refCounts = new byte[200];
    }

    /**
     * Resolves the images used by the sprite's animation and references them in the image cache.
     */
    public final void prepareAnimation(Sprite sprite) {
        // An active sprite already holds its image references, so they are not added twice.
        if (sprite.active) return;
        ImageCache imageCache = ImageCache.getInstance();
        SpriteFrames spriteFrames = sprite.animation;
        // Single frame optimization
        if (imageCount[spriteFrames.groupCount] == 1) {
            sprite.singleImage = true;
            // A single-image sprite gets no partIds or partOffsets; only singlePartId is set.
            sprite.singlePartId = imageIds[imageStart[spriteFrames.groupCount]];
            imageCache.getImage(sprite.singlePartId);
            imageCache.addRef(sprite.singlePartId);
            sprite.active = true;
            return;
        }
        // Multi-frame: match source y coordinates to the stacked parts
        int i;
        byte frameCount = imageCount[spriteFrames.groupCount];
        // i is reused: first as the part count, then as the loop index, then as the number of rect
        // pairs.
        short[] imgIndices = new short[i = frameCount];
        // Cumulative heights of the parts
        int[] accumulatedHeights = new int[i];
        // Compute prefix sums of heights
        int hSum = 0;
        for (i = 0; i < frameCount; i++) {
            short imgIndex = imageIds[imageStart[spriteFrames.groupCount] + i];
            imgIndices[i] = imgIndex;
            imageCache.addRef(imgIndex);
            // Each part is referenced before its height is added, so every part in partIds holds
            // one reference.
            hSum += imageCache.getImage(imgIndex).getHeight();
            accumulatedHeights[i] = hSum;
        }
        // There is one packed entry per pair in cellSizes. srcRects is read with the same pair
        // index, so it needs at least as many pairs.
        int[] ii = new int[i = spriteFrames.cellSizes.length >> 1];
        for (int i1 = 0; i1 < i; i1++) {
            // Reads the second value of each pair in srcRects as the source y.
            short dstY = spriteFrames.srcRects[((i1 << 1) + 1)];
            // idx stays 0 when dstY falls outside every part, such as a negative y or one at or
            // past the total height.
            int lo = 0, hi = frameCount - 1, idx = 0;
            // Search for the part containing dstY, checking both ends and the middle each step
            while (lo <= hi) {
                if (inRange(accumulatedHeights, lo, dstY)) {
                    idx = lo;
                    break;
                }
                if (inRange(accumulatedHeights, hi, dstY)) {
                    idx = hi;
                    break;
                }
                int mid = (lo + hi) / 2;
                if (inRange(accumulatedHeights, mid, dstY)) {
                    idx = mid;
                    break;
                }
                // Both ends were already tested this round, so each bound also moves inward by one
                // besides the halving.
                if (accumulatedHeights[mid] > dstY) {
                    hi = mid - 1;
                    lo++;
                } else {
                    lo = mid + 1;
                    hi--;
                }
            }
            // Low 16 bits: part index; high bits: y offset of that part
            ii[i1] = idx;
            // Low 16 bits hold the part index and high bits the part's top y. For part heights 40
            // and 30 the sums are [40, 70], so dstY 50 gives idx 1 and the value 1 | (40 << 16).
            if (idx > 0) ii[i1] |= accumulatedHeights[idx - 1] << 16;
        }
        sprite.active = true;
        sprite.partIds = imgIndices;
        sprite.partOffsets = ii;
    }

    /**
     * True when value lies in part index's band of the prefix sums. Part 0 starts at y 0.
     */
    private static boolean inRange(int[] ranges, int index, int value) {
        int lower = index > 0 ? ranges[index - 1] : 0;
        // Part index covers the half-open range [previous sum, own sum), so a y equal to a sum
        // belongs to the next part.
        int upper = ranges[index];
        return value >= lower && value < upper;
    }

    private void loadIndex() {
        try {
            DataInputStream dis = GameUtils.openDataStream("/anis.dat");

            // Every file index read must be below 200. Entries can come in any order because each
            // one carries its own index.
            short count = dis.readShort();
            int flatCursor = 0;

            for (int i = 0; i < count; i++) {
                short fileIndex = dis.readShort();
                String name = dis.readUTF();
                fileNames[fileIndex] = name;

                byte frameCount = dis.readByte();
                imageCount[fileIndex] = frameCount;
                // Frame lists are packed one after another in file order, and all of them together
                // must fit in 300 entries.
                imageStart[fileIndex] = (short) flatCursor;

                for (int j = 0; j < frameCount; j++) {
                    short imgIndex = dis.readShort();
                    imageIds[flatCursor++] = imgIndex;
                }
            }

            dis.close();
        } catch (Exception e) {
            // On a read error, entries read before it stay in place and the rest stay empty.
            e.printStackTrace();
        }
    }

    private SpriteFrames loadAnimation(int fileIndex) {
        try {
            String filename = fileNames[fileIndex];
            DataInputStream dis = pack.openStream(filename);
            // The pack entry is tried first, then a loose resource of the same name.
            if (dis == null) {
                dis = GameUtils.openDataStream("/" + filename);
            }
            SpriteFrames animation = new SpriteFrames(dis);
            // groupCount carries the file index, which prepareAnimation uses to look up
            // imageCount and imageStart.
            animation.groupCount = (short) fileIndex;
            return animation;
        } catch (Exception e) {
            // Any exception while opening or reading gives null instead of propagating.
            return null;
        }
    }

    public final SpriteFrames getAnimation(int fileIndex) {
        SpriteFrames animation = animations[fileIndex];
        if (animation != null) {
            return animation;
        }
        // A failed load returns null, which is stored, so the next call tries loading again.
        animation = loadAnimation(fileIndex);
        animations[fileIndex] = animation;
        return animation;
    }

    /**
     * Track an animation reference. The [i] index is normally the global file index.
     */
    public final void acquire(int i) {
        // Counts are read as unsigned, 0 to 255.
        int count = refCounts[i] & 0xFF;
        // The count is stored in a byte, so one more acquire at 255 wraps it to 0.
        refCounts[i] = (byte) (count + 1);
    }

    /**
     * Release an animation reference.
     * When count reaches 0, the animation is unloaded from the animations array.
     */
    public final void release(int i) {
        int count = refCounts[i] & 0xFF;
        // Extra releases stay at 0 and still clear the cached animation.
        if (--count < 0) count = 0;
        refCounts[i] = (byte) count;
        if (count == 0) {
            // Only the cached animation is dropped; its index entries stay for the next load.
            animations[i] = null;
        }
    }
}
