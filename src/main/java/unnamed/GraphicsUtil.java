/*
 * Static helpers for a 240 by 320 screen: outlined, wrapped and clipped text, sprite digits and
 * percentages, byte and int conversions, and sorting and tier lookup on scores kept in the low 24
 * bits. loadImage first tries an encoded copy next to the requested path. It reverses an XOR step
 * over 8-byte blocks with decryptBytes, strips the padding, builds the image, and falls back to
 * the plain file. Several drawing methods set their own clip and reset it to the full screen when
 * done, so any clip a caller had set is lost.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    private static Random random = new Random();
    private static Object resourceOwner = new Object();
    /**
     * Size in bytes of one block in the encoded image format. Both the padding and decryptBytes
     * work in multiples of it.
     */
    private static int blockSize = 8;
    private static long key = 636456364654654634L;
    /**
     * Ascending score bounds used by toScoreTiers and getTierLabel. The tier of a value is the
     * index of the first bound it falls below.
     */
    private static int[] scoreThresholds = {
        5000, 6500, 8000, 9000, 10000
    };

    public static int readLittleEndianInt(byte bytes[])
    {
        // Reads four bytes, lowest first. Each byte is masked after shifting so the sign extension
        // of a negative byte cannot spill into other bytes, e.g. {0x10, 0x27, 0, 0} gives 10000.
        return bytes[0] & 0xff | bytes[1] << 8 & 0xff00 | bytes[2] << 16 & 0xff0000 | bytes[3] << 24 & 0xff000000;
    }

    /**
     * Sorts in place, highest first, and returns the same array. Only the low 24 bits are
     * compared, and the top byte moves with its value, so 0x01000005 ranks below 0x00000009.
     */
    public static int[] sortByValueDesc(int[] values)
    {
        for(int i = 0; i < values.length; i++)
        {
            for(int j = i + 1; j < values.length; j++)
            {
                int vi = values[i] & 0xffffff;
                int vj = values[j] & 0xffffff;
                if(vi < vj)
                {
                    int temp = values[i];
                    values[i] = values[j];
                    values[j] = temp;
                }
            }

        }

        return values;
    }

    public static byte[] toLittleEndianBytes(int i)
    {
        byte bytes[] = new byte[4];
        bytes[0] = (byte)i;
        bytes[1] = (byte)(i >> 8);
        bytes[2] = (byte)(i >> 16);
        bytes[3] = (byte)(i >>> 24);
        return bytes;
    }

    /**
     * Draws the string four times in outlineColor, offset one pixel diagonally each way, then once
     * in fgColor on top, which gives a one-pixel outline.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int fgColor, int outlineColor)
    {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.setColor(fgColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws text one character at a time inside the clip x 5..235, from dialogY for stopHeight
     * pixels. A '|' forces a line break. Returns true only when no character was drawn and startY
     * did not start below the area, so all text lies above the visible window. Empty text returns
     * true unless startY starts below the area.
     */
    public static boolean drawWrappedText(String text, Graphics g, int left, int startY, int penX, int dialogY, int width, int stopHeight, int textColor, Font font)
    {
        g.setFont(font);
        g.setColor(textColor);
        g.setClip(5, dialogY, 230, stopHeight);
        int textLen = text.length();
        int posX = 5;
        int posY = startY;
        boolean ended = true;
        // Each line advances by the font height plus 2 pixels of spacing.
        int lineHeight = font.getHeight() + 2;
        int visibleEnd = dialogY + stopHeight;
        if(startY > visibleEnd)
            ended = false;
        for(int pos = 0; pos < textLen;)
        {
            if(posY >= visibleEnd)
            {
                break;
            }
            char ch = text.charAt(pos);
            if(ch == '|')
            {
                posX = 5;
                posY += lineHeight;
                pos++;
            } else
            if(posX + font.charWidth(ch) < 235)
            {
                // Characters are laid out even when off-screen so later lines land in the right
                // place, but only rows that overlap the window are drawn.
                if(posY + lineHeight > dialogY && posY < visibleEnd)
                {
                    g.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
                    ended = false;
                }
                pos++;
                posX += font.charWidth(ch);
            } else
            {
                // The character does not fit before x 235, so it starts a new line at x 5 rather
                // than being dropped.
                posY += lineHeight;
                posX = 5;
                if(posY + lineHeight > dialogY && posY < visibleEnd)
                {
                    g.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
                    ended = false;
                }
                pos++;
                posX = 5 + font.charWidth(ch);
            }
        }

        // The clip is reset to the full 240 by 320 screen, not to whatever clip was in place
        // before the call.
        g.setClip(0, 0, 240, 320);
        return ended;
    }

    public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
        g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    /**
     * Copies an sW by sH rectangle from (sX, sY) of the image to (dX, dY). It clips to the target
     * and draws the whole image shifted by (dX - sX, dY - sY).
     */
    public static void drawRegion(Graphics g, Image img, int dX, int dY, int sX, int sY, int sW, int sH)
    {
        g.setClip(dX, dY, sW, sH);
        g.drawImage(img, dX - sX, dY - sY, 0);
        g.setClip(0, 0, 240, 320);
    }

    // The separator argument is ignored; the string is always split on '|'.
    public static String[] splitOnBar(String str, char sep)
    {
        if(str == null)
        {
            return null;
        }
        Vector tokens = new Vector();
        int lastPos = 0;
        int maxPos = str.length();
        for(int i = 0; i < maxPos; i++)
        {
            if(str.charAt(i) == '|')
            {
                // A leading bar adds no empty token. Every other bar adds the text since the last
                // bar, even when that text is empty, so "a||b" gives "a", "", "b".
                if(i == 0)
                {
                    lastPos = 1;
                } else
                {
                    tokens.addElement(str.substring(lastPos, i));
                    lastPos = i + 1;
                }
            }
        }

        // Trailing text is added only if non-empty, so a final bar adds no empty token and an
        // empty string gives an empty array.
        if(lastPos <= maxPos - 1)
        {
            tokens.addElement(str.substring(lastPos, maxPos));
        }
        String result[] = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Returns a value from min to max inclusive, e.g. min 3 and max 7 give r % 5 + 3, which lies
     * in 3..7.
     */
    public static int randomInRange(int min, int max)
    {
        int r = Math.abs(random.nextInt());
        return r % (max - min + 1) + min;
    }

    public static String[] wrapText(String text, int maxWidth)
    {
        Vector lines = new Vector();
        Font font = GameData.textFont;
        int start = 0;
        // i is the exclusive end of the candidate line that begins at start. A bar ends the line
        // without being kept, and a line that reaches maxWidth is cut before the character that
        // overflowed.
        for(int i = 1; i <= text.length();)
        {
            if(text.charAt(i - 1) == '|')
            {
                lines.addElement(text.substring(start, i - 1));
                start = i;
                i++;
            } else
            if(font.stringWidth(text.substring(start, i)) < maxWidth)
            {
                // The last line is added only when the end of the text is reached inside this
                // branch.
                if(i == text.length())
                    lines.addElement(text.substring(start, i));
                i++;
            } else
            {
                // Stepping i back ends the line before the overflowing character. That character
                // is then tried again as the first character of the next line.
                i--;
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }

        if(lines.size() > 0)
        {
            String result[] = new String[lines.size()];
            for(int i = 0; i < result.length; i++)
                result[i] = (String)lines.elementAt(i);

            return result;
        } else
        {
            // Empty text adds no line, so null is returned instead of an empty array.
            return null;
        }
    }

    // Loads the ".jt" encoded variant of the image, falling back to the plain resource.
    public static Image loadImage(String path)
    {
        String encodedPath = null;
        try
        {
            // Drops the last four characters, such as ".png", and appends ".jt", so
            // "/image/load/load1.png" is read from "/image/load/load1.jt".
            encodedPath = path.substring(0, path.length() - 4);
            encodedPath = (new StringBuffer()).append(encodedPath).append(".jt").toString();
            DataInputStream in = new DataInputStream(resourceOwner.getClass().getResourceAsStream(encodedPath));
            int srcLen = in.readInt();
            // The stream holds a big-endian int length followed by data padded up to a multiple of
            // 8 bytes, e.g. 13 bytes are stored as 16.
            int paddedLen = (srcLen % blockSize != 0) ? (srcLen + (blockSize - srcLen % blockSize)) : srcLen;
            byte input[] = new byte[paddedLen];
            in.readFully(input);
            in.close();
            byte decrypted[] = decryptBytes(input, false);
            if(paddedLen == srcLen)
            {
                return Image.createImage(decrypted, 0, decrypted.length);
            } else
            {
                // Cuts off the padding, e.g. 16 - 13 = 3 bytes, so the image decoder sees only the
                // original data.
                int actualLen = decrypted.length - (paddedLen - srcLen);
                return Image.createImage(decrypted, 0, actualLen);
            }
        }
        catch(Exception e)
        {
            // Any failure reading or decoding the encoded copy, including a missing resource,
            // falls back to the plain path. null is returned only if that also fails.
            System.out.println((new StringBuffer()).append("*****error!   ").append(encodedPath).toString());
            try
            {
                return Image.createImage(path);
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("$$$$$error!   ").append(path).toString());
                return null;
            }
        }
    }

    private static byte[] decryptBytes(byte data[], boolean flag)
    {
        int len = data.length;
        int remainder = len % blockSize;
        int padding = blockSize - remainder;
        int loop = 0;
        byte buff[] = null;
        // A length that is a multiple of 8 gives padding 8 and is copied as is. Any other length
        // gets zero bytes up to the next multiple of 8, e.g. 13 becomes 16.
        if(padding == 0 || padding == 8)
        {
            loop = len / blockSize;
            buff = new byte[data.length];
            System.arraycopy(data, 0, buff, 0, buff.length);
        } else
        {
            loop = len / blockSize + 1;
            buff = new byte[data.length + padding];
            System.arraycopy(data, 0, buff, 0, data.length);
        }
        int i = 0;
        for(; i < loop; i++)
        {
            int p0 = readBigEndianInt(i * blockSize, buff);
            int p1 = readBigEndianInt(i * blockSize + (blockSize >> 1), buff);
            // The first word is XORed with the second, and then each word with its own 24 bits of
            // key: bits from the upper half of key for the first word and from the lower half for
            // the second.
            int p0r = p0 ^ p1;
            p0 = (int)(p0r ^ key >> 32 & 0xffffffL);
            p1 = (int)(p1 ^ key & 0xffffffL);
            byte toBytes[] = toBigEndianBytes(p0);
            System.arraycopy(toBytes, 0, buff, i * blockSize, toBytes.length);
            toBytes = toBigEndianBytes(p1);
            System.arraycopy(toBytes, 0, buff, i * blockSize + (blockSize >> 1), toBytes.length);
        }

        return buff;
    }

    private static byte[] toBigEndianBytes(int i)
    {
        byte bytes[] = new byte[4];
        bytes[0] = (byte)(i >>> 24);
        bytes[1] = (byte)(i >> 16);
        bytes[2] = (byte)(i >> 8);
        bytes[3] = (byte)i;
        return bytes;
    }

    private static int readBigEndianInt(int i, byte bytes[])
    {
        // Each byte is masked before shifting so negative bytes do not sign-extend into the higher
        // bytes.
        return ((bytes[i + 0] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff) & 0xffffffff;
    }

    // The base argument is ignored; always returns 10 to the power of exp.
    private static int powerOfTen(int base, int exp)
    {
        int result = 1;
        for(int i = 0; i < exp; i++)
        {
            result *= 10;
        }

        return result;
    }

    public static String formatPercent(int value)
    {
        StringBuffer sb = new StringBuffer();
        // value is in hundredths: 1234 gives "12.34%" and 5 gives "0.05%", with a single-digit
        // remainder padded by a leading 0.
        int integerPart = value / 100;
        sb.append(integerPart).append(".");
        int decimalPart = value % 100;
        if(decimalPart >= 10)
        {
            sb.append(decimalPart);
        } else
        {
            sb.append(0).append(decimalPart);
        }
        sb.append("%");
        return sb.toString();
    }

    /**
     * The sprite is a vertical strip of 11 equal-height glyphs, with digit d at row d * height /
     * 11. Digit j of number is (n % 10^(len-j)) / 10^(len-j-1), so for 472 and j = 0 it is 4.
     * Returns the drawn width, which is the digit count times the sprite width.
     */
    public static int drawNumber(Graphics g, Image sprite, int x_dest, int y_dest, int number)
    {
        String s = Integer.toString(number);
        int numLen = s.length();
        int totalWidth = 0;
        for(int j = 0; j < numLen; j++)
        {
            int srcY = (number % powerOfTen(10, numLen - j) / powerOfTen(10, numLen - j - 1)) * (sprite.getHeight() / 11);
            drawRegion(g, sprite, x_dest + j * sprite.getWidth(), y_dest, 0, srcY, sprite.getWidth(), sprite.getHeight() / 11);
            totalWidth += sprite.getWidth();
        }

        return totalWidth;
    }

    /**
     * Maps the low 24 bits of each value to the index of the first threshold it is below, e.g.
     * 7000 gives 2. A value of 10000 or more matches no threshold and stays 0.
     */
    public static int[] toScoreTiers(int values[])
    {
        if(values == null)
        {
            return null;
        }
        int result[] = new int[values.length];
        for(int i = 0; i < result.length; i++)
        {
            for(int t = 0; t < scoreThresholds.length; t++)
            {
                if((values[i] & 0xffffff) < scoreThresholds[t])
                {
                    result[i] = t;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Builds the label of the first threshold the player's fame has not reached. Returns
     * null at 10000 or more. tierTitles and tierTexts need an entry for each threshold.
     */
    public static String getTierLabel()
    {
        for(int i = 0; i < scoreThresholds.length; i++)
        {
            PlayerData pd = PlayerData.getInstance();
            if(pd.fame >= scoreThresholds[i])
            {
                continue;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("\u2014").append(GameData.tierTitles[i]).append(GameData.tierTexts[i]);
            return sb.toString();
        }

        return null;
    }

    public static String formatPercentPadded(int rawValue)
    {
        StringBuffer sb = new StringBuffer();
        // Only the low 24 bits are formatted, read as hundredths just as in formatPercent.
        String digits = Integer.toString(rawValue & 0xffffff);
        char chars[] = digits.toCharArray();
        int len = digits.length();
        if(len < 3)
        {
            // Short values are left-padded to three digits with a dot after the first, so 5 gives
            // "0.05%" and 42 gives "0.42%".
            for(int pad = 0; pad < 3 - len; pad++)
            {
                if(pad == 1)
                {
                    sb.append(".");
                }
                sb.append(0);
            }

        }
        for(int i = 0; i < chars.length; i++)
        {
            // The dot goes before the last two digits, so 1234 gives "12.34%".
            if(i == chars.length - 2)
            {
                sb.append(".");
            }
            sb.append(chars[i]);
        }

        sb.append("%");
        return sb.toString();
    }

    /**
     * Draws score in hundredths as sprite digits from x 125, y 8, using at least three digits, so
     * 5 shows as 0, 0, 5. Each digit row is picked as in drawNumber.
     */
    public static void drawScoreDisplay(Graphics g, Image sprite, Image dot, Image percent, int xArg, int yArg, int score)
    {
        String s = Integer.toString(score);
        int numLen = s.length();
        int displayLen = numLen >= 3 ? numLen : 3;
        for(int j = 0; j < displayLen; j++)
        {
            // The last two digits are shifted 3 pixels right to leave room for the dot image,
            // which is drawn at the start of the second-to-last digit.
            if(j >= displayLen - 2)
            {
                int srcY = (score % powerOfTen(10, displayLen - j) / powerOfTen(10, displayLen - j - 1)) * (sprite.getHeight() / 11);
                drawRegion(g, sprite, 125 + j * sprite.getWidth() + 3, 8, 0, srcY, sprite.getWidth(), sprite.getHeight() / 11);
            } else
            {
                int srcY = (score % powerOfTen(10, displayLen - j) / powerOfTen(10, displayLen - j - 1)) * (sprite.getHeight() / 11);
                drawRegion(g, sprite, 125 + j * sprite.getWidth(), 8, 0, srcY, sprite.getWidth(), sprite.getHeight() / 11);
            }
            if(j == displayLen - 2)
            {
                g.drawImage(dot, 125 + j * sprite.getWidth() + 1, 8 + sprite.getHeight() / 10 - 2, 0);
            }
            if(j == displayLen - 1)
            {
                // The percent image sits one sprite width after the last digit, with the same
                // 3-pixel shift.
                g.drawImage(percent, 125 + (j + 1) * sprite.getWidth() + 3, 10, 0);
            }
        }

    }

    public static String replaceAllOccurrences(String src, String search, String replacement)
    {
        if(src == null || replacement == null)
        {
            return null;
        }
        StringBuffer result = new StringBuffer("");
        int idx;
        // Each pass appends the text before the match plus the replacement, then keeps only what
        // follows the match, so inserted text is never searched again, e.g. "aaa" with "a"
        // replaced by "aa" gives "aaaaaa".
        while((idx = src.indexOf(search)) != -1)
        {
            result.append(src.substring(0, idx)).append(replacement);
            src = src.substring(idx + search.length());
        }
        result.append(src);
        return result.toString();
    }
}
