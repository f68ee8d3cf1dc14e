/*
 * Static helpers for a 320 by 240 screen: clipped image and digit-strip drawing, centered
 * line-broken text, resource loading, unpacking of length-prefixed resources whose 8-byte blocks
 * are XOR-mixed, a digest check on unpacked text, PNG palette swapping with a fresh chunk CRC,
 * caret splitting and integer square root. The unpacking loaders share readEncryptedBlock, and
 * loadBytes, readVerifiedString and loadResourceBytes catch exceptions and return null.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
	/**
	 * Filled once, on the first patchPngImage call, with the table-driven CRC-32 that PNG chunks
	 * use; crcTableReady records that it is done.
	 */
	private static long[] crcTable = new long[256];
	/**
	 * Held only so openResource has a Class to call getResourceAsStream on.
	 */
	private static GameUtils instance = new GameUtils();
	private static int crcTableReady = 0;

	public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX,
			int srcY, int width, int height) {
		// Shifts the image so source point srcX, srcY lands at x, y, then resets the clip to the
		// full screen.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
		g.setClip(0, 0, 320, 240);
	}

	public static Image loadImage(String path) {
		byte[] data = loadResourceBytes(path);
		return Image.createImage(data, 0, data.length);
	}

	public static void drawNumberRight(Graphics g, int value, Image image,
			int itemWidth, int reserved, int x, int y) {
		// x is the right edge; digits go from least significant leftward with a gap of 1, digit d
		// taken at source x itemWidth times d. Value 305, itemWidth 8, x 100 draws 5 at 92, 0 at
		// 83, 3 at 74.
		x -= itemWidth;
		int height = image.getHeight();
		if (value == 0) {
			drawImageClipped(g, image, x, y, 0, 0, itemWidth, height);
		} else {
			for (int n = value; n != 0; n /= 10) {
				drawImageClipped(g, image, x, y, itemWidth * (n % 10), 0,
						itemWidth, height);
				x -= itemWidth + 1;
			}
		}
	}

	public static void drawNumberCentered(Graphics g, int value, Image image,
			int itemWidth, int reserved, int x, int y) {
		// x is the left edge, moved to the rightmost digit's slot: value 42 with itemWidth 6 and x
		// 10 draws 2 at 16 and 4 at 10, with no gap.
		x += itemWidth * digitCount(value) - itemWidth;
		int height = image.getHeight();
		if (value == 0) {
			drawImageClipped(g, image, x, y, 0, 0, itemWidth, height);
		} else {
			for (int n = value; n != 0; n /= 10) {
				drawImageClipped(g, image, x, y, itemWidth * (n % 10), 0,
						itemWidth, height);
				x -= itemWidth;
			}
		}
	}

	// Always draws from offset 0 with alpha processing enabled.
	public static void drawRgb(Graphics g, int[] rgbData, int offset, int scanLength,
			int x, int y, int width, int height, boolean isProcessAlpha) {
		g.drawRGB(rgbData, 0, scanLength, x, y, width, height, true);
	}

	public static void drawRegionClipped(Graphics g, Image image, int srcX, int srcY,
			int srcW, int srcH, int transform, int x, int y, int anchor) {
		// Trims the source rectangle to the image: srcX -3 with srcW 10 becomes srcX 0 and srcW 7,
		// and overrun past the right or bottom is cut the same way.
		if (srcX < 0) {
			srcW -= -srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			srcH -= -srcY;
			srcY = 0;
		}
		int rx = srcX + srcW - image.getWidth();
		int ry = srcY + srcH - image.getHeight();

		if (rx > 0)
			srcW -= rx;
		if (ry > 0)
			srcH -= ry;

		if (srcW <= 0 || srcH <= 0)
			return;

		if (transform == 0)
			drawImageClipped(g, image, x, y, srcX, srcY, srcW, srcH);
		else
			g.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y,
					anchor);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
	}

	public static void drawCenteredText(Graphics g, char[] text, int y, int width) {
		GlyphFont font = GlyphFont.getInstance();
		int i = 0;
		int len = text.length;
		char ch = 0;
		// The block of the given width is centered on the 320-wide screen; lines start at y 100
		// and step down 16.
		int x = (320 - width) >> 1;
		y = 100;

		while (i < len) {
			int endIndex = i;
			int segWidth = 0;

			// A line takes characters until a '&' or until the next advance would exceed width,
			// then is centered inside width.
			while (endIndex < len
					&& (ch = text[endIndex]) != '&') {
				int charWidth = font.getCharAdvance(ch);
				if (segWidth + charWidth <= width) {
					segWidth += charWidth;
					endIndex++;
				} else
					break;
			}

			int drawX = x + ((width - segWidth) >> 1);
			for (int k = i; k < endIndex; k++) {
				font.drawChar(g, text[k], drawX, y);
				drawX += font.getCharAdvance(text[k]);
			}
			y += 16;
			i = endIndex;
			// ch is still the character that ended the scan, so a '&' is skipped here.
			if (ch == '&')
				i++;
		}
	}

	public static byte[] loadBytes(String resPath) {
		byte[] data = null;
		try {
			InputStream is = openResource(resPath);
			// Passing true makes each block's first half XOR the second before the fixed keys are
			// applied.
			data = readEncryptedBlock(is, true);
			is.close();
		} catch (Exception ex) {
		}
		return data;
	}

	// XORs each 8-byte block with fixed keys after mixing its two halves.
	private static byte[] decipherBlocks(byte[] data, boolean isEncrypt) {
		byte[] result = new byte[data.length];
		try {
			int j, k, m, n;
			byte[] buf = new byte[4];
			// Each 8-byte block is read as two big-endian ints; true sets first to first XOR
			// second, false sets second to second XOR first, then each is XORed with its constant
			// and written back big-endian.
			for (int i = 0; i < data.length; i += 8) {
				j = readIntAt(data, i);
				k = readIntAt(data, i + 4);
				if (isEncrypt) {
					j = j ^ k;
				} else {
					k = k ^ j;
				}
				m = j ^ 0x76f74372;
				n = k ^ 0x1244fd19;
				packInt(m, buf);
				System.arraycopy(buf, 0, result, i, 4);
				packInt(n, buf);
				System.arraycopy(buf, 0, result, i + 4, 4);
			}
		} catch (Exception ex) {
		}
		return result;

	}

	private static void packInt(int val, byte[] target) {
		target[0] = (byte) (val >>> 24);
		target[1] = (byte) (val >> 16);
		target[2] = (byte) (val >> 8);
		target[3] = (byte) val;
	}

	private static int readIntAt(byte[] arr, int offset) {
		return (arr[offset] & 0xff) << 24 | (arr[offset + 1] & 0xff) << 16
				| (arr[offset + 2] & 0xff) << 8 | (arr[offset + 3] & 0xff);
	}

	private static byte[] readEncryptedBlock(InputStream is,
			boolean isEncryptedData) throws IOException {
		// The length is two bytes, low byte first; the buffer is rounded up to a multiple of 8 and
		// padding dropped after, so length 13 reads 16 bytes and returns 13.
		int length = is.read() & 0xff | (is.read() & 0xff) << 8;
		byte[] raw = new byte[length];
		int remainder = length % 8;
		if (remainder != 0) {
			raw = new byte[length + (8 - remainder)];
		}
		new DataInputStream(is).readFully(raw);
		byte[] key = decipherBlocks(raw, isEncryptedData);
		byte[] result = new byte[length];
		System.arraycopy(key, 0, result, 0, length);
		return result;
	}

	public static String readVerifiedString(String resourceName) {
		try {
			InputStream is = openResource(resourceName);
			if (is == null)
				return null;
			// After two skipped bytes come a length-prefixed block and then 32 bytes of digest
			// text, whose first and last characters are swapped back before comparing with Digest
			// over the unpacked data.
			is.skip(2);
			byte[] raw = readEncryptedBlock(is, false);
			byte[] data = raw;
			byte[] sigBuf = new byte[32];
			new DataInputStream(is).readFully(sigBuf);
			is.close();
			String tmpStr = new String(sigBuf, "UTF-8");
			char[] chars = tmpStr.toCharArray();
			char tmp = chars[0];
			chars[0] = chars[chars.length - 1];
			chars[chars.length - 1] = tmp;
			tmpStr = new String(chars);
			if (!tmpStr.equals(Digest.getInstance().digest(data))) {
				return null;
			}
			return new String(data, "UTF-8");
		} catch (Exception e) {
		}
		return null;
	}

	public static byte[] unpackStream(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		return readEncryptedBlock(dis, false);
	}

	public static byte[] unpackSkipShort(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		dis.readShort();
		return readEncryptedBlock(dis, false);
	}

	static String replaceAll(String source, String target, String replacement) {
		StringBuffer sb = new StringBuffer();
		int startIndex = 0;
		int index = source.indexOf(target);
		int len = target.length();
		// Copies the text between matches and appends replacement for each one, so
		// replaceAll("a-b-c", "-", "+") gives "a+b+c".
		while (index != -1) {
			sb.append(source.substring(startIndex, index));
			startIndex = index + len;
			index = source.indexOf(target, startIndex);
			sb.append(replacement);
		}
		sb.append(source.substring(startIndex, source.length()));
		return sb.toString();
	}

	// Replaces the PLTE chunk data and recomputes the chunk's CRC.
	public static Image patchPngImage(byte[] data, byte[] patchData) {
		byte[] imageData = new byte[data.length];
		System.arraycopy(data, 0, imageData, 0, data.length);
		byte[] tmp;

		int offset = 0;
		int len = 0;
		// Finds the first PLTE chunk type; the big-endian chunk length is in the 4 bytes before
		// it, and offset is where the palette data starts.
		for (int i = 0; i < imageData.length; i++) {
			if (imageData[i] == (byte) 'P' && imageData[i + 1] == (byte) 'L'
					&& imageData[i + 2] == (byte) 'T'
					&& imageData[i + 3] == (byte) 'E') {
				offset = i + 4;
				len = (imageData[i - 4] & 0xff) << 24
						| ((imageData[i - 4 + 1] & 0xff) << 16)
						| ((imageData[i - 4 + 2] & 0xff) << 8)
						| imageData[i - 4 + 3] & 0xff;
				break;
			}
		}

		// patchData must supply at least len bytes; they overwrite the palette in the copy,
		// leaving data untouched.
		for (int i = offset; i < offset + len; i++) {
			imageData[i] = patchData[i - offset];
		}

		tmp = new byte[len + 4];

		for (int i = 0; i < len + 4; i++) {
			tmp[i] = imageData[offset - 4 + i];
		}

		if (crcTableReady == 0) {
			long c;
			int i, k;
			for (i = 0; i < 256; i++) {
				c = i;
				for (k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320L ^ (c >> 1) : c >> 1;
				}
				crcTable[i] = c;
			}
			crcTableReady = 1;
		}
		// Standard CRC-32 over the chunk type and data: start with all ones, invert at the end,
		// and store the result big-endian right after the data.
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < tmp.length; i++) {
			crc = crcTable[((int) crc ^ tmp[i]) & 0xFF] ^ (crc >> 8);
		}
		crc = crc ^ 0xFFFFFFFFL;
		imageData[offset + len] = (byte) ((crc & 0xFF000000) >> 24);
		imageData[offset + len + 1] = (byte) ((crc & 0xFF0000) >> 16);
		imageData[offset + len + 2] = (byte) ((crc & 0xFF00) >> 8);
		imageData[offset + len + 3] = (byte) (crc & 0xFF);

		return Image.createImage(imageData, 0, imageData.length);
	}

	public static byte[] loadResourceBytes(String resPath) {
		try {
			InputStream is = openResource(resPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[10240];
			// Reads in 10240-byte chunks until end of stream; a missing resource or read error
			// returns null.
			for (int n = is.read(buf); n >= 0; n = is.read(buf)) {
				if (n > 0) {
					baos.write(buf, 0, n);
				}
			}
			byte[] result = baos.toByteArray();
			is.close();
			return result;
		} catch (Exception ex) {
		}
		return null;
	}

	public static DataInputStream openDataStream(String resPath) {
		DataInputStream dis;
		InputStream is = openResource(resPath);
		dis = new DataInputStream(is);
		return dis;
	}

	public static InputStream openResource(String resPath) {
		return instance.getClass().getResourceAsStream(resPath);
	}

	public static String[] splitCaret(String str, char delimiter) {
		if (str == null) {
			return null;
		}
		char[] chars = str.toCharArray();
		if (chars.length == 0) {
			return null;
		}
		// Pieces are cut at '^' and trimmed; a trailing '^' adds no empty piece, so "a ^b^" gives
		// "a" and "b".
		int count = 0;
		for (int i = 0; i < chars.length; i++) {
			if ('^' == chars[i]) {
				count++;
			}
		}
		if (chars[chars.length - 1] != '^') {
			count++;
		}
		if (count == 0) {
			return null;
		}
		int start = -1;
		int end = start;
		String[] result = new String[count];
		for (int i = 0; i < result.length; i++) {
			start = end + 1;
			end = str.indexOf('^', end + 1);
			if (end == -1) {
				result[i] = str.substring(start).trim();
			} else {
				result[i] = str.substring(start, end).trim();
			}
		}
		return result;
	}

	public static int digitCount(int value) {
		if (value < 10) {
			return 1;
		}
		if (value < 100) {
			return 2;
		}
		if (value < 1000) {
			return 3;
		}
		if (value < 10000) {
			return 4;
		}
		if (value < 100000) {
			return 5;
		}
		if (value < 1000000) {
			return 6;
		}
		if (value < 10000000) {
			return 7;
		}
		return 10;
	}

	public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2,
			int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static int integerSqrt(int n) {
		if (n < 0)
			return 0;
		int i = 0;
		int j;
		// Halves j from n/2 + 1 until j squared fits, keeping the last too-large value in i, then
		// bisects between them; long products avoid overflow. For n 10, j goes 6 then 3, k tries 4
		// and 3, and 3 is returned.
		for (j = (n >> 1) + 1; (long) j * j > n; j >>= 1) {
			i = j;
		}
		while (i - j > 1) {
			int k = i + j >> 1;
			if ((long) k * k > n) {
				i = k;
			} else {
				j = k;
			}
		}
		return j;
	}
}
