/*
 * Runs the title sequence and main menu as one state machine held in `state`. paint draws the
 * current state, and update acts on GameApp.currentKey and then clears it. setState moves between
 * states and resets the shared `frame` counter and the cached `scrollImage`. State 0 loads images
 * a group at a time through show(), and state 1 plays a frame-by-frame intro that ends in the menu
 * (state 2). Menu rows lead to the two mode pickers (3, 4), the score tables (5, 6), the volume
 * page (7), two scrolling text pages (8, 9), a platform request or the exit dialog. Confirming the
 * clear-save prompt resets PlayerData and rewrites the record stores.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Works through the Screen methods paint, update, show, hide and back, and uses the GameApp it is
 * given to reach the midlet and to switch screens.
 */
public final class GameScreen implements Screen {
    /**
     * Source rectangles {x, y, width, height} inside each star image. The third column of every
     * starPos table indexes this array, so four stars of different sizes come from one image.
     */
    private int[][] starRects = {
        {0, 0, 35, 39}, {0, 40, 25, 23}, {0, 64, 20, 20}, {20, 64, 15, 18},
    };

    /**
     * Source rectangles {x, y, width, height} inside indexImage that make up the animated
     * highlight band behind the selected menu row.
     */
    private int[][] bandRects = {
        {0, 0, 71, 24}, {0, 24, 94, 19}, {0, 43, 100, 29}, {0, 72, 89, 29},
    };

    // Each step holds triples of (title rect index + 1, x, y offset)
    private int[][] highlightSteps = {
        new int[0], new int[0],
        {1, -3, 2, 2, 161, 11}, {3, 74, 0}, {1, 83, 0, 2, 77, 10},
        {4, 80, 0}, {1, 83, 0, 2, 77, 10}, {3, 74, 0},
    };

    /**
     * Index into highlightSteps for the menu highlight. Moving the menu cursor resets it to 0.
     * Steps 0 and 1 hold no triples, so the band appears from the third painted frame on. After
     * the last step it wraps to 3, so steps 3 to 7 repeat for as long as the row stays selected.
     */
    private int animStep;
    /**
     * Current height in pixels of the growing selection bar in states 3 and 4. It is reset to 0 on
     * every selection change and by setState(3).
     */
    private int barHeight;
    /**
     * Per-state frame counter, shared by the loader, the intro, the wipe and the score blink.
     * setState and hide reset it to 0. drawIntroFrame and drawWipe raise it before drawing, so the
     * first call they handle sees 1.
     */
    private int frame;
    private boolean barOpen;

    /**
     * Selected main-menu row, 0 to 7. The up and down keys wrap it at both ends.
     */
    private int menuIndex;
    /**
     * State entered once loading finishes. It is 1 (the intro) at first and after a save clear.
     * hide sets it to 2, so the next showing goes straight to the menu.
     */
    int returnState = 1;

    /**
     * Score tier per entry of scores, from GraphicsUtil.toScoreTiers. Each value is used as an
     * index into GameData.rankNames, so it must lie within that array.
     */
    private int[] rankIds;
    /**
     * Kept scores for the mode on view, or null when there are none. A negative entry marks the
     * row to highlight and blink, and only its low 24 bits are shown as the value.
     */
    private int[] scores;
    /**
     * Row picked in states 3 and 4, 0 or 1, kept equal to PlayerData.difficulty by the same key
     * handlers.
     */
    private int selectedItem;
    /**
     * Vertical offset of the help and about text. setState starts it at -160 and paint adds 2 each
     * frame.
     */
    private int scrollY;

    /**
     * Labels for the volume page, by position: row 0 goes with the midiVolume bars and row 1 with
     * the wavVolume bars, and settingIndex selects one of them.
     */
    private String[] settingLabels = {"\u97f3\u4e50:", "\u97f3\u6548:"};
    private int settingIndex;

    /**
     * Offscreen strip that is created lazily and has two shapes: drawWipe builds a 26-tile strip
     * with the home back image drawn into it, and drawBackdrop builds a 240 px strip. setState and
     * hide set it to null, so each state rebuilds the shape it needs.
     */
    private Image scrollImage;
    private Image word1Image;
    private Image word2Image;
    private Image titleImage;
    private Image titleWImage;
    private Image titleBImage;
    private Image titleWWImage;
    private Image upPointerImage;
    private Image tileImage;
    private Image ringImage;
    private Image backImage;
    private Image indexImage;
    private Image homeBackImage;
    private Image light2Image;
    private Image light3Image;
    private Image starBImage;
    private Image starHImage;
    private Image starWImage;
    private Image starRImage;
    private Image starBlueImage;
    /**
     * Created on the first wipe and sized to the fully opened panel. Neither setState nor hide
     * clears it, so later wipes reuse it.
     */
    private BubbleField bubbles;
    /**
     * Wrapped description lines for each mode, built in setState(3). It has room for two entries,
     * so setState depends on GameData.menuItems having no more than two rows.
     */
    private String[][] optionLines;
    private GameApp app;
    /**
     * Set at the start of every paint call. The private draw helpers all paint through it, so they
     * are only called from inside paint.
     */
    private Graphics graphics;
    /**
     * Current page: 0 loading, 1 intro, 2 menu, 3 new-game mode, 4 continue mode, 5 and 6 score
     * tables, 7 volume, 8 help text, 9 about text.
     */
    private int state;

    /**
     * Loads nothing here. State starts at 0 and returnState at 1, so the first showing loads the
     * images through show() and then plays the intro.
     */
    public GameScreen(GameApp app) {
        this.app = app;
    }

    /**
     * Copies rectangle `index` of starRects from img, with its top-left at (x, y).
     */
    private void drawStar(Image img, int x, int y, int index) {
        GraphicsUtil.drawRegion(graphics, img, x, y,
            starRects[index][0], starRects[index][1], starRects[index][2], starRects[index][3]);
    }

