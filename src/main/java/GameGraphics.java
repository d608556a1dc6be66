import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameGraphics implements Runnable {

	// ////////////////////////////////////////////////////

	public static void drawImageWithAnchor(Graphics g, Image img, int x,
			int y, int sx, int sy, int w, int h, int anchor, boolean mirrored) {

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// A window w by h starting at (sx,sy) in img. When mirrored, sx and sy index the mirrored
		// image.
		g.clipRect(x, y, w, h);
		if (mirrored) {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x - sx,
					y - sy, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	// //////////////////////////////////////////////////

	public static void drawNumber(Graphics g, String text, int x, int y,
			int anchor, boolean animXDown, int colorRow) {
		int fontFrame = 157;
		Image img = getCachedImage(frameInfo[fontFrame][0], fontFrame);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The sheet holds 12 glyphs per row (0-9, ':', '-') in two colour rows. Cells are w+1 wide
		// but advance by w, so neighbours overlap by one pixel. For example, a 132x40 sheet gives
		// w=10 and h=20.
		int w = (img.getWidth() / 12) - 1;
		int h = (img.getHeight() / 2);
		char[] textChars = text.toCharArray();
		int len = textChars.length;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= (len * w) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= len * w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		int rowOffset = h * colorRow;

		for (int i = 0; i < len; i++) {
			int numberValue = -1;
			if (textChars[i] >= '0' && textChars[i] <= '9') {
				numberValue = textChars[i] - '0';
			} else if (textChars[i] == ':') {
				numberValue = 10;
			} else if (textChars[i] == '-') {
				numberValue = 11;
			}

			if (numberValue != -1) {
				if (numberValue == 10) {
					// ':' advances w-1 in total and '-' advances w+4. Other characters leave a
					// blank gap of w. Anchoring still assumes len*w.
					x++;
				}
				if (numberValue == 11) {
					x += 2;
				}
				// DrawImageClip
				g.setClip(x, y, w + 1, h);
				// setClip replaces the caller's clip for each glyph. The saved clip is put back
				// after the loop.
				g.drawImage(img, x - (w + 1) * numberValue, y - rowOffset,
						Graphics.TOP | Graphics.LEFT);
			}
			x += w;
			if (numberValue == 10) {
				x -= 2;
			}
			if (numberValue == 11) {
				x += 2;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// //////////////////////////////////////////////////

	public static void drawScoreRow(Graphics g, int x, int y, int w, String a,
			String b, String c, int cl) {
		int dd = 2;

		w -= (2 * dd);

		int w1 = g.getFont().stringWidth("999") + 2;
		int w2 = g.getFont().stringWidth("99999") + 2;

		// For example, w=120 with "999" at 18 px and "99999" at 30 px gives w1=20, w2=32 and
		// w3=116-20-32=64.
		int w3 = w - w1 - w2;
		int x1 = x + dd;
		int x2 = x1 + w1 + 2;

		// Right edge of the full row, margins included
		int x3 = x + w + (2 * dd);
		String tmp = truncateToWidth(b, g.getFont(), w3 - 2);
		g.setColor(cl);
		drawShadowedString(g, a, x1, y, Graphics.TOP | Graphics.LEFT);
		drawShadowedString(g, tmp, x2, y, Graphics.TOP | Graphics.LEFT);
		drawShadowedString(g, c, x3, y, Graphics.TOP | Graphics.RIGHT);
	}

	// //////////////////////////////////////////////////

	public static String truncateToWidth(String a, Font f, int w) {
		// "abcd" tries "abcd", "abc..", "ab..", then "a..".
		int i = a.length();
		String r;
		while (i > 0) {
			if (i == a.length()) {
				r = a;
			} else {
				r = new StringBuffer().append(a.substring(0, i)).append("..")
						.toString();
			}
			if (f.stringWidth(r) <= w) {
				return r;
			}
			i--;
		}
		// Reached for an empty string, or when even one character plus ".." does not fit.
		return "???";
	}

	// ///////////////////////////////////////////////////

	public static void drawShadowedString(Graphics g, String a, int x, int y,
			int anchor) {
		// The caller's colour is set again at the end, so callers can keep drawing in it.
		int c = g.getColor();
		g.setColor(0);
		g.drawString(a, x + 1, y + 1, anchor);
		g.setColor(c);
		g.drawString(a, x, y, anchor);
	}

	// ///////////////////////////////////////////////////

	public static void drawStripedRows(Graphics g, int y, int b, int dark) {
		// Paints y rows upwards from y. For the first circleOffsets.length rows, the inset follows
		// the offsets to round the corners.
		if (MenuScreen.circleOffsets == null) {
			return;
		}
		int cLevel = MenuScreen.circleOffsets.length;

		for (int i = 0; i < y; i++) {
			int x = 0;
			if (i < MenuScreen.circleOffsets.length) {
				x = cLevel - MenuScreen.circleOffsets[i];
			}
			if ((i % 2) == 1) {
				g.setColor(dark);
				g.fillRect(x, y - i, GameCanvas2.screenWidth - (2 * x), 1);
			}
			if (i < MenuScreen.circleOffsets.length) {
				g.setColor(b);
				if (i == 0) {
					g.fillRect(x, y - i, GameCanvas2.screenWidth - (2 * x), 1);
				} else {
					int w = MenuScreen.circleOffsets[i]
							- MenuScreen.circleOffsets[i - 1];
					// A step of zero still draws one edge pixel, so the border has no gaps.
					if (w == 0) {
						w = 1;
					}
					g.fillRect(x, y - i, w, 1);
					g.fillRect((GameCanvas2.screenWidth - x) - w, y - i, w, 1);
				}
			}
		}
	}

	// //////////////////////////////////////////////////

	public static void drawBorderPattern(Graphics g, int x, int y, int w,
			int h, int b, int dark, boolean opening) {
		if (MenuScreen.circleOffsets == null) {
			return;
		}
		// Forces h to be odd and at least 2*length-1. For example, length 4 gives a minimum of 7,
		// and h=10 becomes 9.
		if (h < (2 * MenuScreen.circleOffsets.length) - 1) {
			h = (2 * MenuScreen.circleOffsets.length) - 1;
		} else if (h % 2 == 0) {
			h--;
		}
		g.setColor(b);
		g.fillRect(x, y, w, 1);
		// The bottom edge sits at y+h-1. The loop below mirrors each top row i to row y+h-1-i.
		g.fillRect(x, ((y + h) - 2) + 1, w, 1);

		for (int j = 0; j < 2; j++) {
			for (int i = 1; i < MenuScreen.circleOffsets.length; i++) {
				if (i % 2 == 0) {
					g.setColor(dark);
					g.fillRect((x - (opening ? MenuScreen.circleOffsets[i] - 1
							: 0)), (j == 0) ? (y + i) : (((y + h) - 2) - i + 1),
							(w + MenuScreen.circleOffsets[i]) - 1, 1);
					if (opening && ((x + w) < GameCanvas2.screenWidth)) {
						g.fillRect(x, (j == 0) ? (y + i)
								: (((y + h) - 2) - i + 1), (w + MenuScreen.circleOffsets[i])
								- 1, 1);
					}
					if (!opening && x > 0) {
						g.fillRect((x - MenuScreen.circleOffsets[i]) + 1,
								(j == 0) ? (y + i) : (((y + h) - 2) - i + 1),
								(w + MenuScreen.circleOffsets[i]) - 1, 1);
					}
				}
				g.setColor(b);
				int oW = MenuScreen.circleOffsets[i]
						- MenuScreen.circleOffsets[i - 1];
				if (oW == 0) {
					oW = 1;
				}

				g.fillRect((x - (opening ? MenuScreen.circleOffsets[i] : -w
						- MenuScreen.circleOffsets[i] + oW)),
						(j == 0) ? (y + i) : (((y + h) - 2) - i + 1), oW, 1);
				if (opening && ((x + w) < GameCanvas2.screenWidth)) {
					g.fillRect(
							(x + w + MenuScreen.circleOffsets[i]) - oW,
							(j == 0) ? (y + i) : (((y + h) - 2) - i + 1), oW,
							1);
				}
				if (!opening && x > 0) {
					g.fillRect((x - MenuScreen.circleOffsets[i]), (j == 0) ? (y + i)
							: (((y + h) - 2) - i + 1), oW, 1);
				}
			}

		}
		if (h > ((2 * MenuScreen.circleOffsets.length) - 1)) {
			int dW = MenuScreen.circleOffsets[MenuScreen.circleOffsets.length - 1];
			g.setColor(dark);
			for (int i = MenuScreen.circleOffsets.length; i < h
					- MenuScreen.circleOffsets.length; i++) {
				if (i % 2 == 0) {
					g.fillRect(x - (opening ? dW : 0), y + i, w + dW, 1);
				}
			}

			g.setColor(b);
			// The vertical edge is drawn on the left when opening and on the right otherwise. It
			// only appears when h is above the minimum.
			g.fillRect(opening ? x - dW : x + w + dW, y + dW, 1, h - (2 * dW));
		}

	}

	// /////////////////////////////////////////////////////////

	public static void drawBandedRows(Graphics g, int x, int y, int w, int h,
			int b, int a, int c) {
		g.setColor(b);
		g.fillRect(x, y, w, 1);
		// After the first row in b, the rows alternate starting with a. When h is 1 or less, only
		// the b row is drawn.
		int colo = c;
		for (int j = 1; j < h; j++) {
			if (colo == a) {
				colo = c;
			} else {
				colo = a;
			}
			g.setColor(colo);
			g.fillRect(x, y + j, w, 1);
		}
	}

	// //////////////////////////////////////////////////////////////////

	public static int blendColor(int color1, int color2, int pct) {
		// Alpha channel is ignored; each of R, G and B is moved from
		// colour one towards colour two by the given percentage.

		// Decompose colour one into it's three components.
		int R1 = (color1 >> 16) & 0xff;
		int G1 = (color1 >> 8) & 0xff;
		int B1 = color1 & 0xff;

		// Decompose colour two into it's three components.
		int R2 = (color2 >> 16) & 0xff;
		int G2 = (color2 >> 8) & 0xff;
		int B2 = color2 & 0xff;

		// Add up the three colours with percentage multipliers
		return (R1 + (R2 - R1) * pct / 100 << 16)
				| (G1 + (G2 - G1) * pct / 100 << 8) | (B1 + (B2 - B1) * pct
				/ 100);
	}

	// ///////////////////////////////////////////////////////////////////

	public static void drawGradientRect(Graphics g, int x, int y, int w, int h,
			int hBar, int startColor, int endColor) {
		// Draws h/hBar+2 bands of hBar pixels each, so the total can exceed h. For example, h=320
		// and hBar=16 give 22 bands, or 352 px. hBar must be positive. The last band only reaches
		// (n-1)/n of endColor.
		int dHBAR=h / hBar + 2;
		int R1 = (startColor >> 16) & 0xff;
		int G1 = (startColor >> 8) & 0xff;
		int B1 = startColor & 0xff;

		// Decompose colour two into it's three components.
		int R2 = (endColor >> 16) & 0xff;
		int G2 = (endColor >> 8) & 0xff;
		int B2 = endColor & 0xff;
		int dR = R2-R1;
		int dG = G2-G1;
		int dB = B2-B1;
		for (int i= 0; i < dHBAR; i++) {
			g.setColor(((R1 + (dR) * i / dHBAR) << 16)
					| ((G1 + (dG) * i / dHBAR) << 8) | (B1 + (dB) * i
					/ dHBAR));
			
			g.fillRect(x, y, w, hBar);
			y += hBar;
		}

	}

	// /////////////////////////////////////////////////////////////////

	public static void drawGradientText(Graphics g, String TEXT, int cX, int cY, int anchor, int c, int c2) {
		// The black shadow is drawn first, so the gradient passes paint over it.
		int NUMS= 3;
		g.setColor( 0);
		drawAnchoredString( g, TEXT, cX + 1, cY + 1,anchor);
		int tmpX= g.getClipX();
		int tmpY= g.getClipY();
		int tmpW= g.getClipWidth();
		int tmpH= g.getClipHeight();
		int R1 = (c >> 16) & 0xff;
		int G1 = (c >> 8) & 0xff;
		int B1 = c & 0xff;

		// Decompose colour two into it's three components.
		int R2 = (c2 >> 16) & 0xff;
		int G2 = (c2 >> 8) & 0xff;
		int B2 = c2 & 0xff;
		int dR = R2-R1;
		int dG = G2-G1;
		int dB = B2-B1;
		Font fonti= g.getFont();
		int h= fonti.getHeight();
		int strWidth= fonti.stringWidth(TEXT);
		if((anchor&Graphics.HCENTER)!=0)
			cX-=strWidth/2;
		else if((anchor&Graphics.RIGHT)!=0)
			cX-=strWidth;
		if((anchor&Graphics.VCENTER)!=0)
			cY-=h/2;
		else if((anchor&Graphics.BOTTOM)!=0)
			cY-=h;
		// The top and bottom 3 rows are solid c and c2. The middle rows go from c towards c2 over
		// h-6 steps. With h of 6 or less, no row is interpolated.
		int h2= h-NUMS*2;
		for(int y= 0;y< h;y++){
			if(y<NUMS)g.setColor( c);
			else if(y>=h-NUMS)
				g.setColor( c2);
			else
			g.setColor(((R1 + (dR) * Math.abs(y-NUMS) / h2) << 16)
					| ((G1 + (dG) * Math.abs(y-NUMS) / h2) << 8) | (B1 + (dB) * Math.abs(y-NUMS)
					/ h2));
			// setClip replaces the caller's clip with a single pixel row, so each pass paints only
			// that row in its own colour.
			g.setClip(0,cY+y,GameCanvas2.screenWidth,1);
			g.drawString(TEXT,cX,cY,Graphics.TOP|Graphics.LEFT);
		}
		g.setClip(tmpX,tmpY,tmpW,tmpH);
	}

	// //////////////////////////////////////////////////////////////////

	public static void drawAnchoredString(Graphics g, String text, int cX, int cY, int anchor) {
		// drawString does not accept VCENTER, so every anchor is converted to TOP|LEFT here.
		// BASELINE is not handled and draws as TOP.
		if(anchor!=(Graphics.TOP|Graphics.LEFT)){
			Font fonti= g.getFont();
			int h= fonti.getHeight();
			int strWidth= fonti.stringWidth(text);
			if((anchor&Graphics.HCENTER)!=0)
				cX-=strWidth/2;
			else if((anchor&Graphics.RIGHT)!=0)
				cX-=strWidth;
			if((anchor&Graphics.VCENTER)!=0)
				cY-=h/2;
			else if((anchor&Graphics.BOTTOM)!=0)
				cY-=h;
		}
		g.drawString(text, cX, cY, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * //////////////////////////////////////////////////////////////////////////////
	 */

	public static void drawOutlinedString(Graphics g, String str, int x, int y,
			int anchor, int mainColor, int outlineColor) {
		Font fonti= g.getFont();
		int h= fonti.getHeight();
		int strWidth= fonti.stringWidth(str);
		if((anchor&Graphics.HCENTER)!=0)
			x-=strWidth/2;
		else if((anchor&Graphics.RIGHT)!=0)
			x-=strWidth;
		if((anchor&Graphics.VCENTER)!=0)
			y-=h/2;
		else if((anchor&Graphics.BOTTOM)!=0)
			y-=h;
		g.setColor(outlineColor);

		// Large outline
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);

		// Replace interior
		g.setColor(mainColor);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// //////////////////////////////////////////////////////////////////////////

	public static void drawTitleScreen(Graphics g) {
		// Clears any narrowed clip left by an earlier paint before filling the whole screen.
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);

		drawGradientRect(g, 0, 0, GameCanvas2.screenWidth,
				GameCanvas2.screenHeight, GameCanvas2.screenHeight / 20,
				0x3B89B7, 0xB1E2F1);
		drawFrame(g, GameCanvas2.theme,
				GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight,
				Graphics.BOTTOM | Graphics.HCENTER, false, false);

		MenuScreen.paintParticles(g);

	}

	// /////////////////////////////////////////////////////////////////////
	// *********************************************************************

	public final void run() {
		return;
	}

	/**
	 * ///////////////////////////////////////////////// CUSTOM FUNCTIONS ///////////////////////////////////////////////*
	 */

	// ////////////// STRINGS /////////////////
	public static String decodeString(byte[] b, int s, int l, int n) {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < l; i++) {
			int c = b[s + i];

			if ((c & 0x80) != 0 && i + 1 < l) {
				// A byte with the high bit set joins the low 6 bits of itself and of the next
				// byte. For example, 0xC3 0xA9 gives 0x0C0|0x29 = U+00E9.
				c = ((c << 6) & 0xFC0) | (b[s + ++i] & 0x3F);
			}

			str.append((char) c);
		}

		return str.toString();
	}

	// Load strings from resource
	public static String[] loadLocalizedStrings(String path) {
		String[] strings = null;
		byte[] data = null;

		// Try given path first
		if (path != null) {
			data = readResourceBytes("/" + path + ".str");
		}

		// Try to load given locale if no data
		if (data == null) {
			String locale = App.instance.getAppProperty("Locale");

			if (locale != null) {
				data = readResourceBytes("/" + locale + ".str");
			}

			// Try base locale if needed
			if ((locale != null) && (data == null)) {
				data = readResourceBytes("/" + locale.substring(0, 2) + ".str");
			}

			// Finally, try system locale or built-in if needed
			if (data == null) {
				locale = System.getProperty("microedition.locale");
			}

			if ((locale != null) && (data == null)) {
				data = readResourceBytes("/" + locale + ".str");
			}

			// If then system locale wasn't found, try its base
			// locale just like above
			if ((locale != null) && (data == null)) {
				data = readResourceBytes("/" + locale.substring(0, 2) + ".str");
			}

			// If nothing can be found at this point, then
			// give up
			if (data == null) {
				data = readResourceBytes("/en.str");
			}
		}

		try {
			// Format: a 2-byte big-endian count, then that many zero-terminated entries.
			int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			strings = new String[count];
			int ps = 2;

			for (int s = 0; s < count; s++) {
				// An entry with no terminator within 5000 bytes is left null. Any exception leaves
				// the remaining entries null, or the whole result null.
				for (int e = 0; e < 5000; e++) {
					if (data[ps + e] == 0) {
						strings[s] = decodeString(data, ps, e, s);
						ps += (e + 1);
						break;
					}
				}
			}
		} catch (Exception ex) {
		}

		return strings;
	}

	// Reads a binary resource as rows of stringCount bytes each;
	// bytes are read as unsigned unless force is set.
	public static int[][] loadTable(String file, int stringCount, boolean force) {
		final int fix = 0;
		byte[] chReader = readResourceBytes(file);
		// A trailing partial row is dropped. For example, 10 bytes with rows of 4 give 2 rows. A
		// missing resource makes this line throw to the caller.
		int[][] dest = new int[chReader.length / stringCount][stringCount];

		for (int j = 0; j < dest.length; j++) {
			dest[j] = new int[stringCount];

			for (int k = 0; k < stringCount; k++) {
				if (!force && chReader[j * stringCount + k] < 0) {
					dest[j][k] = chReader[j * stringCount + k] + 256;

					if (fix != 0) {
						if (k == 1 && ((dest[j][k] - 56) % 62) == 0) {
							dest[j][k] += 256;
						}
					}
				} else {
					if (fix != 0) {
						if (k == 1 && ((chReader[j * stringCount + k] - 56) % 62) == 0) {
							dest[j][k] = chReader[j * stringCount + k] + 256;
						} else {
							dest[j][k] = chReader[j * stringCount + k];
						}
					} else {
						dest[j][k] = chReader[j * stringCount + k];
					}
				}
			}
		}

		return dest;
	}

	/**
	 * Removes the last character from a string.
	 *
	 * @param s
	 *            The string to remove the last character from.
	 * @return The resulting string.
	 */

	public static String removeLastChar(String s) {
		if (s.length() > 0) {
			s= s.substring(0, s.length() - 1);
		}

		return s;
	}

	/**
	 * Changes the last character in the string to the next character in the set used by the
	 * input box. If there is no character currently in the string, append the first character in
	 * the set.
	 *
	 * @param s
	 *            The initial string.
	 * @param _cap
	 *            The maximum number of characters in the string.
	 * @param _lastSet
	 *            Flag specifying whether the last character may be cycled (if not, append first
	 *            character instead of changing last character).
	 * @param _charSet
	 *            The currently selected character set.
	 * @return The newstring.
	 */

	public static String cycleLastChar(String s, int _cap, boolean _lastSet, String _charSet) {
		int index = -1;

		if (_lastSet && s.length() > 0) {
			index = _charSet.indexOf(s.charAt(s.length() - 1));

			if (index >= 0) {
				index= (index + 1) % _charSet.length();
				s= new StringBuffer().append(s.substring(0, s.length() - 1)).append(_charSet.charAt(index)).toString();
			}
		}

		// A last character that is not in the set, or cycling being off, means a first-set
		// character is appended. The cap only limits appending.
		if (index == -1 && s.length() < _cap) {
			s= new StringBuffer().append(s).append(_charSet.charAt(0)).toString();
		}

		return s;
	}

	/**
	 * Takes a large string and returns an array of lines each was ending with '\n'.
	 *
	 * @param text
	 *            The text that we want to split.
	 * @param font
	 *            If not null, then lines won't exceed this width
	 * @param maxWidth
	 *            Wrap at this width (if font is not null)
	 * @return An array of line strings.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		String[] textLines = null;
		int index = 0;
		int endIndex;

		// Returns null for empty text. The array grows by one element per line.
		while (index < text.length()) {
			// Get next line
			endIndex = text.indexOf('\n', index);

			// Prevent array index out of bounds error if string ends without \n
			if (endIndex < 0) {
				endIndex = text.length() - 1;
			}

			// Automatically wrap too-long lines only if a
			// font and width are provided
			if (font != null && font.stringWidth(text.substring(index, endIndex + 1)) > maxWidth) {
				int limit = index;

				// Find the word just too long for the line
				while (true) {
					if (limit < 0 || font.stringWidth(text.substring(index, limit + 1)) > maxWidth) {
						break;
					}

					limit = text.indexOf(' ', limit + 1);
				}

				// Wrap in word before or at current word
				if (limit < 0) {
					endIndex = text.lastIndexOf(' ');
				} else {
					endIndex = text.lastIndexOf(' ', limit - 1);
				}

				// If there are no words to break at, then break at
				// first character that exceeds max width
				if (endIndex <= index) {
					endIndex = index+1;

					// Find last character fitting on line
					while (font.stringWidth(text.substring(index, endIndex + 2)) < maxWidth) {
						endIndex++;
					}
				}
			}

			// Add to array
			if (textLines == null) {
				textLines = new String[1];
			} else {
				String[] temp = textLines;
				textLines = new String[temp.length + 1];
				System.arraycopy(temp, 0, textLines, 0, temp.length);
			}

			// A newline that ends a line is not kept in it.
			if (text.charAt(endIndex) == '\n') {
				textLines[textLines.length - 1] = text.substring(index, endIndex);
			} else {
				textLines[textLines.length - 1] = text.substring(index, endIndex + 1);
			}

			// Strip newlines if a font is specified
			if (font != null) {
				textLines[textLines.length - 1] = textLines[textLines.length - 1].replace('\r', ' ').trim();
			}

			// Move past newline
			index = endIndex + 1;
		}

		return textLines;
	}

	// ////////////// FILES /////////////////

	public static byte[] readResourceBytes(String name) {

		// Resource names are absolute. A bare name gets a leading '/'.
		if (name.charAt(0) != '/') {
			name= new StringBuffer().append('/').append(name).toString();
		}

		InputStream in = null;
		// Returns null when the resource is missing or reading fails, because the null stream
		// throws inside this try.
		try {
			in = App.instance.getClass().getResourceAsStream(name);
			byte[] bb = new byte[1024];
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int bc = 1;

			while (bc > 0) {
				bc = in.read(bb);

				if (bc > 0) {
					bs.write(bb, 0, bc);
				}
			}

			return bs.toByteArray();
		} catch (Exception ex) {
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}

		return null;
	}

	// ///////////////////// HELPER FUNCTIONS ///////////////////////////

	// //////////////////////////////////////////////////// FRAMES //////////////////////////////////////////////////////

	public static int[][]   frameInfo;
	public static int[][][] frameData;

	public static int getFrameWidth(int id) {
		try {
			if (frameInfo[id][1] != -1) {
				loadFrameData(frameInfo[id][0]);
				return frameData[frameInfo[id][0]][frameInfo[id][1]][2];
			} else {
				return getCachedImage(frameInfo[id][0], id).getWidth();
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public static int getFrameHeight(int id) {
		try {
			if (frameInfo[id][1] != -1) {
				loadFrameData(frameInfo[id][0]);
				return frameData[frameInfo[id][0]][frameInfo[id][1]][3];
			} else {
				return getCachedImage(frameInfo[id][0], id).getHeight();
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public static void drawFrame(Graphics g, int id, int x, int y, int anchor,
			boolean mirrored, boolean animXDown) {

		try {
			// A frame index of -1 means the whole image is drawn as-is. Any other index selects a
			// rectangle from that sheet's frame table.
			if (frameInfo[id][1] == -1) {
				Image img = getCachedImage(frameInfo[id][0], id);
				if (mirrored) {
					g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,
							x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(img, x, y, anchor);
				}
				return;
			}
			int animId = frameInfo[id][0], fInd = frameInfo[id][1];
			loadFrameData(animId);

			int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g
					.getClipWidth(), clipH = g.getClipHeight();

			if (animXDown) {
				x -= frameData[animId][fInd][4] > 128 ? frameData[animId][fInd][4] - 256
						: frameData[animId][fInd][4];
				y -= frameData[animId][fInd][5] > 128 ? frameData[animId][fInd][5] - 256
						: frameData[animId][fInd][5];
			}
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= frameData[animId][fInd][2];
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= frameData[animId][fInd][2] / 2;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= frameData[animId][fInd][3];
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= frameData[animId][fInd][3] / 2;
			}

			// clipRect intersects with the caller's clip. The saved clip is put back below.
			g.clipRect(x, y, frameData[animId][fInd][2],
					frameData[animId][fInd][3]);
			if (mirrored) {
				// drawRegion cuts out the rectangle itself, so no source offset is applied here.
				g.drawRegion(getCachedImage(animId, -1),
						frameData[animId][fInd][0], frameData[animId][fInd][1],
						frameData[animId][fInd][2], frameData[animId][fInd][3],
						Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// The whole sheet is offset so the frame's rectangle lands under the clip. A frame
				// at source (32,16) drawn at (100,50) puts the sheet at (68,34).
				g.drawImage(getCachedImage(animId, -1), x
						- frameData[animId][fInd][0], y
						- frameData[animId][fInd][1], Graphics.TOP
						| Graphics.LEFT);
			}

			g.setClip(clipX, clipY, clipW, clipH);
		} catch (Exception ex) {
			return;
		}
	}

	public static void loadFrameData(int id) {
		// Each sheet's table is read once. The array only grows to id+1, keeping the tables
		// already loaded.
		if (frameData != null && frameData.length > id && frameData[id] != null)
			return;

		if (frameData == null) {
			frameData = new int[id + 1][][];
		} else if (frameData.length <= id) {
			int[][][] temp = frameData;
			frameData = new int[id + 1][][];
			System.arraycopy(temp, 0, frameData, 0, temp.length);
		}

		// Rows are four unsigned bytes: source x, source y, width and height, in the order
		// drawFrame reads them.
		frameData[id] = loadTable(Integer.toString(id) + ".bin", 4, false);
	}

	public static void loadFrameInfo() {
		// Bytes stay signed here so that 0xFF reads as -1, the "whole image" marker tested in
		// drawFrame.
		frameInfo = loadTable("framesInfo.bin", 2, true);
	}

	/**
	 * //////////////////////////////////////////////////////////////////////////////
	 */


	public static Image[] imageCache;
	public static int[]     imageCacheKeys;
	public static int[]   imageCacheStamps;

	public static void releaseCachedImage(int id) {
		if (imageCache == null) {
			return;
		}

		// Only the first matching slot is cleared. Its key and stamp stay, and getCachedImage
		// treats a null slot as free for reuse.
		for (int i = 0; i < imageCache.length; i++) {
			// If image is found in the cache, then clear its reference
			if (imageCacheKeys[i] == id && imageCache[i] != null) {
				imageCache[i]= null;
				break;
			}
		}
	}

	public static void loadImageToSlot(int slot, int id, boolean useFile) {

		if (!useFile) {
			try {
				// Loads "/<id>.png". Any failure leaves the slot null, which getCachedImage reads
				// as a failed load.
				imageCache[slot]= Image.createImage(new StringBuffer().append("/"+id).append(".png").toString());
			} catch (Throwable t) {
			}
		}

	}

	// Retrieves given image from cache if possible, loading or freeing images to cache as needed
	public static Image getCachedImage(int id, int resId) {
		// Fixed 40-slot cache keyed by id. Each slot's stamp is the frame count of its last use.
		// When free memory drops below minMem bytes, garbage is collected and slots are evicted.
		int file = resId;
		boolean useFile = false;
		int minMem = 20000;

		// Setup cache arrays
		if (imageCache == null) {
			imageCache = new Image[40];
			imageCacheKeys = new int[40];
			imageCacheStamps = new int[40];
		}

		// Go through cache looking for image, cache slots are reused if possible
		int freeSlot = -1;

		for (int i = 0; i < 40; i++) {
			// If image is found in the cache, then return it
			if (imageCacheKeys[i] == id && imageCache[i] != null) {
				imageCacheStamps[i] = GameCanvas2.frameCount;
				return imageCache[i];
			}

			// Select this as target cache slot if none was found yet
			// and slot is empty
			if (freeSlot < 0 && imageCache[i] == null) {
				freeSlot = i;
			}
		}

		// If possible, load image into free slot if one exists
		if (freeSlot >= 0) {
			loadImageToSlot(freeSlot, useFile ? file : id, useFile);

		}

		// If no slot was free, memory is low or loading failed,
		// then collect garbage and retry

		if ((freeSlot < 0) || (Runtime.getRuntime().freeMemory() < minMem) || (imageCache[freeSlot] == null)) {
			System.gc();
			Thread.yield();

			// If no free cache slots exist, free the slot with the
			// highest stamp
			if (freeSlot < 0) {
				for (int i = 0; i < 40; i++) {
					if (freeSlot < 0 || imageCacheStamps[freeSlot] < imageCacheStamps[i]) {
						freeSlot = i;
					}
				}

				imageCache[freeSlot]= null;
				System.gc();
				Thread.yield();
			}

			// Retry loading image into freed cache slot
			if (imageCache[freeSlot] == null) {
				loadImageToSlot(freeSlot, useFile ? file : id, useFile);
			}

			// Keep collecting garbage and retrying while memory is
			// low or the image is still missing
			int oldSlot = 0;

			// Stops once memory is above minMem and the image is loaded, or once no other non-null
			// slot is left to clear. This bounds the loop to at most 39 evictions.
			while (oldSlot >= 0 && ((Runtime.getRuntime().freeMemory() < minMem) || (imageCache[freeSlot] == null))) {
				oldSlot = -1;

				for (int i = 0; i < 40; i++) {
					if (i != freeSlot && imageCache[i] != null && (oldSlot < 0 || imageCacheStamps[oldSlot] < imageCacheStamps[i])) {
						oldSlot = i;
					}
				}

				// Clear the chosen slot, if any, and
				// try loading image into cache again
				if (oldSlot >= 0) {
					imageCache[oldSlot]= null;
				}

				System.gc();
				Thread.yield();

				if (imageCache[freeSlot] == null) {
					loadImageToSlot(freeSlot, useFile ? file : id, useFile);
				}
			}
		}

		// Now return the loaded image (it may be null if loading failed)
		// Cache stamps are given every time the given image is accessed
		imageCacheKeys[freeSlot] = id;
		imageCacheStamps[freeSlot] = GameCanvas2.frameCount;

		// May be null. The key is stored even after a failed load, but the lookup also requires a
		// non-null image, so the next call tries the load again.
		return imageCache[freeSlot];
	}

	// ///////////////////////////// SOUND ///////////////////////////////

	public static void stopVibration() {

		try {
			Display.getDisplay(App.instance).vibrate(0);
		} catch (Exception e) {

		}
	}

	public static void startVibration() {
		// Vibration runs only when saveData[1] is 0, for 200 ms.
		if (GameCanvas2.saveData != null && GameCanvas2.saveData[1] == 0) {
			try {
				Display.getDisplay(App.instance).vibrate(200);
			} catch (Throwable e) {
			}
		}

	}

	public static Player   currentPlayer;
	public static int currentSoundIndex;

	public static void stopSound(int id) {
		// Ignored unless id is the current sound. releasePlayer passes the current index, so it
		// always stops it.
		if (id == currentSoundIndex) {

			try {
				if (currentPlayer != null) {
					try {
						currentPlayer.stop();
					} catch (Exception ce) {
					}
					
					currentPlayer = null;
				}
			} catch (Exception ex) {
			}
			currentSoundIndex = -1;
		}
	}

	public static void releasePlayer() {

		try {
			if (MenuScreen.musicPlayer!=null) {
				MenuScreen.musicPlayer.deallocate();
				MenuScreen.musicPlayer=null;
			}
		} catch (Exception e) {

		}
		stopSound(currentSoundIndex);
	}

	public static void playSound(int id) {
		// Sound plays only when saveData[0] is 1.
		if (GameCanvas2.saveData != null && GameCanvas2.saveData[0] == 1) {
			try {
				if (currentPlayer == null || currentSoundIndex != id) {
					// Switching sounds also frees the menu music player.
					releasePlayer();
					try {
						currentPlayer = players[id];
					} catch (Exception ex) {
					}
				}
				// A null or missing player throws here, and the index is reset to -1.
				currentPlayer.start();
				currentSoundIndex = id;
			} catch (Exception ex) {
				currentSoundIndex = -1;
			}
		}
	}
public static void playMusic(int id) {
	playSound(id);
}
	// //////////////////////////// Init ///////////////////////

	public static Player[] players;

	// Load the MIDI players
	public static void loadPlayers() {
		players = new Player[7];

		for (int i = 0; i < 7; i++) {
			try {

				// Resources "0" to "6" have no extension. A failed load leaves that entry null.
				byte[] data = GameGraphics.readResourceBytes("" + i);

				players[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");

			} catch (Exception ex) {

			}
		}
	}

}
