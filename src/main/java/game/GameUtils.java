/*
 * Static helpers for a 240x320 MIDP game: image loading, rectangle tests on four-element arrays
 * {left, top, right, bottom}, outlined, scrolling and banner text, string splitting, number
 * drawing from digit sprites, length-prefixed array serialization, and fixed-point trigonometry.
 * Angles run 0 to 256 per full turn and table values are scaled so 4096 means 1. State lives in
 * static fields: the scroller's offset and last text persist between frames, splitChars reuses one
 * token vector, and the digit sprites are cut once by loadNumberImages, which must run before
 * drawNumber is given the numbers array. Each read method must be paired with the matching write
 * method in the same order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.key.KeyInput;

public class GameUtils implements GameConstants {

	public static boolean enabled = true;

	static Random random = new Random();

	// Used for text scrolling
	private static int pos = 0;
	/**
	 * Compared by content on each scroller call; a different string restarts the scroll offset at
	 * zero.
	 */
	private static String lastText = "";

	// Frame counter for the highlighted message bar
	public static int counter = 0;

	// Used by the string-splitting function to attempt to avoid garbage
	// accumulation
	static Vector tokenCache = new Vector();
	/**
	 * Reassigned to a fresh array on every splitChars call, so arrays returned earlier are not
	 * overwritten.
	 */
	static String[] tmpStringArray = null;

	// Used for drawing numbers
	public static Image[] numbers = null;
	/**
	 * Width of one digit frame: the "num" sheet's width divided by its 12 frames.
	 */
	public static int numberWidth;

	public static Vector entries = new Vector(1);

	// Look up table for polar angle-from-x/y ratio
	public static short[] angles = { 0, 100, 201, 302, 403, 505, 607, 710, 814,
			919, 1025, 1133, 1242, 1353, 1465, 1580, 1696, 1815, 1937, 2061,
			2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712,
			3899, 4095, };

	// Equivalent LUT for the sine function
	public static short[] sines = { 0, 100, 200, 301, 401, 501, 601, 700, 799,
			897, 995, 1092, 1189, 1284, 1379, 1474, 1567, 1659, 1751, 1841,
			1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675, 2750,
			2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460,
			3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856, 3889, 3919,
			3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
			4096, };

	/**
	 * Each entry equals the sines entry at 64 minus its index. Both tables cover a quarter turn in
	 * 65 steps, where 64 steps is 90 degrees. The angle table above has 33 entries ending at 4095,
	 * the ratio at 45 degrees, so its index 32 corresponds to angle 32, half of 64.
	 */
	public static short[] cosines = { 4096, 4094, 4091, 4084, 4076, 4065,
			4051, 4035, 4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821, 3784,
			3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229,
			3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439,
			2358, 2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567, 1474,
			1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301,
			200, 100, 0, };

	/*******************************************************************************************************************
	 * Image loading
	 ******************************************************************************************************************/

	public static final Image loadImage(String s) {
		// Resources are read from the /bin/ folder with a .png suffix; any failure is printed and
		// null is returned.
		Image img = null;
		try {
			img = Image.createImage("/bin/" + s + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/*******************************************************************************************************************
	 * Rectangle functions
	 ******************************************************************************************************************/

	public static boolean intersects(short[] r1, short[] r2) {
		// A rectangle whose left equals its right never intersects anything. The comparisons are
		// strict, so rectangles that only share an edge do not count.
		if (r1[0] != r1[2] && r2[0] != r2[2] && r1[0] < r2[2]
				&& r1[2] > r2[0] && r1[1] < r2[3] && r1[3] > r2[1]) {
			return true;
		}
		return false;
	}

	public static final void moveRect(short[] r, int xo, int yo) {
		r[0] += xo;
		r[2] += xo;
		r[1] += yo;
		r[3] += yo;
	}

	/**
	 * Inclusive on all four edges, unlike intersects.
	 */
	public static boolean containsPoint(short[] p, int x, int y) {
		return p[0] <= x && p[2] >= x && p[1] <= y && p[3] >= y;
	}

	/*******************************************************************************************************************
	 * Filled rectangle drawer
	 ******************************************************************************************************************/

	public static final void fillRect(Graphics g, int x, int y, int w, int h,
			int color) {
		// Fill a rectangle, preserving the drawing context settings
		int col = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(col);
	}

	/*******************************************************************************************************************
	 * Int-from-byte array conversion
	 ******************************************************************************************************************/

	public static final int bytesToInt(byte[] buf, int pos, int size) {
		// Converts a signed, big-endian byte array to an int
		int res = 0, temp = 0;
		// Walks from the last byte to the first, so byte pos+size-1 lands in the low 8 bits and
		// byte pos in the highest, which makes the layout big-endian.
		for (int i = size - 1; i >= 0; i--) {
			temp = size - i - 1;
			temp <<= 3;
			// Shift binds tighter than &, so each byte is shifted and then masked to its own 8
			// bits, dropping the sign extension of the byte.
			res |= buf[(pos + i)] << temp & 0xFF << temp;
		}
		// Casting restores the sign for 1- and 2-byte values: {0xFF, 0xFE} assembles to 0xFFFE,
		// and the short cast gives -2. A size of 3 is returned without sign extension.
		switch (size) {
		case 4:
			return res;
		case 2:
			return (short)res;
		case 1:
			return (byte)res;
		}
		return res;
	}

	/*******************************************************************************************************************
	 * Horizontal text scroller
	 ******************************************************************************************************************/

	public static final void drawScrollingText(Graphics g, String text, int x,
			int y, int width, int speed, int c1, int c2) {
		if (text == null || text == "") {
			return;
		}
		if (!lastText.equals(text)) {
			pos = 0;
			lastText = text;
		}
		// The clip keeps the moving text inside the strip: width minus 3 pixels wide, with the
		// speed argument used as its height.
		g.setClip(x, y, width - 3, speed);
		drawText(g, text, x - pos, y, 20, c1, c2);
		// Moves 3 pixels per call. Once the offset passes the text's pixel width, it jumps to
		// -width, so the text re-enters from the strip's right edge.
		pos += 3;
		if (pos > GameConstants.defaultFont.stringWidth(text)) {
			pos = -width;
		}
		// Restores the full-screen clip for later drawing.
		g.setClip(0, 0, 240, 320);
	}

	public static final void drawMessageBanner(Graphics g, int msgID, int x, int y,
			int color) {
		// Draws nothing, and does not advance the counter, unless a command is active.
		if (KeyInput.commandActive) {
			fillRect(g, 0, 42, 240, 20, color);
			int tmpColor = 0xF5F7D0;
			// Every tenth frame the text switches to the highlight colour, giving a brief flash.
			if (++counter % 10 == 0)
				tmpColor = 0xFF5400;
			g.setClip(0, 0, 240, 320);
			// Passes 40 as the clip height and anchor 20 (top-left) through drawScrollingText.
			drawScrollingText(g, Progress.texts[msgID], x, y, 240, 40, tmpColor, 0x62272F);
		}
	}

	/*******************************************************************************************************************
	 * String-splitter sister to the split() function of C#
	 ******************************************************************************************************************/

	public static String[] splitString(String str, String tok) {
		int pos = 0, len = 0;
		String rest = str;

		String[] res = null;
		// Counts the tokens first, then fills an array of that size. For "a,b" with ",", the count
		// pass finds 2 and the fill pass produces {"a", "b"}. Empty tokens between adjacent
		// separators are kept, so "a,,b" gives {"a", "", "b"}.
		pos = str.indexOf(tok);

		// Check for token not found
		if (pos == -1) {
			return new String[] { str };
		}

		// Count the tokens on a copy of the string
		while (pos != -1 && pos < rest.length() - tok.length()) {
			len++;
			rest = rest.substring(pos + tok.length(), rest.length());
			pos = rest.indexOf(tok);
			// Check for last token
			if (pos == -1) {
				len++;
				break;
			}
		}
		// A separator that ends the string ends the last token
		if (pos != -1) {
			len++;
		}

		// Fill in the tokens
		res = new String[len];
		if (len > 0) {
			int count = 0;
			pos = str.indexOf(tok);

			while (pos != -1)
			{
				// A separator at the very end ends the fill here, so "a," yields {"a"} with no
				// empty trailing token.
				res[count++] = str.substring(0, pos);
				// Return results on end of string
				if (pos >= str.length() - tok.length()) {
					return res;
				}
				str = str.substring(pos + tok.length(), str.length());
				pos = str.indexOf(tok);

				// Check for last token
				if (pos == -1) {
					// The remainder after the last separator becomes the final token; pos is -1,
					// so the loop ends.
					res[count] = str;
				}
			}
		}

		return res;
	}

	public static String[] splitChars(String s, char c) {
		tmpStringArray = null;

		// Clears the vector shared by every call before reuse.
		tokenCache.removeAllElements();

		// Scan the string for token characters, and add each token to the cache
		int pos = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				// Each token keeps its separator character at its end, so "a,b" split on ',' gives
				// {"a,", "b"}.
				tokenCache.addElement(s.substring(pos, i + 1));
				// Incrementing i here, and again in the loop, means the character right after a
				// separator is never tested as a separator itself.
				pos = ++i;
			}
			// Add last token
			if (i == s.length() - 1 && pos <= i) {
				tokenCache.addElement(s.substring(pos, i + 1));
			}
		}

		if (tokenCache.size() > 0) {
			// Convert vector to array and return it
			tmpStringArray = new String[tokenCache.size()];
			tokenCache.copyInto(tmpStringArray);
			return tmpStringArray;
		}

		// Returns null only for an empty string, because any non-empty string adds at least one
		// token.
		return null;
	}

	/*******************************************************************************************************************
	 * Number drawer
	 ******************************************************************************************************************/

	public static final void loadNumberImages() {
		Image ii = null;
		// Guards against cutting the sprites twice; later calls do nothing.
		if (numbers == null) {
			numbers = new Image[12];
			ii = loadImage("num");
			numberWidth = ii.getWidth() / 12;

			int nW = numberWidth;
			int nH = ii.getHeight();
			for (int i = 0; i < 12; i++) {
				// Frame i is cut from x = i * width of the sheet at full height.
				numbers[i] = Image.createImage(ii, nW * i, 0, nW, nH, 0);
			}
			ii = null;
		}
	}

	public static void drawDigit(Graphics g, Image[] images, char charDigit,
			int x, int y, int anchor) {
		// A minus sign is skipped without drawing, but drawNumber still advances x, so negative
		// numbers keep a blank slot where the sign would be.
		if (charDigit == '-') {
			return;
		}

		// The digit's numeric value is used as the frame index, so only frames 0 to 9 are reached.
		g.drawImage(images[Integer.parseInt("" + charDigit)], x, y, anchor);
	}

	public static void drawNumber(Graphics g, Image[] images, int number,
			int x, int y, int anchor) {
		String strNumber = "" + number;
		int length = strNumber.length();
		// Bit 8 is the RIGHT anchor. x is moved left by all but one digit width so the last digit
		// ends at the given x: 123 with 8-pixel digits starts 16 pixels to the left.
		if (length > 0 && (anchor & 8) != 0) {
			x -= (length - 1) * images[0].getWidth();
		}
		for (int i = 0; i < length; i++) {
			drawDigit(g, images, strNumber.charAt(i), x, y, anchor);
			x += images[0].getWidth();
		}
	}

	public static final void writeShortArray(short[] vals, DataOutputStream dos)
			throws Exception {
		int l = vals.length;
		// Lengths are written as shorts, so readShortArray and readIntArray expect the count as a
		// 2-byte prefix.
		dos.writeShort(l);
		for (int i = 0; i < l; i++) {
			dos.writeShort(vals[i]);
		}
	}

	public static final void writeIntArray(int[] vals, DataOutputStream dos)
			throws Exception {
		int l = vals.length;
		dos.writeShort(l);
		for (int i = 0; i < l; i++) {
			dos.writeInt(vals[i]);
		}
	}

	public static final void writeIntMatrix(int[][] mtx, DataOutputStream dos)
			throws Exception {
		// Writes the column count of row 0 but each row's own length. readIntMatrix assumes every
		// row has that first row's length.
		int r = mtx.length, c = mtx[0].length;
		dos.writeShort(r);
		dos.writeShort(c);
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < mtx[i].length; j++) {
				dos.writeInt(mtx[i][j]);
			}
		}
	}

	public static final short[] readShortArray(DataInputStream dis)
			throws Exception {
		short l = dis.readShort();
		short[] vals = new short[l];
		for (int i = 0; i < l; i++) {
			vals[i] = dis.readShort();
		}
		return vals;
	}

	public static final int[][] readIntMatrix(DataInputStream dis)
			throws Exception {
		int r = dis.readShort(), c = dis.readShort();
		int[][] mtx = new int[r][c];
		for (int i = 0; i < r; i++) {
			for (int j = 0; j < c; j++) {
				mtx[i][j] = dis.readInt();
			}
		}
		return mtx;
	}

	public static final int[] readIntArray(DataInputStream dis)
			throws Exception {
		short l = dis.readShort();
		int[] vals = new int[l];
		for (int i = 0; i < l; i++) {
			vals[i] = dis.readInt();
		}
		return vals;
	}

	public static void drawStyledText(Graphics g, String str, int x, int y,
			int anc, int textColor, int shadowColor) {
		// When the canvas's custom font exists, it draws the text and the default-font path below
		// is skipped. The font's previous colour is put back afterwards.
		if (GameCanvas.font != null) {
			// Temporarily switch the custom font's colour
			int prevColor = GameCanvas.font.getColor();
			GameCanvas.font.setColor(textColor);
			GameCanvas.font.drawString(g, 1, str, x, y, textColor, shadowColor, anc);
			GameCanvas.font.setColor(prevColor);
			return;
		}

		// Center text if x = -1
		if (x == -1) {
			// Centring works out a left x on the 240-pixel screen, so it centres correctly only
			// with a left anchor.
			x = (240 - GameConstants.defaultFont.stringWidth(str)) / 2;
		}

		g.setFont(GameConstants.defaultFont);

		// Draw shadow text
		if (shadowColor >= 0) {
			// Four copies offset by one pixel in each direction form an outline. A negative shadow
			// colour turns the outline off.
			g.setColor(shadowColor);
			g.drawString(str, x + 1, y, anc);
			g.drawString(str, x - 1, y, anc);
			g.drawString(str, x, y + 1, anc);
			g.drawString(str, x, y - 1, anc);
		}

		// Draw main text
		g.setColor(textColor);
		g.drawString(str, x, y, anc);
	}

	public static void drawText(Graphics g, String str, int x, int y, int anc,
			int textColor, int shadowColor) {
		// Center text if x = -1
		if (x == -1) {
			x = (240 - GameConstants.defaultFont.stringWidth(str)) / 2;
		}

		g.setFont(GameConstants.defaultFont);

		// Draw shadow text
		if (shadowColor >= 0) {
			g.setColor(shadowColor);
			g.drawString(str, x + 1, y, anc);
			g.drawString(str, x - 1, y, anc);
			g.drawString(str, x, y + 1, anc);
			g.drawString(str, x, y - 1, anc);
		}

		// Draw main text
		g.setColor(textColor);
		g.drawString(str, x, y, anc);
	}

	/*******************************************************************************************************************
	 * Vector math
	 ******************************************************************************************************************/

	public static int atan2(int x, int y) {
		// Returns 0 for the zero vector, where there is no direction.
		if (x == 0 && y == 0) {
			return 0;
		}
		int absX = x < 0 ? -x : x;
		int absY = y < 0 ? -y : y;
		// Looks up the smaller ratio, scaled by 4096, so the table index stays within 0 to 32.
		// Steep vectors mirror their result about the 45-degree line: x=0, y=5 gives 64 - 0 = 64.
		int angle = absX >= absY ? lookupAngle((absY << 12) / absX) : 64
				- lookupAngle((absX << 12) / absY);
		// Maps the first-quadrant result to the vector's quadrant in 256 units per turn. x=10,
		// y=10 gives 32; x=-10, y=10 gives 128 - 32 = 96.
		return x < 0 ? y < 0 ? 128 + angle : 128 - angle : y < 0 ? 256 - angle : angle;
	}

	public static int lookupAngle(int ratio) {
		int low = 0;
		int high = 32;
		int mid = 16;
		int step = mid;
		// Binary search of the angle table
		while (step > 0) {
			// Halving the step moves mid towards the ratio while keeping low and high around it.
			// For a ratio of 4096 the search ends with low at 31 and high at 32.
			step >>= 1;
			if (angles[mid] > ratio) {
				high = mid;
				mid -= step;
			} else {
				low = mid;
				mid += step;
			}
		}
		// Returns whichever bracketing index has the closer table value. A ratio of 4096 picks 32,
		// since 4095 is nearer than 3899.
		return angles[high] - ratio < ratio - angles[low] ? high : low;
	}

	public static int scaleBySin(int value, int angle) {
		int index = angle;
		// Folds the angle into 0 to 64 for the table lookup, and restores the sign from the
		// original angle afterwards. The angle is expected to be between 0 and 256.
		if (index >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		index = value * cosines[index] >> 12;
		// Uses the cosines table, so angle 0 returns the value unchanged and angle 64 returns 0.
		// Angle 200 folds to 56, giving value * 799 >> 12, and stays positive.
		return angle > 64 && angle < 192 ? -index : index;
	}

	public static int scaleByCos(int value, int angle) {
		int index = angle;
		if (index >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		index = value * sines[index] >> 12;
		// Uses the sines table, so angle 0 gives 0 and angle 64 gives the full value. Results are
		// negated above angle 128.
		return angle <= 128 ? index : -index;
	}

	public static int approxMagnitude(int x, int y) {
		int absX = x >= 0 ? x : -x;
		int absY = y >= 0 ? y : -y;
		int min = absX > absY ? absY : absX;
		// Approximates the length as the larger component plus 3/8 of the smaller, using shifts
		// only. (3, 4) gives 7 - 1 = 6; (100, 100) gives 200 - 50 - 25 + 12 = 137.
		return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
	}

	public static boolean pointInRect(int x, int y, int r[]) {
		// Inclusive bounds on an int rectangle, matching containsPoint.
		if (x < r[0] || x > r[2]) {
			return false;
		}
		if (y < r[1] || y > r[3]) {
			return false;
		}
		return true;
	}

}
