/*
 * Collects one frame's draw requests in a fixed pool of 200 slots spread over parallel arrays,
 * then paints a slot at a time through drawEntry on a MIDP Graphics. Each add method culls against
 * a 240 by 320 view offset by StageMap.cameraX and cameraY, fills the slot at writeIndex, and
 * calls pushEntry, which appends that slot number to sequenceRing. Images come from three stores:
 * resources loaded lazily into imageCache by position in imageNames, map image sets addressed as
 * set * 200 + position, and pre-tiled images reached as 1000 + index. drawImageRegion picks the
 * store from the id range. Helpers also recolor a PNG palette before decoding, test
 * bottom-anchored rectangles for overlap, and draw two-tone text.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer { // 精灵渲染系统,负责处理游戏画面的绘制
	static final short widthLimit = 500;
	static final byte spriteRowOffset = 21;
	static final byte tileSize = 10;
	public static final int drawLimit = 0xc8;
	/**
	 * Each name is loaded from /images/<name>.png, and its position is the id used by getImage,
	 * imageCache and the IMG_ constants, so inserting or reordering a name shifts every id after
	 * it.
	 */
	public static final String[] imageNames = {
		"baozi",
		"bg1",
		"bg2",
		"bg20",
		"bg3",
		"bg30",
		"bg31",
		"bird",
		"blood",
		"chosemenu",
		"dead_effect",
		"eff",
		"enemy0fire",
		"enemy1fire",
		"enemy_0",
		"enemy_1",
		"enemy_3",
		"enemy_4",
		"fire",
		"food",
		"gourd",
		"grass",
		"grass1",
		"grass2",
		"grass3",
		"hit_effect",
		"hole",
		"icon25",
		"interface",
		"ironBall",
		"jitui",
		"jumpAttackEff",
		"loading",
		"logo1",
		"logo2",
		"menu",
		"menu_bg",
		"number",
		"open",
		"road1",
		"road2",
		"road3",
		"role",
		"select",
		"skill",
		"skillEff",
		"stick",
		"stone1",
		"stone2",
		"tree",
		"tree2",
		"updownball",
		"cp",
		"midmenu",
		"sha",
		"moive",
		"aaa",
	};

	// imageNames 中各图像的索引
	public static final byte IMG_BAOZI = 0;
	public static final byte IMG_BG1 = 1;
	public static final byte IMG_BG2 = 2;
	public static final byte IMG_BG20 = 3;
	public static final byte IMG_BG3 = 4;
	public static final byte IMG_BG30 = 5;
	public static final byte IMG_BG31 = 6;
	public static final byte IMG_BIRD = 7;
	public static final byte IMG_BLOOD = 8;
	public static final byte IMG_CHOSEMENU = 9;
	public static final byte IMG_DEAD_EFFECT = 10;
	public static final byte IMG_EFF = 11;
	public static final byte IMG_ENEMY0FIRE = 12;
	public static final byte IMG_ENEMY1FIRE = 13;
	public static final byte IMG_ENEMY_0 = 14;
	public static final byte IMG_ENEMY_1 = 15;
	public static final byte IMG_ENEMY_3 = 16;
	public static final byte IMG_ENEMY_4 = 17;
	public static final byte IMG_FIRE = 18;
	public static final byte IMG_FOOD = 19;
	public static final byte IMG_GOURD = 20;
	public static final byte IMG_GRASS = 21;
	public static final byte IMG_GRASS1 = 22;
	public static final byte IMG_GRASS2 = 23;
	public static final byte IMG_GRASS3 = 24;
	public static final byte IMG_HIT_EFFECT = 25;
	public static final byte IMG_HOLE = 26;
	public static final byte IMG_ICON25 = 27;
	public static final byte IMG_INTERFACE = 28;
	public static final byte IMG_IRONBALL = 29;
	public static final byte IMG_JITUI = 30;
	public static final byte IMG_JUMPATTACKEFF = 31;
	public static final byte IMG_LOADING = 32;
	public static final byte IMG_LOGO1 = 33;
	public static final byte IMG_LOGO2 = 34;
	public static final byte IMG_MENU = 35;
	public static final byte IMG_MENU_BG = 36;
	public static final byte IMG_NUMBER = 37;
	public static final byte IMG_OPEN = 38;
	public static final byte IMG_ROAD1 = 39;
	public static final byte IMG_ROAD2 = 40;
	public static final byte IMG_ROAD3 = 41;
	public static final byte IMG_ROLE = 42;
	public static final byte IMG_SELECT = 43;
	public static final byte IMG_SKILL = 44;
	public static final byte IMG_SKILLEFF = 45;
	public static final byte IMG_STICK = 46;
	public static final byte IMG_STONE1 = 47;
	public static final byte IMG_STONE2 = 48;
	public static final byte IMG_TREE = 49;
	public static final byte IMG_TREE2 = 50;
	public static final byte IMG_UPDOWNBALL = 51;
	public static final byte IMG_CP = 52;
	public static final byte IMG_MIDMENU = 53;
	public static final byte IMG_SHA = 54;
	public static final byte IMG_MOIVE = 55;
	public static final byte IMG_AAA = 56;

	public static final int spriteSlots = 20;
	/**
	 * 0x24 is Graphics.BOTTOM | Graphics.LEFT (32 + 4), the anchor every sprite-list helper
	 * passes, so their y is the foot of each part.
	 */
	public static final int anchorFlag = 0x24;
	/**
	 * A slot can be replaced by getTransformedImage with a transformed copy, and clearImageCache
	 * empties it so the next getImage reloads from resources.
	 */
	private static Image[] imageCache = new Image[SpriteRenderer.imageNames.length]; // 图像缓存
	/**
	 * Stored at key - 100 by buildTiledImage and read at id % 1000 by drawImageRegion, so the tile
	 * built from key 105 is drawn with id 1005.
	 */
	private static Image[] tileImages = new Image[SpriteRenderer.imageNames.length]; // 平铺图像
	/**
	 * Set n holds the images reached by ids n * 200 to n * 200 + 199; for example, id 403 is set
	 * 2, image 3.
	 */
	private static Image[][] mapImageSets = new Image[10][]; // 最多10组地图图像
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;

	public static final byte DIR_0 = 0;
	public static final byte DIR_1 = 1;
	public static final byte DIR_2 = 2;
	public static final byte DIR_3 = 3;
	public static final byte DIR_4 = 4;
	public static final byte DIR_5 = 5;
	public static final int ringSize = 200; // 渲染队列大小为200
	/**
	 * Slot the next add method fills; pushEntry advances it and wraps it from 199 back to 0, so
	 * the 201st entry overwrites slot 0.
	 */
	static int writeIndex = 0;
	/**
	 * Slot numbers in the order they were pushed, with ringHead as the count; ringHead is only
	 * ever incremented, so at most ringSize pushes fit before it is set back to zero.
	 */
	public static int[] sequenceRing = new int[ringSize];
	public static short ringHead = 0;
	/**
	 * From here on each array is one column of the entry table: index k of every column together
	 * describes slot k, and which columns matter depends on primitiveTypes[k].
	 */
	static short[] offsetXs = new short[ringSize];
	static short[] offsetYs = new short[ringSize];

	static short[] clipWidths = new short[ringSize];

	static short[] clipHeights = new short[ringSize];

	static short[] posXs = new short[ringSize];

	static short[] posYs = new short[ringSize];

	static short[] widths = new short[ringSize];

	static short[] heights = new short[ringSize];

	static short[] arcStarts = new short[ringSize];

	static short[] arcSweeps = new short[ringSize];

	/**
	 * Holds the extra value passed to each add method (drawShadow passes y + 2, the sprite lists
	 * pass their base y); this class writes it but never reads it.
	 */
	static short[] durations = new short[ringSize];

	static short[] imageIndexes = new short[ringSize];

	static int[] anchors = new int[ringSize];

	/**
	 * Codes 1 to 3 here are this class's own transform codes, translated to MIDP transforms in
	 * drawImageRegion.
	 */
	static byte[] transformFlags = new byte[ringSize];

	static boolean[] filledFlags = new boolean[ringSize];

	static int[] colors = new int[ringSize];

	static String[] texts = new String[ringSize];

	/**
	 * Selects how drawEntry paints the slot: 0 round rectangle, 1 rectangle, 2 arc or ellipse, 3
	 * line, 4 text, 5 image region.
	 */
	static byte[] primitiveTypes = new byte[ringSize];

	// 位序号,配合 getBit 使用
	public static final byte BIT_15 = 15;
	public static final byte BIT_14 = 14;
	public static final byte BIT_13 = 13;
	public static final byte BIT_12 = 12;
	public static final byte BIT_11 = 11;
	public static final byte BIT_10 = 10;
	public static final byte BIT_9 = 9;
	public static final byte BIT_8 = 8;
	public static final byte BIT_7 = 7;
	public static final byte BIT_6 = 6;
	public static final byte BIT_5 = 5;
	public static final byte BIT_4 = 4;
	public static final byte BIT_3 = 3;
	public static final byte BIT_2 = 2;
	public static final byte BIT_1 = 1;
	public static final byte BIT_0 = 0;

	/**
	 * parts holds records of five bytes: an index into sources, the x offset for unflipped
	 * drawing, the y offset, the x offset for flipped drawing, and a transform marker. Flipping
	 * picks the fourth byte for x and inverts the marker to 0 or 1.
	 */
	public static void drawSpriteListBytes(final int baseX, final int baseY,
			final int offsetY, final int imageId, final boolean flipped,
			final byte[] parts, final short[][] sources) { // 绘制字节数组形式的精灵列表
		for (int j = 0; j < parts.length; j += 5) { // 遍历所有部件
			// For example, record {2, 5, -10, -15, 0} with flipped true queues sources[2] at baseX
			// - 15, baseY - 10 + offsetY with transform 1 (mirror); baseY without the offset is
			// passed as the extra value.
			addImageShortEntry(
					imageId, baseX + parts[j + (flipped ? 3 : 1)], baseY
							+ parts[j + 2] + offsetY,
					sources[parts[j]],
					SpriteRenderer.anchorFlag,
					(byte) (flipped ? (parts[j + 4] == 0 ? 1 : 0) : (parts[j + 4] == 0 ? 0 : 1)),
					baseY); // 添加图像短条目
		}
	}

    /**
     * 绘制Shorts形式的精灵列表
     *
     * @param x X坐标
     * @param y Y坐标
     * @param offsetY Y方向偏移量
     * @param imageId 图像ID
     * @param flipped 是否翻转
     * @param objs 精灵部件数据数组
     * @param doubleArrays 部件裁剪区域数组
     */
    public static void drawSpriteListShorts(int x, int y, int offsetY, int imageId, boolean flipped, short[] objs, short[][] doubleArrays)
    {
        // Same five-field record layout and flip rule as drawSpriteListBytes, but with short
        // fields, so offsets and source indexes can go beyond the byte range of -128 to 127.
        for (int k = 0; k < objs.length; k += 5)
        {
            addImageShortEntry(imageId, x + objs[k + (flipped ? 3 : 1)], (y + objs[k + 2]) + offsetY, doubleArrays[objs[k]], SpriteRenderer.anchorFlag, flipped ? (objs[k + 4] == 0 ? (byte)1 : (byte)0) : (objs[k + 4] == 0 ? (byte)0 : (byte)1), y);
        }
    }

    /**
     * 绘制翻转的精灵列表
     *
     * @param x X坐标
     * @param y Y坐标
     * @param offsetY Y方向偏移量
     * @param imageId 图像ID
     * @param flipped 是否翻转
     * @param objs 精灵部件数据数组
     * @param doubleArrays 部件裁剪区域数组
     */
    public static void drawSpriteListFlipped(int x, int y, int offsetY, int imageId, boolean flipped, byte[] objs, short[][] doubleArrays)
    {
        // The flip rule is reversed: flipped false reads the fourth field for x and inverts the
        // marker, so drawSpriteListFlipped with f queues the same entries as drawSpriteListBytes
        // with !f.
        for (int k = 0; k < objs.length; k += 5)
        {
            addImageShortEntry(imageId, x + objs[k + (flipped ? 1 : 3)], (y + objs[k + 2]) + offsetY, doubleArrays[objs[k]], SpriteRenderer.anchorFlag, !flipped ? (objs[k + 4] == 0 ? (byte)1 : (byte)0) : (objs[k + 4] == 0 ? (byte)0 : (byte)1), y);
        }
    }

	/**
	 * Queues a filled black ellipse (type 2, a full 360-degree arc) whose bottom sits at y + 2, so
	 * its top is at y + 2 - height with a top-left anchor; the visibility test uses that top, and
	 * y + 2 is stored as the extra value.
	 */
	public static void drawShadow(final int x, final int y,
			final int width, final int height, final int jumpOffset) { // 绘制实心椭圆
		addShapeEntry((byte) 2, x, (y + 2) - height, width, height, 0, 360, true,
				0x14, 0, y + 2); // 添加形状条目
	}

	/**
	 * Queues the same ellipse as the other overload; 20 equals 0x14, so both produce identical
	 * entries.
	 */
	public static void drawShadow(final int x, final int y,
			final int width, final int height, final int arcX, final int arcY) { // 绘制实心椭圆的另一种形式
		addShapeEntry((byte) 2, x, (y + 2) - height, width, height, 0, 360, true,
				20, 0, y + 2); // 添加形状条目
	}

	/**
	 * Edits a PNG byte buffer in place: it reads the chunk after IHDR as the palette, rewrites its
	 * RGB triples, and recomputes that chunk's CRC-32 so the decoder still accepts the bytes. Only
	 * record 0 changes colors; any other value writes each triple back unchanged, but the CRC is
	 * still recomputed. Any exception is caught and ignored, so the call never throws.
	 */
	public static void recolorPalette(final byte[] data, final int record) {
		try {
			// 0x21 is 33: the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4 type,
			// 13 data, 4 CRC), so this points at the next chunk's big-endian length field.
			int start = 0x21;
			int i = 0;
			// count is the chunk's data length in bytes; a 16-color palette gives 48, which means
			// 16 passes of 3 bytes each.
			int count = ((data[start] & 0xff) << 24
							| (data[start + 1] & 0xff) << 16
							| (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff)
					& 0xffffffff; // 先根据起始地址后面的4（32位）个字节算出调色板的长度
            // Skips the 4-byte length and the 4-byte chunk type, so start is the first palette
            // byte.
            start += 8; // 然后8(64位）
			while (i < count) {
				int r = data[start + i] & 0xFF; // 下面就是3个字节3个字节的换算出RGB颜色
				int g = data[start + i + 1] & 0xFF;
				int b = data[start + i + 2] & 0xFF;
				switch (record) {
					case 0 : // 把调色板中的每种颜色都替换成同一种颜色
							System.out.println("in");
							r = 11;
							g = 189;
							b = 240;
							break;
					}
					data[start + i] = (byte) r;// 写回调色板
					data[start + i + 1] = (byte) g;
					data[start + i + 2] = (byte) b;
					i += 3;
			}
			// Reflected CRC-32 with polynomial 0xEDB88320, initial value all ones and a final
			// inversion, run over the chunk type and data, which begin 4 bytes before start.
			int crc = -1; // 调色板改过,重算调色板块的CRC(块类型加数据)
			for (int n = start - 4; n < start + count; ++n) {
				crc ^= data[n] & 0xFF;
				for (int bit = 0; bit < 8; ++bit) {
					crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
				}
			}
			crc = ~crc;
			// The CRC follows the data and is stored big-endian: n = 0 writes the top byte (shift
			// 24) and n = 3 writes the lowest.
			for (int n = 0; n < 4; ++n) {
				data[start + count + n] = (byte) (crc >>> (24 - 8 * n));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole PNG resource into memory so its palette can be edited before decoding,
	 * passes it through recolorPalette with mode as the record value, then decodes the edited
	 * bytes. Mode 0 gives the recolored variant; other modes keep the original colors.
	 */
	public static Image loadImage(final byte id, final byte mode) throws Exception { // 加载图像
		InputStream fis = ("").getClass().getResourceAsStream( // 读取图像输入流
				"/images/" + SpriteRenderer.imageNames[id] + ".png");
		ByteArrayOutputStream bais =
            new ByteArrayOutputStream();
		int k;
		while ((k = fis.read()) != -1) { // 读取图像数据
			bais.write((byte) k);
		}
		fis.close();
		byte[] buffer = bais.toByteArray(); // 获取图像数据
		System.out.println("1111");
		SpriteRenderer.recolorPalette(buffer, mode); // 重新着色
		System.out.println("2222");
        return Image.createImage(buffer, 0, buffer.length);
	}

	/**
	 * Builds a width by height grid of copies of map image key and stores it at tileImages[key -
	 * 100], so key must be at least 100. For example, a 16x16 image with width 4 and height 2
	 * gives a 64x32 result. The final createImage(Image) turns the mutable canvas into an
	 * immutable copy.
	 */
	public static final void buildTiledImage(final int key, final int width,
			final int height) { // 构建平铺图像
		Image image = loadMapImage(key);
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		SpriteRenderer.tileImages[key - 100] = Image.createImage(width * imageWidth,
            height * imageHeight);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) { // 循环宽高
				// Anchor 20 is TOP | LEFT, so copy (x, y) lands at pixel (x * imageWidth, y *
				// imageHeight).
				SpriteRenderer.tileImages[key - 100].getGraphics().drawImage(image, x
						* imageWidth, y * imageHeight, 20); // 将图像绘制到平铺图像中
			}
		}
		SpriteRenderer.tileImages[key - 100] =
            Image.createImage(SpriteRenderer.tileImages[key - 100]); // 创建平铺图像
	}

	/**
	 * Draws the tiled image for id at each position in offsets, with both coordinates scaled by
	 * index; for example, offsets {3, 1} with index 64 draws at (192, 64). Positions outside the
	 * camera view are skipped using the top-left anchor.
	 */
	public static final void drawTiledImage(final Graphics g, final int id,
			final byte[][] offsets, final int index) { // 绘制平铺图像
		for (int i = 0; i < offsets.length; ++i) { // 循环偏移量
			if (isVisible(offsets[i][0] * index, offsets[i][1] * index,
						SpriteRenderer.tileImages[id - 100].getWidth(),
						SpriteRenderer.tileImages[id - 100].getHeight(), 0x14)) // 判断是否可见
				g.drawImage(SpriteRenderer.tileImages[id - 100], offsets[i][0] * index,
						offsets[i][1] * index, 0x14); // 绘制平铺图像
		}
	}

	/**
	 * Drops every built tile by replacing the array; a tile id then finds null until
	 * buildTiledImage runs again.
	 */
	public static final void clearTiledImages() { // 清空平铺图像
		SpriteRenderer.tileImages = null;
		SpriteRenderer.tileImages = new Image[SpriteRenderer.imageNames.length];
	}

	/**
	 * Loads lazily by imageNames[id] and caches the result. If loading fails, null is cached and
	 * returned, so the next call tries again.
	 */
	public static Image getImage(final int id) { // 获取图像
		Image image = SpriteRenderer.imageCache[id]; // 从图像缓存中获取图像
		if (image == null) { // 如果图像未加载
			SpriteRenderer.imageCache[id] = SpriteRenderer.loadImageByName(
					SpriteRenderer.imageNames[id]); // 加载图像
			image = SpriteRenderer.imageCache[id]; // 获取加载后的图像
		}
		return image;
	}

	// 镜像翻转
	public static Image mirrorImage(Image image) {
		// Transform 2 is Sprite.TRANS_MIRROR in MIDP 2.0, a left-right mirror.
		return Image.createImage(image, 0, 0, image.getWidth(),
                image.getHeight(), 2); // 镜像翻转
	}

	// 上下翻转
	public static Image flipVertically(Image image) {
		// Transform 1 is Sprite.TRANS_MIRROR_ROT180, which works out as an upside-down flip.
		return Image.createImage(image, 0, 0, image.getWidth(),
                image.getHeight(), 1); // 上下翻转
	}

	// 旋转180
	public static Image rotate180(Image image) {
		// Transform 3 is Sprite.TRANS_ROT180.
		return Image.createImage(image, 0, 0, image.getWidth(),
                image.getHeight(), 3); // 旋转180
	}

	/**
	 * Acts only when imageCache[mode] is empty: getImage then loads and caches the plain image,
	 * and scales 1 to 3 overwrite that slot with the mirrored, flipped or rotated copy. Once the
	 * slot is filled, later calls return whatever it holds for any scale, and getImage(mode) also
	 * returns the transformed copy. Scale 0, or any value above 3, leaves the plain image cached.
	 */
	public static Image getTransformedImage(final int mode, final int scale) { // 获取变换后的图像
		if (SpriteRenderer.imageCache[mode] == null) { // 如果缓存中没有图像
			Image image = SpriteRenderer.getImage(mode);
			switch (scale) {
				case 0 :
					return image;
				case 1 :
					SpriteRenderer.imageCache[mode] = SpriteRenderer.mirrorImage(image);
					break;
				case 2 :
					SpriteRenderer.imageCache[mode] = SpriteRenderer.flipVertically(image);
					break;
				case 3 :
					SpriteRenderer.imageCache[mode] = SpriteRenderer.rotate180(image);
					break;
			}
		}
		return SpriteRenderer.imageCache[mode];
	}

	/**
	 * Ids pack a set number and a position as set * 200 + position; for example, 403 gives set 2,
	 * image 3. The set must first be filled by loadMapImages or loadSubImages.
	 */
	public static Image loadMapImage(final int id) { // 加载地图图像
		int slot = id / 200; // 获取地图槽位
		int index = id % 200; // 获取地图索引
		return SpriteRenderer.mapImageSets[slot][index]; // 从地图图像缓存中获取图像
	}

	/**
	 * Replaces set count with images loaded from /images/map/<name>.png, one per name and in the
	 * same order; a name that fails with IOException leaves a null at its position. The return
	 * value is always null, so callers reach the images through loadMapImage.
	 */
	public static Image[] loadMapImages(final String[] names, final int count) { // 加载地图图像
		SpriteRenderer.mapImageSets[count] = null;// 置空指定的地图图像集
		SpriteRenderer.mapImageSets[count] = new Image[names.length]; // 创建地图图像集
		for (int i = 0; i < names.length; ++i) { // 循环图像名
			try {
				SpriteRenderer.mapImageSets[count][i] = Image.createImage(("/images/map/"
								+ names[i] + ".png")); // 创建图像
			} catch (IOException ex) {
			}
		}
		return null;
	}

	public static Image createBlankImage(final int width, final int height) { // 创建空白图像
		return Image.createImage(width, height); // 创建空白图像
	}

	/**
	 * Prints the stack trace and returns null when the resource can't be found or decoded.
	 */
	public static Image loadImageByName(final String name) { // 根据图像名称加载图像
		try {
			return Image.createImage("/images/" + name + ".png"); // 加载图像
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Each row of id is {x, y, width, height}, cut from image mode into position i of set idx, so
	 * map id idx * 200 + i then draws that piece. Afterward the source image's cache slot is
	 * cleared, so a later getImage(mode) reloads it from resources.
	 */
	public static void loadSubImages(final int mode, final short[][] id, final int idx) { // 加载子图像
		SpriteRenderer.mapImageSets[idx] = new Image[id.length]; // 创建图像集
		for (int i = 0; i < id.length; ++i) {
			SpriteRenderer.mapImageSets[idx][i] = Image.createImage(SpriteRenderer.getImage(mode),
                id[i][0], id[i][1], id[i][2], id[i][3], 0); // 从图像中截取子图像
		}
		SpriteRenderer.clearImageCache(mode);
	}

	public static void clearImageCache(final int key) { // 清除图像缓存
		SpriteRenderer.imageCache[key] = null;
	}

	/**
	 * Clears every imageCache slot but only map set 1; the other map sets and tileImages stay
	 * loaded.
	 */
	public static void clearAllImages() { // 清除所有图像缓存
		for (int i = 0; i < SpriteRenderer.imageCache.length; ++i) { // 循环所有图像
			SpriteRenderer.clearImageCache(i);
		}
		SpriteRenderer.mapImageSets[1] = null;
	}

	/**
	 * Unlike the other add methods it skips the visibility test, so text is always queued. type is
	 * stored as given, and drawEntry paints text only for type 4.
	 */
	public static void addTextEntry(final byte type, final String text,
			final int x, final int y, final int anchor, final int color,
			final int value) {
		SpriteRenderer.texts[SpriteRenderer.writeIndex] = text; // 添加文本条目
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = type;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchor;
		SpriteRenderer.colors[SpriteRenderer.writeIndex] = color;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		pushEntry();
	}

	/**
	 * Queues a shape with its fill flag. arcStarts and arcSweeps aren't written, so type 0 or 2
	 * entries keep the arc values already stored in that slot.
	 */
	public static void addFilledEntry(final byte type, final int x,
			final int y, final int width, final int height,
			final boolean filled, final int anchor, final int color,
			final int value) {
		if (!isVisible(x, y, width, height, anchor)) { // 判断是否可见
			return;
		}
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = type; // 添加条目
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.widths[SpriteRenderer.writeIndex] = (short) width;
		SpriteRenderer.heights[SpriteRenderer.writeIndex] = (short) height;
		SpriteRenderer.filledFlags[SpriteRenderer.writeIndex] = filled;
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchor;
		SpriteRenderer.colors[SpriteRenderer.writeIndex] = color;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		pushEntry();
	}

	/**
	 * Writes every column drawEntry reads for types 0 to 2. For type 0, arcStart and arcSweep
	 * become the corner arc width and height of the round rectangle; for type 2 they are the start
	 * and sweep angles in degrees.
	 */
	public static void addShapeEntry(final byte type, final int x,
			final int y, final int width, final int height, final int arcStart,
			final int arcSweep, final boolean filled, final int anchor,
			final int color, final int value) { // 添加形状条目
		if (!isVisible(x, y, width, height, anchor)) { // 判断是否可见
			return;
		}
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = type; // 设置绘制类型
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x; // 设置X坐标
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y; // 设置Y坐标
		SpriteRenderer.widths[SpriteRenderer.writeIndex] = (short) width; // 设置宽度
		SpriteRenderer.heights[SpriteRenderer.writeIndex] = (short) height; // 设置高度
		SpriteRenderer.arcStarts[SpriteRenderer.writeIndex] = (short) arcStart; // 设置起始角度
		SpriteRenderer.arcSweeps[SpriteRenderer.writeIndex] = (short) arcSweep; // 设置扫描角度
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchor;// 设置锚点
		SpriteRenderer.colors[SpriteRenderer.writeIndex] = color;// 设置颜色
		SpriteRenderer.filledFlags[SpriteRenderer.writeIndex] = filled;// 设置填充标记
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		pushEntry();
	}

	/**
	 * filledFlags isn't written here, so whether drawEntry fills or outlines depends on the value
	 * already in the slot.
	 */
	public static void addRectEntry(final byte type, final int x,
			final int y, final int width, final int height, final int anchor,
			final int color, final int value) {
		if (!isVisible(x, y, width, height, anchor)) { // 判断是否可见
			return;
		}
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = type; // 添加条目
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.widths[SpriteRenderer.writeIndex] = (short) width;
		SpriteRenderer.heights[SpriteRenderer.writeIndex] = (short) height;
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchor;
		SpriteRenderer.colors[SpriteRenderer.writeIndex] = color;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		pushEntry();
	}

	/**
	 * Queues the whole image: source offset 0,0, clip size equal to the image size, type 5.
	 * getImage is called for the size, so the image is loaded now if it isn't cached yet.
	 */
	public static void addImageEntry(final int id, final int x,
			final int y, final int anchorFlag,
			final byte flag, final int value) {
		if (!isVisible(x, y, getImage(id).getWidth(),
                getImage(id).getHeight(), anchorFlag)) { // 判断是否可见
			return;
		}
		SpriteRenderer.imageIndexes[SpriteRenderer.writeIndex] = (short) id;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;// 添加条目
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.offsetXs[SpriteRenderer.writeIndex] = 0;
		SpriteRenderer.offsetYs[SpriteRenderer.writeIndex] = 0;
		SpriteRenderer.clipWidths[SpriteRenderer.writeIndex] = (short) getImage(id)
				.getWidth();
		SpriteRenderer.clipHeights[SpriteRenderer.writeIndex] = (short) getImage(id)
				.getHeight();
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchorFlag;
		SpriteRenderer.transformFlags[SpriteRenderer.writeIndex] = flag;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = 0x05;
		pushEntry();
	}

	/**
	 * Queues the clipW by clipH region at (clipX, clipY) of image id; the visibility test uses the
	 * region size, not the full image.
	 */
	public static void addImageRegionEntry(final int id, final int x,
			final int y, final int clipX, final int clipY,
			final int clipW, final int clipH, final int anchorFlag,
			final byte flag, final int value) {
		if (!isVisible(x, y, clipW, clipH, anchorFlag)) { // 判断是否可见
			return;
		}
		SpriteRenderer.imageIndexes[SpriteRenderer.writeIndex] = (short) id;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;// 添加条目
		SpriteRenderer.offsetXs[SpriteRenderer.writeIndex] = (short) clipX;
		SpriteRenderer.offsetYs[SpriteRenderer.writeIndex] = (short) clipY;// 添加条目
		SpriteRenderer.clipWidths[SpriteRenderer.writeIndex] = (short) clipW;
		SpriteRenderer.clipHeights[SpriteRenderer.writeIndex] = (short) clipH;// 添加条目
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchorFlag;
		SpriteRenderer.transformFlags[SpriteRenderer.writeIndex] = flag;// 添加条目
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = 0x05;// 添加条目
		pushEntry();
	}

	/**
	 * 添加字节图像条目
	 * @param id 图像ID
	 * @param x X坐标
	 * @param y Y坐标
	 * @param args 裁剪区域（x, y, 宽, 高）
	 * @param anchorFlag 锚点方向
	 * @param flag 变换方式
	 * @param value 附加数值
	 */
	public static void addImageBytesEntry(final int id, final int x,
										  final int y, final byte[] args, final int anchorFlag,
										  final byte flag, final int value) {
		// args is {srcX, srcY, width, height} as signed bytes, so each value is limited to
		// -128..127 and keeps its sign when widened to short.
		if (!isVisible(x, y, args[2], args[3], anchorFlag)) {
			return;
		}
        // 添加字节图像条目到渲染队列
		SpriteRenderer.imageIndexes[SpriteRenderer.writeIndex] = (short) id;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.offsetXs[SpriteRenderer.writeIndex] = (short) args[0];
		SpriteRenderer.offsetYs[SpriteRenderer.writeIndex] = (short) args[1];
		SpriteRenderer.clipWidths[SpriteRenderer.writeIndex] = (short) args[2];
		SpriteRenderer.clipHeights[SpriteRenderer.writeIndex] = (short) args[3];
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchorFlag;
		SpriteRenderer.transformFlags[SpriteRenderer.writeIndex] = flag;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = 0x05;
		pushEntry();
	}

	/**
	 * 添加图像条目
	 * @param id 图像ID
	 * @param x X坐标
	 * @param y Y坐标
	 * @param args 裁剪区域（x, y, 宽, 高）
	 * @param anchorFlag 锚点方向
	 * @param flag 变换方式
	 * @param value 附加数值
	 */
	public static void addImageShortEntry(final int id, final int x,
										  final int y, final short[] args, final int anchorFlag,
										  final byte flag, final int value) {
		// args is stored directly as shorts, with no range change; all three sprite-list helpers
		// use this path.
		if (!isVisible(x, y, args[2], args[3], anchorFlag)) {
			return;
		}
		//添加图像条目
		SpriteRenderer.imageIndexes[SpriteRenderer.writeIndex] = (short) id;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.offsetXs[SpriteRenderer.writeIndex] = args[0];
		SpriteRenderer.offsetYs[SpriteRenderer.writeIndex] = args[1];
		SpriteRenderer.clipWidths[SpriteRenderer.writeIndex] = args[2];
		SpriteRenderer.clipHeights[SpriteRenderer.writeIndex] = args[3];
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchorFlag;
		SpriteRenderer.transformFlags[SpriteRenderer.writeIndex] = flag;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;

		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = 0x05;
		pushEntry();
	}

	/**
	 * 添加图像条目
	 * @param id 图像ID
	 * @param x X坐标
	 * @param y Y坐标
	 * @param args 裁剪区域（x, y, 宽, 高）
	 * @param anchorFlag 锚点方向
	 * @param flag 变换方式
	 * @param value 附加数值
	 */
	public static void addImageIntEntry(final int id, final int x,
			final int y, final int[] args,
			final int anchorFlag, final byte flag, final int value) {
		// The short casts keep only the low 16 bits of each int, so values above 32767 wrap.
		if (!isVisible(x, y, args[2], args[3], anchorFlag)) {
			return;
		}
		// 将图像条目添加到渲染队列中
		SpriteRenderer.imageIndexes[SpriteRenderer.writeIndex] = (short) id;
		SpriteRenderer.posXs[SpriteRenderer.writeIndex] = (short) x;
		SpriteRenderer.posYs[SpriteRenderer.writeIndex] = (short) y;
		SpriteRenderer.offsetXs[SpriteRenderer.writeIndex] = (short) args[0];
		SpriteRenderer.offsetYs[SpriteRenderer.writeIndex] = (short) args[1];
		SpriteRenderer.clipWidths[SpriteRenderer.writeIndex] = (short) args[2];
		SpriteRenderer.clipHeights[SpriteRenderer.writeIndex] = (short) args[3];
		SpriteRenderer.anchors[SpriteRenderer.writeIndex] = anchorFlag;
		SpriteRenderer.transformFlags[SpriteRenderer.writeIndex] = flag;
		SpriteRenderer.durations[SpriteRenderer.writeIndex] = (short) value;
		SpriteRenderer.primitiveTypes[SpriteRenderer.writeIndex] = 0x05;
		pushEntry();
	}

    /**
     * 绘制图像的一块区域
     *
     * @param g Graphics对象
     * @param id 图像ID
     * @param cx 目标X坐标
     * @param cy 目标Y坐标
     * @param srcX 源区域X
     * @param srcY 源区域Y
     * @param srcW 源区域宽度
     * @param srcH 源区域高度
     * @param anchor 锚点
     * @param transform 变换方式
     */
    public static void drawImageRegion(Graphics g, int id, int cx, int cy, int srcX, int srcY, int srcW, int srcH, int anchor, int transform)
    {
        // Chooses the image store by id range: below 200 the imageCache id; 200 to 999 a map set
        // image (403 is set 2, image 3); 1000 and above tileImages[id % 1000] (1005 is the tile
        // built with key 105).
        Image image = id >= 200 ? (id < 1000 ? loadMapImage(id) : tileImages[id % 1000]) : SpriteRenderer.getImage(id);

        if(isVisible(cx, cy, srcW, srcH, anchor)) {
            int mask = 0;
            /**
             * 变换方式: 1 镜像, 2 上下翻转, 3 旋转180
             */
            switch(transform) {
                case 1: {
                    mask = 2;
                    break;
                }
                case 2: {
                    mask = 1;
                    break;
                }
                case 3: {
                    mask = 3;
                    break;
                }
            }

            // Trims the source region to the image edge, since drawRegion rejects a region that
            // runs past it; for example, a 64-wide image with srcX 50 and srcW 20 gives srcW 14.
            if (srcX + srcW >= image.getWidth()) {
                srcW = image.getWidth() - srcX;
            }

            if (srcY + srcH >= image.getHeight()) {
                srcH = image.getHeight() - srcY;
            }

            // A region trimmed to nothing, or one starting at a negative offset, is skipped rather
            // than drawn.
            if (srcW <= 0 || srcH <= 0 || srcX < 0 || srcY < 0)
                return;
            // 绘制图像
            g.drawRegion(image, srcX, srcY, srcW, srcH, mask, cx, cy, anchor);
        }
    }

    /**
     * 判断坐标是否在可视范围内
     *
     * @param x X坐标
     * @param y Y坐标
     * @param areaWidth 区域宽度
     * @param areaHeight 区域高度
     * @param anchor 锚点
     * @return 是否在可视范围内
     */
    public static final boolean isVisible(int x, int y, int areaWidth, int areaHeight, int anchor)
    {
        // Tests against a 240 by 320 view whose top-left is (StageMap.cameraX, StageMap.cameraY).
        // With top-left anchor 0x14 the box must overlap the view; for example, cameraX 100, x 80
        // and width 30 give -20 > -30, so it counts. With bottom-left anchor 0x24, y is the bottom
        // edge and must lie strictly between cameraY and cameraY + 320 + height. Any other anchor
        // returns false, so entries using it are never queued.
        switch(anchor) {
            default: break;

            //坐标是否在可视范围内
            case 0x14: {
                if(x - StageMap.cameraX > -areaWidth && x - StageMap.cameraX < 240 && y - StageMap.cameraY > -areaHeight && y - StageMap.cameraY < 320)
                    return true;
                break;
            }
            case 0x24: {
                if(x - StageMap.cameraX > -areaWidth && x - StageMap.cameraX < 240 && y - StageMap.cameraY > 0 && y - StageMap.cameraY < 320 + areaHeight)
                    return true;
                break;
            }
        }
        return false;
    }

	/**
	 * Both rectangles are given by their bottom-left corner, so each height is subtracted to get
	 * the top. Edges are inclusive, so rectangles that only touch count; for example, (0, 10, 5,
	 * 10) and (5, 10, 5, 10) overlap because 5 <= 0 + 5.
	 */
	public static boolean rectsOverlap(int sx, int sy, int w1, int h1, int tx, int ty, int w2, int h2) { // 矩形重叠检测
		sy -= h1;
		ty -= h2;
		return sx <= tx + w2 && tx <= sx + w1 && sy <= ty + h2 && ty <= sy + h1;
	}

	public static boolean collides(Sprite srcSprite, Sprite dstSprite) { // 检测两个精灵是否碰撞
		// Treats each sprite's x and y as the bottom-left corner and bodyWidth and bodyHeight as
		// its size, as rectsOverlap expects.
		if (rectsOverlap(srcSprite.x, srcSprite.y, srcSprite.bodyWidth,
						srcSprite.bodyHeight, dstSprite.x, dstSprite.y, dstSprite.bodyWidth,
						dstSprite.bodyHeight)) { // 检测两个精灵是否碰撞
			return true;
		}
		return false;
	}

	/**
	 * White text is drawn once in white. For any other color the value is used only for that test,
	 * and the text is drawn twice in two fixed shades of orange instead.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
																		 int color) {
		if (color == 0xffffff) {
			g.setColor(color);
			g.drawString(text, x, y, anchor);
		} else {
			// 上下两段分别用不同颜色绘制,形成渐变效果
			g.setClip(StageMap.cameraX, y, 240, 20);
			g.setColor(255, 180, 21);
			g.drawString(text, x, y, anchor);
			// The second pass is clipped from y + 8, so the band from y to y + 7 keeps the first
			// shade and the rows below get the darker one. The last setClip then replaces the
			// caller's clip with the full camera view.
			g.setClip(StageMap.cameraX, y + 8, 240, 20);
			g.setColor(217, 128, 0);
			g.drawString(text, x, y, anchor);
			g.setClip(StageMap.cameraX, StageMap.cameraY, 240, 320);
		}
	}

	/**
	 * Must be the last step of each add method, after every column for writeIndex is set, because
	 * it moves writeIndex to the next slot.
	 */
	private static void pushEntry() { // 添加入口方法
		SpriteRenderer.sequenceRing[SpriteRenderer.ringHead++] = SpriteRenderer.writeIndex; // 将写入索引保存到环形缓冲区中
		if (++SpriteRenderer.writeIndex == SpriteRenderer.ringSize) { // 如果写入索引等于缓冲区大小
			SpriteRenderer.writeIndex = 0;
		}
	}

	/**
	 * Paints slot arg using the columns its primitiveTypes value needs; an unknown type draws
	 * nothing. For types 0 to 2, any anchor other than 20 (top-left) means posYs is the bottom
	 * edge, so the height is subtracted: y 100 with height 30 draws from top 70.
	 */
	public static void drawEntry(final Graphics g, final int arg) { // 绘制入口方法
		switch (SpriteRenderer.primitiveTypes[arg]) {
			case 0 : {
				int y = SpriteRenderer.posYs[arg];
				if (SpriteRenderer.anchors[arg] != 20) {
					y = SpriteRenderer.posYs[arg] - SpriteRenderer.heights[arg]; // 计算Y坐标
				}
				g.setColor(SpriteRenderer.colors[arg]); // 设置颜色
				if (SpriteRenderer.filledFlags[arg]) {
					g.fillRoundRect(SpriteRenderer.posXs[arg],// 填充圆角矩形
							y, SpriteRenderer.widths[arg], SpriteRenderer.heights[arg],
							SpriteRenderer.arcStarts[arg], SpriteRenderer.arcSweeps[arg]);
				} else {
					g.drawRoundRect(SpriteRenderer.posXs[arg], y,
							SpriteRenderer.widths[arg], SpriteRenderer.heights[arg],
							SpriteRenderer.arcStarts[arg], SpriteRenderer.arcSweeps[arg]); // 绘制圆角矩形
				}
				break;
			}
			case 1 : { // 矩形
				int y = SpriteRenderer.posYs[arg];
				if (SpriteRenderer.anchors[arg] != 20) {
					y = SpriteRenderer.posYs[arg] - SpriteRenderer.heights[arg];
				}
				g.setColor(SpriteRenderer.colors[arg]); // 设置颜色
				if (SpriteRenderer.filledFlags[arg]) {
					g.fillRect(SpriteRenderer.posXs[arg], y, SpriteRenderer.widths[arg],
							SpriteRenderer.heights[arg]); // 填充矩形
				} else {
					g.drawRect(SpriteRenderer.posXs[arg], y, SpriteRenderer.widths[arg],
							SpriteRenderer.heights[arg]); // 绘制矩形
				}
				break;
			}
			case 2 : { // 圆弧
				int y = SpriteRenderer.posYs[arg];
				if (SpriteRenderer.anchors[arg] != 20) {// 计算Y坐标
					y = SpriteRenderer.posYs[arg] - SpriteRenderer.heights[arg];
				}
				g.setColor(SpriteRenderer.colors[arg]);// 设置颜色
				if (SpriteRenderer.filledFlags[arg]) {
					g.fillArc(SpriteRenderer.posXs[arg], y,
							SpriteRenderer.widths[arg], SpriteRenderer.heights[arg],
							SpriteRenderer.arcStarts[arg], SpriteRenderer.arcSweeps[arg]);
				} else {
					g.drawArc(SpriteRenderer.posXs[arg], y,
							SpriteRenderer.widths[arg], SpriteRenderer.heights[arg],
							SpriteRenderer.arcStarts[arg], SpriteRenderer.arcSweeps[arg]);
				}
				break;
			}
			// For lines, widths and heights hold the end point's coordinates, not a size.
			case 3 : { // 直线
				g.setColor(SpriteRenderer.colors[arg]);
				g.drawLine(SpriteRenderer.posXs[arg], SpriteRenderer.posYs[arg],
						SpriteRenderer.widths[arg], SpriteRenderer.heights[arg]); // 绘制直线
				break;
			}
			case 4 : { // 文本
				SpriteRenderer.drawOutlinedText(g, SpriteRenderer.texts[arg],
						SpriteRenderer.posXs[arg], SpriteRenderer.posYs[arg],
						SpriteRenderer.anchors[arg], SpriteRenderer.colors[arg]);
				break;
			}
			case 5 : { // 图像
				SpriteRenderer.drawImageRegion(g, SpriteRenderer.imageIndexes[arg],
						SpriteRenderer.posXs[arg], SpriteRenderer.posYs[arg],
						SpriteRenderer.offsetXs[arg], SpriteRenderer.offsetYs[arg],
						SpriteRenderer.clipWidths[arg], SpriteRenderer.clipHeights[arg],
						SpriteRenderer.anchors[arg], SpriteRenderer.transformFlags[arg]);
				break;
			}
		}
	}

	/**
	 * Returns whether bit v of lu is set; for example, lu 5 (binary 101) gives true for v 2 and
	 * false for v 1. The shift carries the sign, so for a negative lu any v from 15 to 31 reads as
	 * 1.
	 */
	public static boolean getBit(final short lu, final byte v) {
		return (lu >> v & 0x1) == 1;
	}


	/**
	 * Maps a signed byte to 0..255; for example, -1 becomes 255 and 127 stays 127.
	 */
	static int unsignedByte(byte b) {
		int r = b;
		if (r < 0) {
			r += 256;
		}
		return r;
	}
}