    /**
     * Raises frame first, then draws the picture for that frame number, so the intro is a fixed
     * timeline with one frame per paint. Frames 1 to 18 run flashes and stripe flickers over the
     * title. Frames 19 to 22 uncover the background through bars that get thinner. Frames 23 to 28
     * swap title variants. From frame 29 the menu words are revealed, until drawRankStars switches
     * to state 2.
     */
    private void drawIntroFrame() {
        frame++;
        if (frame == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (frame == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(light2Image, 0, 56, 0);
            // Draws a second copy of light2Image through drawRegion with transform 1, placed
            // directly below the first at y = 56 + its height.
            GraphicsUtil.drawRegion(graphics, light2Image, 0, 0,
                light2Image.getWidth(), light2Image.getHeight(), 1,
                0, 56 + light2Image.getHeight(), 0);
            return;
        }
        if (frame == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0x00FFFFFF);
            // Paints the left 103 px white while the rest stays black, with the light image
            // anchored at its top-right and bottom-right corners at x 199.
            graphics.fillRect(0, 0, 103, 320);
            graphics.drawImage(light3Image, 199, 0, Graphics.TOP | Graphics.RIGHT);
            GraphicsUtil.drawRegion(graphics, light3Image, 0, 0,
                light3Image.getWidth(), light3Image.getHeight(), 1, 199, 320, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        if (frame == 4) {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (frame == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Each row is {x, y, width, height}, drawn white over black. Frames 5 to 10 each use
            // their own table to make the picture flicker.
            int[][] bars = {{0, 68, 240, 4}, {0, 85, 240, 7}, {0, 101, 240, 106}, {0, 218, 240, 4}, {0, 230, 240, 7}};
            graphics.setColor(0x00FFFFFF);
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            int[][] bars = {{0, 70, 240, 1}, {0, 103, 224, 2}, {0, 122, 184, 1}, {0, 132, 177, 2}, {0, 135, 222, 2}, {0, 140, 112, 3}, {0, 155, 232, 2}, {0, 161, 95, 1}, {0, 171, 240, 6}, {0, 185, 202, 2}, {0, 198, 240, 2}};
            graphics.setColor(0x00FFFFFF);
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleWImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            int[][] bars = {{0, 70, 35, 1}, {25, 88, 68, 1}, {122, 85, 73, 3}, {0, 119, 69, 2}, {187, 117, 41, 3}, {0, 153, 143, 2}, {0, 179, 28, 2}, {0, 192, 46, 2}, {0, 219, 38, 1}};
            graphics.setColor(0x00FFFFFF);
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 8) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleBImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x00FFFFFF);
            int[][] bars = {{169, 95, 20, 1}, {30, 108, 75, 1}, {54, 127, 18, 3}, {113, 124, 28, 1}, {0, 146, 80, 3}, {0, 160, 7, 1}, {0, 193, 57, 1}, {0, 194, 52, 1}, {0, 200, 39, 1}, {86, 211, 85, 1}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 9) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x00FFFFFF);
            int[][] bars = {{20, 94, 13, 1}, {0, 108, 25, 1}, {202, 145, 16, 1}, {19, 211, 33, 1}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x00FFFFFF);
            int[][] bars = {{0, 132, 42, 1}, {47, 142, 48, 1}, {0, 163, 77, 1}, {25, 196, 29, 1}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 11) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (frame >= 12 && frame <= 14) {
            // Frames 12, 13 and 14 pick starB, starH and starW in turn through frame - 12, and
            // draw the same four stars with each.
            Image[] stars = {starBImage, starHImage, starWImage};
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            // Each row is {x, y, starRects index}. These positions sit 96 px lower than the
            // matching rows in drawMenuBanner, because the title is drawn here at y 102 rather
            // than 0.
            int[][] starPos = {{54, 99, 0}, {29, 168, 1}, {154, 145, 2}, {186, 142, 3}};
            for (int i = 0; i < starPos.length; i++) {
                drawStar(stars[frame - 12], starPos[i][0], starPos[i][1], starPos[i][2]);
            }
            return;
        }
        if (frame == 15) {
            graphics.setColor(0x333036);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleBImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (frame == 16) {
            graphics.setColor(0x857E8C);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(titleWImage, 120, 102, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (frame == 17) {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (frame == 18) {
            graphics.setColor(0xECC8F3);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (frame == 19) {
            graphics.setColor(0xECC8F3);
            // The bar colour is set before drawBackground, which only draws an image. The bars
            // cover the background and the gaps between them let it show through. The bars thin
            // out over frames 19 to 22, so more of the background appears each frame.
            drawBackground();
            int[][] bars = {{0, 0, 240, 188}, {0, 193, 240, 22}, {0, 224, 240, 17}, {0, 253, 240, 12}, {0, 274, 240, 8}, {0, 289, 240, 4}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 20) {
            graphics.setColor(0xECC8F3);
            drawBackground();
            int[][] bars = {{0, 0, 240, 111}, {0, 114, 240, 34}, {0, 153, 240, 26}, {0, 196, 240, 10}, {0, 226, 240, 6}, {0, 255, 240, 2}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 21) {
            graphics.setColor(0xECC8F3);
            drawBackground();
            int[][] bars = {{0, 0, 240, 68}, {0, 74, 240, 36}, {0, 118, 240, 17}, {0, 156, 240, 10}, {0, 198, 240, 5}, {0, 227, 240, 2}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 22) {
            graphics.setColor(0xECC8F3);
            drawBackground();
            int[][] bars = {{0, 0, 240, 59}, {0, 78, 240, 24}, {0, 121, 240, 7}, {0, 158, 240, 4}, {0, 198, 240, 1}};
            for (int i = 0; i < bars.length; i++) {
                graphics.fillRect(bars[i][0], bars[i][1], bars[i][2], bars[i][3]);
            }
            return;
        }
        if (frame == 23) {
            drawBackground();
            return;
        }
        if (frame == 24 || frame == 28) {
            drawBackground();
            graphics.drawImage(titleWImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (frame == 25) {
            drawBackground();
            graphics.drawImage(titleBImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Frames 26 and 29 onward fall through to the final title drawing below. Frame 27 draws
        // the titleWW variant and then returns.
        if (frame != 26 && frame < 29) {
            if (frame == 27) {
                drawBackground();
                graphics.drawImage(titleWWImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        drawBackground();
        graphics.drawImage(titleImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        int[][] starPos = {{54, 3, 0}, {29, 72, 1}, {154, 49, 2}, {185, 46, 3}};
        for (int i = 0; i < starPos.length; i++) {
            drawStar(starRImage, starPos[i][0], starPos[i][1], starPos[i][2]);
        }
        // From frame 29 the index counts up from 0, so frame 29 draws the smallest ring on row 0
        // and frame 53 reaches index 24 and ends the intro.
        drawRankStars(frame - 29);
    }

    private void drawBackground() {
        graphics.drawImage(backImage, 0, 0, 0);
    }

    /**
     * Draws the full menu: background, title, four stars, all eight word rows, and then the
     * animated highlight on the selected row. paint calls it in state 2, and it is drawn under the
     * panel of every submenu state, so the highlight keeps animating there too.
     */
    private void drawMenuBanner() {
        drawBackground();
        graphics.drawImage(titleImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
        int[][] starPos = {{54, 3, 0}, {29, 72, 1}, {154, 49, 2}, {185, 46, 3}};
        for (int i = 0; i < starPos.length; i++) {
            drawStar(starRImage, starPos[i][0], starPos[i][1], starPos[i][2]);
        }
        int w = word1Image.getWidth();
        // word1Image stacks the eight menu labels as equal horizontal slices. Slice k is drawn
        // centred at y 114 + 25k. For example, a 200 px tall sheet gives 25 px slices.
        int h = word1Image.getHeight() / 8;
        for (int k = 0; k < 8; k++) {
            GraphicsUtil.drawRegion(graphics, word1Image, 120 - (w >> 1), 114 + k * 25, 0, k * h, w, h);
        }
        if (highlightSteps[animStep] == null) {
            animStep++;
            return;
        }
        // Each step holds triples, so count is the number of band pieces. Steps 0 and 1 hold none
        // and draw nothing.
        int count = highlightSteps[animStep].length / 3;
        for (int i = 0; i < count; i++) {
            // The stored index is one-based, so 1 selects bandRects[0]. For example, step 2 draws
            // rect 0 at (-3, 2) and rect 1 at (161, 11) relative to the selected row.
            int rectIndex = highlightSteps[animStep][i * 3] - 1;
            GraphicsUtil.drawRegion(graphics, indexImage,
                highlightSteps[animStep][i * 3 + 1],
                110 + 25 * menuIndex + highlightSteps[animStep][i * 3 + 2],
                bandRects[rectIndex][0], bandRects[rectIndex][1],
                bandRects[rectIndex][2], bandRects[rectIndex][3]);
        }
        // From step 3 on, the matching slice of word2Image is laid over the selected row, 3 px
        // below the band base at 110 + 25 * menuIndex.
        if (animStep >= 3) {
            int w2 = word2Image.getWidth();
            int h2 = word2Image.getHeight() / 8;
            GraphicsUtil.drawRegion(graphics, word2Image, 120 - (w2 >> 1), 110 + menuIndex * 25 + 3, 0, menuIndex * h2, w2, h2);
        }
        if (animStep < highlightSteps.length - 1) {
            animStep++;
        } else {
            animStep = 3;
        }
    }

    /**
     * Reveals the menu words during the intro. Row r's word is drawn once index passes 3r + 2, and
     * meanwhile ring sizes 0, 1 and 2 play over the next row. For example, index 7 gives column 1
     * and row 2: words 0 and 1 are drawn and the middle ring sits at y 114 + 2 * (h + 8). At index
     * 24 the row reaches 8 and the screen switches to the menu.
     */
    private void drawRankStars(int index) {
        int[][] rects = {{173, 0, 29, 29}, {50, 0, 43, 44}, {0, 0, 50, 55}};
        int w = word1Image.getWidth();
        int h = word1Image.getHeight() / 8;
        int colIndex = index % rects.length;
        int rowIndex = index / rects.length;
        for (int i = 0; i < index / rects.length; i++) {
            GraphicsUtil.drawRegion(graphics, word1Image, 120 - (w >> 1), 114 + i * 25, 0, i * h, w, h);
        }
        if (rowIndex < 8) {
            GraphicsUtil.drawRegion(graphics, ringImage, 120 - (rects[colIndex][2] >> 1), 114 + rowIndex * (h + 8), rects[colIndex][0], rects[colIndex][1], rects[colIndex][2], rects[colIndex][3]);
        } else {
            setState(2);
        }
    }

    /**
     * Opens the submenu panel over the menu, one step per call, and returns true once it is fully
     * open. Frame 1 builds the strip and the bubbles and draws nothing. Frames 2 to 7 draw a
     * growing white stripe with a strip window inside it. From frame 8 on it draws the final
     * panel, the bubbles and the state's header.
     */
    private boolean drawWipe() {
        boolean done = false;
        int[][] stripePos = {{5, 156, 222, 3}, {11, 147, 216, 21}, {11, 125, 216, 65}, {11, 103, 216, 114}, {11, 74, 216, 176}, {11, 43, 216, 244}};
        int[][] maskRects = {{0, 0, 0, 0}, {15, 150, 208, 15}, {15, 128, 208, 59}, {15, 106, 208, 108}, {15, 77, 208, 170}, {15, 47, 208, 236}};
        frame++;
        if (frame == 1) {
            if (scrollImage == null) {
                // The strip is 26 tiles wide, and the home back image is drawn into it at (135,
                // 190), so it appears inside the panel once the mask is large enough.
                scrollImage = Image.createImage(tileImage.getWidth() * 26, tileImage.getHeight());
                Graphics sg = scrollImage.getGraphics();
                for (int k = 0; k < 26; k++) {
                    sg.drawImage(tileImage, k * tileImage.getWidth(), 0, 0);
                }
                sg.drawImage(homeBackImage, 135, 190, 0);
            }
            // The bubbles are sized from the final, largest mask, so it fits the fully opened
            // panel.
            if (bubbles == null) {
                int last = maskRects.length - 1;
                bubbles = new BubbleField(maskRects[last][1], maskRects[last][2], maskRects[last][3] + maskRects[last][1], maskRects[last][3], 4, 14, 5);
            }
            return done;
        }
        // stripePos has six rows, so frames 2 to 7 use rows 0 to 5. For example, frame 4 uses row
        // 2: a white 216x65 box at (11, 125) with a 208x59 strip window at (15, 128), which leaves
        // a white border of 3 to 4 px. Row 0 of maskRects is empty, so frame 2 shows only a thin
        // white line.
        if (frame >= 2 && frame <= stripePos.length + 1) {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(stripePos[frame - 2][0], stripePos[frame - 2][1], stripePos[frame - 2][2], stripePos[frame - 2][3]);
            GraphicsUtil.drawRegion(graphics, scrollImage, maskRects[frame - 2][0], maskRects[frame - 2][1], 0, 0, maskRects[frame - 2][2], maskRects[frame - 2][3]);
            return done;
        }
        if (frame > 0) {
            done = true;
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(stripePos[stripePos.length - 1][0], stripePos[stripePos.length - 1][1], stripePos[stripePos.length - 1][2], stripePos[stripePos.length - 1][3]);
            GraphicsUtil.drawRegion(graphics, scrollImage, maskRects[maskRects.length - 1][0], maskRects[maskRects.length - 1][1], 0, 0, maskRects[maskRects.length - 1][2], maskRects[maskRects.length - 1][3]);
            // The bubbles are drawn over the panel with starBlueImage from the second fully open
            // frame on.
            bubbles.draw(graphics, starBlueImage, 0, 0);
            String title = null;
            // Only states 3, 4 and 7 get a header from here. States 5 and 6 draw their own title
            // in paint.
            switch (state) {
                case 3: title = "\u9009\u62e9\u96be\u5ea6"; break;
                case 4: title = "\u9009\u62e9\u8fdb\u5ea6\u96be\u5ea6"; break;
                case 7: title = "\u97f3\u91cf\u8bbe\u7f6e"; break;
                default: break;
            }
            if (title != null) {
                graphics.setFont(GameData.titleFont);
                GraphicsUtil.drawText(graphics, title, 120, 56, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                // Restores the text font, because the labels and volume text drawn after this use
                // whatever font the Graphics object has.
                graphics.setFont(GameData.textFont);
            }
        }
        return done;
    }

    /**
     * New-game difficulty picker. The selection bar opens from its centre 3 px per frame until it
     * reaches the line height. The selected label is hidden while the bar is still opening.
     */
    private void drawOptions() {
        drawMenuBanner();
        if (!drawWipe()) {
            Hud.getInstance().drawKeyBar(graphics, -1, 0, 1);
            return;
        }
        // The bar can only grow after the wipe returns true, so it starts opening once the panel
        // is complete.
        graphics.setColor(0xF2AF58);
        if (!barOpen) {
            // The bar stays centred while it grows. For example, with barHeight 6 it is 6 px tall
            // and starts 3 px above the row's midline.
            graphics.fillRect(15, 99 + selectedItem * 30 + (GameData.lineHeight >> 1) - (barHeight >> 1), 208, barHeight);
            barHeight += 3;
            if (barHeight >= GameData.lineHeight) {
                barOpen = true;
            }
        } else {
            // Once open, the bar covers the full line height starting 1 px above the row text at
            // 100 + 30 * selectedItem.
            graphics.fillRect(15, 99 + selectedItem * 30, 208, GameData.lineHeight);
        }
        // The selected label is skipped while the bar is opening and drawn white once barOpen is
        // true. Other labels are drawn in light blue.
        for (int i = 0; i < GameData.menuItems.length; i++) {
            int color = 0xA2EDFF;
            if (selectedItem == i && barOpen) {
                color = 0x00FFFFFF;
            } else if (selectedItem == i) {
                continue;
            }
            GraphicsUtil.drawText(graphics, GameData.menuItems[i][0], 120, 100 + i * 30, Graphics.TOP | Graphics.HCENTER, color, 0);
        }
        graphics.setColor(0xA2EDFF);
        // Shows the description of the selected mode, wrapped to 170 px in setState(3), one line
        // every GameData.lineHeight from y 160.
        for (int i = 0; i < optionLines[selectedItem].length; i++) {
            graphics.drawString(optionLines[selectedItem][i], 120, 160 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        Hud.getInstance().drawKeyBar(graphics, -1, 0, 1);
    }

    /**
     * Works like drawOptions for the continue picker, but draws the labels with plain drawString
     * and shows no description lines.
     */
    private void drawSelect() {
        drawMenuBanner();
        if (!drawWipe()) {
            Hud.getInstance().drawKeyBar(graphics, -1, 0, 1);
            return;
        }
        graphics.setColor(0xF2AF58);
        if (!barOpen) {
            graphics.fillRect(15, 99 + selectedItem * 30 + (GameData.lineHeight >> 1) - (barHeight >> 1), 208, barHeight);
            barHeight += 3;
            if (barHeight >= GameData.lineHeight) {
                barOpen = true;
            }
        } else {
            graphics.fillRect(15, 99 + selectedItem * 30, 208, GameData.lineHeight);
        }
        for (int i = 0; i < GameData.menuItems.length; i++) {
            if (selectedItem == i && barOpen) {
                graphics.setColor(0x00FFFFFF);
            } else if (selectedItem != i) {
                graphics.setColor(0xA2EDFF);
            } else {
                continue;
            }
            graphics.drawString(GameData.menuItems[i][0], 120, 100 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
        Hud.getInstance().drawKeyBar(graphics, -1, 0, 1);
    }

    /**
     * Draws five volume columns whose bottoms rest on y. Column b sits at x 135 + 10b and is 5b px
     * tall. Columns up to level are filled and the rest are outlined. For example, level 2 fills
     * columns 0 to 2 and outlines 3 and 4. Column 0 has zero height, so level 0 shows no filled
     * column.
     */
    private void drawVolumeBars(int level, int x, int y) {
        graphics.setColor(0xF3AF57);
        for (int bar = 0; bar <= level; bar++) {
            graphics.fillRect(135 + bar * 10, y - bar * 5, 8, bar * 5);
        }
        for (int bar = level + 1; bar < 5; bar++) {
            graphics.drawRect(135 + bar * 10, y - bar * 5, 7, bar * 5 - 1);
        }
    }

    public final void paint(Graphics g) {
        // Stored first so that every helper called below draws on this frame's Graphics.
        graphics = g;
        // While the exit dialog is visible it replaces the whole screen, and the state drawing is
        // skipped.
        if (ExitDialog.getInstance(this).isVisible()) {
            ExitDialog.getInstance(this).paint(g);
            return;
        }
        switch (state) {
            case 0:
                // During loading, frame is the step counter advanced by show().
                ProgressView.getInstance().draw(g, frame);
                return;
            case 1:
                drawIntroFrame();
                return;
            case 2:
                drawMenuBanner();
                return;
            case 3:
                drawOptions();
                return;
            case 4:
                drawSelect();
                return;
            case 5:
            case 6:
                drawMenuBanner();
                Hud.getInstance().drawKeyBar(graphics, -1, -1, 1);
                // Index 0 is the title for state 5 and index 1 the title for state 6, chosen by
                // state - 5.
                String[] titles = {"\u7b80\u5355\u6a21\u5f0f", "\u56f0\u96be\u6a21\u5f0f"};
                if (drawWipe()) {
                    graphics.setColor(0x00FFFFFF);
                    GraphicsUtil.drawText(graphics, titles[state - 5], 120, 70, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                    // State 6 draws upPointerImage as it is. State 5 draws it through drawRegion
                    // with transform 2, at the same bottom-centre anchor.
                    if (state - 5 == 1) {
                        graphics.drawImage(upPointerImage, 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        GraphicsUtil.drawRegion(graphics, upPointerImage, 0, 0,
                            upPointerImage.getWidth(), upPointerImage.getHeight(), 2,
                            120, 280, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    // When no scores exist, only one centred placeholder string is drawn.
                    if (scores == null) {
                        graphics.drawString("\u65e0", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // Shows at most five rows, and fewer when scores is shorter. Row i is at y
                        // 90 + 30i.
                        for (int i = 0; i < 5; i++) {
                            if (i < scores.length) {
                                // A negative entry gets an orange bar, and its text switches
                                // between white and light blue on the parity of frame. frame
                                // advances once per paint through drawWipe, so the colour changes
                                // every frame.
                                if (scores[i] < 0) {
                                    graphics.setColor(0xF3AF57);
                                    graphics.fillRect(15, 90 + i * 30 - 1, 208, GameData.lineHeight);
                                    if (frame % 2 == 0) {
                                        GraphicsUtil.drawText(graphics, new StringBuffer().append("\u7b2c").append(i + 1).append("\u540d").toString(), 20, 90 + i * 30, Graphics.TOP | Graphics.LEFT, 0x00FFFFFF, 0);
                                        // Masking with 0x00FFFFFF drops the sign bit used as the
                                        // highlight mark, so the value shown stays non-negative.
                                        GraphicsUtil.drawText(graphics, GraphicsUtil.formatPercentPadded(0x00FFFFFF & scores[i]), 120, 90 + i * 30, Graphics.TOP | Graphics.HCENTER, 0x00FFFFFF, 0);
                                        GraphicsUtil.drawText(graphics, GameData.rankNames[rankIds[i]], 220, 90 + i * 30, Graphics.TOP | Graphics.RIGHT, 0x00FFFFFF, 0);
                                    } else {
                                        GraphicsUtil.drawText(graphics, new StringBuffer().append("\u7b2c").append(i + 1).append("\u540d").toString(), 20, 90 + i * 30, Graphics.TOP | Graphics.LEFT, 0xA2EDFF, 0);
                                        GraphicsUtil.drawText(graphics, GraphicsUtil.formatPercentPadded(0x00FFFFFF & scores[i]), 120, 90 + i * 30, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                                        GraphicsUtil.drawText(graphics, GameData.rankNames[rankIds[i]], 220, 90 + i * 30, Graphics.TOP | Graphics.RIGHT, 0xA2EDFF, 0);
                                    }
                                } else {
                                    GraphicsUtil.drawText(graphics, new StringBuffer().append("\u7b2c").append(i + 1).append("\u540d").toString(), 20, 90 + i * 30, Graphics.TOP | Graphics.LEFT, 0xA2EDFF, 0);
                                    GraphicsUtil.drawText(graphics, GraphicsUtil.formatPercentPadded(0x00FFFFFF & scores[i]), 120, 90 + i * 30, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                                    GraphicsUtil.drawText(graphics, GameData.rankNames[rankIds[i]], 220, 90 + i * 30, Graphics.TOP | Graphics.RIGHT, 0xA2EDFF, 0);
                                }
                            }
                        }
                    }
                }
                return;
            case 7:
                drawMenuBanner();
                Hud.getInstance().drawKeyBar(graphics, -1, -1, 1);
                if (drawWipe()) {
                    // The selected setting label is drawn red and the other white, with its
                    // bottom-left corner at (90, 140 + 30i).
                    for (int i = 0; i < settingLabels.length; i++) {
                        if (settingIndex == i) {
                            graphics.setColor(0x00FF0000);
                        } else {
                            graphics.setColor(0x00FFFFFF);
                        }
                        graphics.drawString(settingLabels[i], 90, 140 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    drawVolumeBars(SoundPlayer.getInstance().midiVolume, 135, 140);
                    drawVolumeBars(SoundPlayer.getInstance().wavVolume, 135, 170);
                }
                return;
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // States 8 and 9 draw no menu banner and no wipe. They use the tiled backdrop and
                // the title font for the heading.
                drawBackdrop();
                graphics.setFont(GameData.titleFont);
                GraphicsUtil.drawText(graphics, "\u5e2e\u52a9", 120, 2, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                graphics.setFont(GameData.textFont);
                // The text window starts a bar's height from the top, under the title, and ends
                // where the HUD bar begins.
                int helpY = Hud.BAR_HEIGHT;
                // The text is drawn at helpY - scrollY inside a window 230 px wide and 320 - 2 *
                // BAR_HEIGHT tall starting at (5, helpY), so raising scrollY moves the text up
                // through the window.
                boolean helpDone = GraphicsUtil.drawWrappedText("\u4e1a\u52a1\u4ecb\u7ecd|\u300a\u821e\u795e\u4f20\u8bf4\u300b\u662f\u4e00\u6b3e\u96c6\u97f3\u4e50\u3001\u821e\u8e48\u3001\u517b\u6210\u4e3a\u4e00\u4f53\uff0c\u98ce\u683c\u72ec\u7279\u7684\u97f3\u4e50\u7c7b\u6e38\u620f\u3002\u60a8\u5c06\u5728\u6e38\u620f\u4e2d\u626e\u6f14\u4e00\u4f4d\u70ed\u7231\u821e\u8e48\u4e8b\u4e1a\u7684\u5e74\u8f7b\u821e\u8005\uff0c\u901a\u8fc7\u52e4\u594b\u3001\u8270\u82e6\u7684\u521b\u4f5c\uff0c\u6700\u7ec8\u4e00\u9e23\u60ca\u4eba\uff0c\u5b9e\u73b0\u4e86\u81ea\u5df1\u591a\u5e74\u7684\u68a6\u60f3\uff0c\u4e5f\u8c31\u5199\u51fa\u4e00\u6bb5\u795e\u5947\u822c\u7684\u821e\u795e\u4f20\u8bf4\uff01| |\u64cd\u4f5c\u8bf4\u660e|\u786e\u5b9a\u952e\uff1a\u786e\u5b9a/\u9009\u62e9/\u5bf9\u767d\u7ffb\u9875|\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u5c4f\u5e55\u5de6\u4e0b\u529f\u80fd\u9009\u9879|\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u5c4f\u5e55\u53f3\u4e0b\u529f\u80fd\u9009\u9879|\u65b9\u5411\u952e\uff1a\u5bf9\u5e94\u6f14\u5531\u4f1a\u4e2d\u821e\u8e48\u52a8\u4f5c|\u6570\u5b574-9\u952e\uff1a\u5bf9\u5e94\u6e38\u620f\u8bfe\u7a0b\u4e2d\u821e\u8e48\u52a8\u4f5c|\u6280\u5de7\u63d0\u793a|1\u3001\u821e\u8e48\u8bfe\u7a0b\u65f6\u6309\u7167\u5c4f\u5e55\u6587\u5b57\u51fa\u73b0\u7684\u9891\u7387\uff0c\u5728\u6700\u540e\u4e00\u4e2a\u5173\u952e\u5b57\u51fa\u73b0\u7684\u540c\u65f6\u6309\u4e0b\u5bf9\u5e94\u7684\u6309\u952e\u3002|2\u3001\u8df3\u821e\u65f6\u6ce8\u610f\u770b\u63d0\u793a\u6309\u952e\u4ee5\u6b63\u786e\u4f7f\u7528\u821e\u8e48\u52a8\u4f5c\u3002|3\u3001\u8df3\u821e\u65f6\u53ef\u53c2\u8003\u97f3\u4e50\u9891\u7387\u6765\u8c03\u6574\u6309\u952e\u8282\u594f\u3002|4\u3001\u4e0d\u8981\u5ffd\u89c6\u8bfe\u7a0b\u7684\u8bad\u7ec3\uff0c\u53ef\u4ee5\u66f4\u5feb\u7684\u5e2e\u52a9\u60a8\u6210\u4e3a\u821e\u795e\u3002", graphics, 5, helpY - scrollY, 5, helpY, 230, 320 - helpY * 2, 0x00FFFFFF, GameData.textFont);
                // Scrolls 2 px per frame. scrollY starts at -160, so the text first appears 160 px
                // down and rises. When drawWrappedText reports the end, the page returns to the
                // menu.
                scrollY += 2;
                Hud.getInstance().drawKeyBar(graphics, -1, -1, 1);
                if (helpDone) {
                    setState(2);
                }
                return;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop();
                graphics.setFont(GameData.titleFont);
                GraphicsUtil.drawText(graphics, "\u5173\u4e8e", 120, 2, Graphics.TOP | Graphics.HCENTER, 0xA2EDFF, 0);
                graphics.setFont(GameData.textFont);
                // Same layout and scroll rule as the help page. A finished scroll returns to the
                // menu just as it does there.
                int aboutY = Hud.BAR_HEIGHT;
                boolean aboutDone = GraphicsUtil.drawWrappedText("\u6e38\u620f\u540d\u79f0\uff1a\u821e\u795e\u4f20\u8bf4|\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4|\u516c\u53f8\u7f51\u5740\uff1awww.studio.example|\u5ba2\u670d\u7535\u8bdd\uff1a4000000000 |13800000000|13800000001|\u5ba2\u670dE-MAIL\uff1asupport@studio.example|\u7248\u672c\u53f7:1.0.0", graphics, 5, aboutY - scrollY, 5, aboutY, 230, 320 - aboutY * 2, 0x00FFFFFF, GameData.textFont);
                scrollY += 2;
                Hud.getInstance().drawKeyBar(graphics, -1, -1, 1);
                if (aboutDone) {
                    setState(2);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles the key stored in GameApp.currentKey for this frame. The exit dialog comes first,
     * then the information dialog, then the current state. The key is cleared at the end, so each
     * press is acted on by one update only.
     */
    public final void update() {
        if (ExitDialog.getInstance(this).isVisible()) {
            ExitDialog.getInstance(this).handleKey(GameApp.currentKey);
            GameApp.currentKey = 0;
            return;
        }
        // While the dialog is up and idle, -7 dismisses it and -6 confirms it. Any key is then
        // cleared, so the state switch below sees nothing.
        if (DialogManager.getInstance().isVisible() && !DialogManager.getInstance().isConfirmMode()) {
            if (GameApp.currentKey == -7) {
                DialogManager.getInstance().hide(false);
                GameApp.currentKey = 0;
            }
            if (GameApp.currentKey == -6) {
                // The text is the same string that state 3 shows on confirm, so only that prompt
                // leads to the save clear. Any other idle dialog just has its key swallowed.
                if (DialogManager.getInstance().getText().equals("\u6e05\u7a7a\u5b58\u6863\u5417\uff1f")) {
                    // returnState is set to 1 before the screen switch.
                    returnState = 1;
                    app.showScreen(3);
                    // Reset the save of the selected mode and the tutorial flag
                    SaveStore ss = SaveStore.getInstance();
                    try {
                        // The save for the current mode is three records: 1 a header, 2 the state
                        // bytes, 3 the int 8. Records are added on an empty store and
                        // overwritten otherwise. Record numbers start at 1.
                        RecordStore rs = RecordStore.openRecordStore(ss.musicStores[PlayerData.getInstance().difficulty], true);
                        // The in-memory player fields are reset before anything is written. If a
                        // store call throws later, memory stays cleared while the store may not
                        // be.
                        PlayerData.getInstance().tier = 0;
                        PlayerData.getInstance().fame = 0;
                        PlayerData.getInstance().creativity = 0;
                        // A cleared save still starts with 5000 money, not 0.
                        PlayerData.getInstance().money = 5000;
                        PlayerData.getInstance().flags = 0;
                        PlayerData.getInstance().skillCamera = 0;
                        PlayerData.getInstance().skillPromo = 0;
                        PlayerData.getInstance().skillFinance = 0;
                        PlayerData.getInstance().skillManage = 0;
                        // Days left restart at the first entry of startDays, not at 0.
                        PlayerData.getInstance().daysLeft = GameData.startDays[0];
                        PlayerData.getInstance().concertIndex = 0;
                        PlayerData.getInstance().occupied = 0;
                        byte[] newState = SaveStore.createEmptyState();
                        PlayerData.getInstance().arrows = newState;
                        // A 2-byte placeholder holds record 1 so that records 2 and 3 get their
                        // numbers. The real header replaces it further down.
                        byte[] placeholder = new byte[2];
                        byte[] extra = GraphicsUtil.toLittleEndianBytes(8);
                        if (rs.getNumRecords() == 0) {
                            rs.addRecord(placeholder, 0, placeholder.length);
                            rs.addRecord(newState, 0, newState.length);
                            rs.addRecord(extra, 0, extra.length);
                        } else {
                            rs.setRecord(1, placeholder, 0, placeholder.length);
                            rs.setRecord(2, newState, 0, newState.length);
                            rs.setRecord(3, extra, 0, extra.length);
                        }
                        // Record 1 becomes twelve 4-byte ints, 48 bytes, in exactly this field
                        // order. Changing the order changes the record layout.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buffer);
                        out.writeInt(PlayerData.getInstance().tier);
                        out.writeInt(PlayerData.getInstance().fame);
                        out.writeInt(PlayerData.getInstance().creativity);
                        out.writeInt(PlayerData.getInstance().money);
                        out.writeInt(PlayerData.getInstance().flags);
                        out.writeInt(PlayerData.getInstance().skillCamera);
                        out.writeInt(PlayerData.getInstance().skillPromo);
                        out.writeInt(PlayerData.getInstance().skillFinance);
                        out.writeInt(PlayerData.getInstance().skillManage);
                        out.writeInt(PlayerData.getInstance().daysLeft);
                        out.writeInt(PlayerData.getInstance().concertIndex);
                        out.writeInt(PlayerData.getInstance().occupied);
                        byte[] header = buffer.toByteArray();
                        rs.setRecord(1, header, 0, header.length);
                        rs.closeRecordStore();
                    } catch (Exception e) {
                    }
                    try {
                        // The second store holds one 4-byte record of zeros, added if the store is
                        // empty and written over record 1 otherwise.
                        RecordStore teachStore = RecordStore.openRecordStore("teach", true);
                        byte[] teachFlag = new byte[4];
                        if (teachStore.getNumRecords() > 0) {
                            teachStore.setRecord(1, teachFlag, 0, teachFlag.length);
                        } else {
                            teachStore.addRecord(teachFlag, 0, teachFlag.length);
                        }
                        teachStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                    SaveStore.saveHomeData(0);
                    // The dialog closes only after the save clear. Both key-clearing lines below
                    // then make sure the state switch sees no key.
                    DialogManager.getInstance().hide(false);
                }
                GameApp.currentKey = 0;
            }
            GameApp.currentKey = 0;
        }
        switch (state) {
            case 2:
                // Key -2 moves to the next row and -1 to the previous one, wrapping between 0 and
                // 7. Both restart the highlight animation at step 0.
                switch (GameApp.currentKey) {
                    case -2:
                        if (menuIndex < 7) {
                            menuIndex++;
                            animStep = 0;
                        } else {
                            menuIndex = 0;
                            animStep = 0;
                        }
                        break;
                    case -1:
                        if (menuIndex > 0) {
                            menuIndex--;
                            animStep = 0;
                        } else {
                            menuIndex = 7;
                            animStep = 0;
                        }
                        break;
                    // Row order: 0 new game mode, 1 continue mode, 2 score tables, 3 platform
                    // request, 4 volume, 5 help, 6 about, 7 exit dialog.
                    case -5:
                        switch (menuIndex) {
                            case 0: setState(3); break;
                            case 1: setState(4); break;
                            case 2: setState(5); break;
                            case 3: openWebsite(); break;
                            case 4: setState(7); break;
                            case 5: setState(8); break;
                            case 6: setState(9); break;
                            case 7:
                                ExitDialog.getInstance(this).show();
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (GameApp.currentKey) {
                    // Each selection change restarts the bar at height 0 and sets the matching
                    // difficulty at once, so the dialog and the clear both act on the row on view.
                    case -2:
                        barHeight = 0;
                        // selectedItem and PlayerData.difficulty are kept in step: item 0 is mode 0
                        // and item 1 is mode 1. Confirming then acts on that mode's store.
                        selectedItem = 1;
                        barOpen = false;
                        PlayerData.getInstance().difficulty = 1;
                        break;
                    case -1:
                        barHeight = 0;
                        selectedItem = 0;
                        barOpen = false;
                        PlayerData.getInstance().difficulty = 0;
                        break;
                    case -5:
                        // Only shows the prompt. The clear runs in the dialog block above, on a
                        // later update when the confirming key arrives.
                        DialogManager.getInstance().show("\u6e05\u7a7a\u5b58\u6863\u5417\uff1f", false);
                        break;
                    case -7:
                        setState(2);
                        break;
                }
                break;
            case 4:
                switch (GameApp.currentKey) {
                    case -2:
                        barHeight = 0;
                        selectedItem = 1;
                        barOpen = false;
                        PlayerData.getInstance().difficulty = 1;
                        break;
                    case -1:
                        barHeight = 0;
                        selectedItem = 0;
                        barOpen = false;
                        PlayerData.getInstance().difficulty = 0;
                        break;
                    case -5:
                        // Continuing needs a save for the chosen difficulty. Without one, a notice
                        // dialog is shown and the state stays the same.
                        if (SaveStore.getInstance().hasMusicSave()) {
                            SaveStore.getInstance().syncState();
                            app.showScreen(3);
                        } else {
                            DialogManager.getInstance().show("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u6ca1\u6709\u5b58\u6863", true);
                        }
                        break;
                    case -7:
                        setState(2);
                        break;
                }
                break;
            case 5:
            case 6:
                switch (GameApp.currentKey) {
                    // Either side key swaps between the two score tables. setState reloads the
                    // scores for the other mode.
                    case -3:
                    case -4:
                        if (state == 5) {
                            setState(6);
                        } else {
                            setState(5);
                        }
                        break;
                    case -7:
                        setState(2);
                        break;
                }
                break;
            case 7:
                switch (GameApp.currentKey) {
                    case -1:
                        settingIndex = 0;
                        break;
                    case -2:
                        settingIndex = 1;
                        break;
                    // The side keys change only the selected volume and keep it within 0 to 4, the
                    // range the five columns in drawVolumeBars can show.
                    case -3:
                        if (settingIndex == 0 && SoundPlayer.getInstance().midiVolume > 0) {
                            SoundPlayer.getInstance().midiVolume--;
                        }
                        if (settingIndex == 1 && SoundPlayer.getInstance().wavVolume > 0) {
                            SoundPlayer.getInstance().wavVolume--;
                        }
                        break;
                    case -4:
                        if (settingIndex == 0 && SoundPlayer.getInstance().midiVolume < 4) {
                            SoundPlayer.getInstance().midiVolume++;
                        }
                        if (settingIndex == 1 && SoundPlayer.getInstance().wavVolume < 4) {
                            SoundPlayer.getInstance().wavVolume++;
                        }
                        break;
                    // Leaving the page saves both volumes as two ints in record 1 of the "sound"
                    // store. A failed write is ignored and the menu opens anyway.
                    case -7:
                        int midiVol = SoundPlayer.getInstance().midiVolume;
                        int wavVol = SoundPlayer.getInstance().wavVolume;
                        try {
                            RecordStore rs = RecordStore.openRecordStore("sound", true);
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(buffer);
                            out.writeInt(midiVol);
                            out.writeInt(wavVol);
                            byte[] data = buffer.toByteArray();
                            if (rs.getNumRecords() == 0) {
                                rs.addRecord(data, 0, data.length);
                            } else {
                                rs.setRecord(1, data, 0, data.length);
                            }
                            rs.closeRecordStore();
                        } catch (Exception e) {
                        }
                        setState(2);
                        break;
                }
                break;
            case 8:
            case 9:
                switch (GameApp.currentKey) {
                    case -7:
                        setState(2);
                        break;
                }
                break;
        }
        // Cleared for every state, including states with no key handling such as 0 and 1.
        GameApp.currentKey = 0;
    }

    /**
     * Drops the image references and returns to state 0, so the next showing loads the images
     * again. returnState 2 makes that showing skip the intro. bubbles and optionLines are kept.
     */
    public final void hide() {
        returnState = 2;
        titleImage = null;
        titleBImage = null;
        titleWWImage = null;
        backImage = null;
        ringImage = null;
        word1Image = null;
        word2Image = null;
        indexImage = null;
        homeBackImage = null;
        tileImage = null;
        titleWImage = null;
        light2Image = null;
        light3Image = null;
        starBlueImage = null;
        starBImage = null;
        starHImage = null;
        starWImage = null;
        starRImage = null;
        upPointerImage = null;
        scrollImage = null;
        frame = 0;
        state = 0;
    }

    /**
     * Draws the tiled backdrop for the help and about pages. The strip is drawn at y 0, 18 and 36,
     * each clipped to an 18 px band, and once more from y 54 down. The home back image sits 10 px
     * above the HUD bar in the bottom-right corner.
     */
    private void drawBackdrop() {
        if (scrollImage == null) {
            // Built only while scrollImage is null. setState clears it, so the wider strip built
            // by drawWipe is never mistaken for this one.
            scrollImage = Image.createImage(240, tileImage.getHeight());
            Graphics sg = scrollImage.getGraphics();
            // Thirty tiles are drawn onto the 240 px strip, and anything beyond its width is cut
            // off.
            for (int k = 0; k < 30; k++) {
                sg.drawImage(tileImage, k * tileImage.getWidth(), 0, 0);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        for (int y = 0; y < 54; y += 18) {
            graphics.setClip(0, y, 240, 18);
            graphics.drawImage(scrollImage, 0, y, 0);
        }
        graphics.setClip(0, 54, 240, 266);
        graphics.drawImage(scrollImage, 0, 54, 0);
        int hudY = 320 - Hud.BAR_HEIGHT - 10;
        graphics.drawImage(homeBackImage, 230, hudY, Graphics.BOTTOM | Graphics.RIGHT);
        // The clip is reset to the full screen so that the heading, text and key bar drawn after
        // this are not cut off.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Loads images a few at a time, one group per call, to spread the work over frames. Only steps
     * 1 to 6 and 10 load images. At step 25 the screen moves to returnState.
     */
    public final void show() {
        // Each call does at most one loading step and raises frame. Steps 1 to 6 and 10 load
        // images, and a step-0 call loads nothing. Once frame reaches 25, setState(returnState)
        // starts the next state with frame back at 0.
        switch (state) {
            case 0:
                if (frame == 1) {
                    backImage = GraphicsUtil.loadImage("/image/main/back.png");
                } else if (frame == 2) {
                    titleImage = GraphicsUtil.loadImage("/image/main/title.png");
                    titleBImage = GraphicsUtil.loadImage("/image/main/titleB.png");
                    titleWWImage = GraphicsUtil.loadImage("/image/main/titleWW.png");
                } else if (frame == 3) {
                    ringImage = GraphicsUtil.loadImage("/image/concert/ring.png");
                    word1Image = GraphicsUtil.loadImage("/image/main/word1.png");
                    word2Image = GraphicsUtil.loadImage("/image/main/word2.png");
                    indexImage = GraphicsUtil.loadImage("/image/main/index.png");
                    homeBackImage = GraphicsUtil.loadImage("/image/home/back.png");
                } else if (frame == 4) {
                    tileImage = GraphicsUtil.loadImage("/image/home/otherBack.png");
                    titleWImage = GraphicsUtil.loadImage("/image/main/titleW.png");
                    light2Image = GraphicsUtil.loadImage("/image/main/light2.png");
                    light3Image = GraphicsUtil.loadImage("/image/main/light3.png");
                    starBlueImage = GraphicsUtil.loadImage("/image/home/starBlue.png");
                } else if (frame == 5) {
                    starBImage = GraphicsUtil.loadImage("/image/main/starB.png");
                    starHImage = GraphicsUtil.loadImage("/image/main/starH.png");
                } else if (frame == 6) {
                    starRImage = GraphicsUtil.loadImage("/image/main/starR.png");
                    starWImage = GraphicsUtil.loadImage("/image/main/starW.png");
                } else if (frame == 10) {
                    upPointerImage = GraphicsUtil.loadImage("/image/upPointer.png");
                }
                frame++;
                if (frame >= 25) {
                    setState(returnState);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Prepares data for the new state, then always resets frame and scrollImage. That restarts the
     * wipe or intro timeline and forces the strip to be rebuilt in the right shape. Entering state
     * 4 leaves barHeight and barOpen unchanged.
     */
    private void setState(int newState) {
        switch (newState) {
            case 3:
                barHeight = 0;
                barOpen = false;
                optionLines = new String[2][];
                for (int i = 0; i < GameData.menuItems.length; i++) {
                    // Each mode's description, the second column of menuItems, is wrapped to lines
                    // no wider than 170 px.
                    optionLines[i] = GraphicsUtil.wrapText(GameData.menuItems[i][1], 170);
                }
                break;
            case 5:
            case 6:
                // newState - 5 picks the mode whose kept scores are loaded, and the tiers are
                // computed from them at once so the table rows can be drawn.
                scores = SaveStore.getInstance().loadKeepScoresAt(newState - 5);
                rankIds = GraphicsUtil.toScoreTiers(scores);
                break;
            case 8:
            case 9:
                // A negative start puts the text 160 px below the top of its window, so it scrolls
                // up into view.
                scrollY = -160;
                break;
        }
        frame = 0;
        state = newState;
        scrollImage = null;
    }

    /**
     * Does nothing on this screen.
     */
    public final void back() {
    }

    /**
     * Nothing is saved here: at the title no career may be loaded, or the mode picker may point at
     * another mode's save. Any failure of the request is ignored.
     */
    public final void openWebsite() {
        try {
            // Catching Throwable means a refused or failed request leaves the menu as it was, in
            // state 2.
            app.getMidlet().platformRequest("http://wap.portal.example");
        } catch (Throwable e) {
        }
    }
}
