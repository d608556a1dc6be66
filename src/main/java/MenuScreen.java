/*
 * Runs the game's menu and text screens. enter, tick and render each switch on gameState, so one
 * state number picks a setup method, a per-frame update and a painter. Menus are tables of rows
 * holding {text id, action, x slide, scroll slide}. handleSelection turns key presses into submenu
 * changes, setting toggles, language changes or a nextScreen value, and paintMenu draws the table
 * shifted by the slide values. The text, name-entry and ranking screens share wrappedLines,
 * lineScroll, slideOffset and the leaving flag: the update method animates them and the matching
 * painter reads them. Settings, the player name and the high-score table sit at fixed offsets in
 * the saveData byte array and are written out with persistSave.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field here except loaderTask is static, so menu position, layout tables and screen text
 * are shared by all instances of the canvas.
 */
public class MenuScreen extends GameCanvas2 {

    /**
     * Name and score of the first high-score slot, loaded by setupScoreScreen and passed to
     * ScoreSubmitter.submitScore. topName becomes null when the stored name is empty, and the
     * score sent is then 0.
     */
    public static String topName = "";
    public static int topScore = 0;
    /**
     * Screen to open after the local ranking closes. 0 means fall back to state 7 (see
     * updateRanking).
     */
    public static int returnScreen = 0;
    /**
     * On splash state 2 it drops by five per tick, and once it is negative the splash moves to
     * state 0.
     */
    public static int introFrame = 0;

    /**
     * Half-widths of a quarter circle, one per row, built by initCircleTable. Its length is the
     * unit for header, row and box heights, so it must exist before any painter in this class
     * runs.
     */
    public static int[] circleOffsets;
    /**
     * Menu table shown now, indexed [menu][row] = {text id, action, x slide, scroll slide}. Action
     * 100 returns to the top menu, actions >= 0 become nextScreen, -51..-79 cycle a setting kept
     * in menu -50-action, <= -80 pick a language, and other negatives open menu -action.
     */
    public static int[][][] activeMenu;
    /**
     * Built on demand by buildMenus from enterScreen. Menu 0 is the top level.
     */
    public static int[][][] mainMenu;

    /**
     * Rows {0,-51} and {0,-52} cycle settings through menus 1 and 2. In a setting menu, the action
     * slot of row 0 holds the saveData index (0 or 1 here), and the row count is the modulus the
     * value cycles through.
     */
    public static int[][][] optionsMenu = { {
            {28, 6, 0, 0}, {0, -51, 0, 0}, {0, -52, 0, 0},
            {18, 11, 0, 0}, {27, 23, 0, 0}
    }, {
            {20, 0, 0, 0}, {19, 0, 0, 0}
    }, {
            {22, 1, 0, 0}, {23, 1, 0, 0}
    }
    };

    /**
     * Row {26,27} leads to screen 27 and row {27,-1} opens menu 1. In menu 1, {27,20} goes to
     * screen 20 and {2,100} returns to the top menu.
     */
    public static int[][][] creditsMenu = { {
            {25, 7, 0, 0}, {26, 27, 0, 0}, {27, -1, 0, 0}
    }, {
            {27, 20, 0, 0}, {2, 100, 0, 0}
    }
    };

    public static int activeMenuIndex;
    /**
     * The prev* values are copied each tick before input is handled. While leaving is set,
     * paintMenu and animateMenu use them to keep drawing and moving the menu being left.
     */
    public static int prevMenuIndex;
    public static int selectedItem;
    public static int prevSelectedItem;
    public static int scrollOffset;
    public static int prevScrollOffset;
    /**
     * Set only when the options menu is entered from state 3. In that case back at the top level
     * goes to screen 6 instead of opening the menu named by the last top-level row.
     */
    public static boolean titleMode;
    public static int titleId;
    public static int prevTitleId;
    /**
     * Title id restored when backing out of a submenu. It is saved just before a submenu is
     * opened.
     */
    public static int backTitleId;
    public static boolean showMoreGames = false;
    /**
     * True while the scroll-slide column is still decaying after UP or DOWN. animateMenu clears it
     * once a tick ends with every row's slide at zero.
     */
    public static boolean scrolling;
    /**
     * The painters set these when more content lies above or below the visible rows. Nothing in
     * this class resets them.
     */
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static Image logoImage = null;
    public static Player musicPlayer;
    public static String[] wrappedLines;
    /**
     * Index of the first visible line. On the state-30 text page the logo counts as logoPages
     * extra lines at the top.
     */
    public static int lineScroll;
    public static String titleText;
    /**
     * Chooses the side a text box slides in from and the side where its scroll bar is drawn.
     */
    public static boolean slideLeft;
    /**
     * Horizontal shift added to the current text box. It eases to 0 by 2/3 per tick on entry and
     * doubles away from 0 while leaving.
     */
    public static int slideOffset;
    /**
     * Time of the last keypad press. A second press within 500 ms cycles the same character
     * instead of adding one.
     */
    public static long lastKeyTime;
    public static String enteredName;
    /**
     * Name held when entry began, put back if the player cancels.
     */
    public static String originalName;
    public CloseThread loaderTask = null;
    /**
     * Row of the score just added in the shown ranking, drawn blinking. It is -1 when no row is
     * highlighted.
     */
    public static int newEntryRank = -1;
    public static String[] entryNames;
    public static String[] entryScores;
    public static String[] entryRanks;
    public static String headerText;
    /**
     * Vertical shift of the header strip: 0 when fully shown, down to -(headerHeight()+margin)
     * when slid away.
     */
    public static int headerOffsetY;

    /**
     * Setup step for the current gameState. The groups must match tick and render: state 24, for
     * example, is set up with the about text, updated by updateLoading and painted by
     * paintListScreen.
     */
    public final void enter() {
        switch (gameState) {
            case 0:
            case 1:
            case 2:
                showSplash();
                break;
            default:
                break;
            case 3:
            case 7:
            case 28:
                enterScreen();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
                setupScreenText();
                break;
            case 14:
                setupScoresScreen();
                break;
            case 13:
                setupNameScreen();
                break;
            case 18:
            case 19:
                setupRankingScreen();
                break;
            case 21:
                setupScoreScreen();
                break;
            case 24:
                setupAboutScreen();
                break;
            case 30:
                loadResources();
        }
    }

    /**
     * Per-frame update for the current gameState. Menu, text, name and ranking states also move
     * the background particles before handling keys, while the splash states and states 24 and 30
     * do not.
     */
    public final void tick() {
        switch (gameState) {
            case 0:
            case 1:
            case 2:
                updateSplash();
                break;
            default:
                break;
            case 3:
            case 7:
            case 28:
                updateParticles();
                handleSelection();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
                updateParticles();
                updateListScreen();
                break;
            case 14:
            case 21:
                updateParticles();
                updateResultScreen();
                break;
            case 13:
                updateParticles();
                updateNameEntry();
                break;
            case 18:
            case 19:
                updateParticles();
                updateRanking();
                break;
            case 24:
                updateLoading();
                break;
            case 30:
                updateTextPage();
                break;
        }
    }

    /**
     * Painter for the current gameState. States 14, 21 and 24 reuse the scrolling text-box
     * painter.
     */
    public final void render(Graphics g) {
        switch (gameState) {
            case 0:
            case 1:
            case 2:
                paintSplash(g);
                break;
            default:
                break;
            case 3:
            case 7:
            case 28:
                paintMenu(g);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
                paintListScreen(g);
                break;
            case 14:
            case 21:
            case 24:
                paintListScreen(g);
                break;
            case 13:
                paintNameEntry(g);
                break;
            case 18:
            case 19:
                paintRanking(g);
                break;
            case 30:
                paintTextPage(g);
                break;
        }
    }

    /**
     * State 2 gets only the right soft key, state 0 gets both, and state 1 leaves the soft keys as
     * they are.
     */
    public final void showSplash() {
        if (gameState == 2) {
            setSoftKeys(null, helpCommand);
        } else if (gameState == 0) {
            setSoftKeys(cancelCommand, helpCommand);
        }
    }

    /**
     * States 0 and 1 clear to white and draw one frame, at top centre for state 0 or at screen
     * centre for state 1. State 2 only resets the clip.
     */
    public final void paintSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, canvasHeight);
        if (gameState != 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, canvasHeight);
            if (gameState == 0) {
                drawFrame(g, 155, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, false, false);
            } else {
                drawFrame(g, 156, screenWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER, false, false);
            }
        }
    }

    /**
     * Does nothing while a screen change is already pending.
     */
    public final void updateSplash() {
        if (nextScreen >= 0) {
            return;
        }
        if (gameState == 2) {
            // In state 2 the right soft key (-7) leaves for screen 20. Otherwise five introFrame
            // values are used per tick, with getFrameHeight called for each non-negative one. For
            // example, introFrame 12 reaches -3 on the third tick and the splash moves to state 0.
            if (actionKey == -7) {
                nextScreen = 20;
                return;
            }
            for (int i = 0; i < 5; i++) {
                if (introFrame >= 0) {
                    getFrameHeight(introFrame);
                }
                introFrame--;
            }
            if (introFrame < 0) {
                nextScreen = 0;
                return;
            }
        } else if (gameState == 0) {
            // FIRE is tested first, so in state 0 FIRE or the twentieth frame leads to screen 10,
            // and -7 leads to screen 20 only before that.
            if (actionKey == Canvas.FIRE || frameCount >= 20) {
                nextScreen = 10;
            } else if (actionKey == -7) {
                nextScreen = 20;
            }
        } else if (frameCount >= 20) {
            nextScreen = 0;
        }
    }

    /**
     * Built only once. half is largeFontHeight/2, made odd, and entry dy holds the widest dx with
     * dx² + (half-dy)² <= half². For example, largeFontHeight 16 gives half 9: row 0 stays 0
     * because no dx fits, row 1 gets 4 (16 <= 81-64), and row 8 gets 8 (64 <= 80 but 81 > 80).
     */
    public static void initCircleTable() {
        if (circleOffsets != null) {
            return;
        }
        int half = largeFontHeight >> 1;
        if (half % 2 == 0) {
            ++half;
        }
        circleOffsets = new int[half];
        int rSq = half * half;
        for (int dy = 0; dy < half; ++dy) {
            int dySq = (half - dy) * (half - dy);
            for (int dx = half; dx > 0; --dx) {
                if (dx * dx <= rSq - dySq) {
                    circleOffsets[dy] = dx;
                    break;
                }
            }
        }
    }

    /**
     * Stores the resumable flag in byte 9, shots in byte 11, level as a byte in byte 10 and coins
     * as an int at offset 12, then persists. Calling it with true makes the hidden first row of
     * the top menu appear.
     */
    public static void saveProgress(boolean resumable) {
        saveData[9] = resumable ? (byte) 1 : (byte) 0;
        saveData[11] = shots;
        saveData[10] = (byte) level;
        writeIntAt(coins, 12);
        persistSave();
    }

    /**
     * Reverses saveProgress and refills ammo to the saved shot count.
     */
    public static void loadProgress() {
        shots = saveData[11];
        ammo = shots;
        level = saveData[10];
        coins = readIntAt(12);
    }

    /**
     * Builds the seven main menus. Menu 0 is the top level and gains a {17,30} row when
     * showMoreGames is set; its third row opens menu 1 when netEnabled and otherwise goes to
     * screen 19. Menu 2 holds settings: {0,-54} and {0,-55} cycle through menus 4 and 5, and its
     * {61,-6} language row, which opens menu 6, is dropped when there are fewer than two locales.
     * Back at the top level opens menu 3.
     */
    public final void buildMenus() {
        int count = 0;
        if (localeCount < 2) {
            count = 1;
        }
        boolean flag = false;
        int[][] extras = buildLanguageItems();
        mainMenu = new int[][][] {
                showMoreGames ? new int[][] {
                        { 29, 31, 0, 0 }, { 14,  9, 0, 0 }, { netEnabled ? 16 : 31, netEnabled ? -1 : 19, 0, 0 }, { flag ? 24 : 15, flag ? 12 : -2, 0, 0 }, { 18, 11, 0, 0 }, { 17, 30, 0, 0 }, { 27, -3, 0, 0 }
                } : new int[][] {
                        { 29, 31, 0, 0 }, { 14,  9, 0, 0 }, { netEnabled ? 16 : 31, netEnabled ? -1 : 19, 0, 0 }, { flag ? 24 : 15, flag ? 12 : -2, 0, 0 }, { 18, 11, 0, 0 }, { 27, -3, 0, 0 }
                }, {
                {31, 19, 0, 0}, {34, 21, 0, 0}
        }, count != 0 ? new int[][] {
                        {  0, -54,  0, 0 }, {  0, -55,  0, 0 }, { 24, 12, 0, 0 }
                } : new int[][] {
                        {  0, -54,  0, 0 }, {  0, -55,  0, 0 }, { 24, 12, 0, 0 }, { 61, -6, 0, 0 }
                }, { {27, 20, 0, 0}, {2, 100, 0, 0} }, { {20, 0, 0, 0}, {19, 0, 0, 0} }, { {22, 1, 0, 0}, {23, 1, 0, 0} },
                extras };
    }

    /**
     * Adds one row per locale marked in localeExists, packed in order: locale i gets text id 62+i
     * and action -80-i, which handleSelection turns back into i. The array is sized by
     * localeCount, so that count has to equal the number of true entries.
     */
    public final int[][] buildLanguageItems() {
        int[][] result = new int[localeCount][3];
        int idx = 0;
        for (int i = 0; i < localeExists.length; i++) {
            if (localeExists[i]) {
                result[idx] = new int[] { 62 + i, -80 - i, 0, 0 };
                ++idx;
            }
        }
        return result;
    }

    public final void enterScreen() {
        scrolling = false;
        if (mainMenu == null) {
            buildMenus();
        }
        // State 3 shows the options menu with title 30 and sets titleMode, state 28 shows the
        // credits menu, and every other state routed here shows the main menu.
        if (gameState == 3) {
            titleMode = true;
            activeMenu = optionsMenu;
            titleId = 30;
            if (activeMenuIndex == 0 && selectedItem == 1) {
                selectedItem = 0;
                scrollOffset = 0;
            }
        } else if (gameState == 28) {
            titleMode = false;
            activeMenu = creditsMenu;
            titleId = -1;
        } else {
            titleMode = false;
            activeMenu = mainMenu;
            if (activeMenuIndex == 0) {
                titleId = -1;
                // Without a resumable save (saveData[9] == 0), top-menu row 0 is hidden, so the
                // cursor and scroll move to row 1.
                if (saveData[9] == 0 && selectedItem == 0) {
                    selectedItem = 1;
                    scrollOffset = 1;
                }
            }
        }
        // resetMenuPositions sets leaving, and it is cleared right after, so the new rows ease in
        // from the screen edges instead of the old ones flying out.
        resetMenuPositions(activeMenuIndex);
        leaving = false;
        Thread.yield();
        setSoftKeys(pauseCommand, okCommand);
        // Clearing the key fields drops any press left over from the previous screen.
        prevKeyCode = keyCode = actionKey = 0;
    }

    /**
     * Fills a triangle one scanline at a time. Row step (1..h) is width*step/h pixels wide and
     * centred, so width 8 and h 4 give widths 2, 4, 6, 8 going down from the tip at y.
     */
    public static void paintArrowUp(Graphics g, int x, int y, int width, int h) {
        for (int step = 1; step <= h; step++) {
            g.setColor(0xffffff);
            int offset = width * step / h;
            g.fillRect(x + (width - offset) / 2, y + step - 1, offset, 1);
        }
    }

    /**
     * Uses the same widths as paintArrowUp, but row step is drawn at y+h-step, so the widest row
     * is at the top and the tip at the bottom.
     */
    public static void paintArrowDown(Graphics g, int x, int y, int width, int h) {
        for (int step = 1; step <= h; step++) {
            g.setColor(0xffffff);
            int offset = width * step / h;
            g.fillRect(x + (width - offset) / 2, y + h - step, offset, 1);
        }
    }

    /**
     * Lays out the visible rows of the current menu centred under the header, scrolling when they
     * don't fit. Each row's border and text are shifted by its x slide and coloured by its scroll
     * slide.
     */
    public final void paintMenu(Graphics g) {
        int col = activeMenuIndex;
        int sel = selectedItem;
        int scr = scrollOffset;
        int title = titleId;
        // While leaving, the outgoing menu is drawn from the snapshot taken in handleSelection.
        if (leaving) {
            col = prevMenuIndex;
            sel = prevSelectedItem;
            scr = prevScrollOffset;
            title = prevTitleId;
        }
        drawTitleScreen(g);
        g.setFont(titleFont);
        String label = getString(title);
        // A title id with no string falls back to a fixed game-name string.
        if (label == null) {
            label = "Clay Pigeons";
        }
        paintHeader(g, label, 2);
        int rowHeight = 2 * circleOffsets.length;
        int spacing = 4;
        int numRows = activeMenu[col].length;
        // The hidden resume row takes no space in the layout height.
        if (activeMenu == mainMenu && col == 0 && saveData[9] == 0) {
            --numRows;
        }
        int totalRowH = rowHeight * numRows + (numRows - 1) * spacing;
        boolean needsScroll = false;
        int contentTop = 2 + headerHeight();
        // Example: screenHeight 120 with a circle table of 9 gives contentTop 19, rowHeight 18 and
        // 101 pixels free. Seven rows need 150, so numRows = 101/22 = 4, spacing = (101-88+4)/7 =
        // 2 and totalRowH = 4*20-2 = 78.
        if (totalRowH > screenHeight - contentTop) {
            needsScroll = true;
            numRows = (screenHeight - contentTop) / (rowHeight + spacing);
            spacing = (screenHeight - contentTop - numRows * (rowHeight + spacing) + spacing) / (numRows + 3);
            totalRowH = numRows * (rowHeight + spacing) - spacing;
            // The window scrolls just enough to keep the selected row inside it.
            if (sel < scr) {
                scr = sel;
            }
            if (sel >= scr + numRows) {
                scr = sel - numRows + 1;
            }
        } else {
            scr = 0;
        }
        // Space left over is split evenly above and below the rows. Negative space is clamped to
        // start at contentTop.
        int gap = (screenHeight - contentTop - totalRowH) / 2;
        int curY = gap >= 0 ? gap + contentTop : contentTop;
        if (needsScroll) {
            boolean isTopOpts = isMainMenu();
            // Row 1 counts as having something above it unless this is the top menu with its row 0
            // hidden.
            if (scr > 1 || scr == 1 && !isTopOpts || scr == 1 && isTopOpts && saveData[9] != 0) {
                canScrollUp = true;
            }
            if (scr + numRows < activeMenu[col].length) {
                canScrollDown = true;
            }
        }
        // The hidden row is skipped inside the loop without using a slot, so one extra index is
        // allowed to keep numRows rows drawn.
        if (activeMenu == mainMenu && col == 0 && saveData[9] == 0 && scr == 0) {
            ++numRows;
        }
        for (int i = scr; i < scr + numRows; i++) {
            // Rows past the end and the hidden resume row are skipped without advancing curY, so
            // they leave no gap.
            if (i >= activeMenu[col].length || isMainMenu() && saveData[9] == 0 && activeMenu[col][i][0] == 29) {
            } else {
                String itemText = getString(activeMenu[col][i][0]);
                // Text id 17 shows the publisher URL when ScoreSubmitter has one.
                if (activeMenu[col][i][0] == 17 && ScoreSubmitter.pubUrl != null && ScoreSubmitter.pubUrl.length() > 0) {
                    itemText = ScoreSubmitter.pubUrl;
                }
                // Setting rows show the current choice instead of their own text. For example,
                // {0,-51} in the options menu with saveData[0] == 1 shows the text of
                // optionsMenu[1][1], id 19.
                if (activeMenu[col][i][1] < -50 && activeMenu[col][i][1] > -80) {
                    int idx = -50 - activeMenu[col][i][1];
                    itemText = getString(activeMenu[idx][saveData[activeMenu[idx][0][1]]][0]);
                }
                int textW = titleFont.stringWidth(itemText);
                int startX = (screenWidth - textW) / 2;
                int tabH = spacing / 2;
                int cy = curY + tabH;
                // The selected row's border starts at its text and spans screenWidth-startX. Other
                // rows' borders start at the slide offset and reach the end of their text.
                if (i == sel) {
                    if (activeMenu[col][i][3] != 0) {
                        // A row still scroll-sliding blends its colour by |400*slide/screenWidth|,
                        // which starts at 100. Example: a 240-pixel screen starts the slide at 60,
                        // giving 100, then 50 and 25 as the slide halves.
                        int diff = 400 * activeMenu[col][i][3] / screenWidth;
                        int blendColor = blendColor(0xffff00, 0x999966, diff < 0 ? -diff : diff);
                        drawBorderPattern(g, activeMenu[col][i][3] + activeMenu[col][i][2] + startX, cy, screenWidth - startX, 0, 0xffffff, blendColor, true);
                    } else {
                        drawBorderPattern(g, activeMenu[col][i][3] + activeMenu[col][i][2] + startX, cy, screenWidth - startX, 0, 0xffffff, 0xffff00, true);
                    }
                } else if (activeMenu[col][i][3] != 0) {
                    int diff = 400 * activeMenu[col][i][3] / screenWidth;
                    int blendColor = blendColor(0x999966, 0xffff00, diff < 0 ? -diff : diff);
                    drawBorderPattern(g, activeMenu[col][i][3] + activeMenu[col][i][2], cy, startX + titleFont.stringWidth(itemText), 0, 0xffffff, blendColor, false);
                } else {
                    drawBorderPattern(g, activeMenu[col][i][3] + activeMenu[col][i][2], cy, startX + titleFont.stringWidth(itemText), 0, 0xffffff, 0x999966, false);
                }
                // Text follows only the x slide. The scroll slide moves just the border.
                drawOutlinedString(g, itemText, activeMenu[col][i][2] + startX, cy, Graphics.TOP | Graphics.LEFT, i == sel ? 0xffff00 : 0x999966, 0);
                curY += spacing + rowHeight;
            }
        }
    }

    /**
     * Puts the selected row at +screenWidth and every other row at -screenWidth in the x-slide
     * column, skipping the hidden resume row, then sets leaving. Easing then shrinks each offset
     * to 2/3 per tick, for example 240, 160, 106, 70, 46 … 2, 1, 0.
     */
    public final void resetMenuPositions(int idx) {
        for (int i = 0; i < activeMenu[idx].length; i++) {
            if (isMainMenu() && saveData[9] == 0 && activeMenu[activeMenuIndex][i][0] == 29) {
            } else {
                activeMenu[activeMenuIndex][i][2] = i == selectedItem ? screenWidth : -screenWidth;
            }
        }
        leaving = true;
    }

    /**
     * Runs one of three animations: ease pulls x slides toward 0, scrolling halves the scroll
     * slides, and otherwise the leaving menu's x slides double outward.
     */
    public final void animateMenu(int col, boolean ease) {
        boolean done = true;
        for (int ix = 0; ix < activeMenu[col].length; ix++) {
            if (ease) {
                if (activeMenu[col][ix][2] != 0) {
                    activeMenu[col][ix][2] = 2 * activeMenu[activeMenuIndex][ix][2] / 3;
                }
            } else if (scrolling) {
                // A scroll slide of 60 halves to 30, 15, 7, 3, 1, 0. scrolling stays set until a
                // tick ends with every row at zero.
                if (activeMenu[col][ix][3] != 0) {
                    activeMenu[col][ix][3] /= 2;
                    if (activeMenu[col][ix][3] != 0) {
                        done = false;
                    }
                }
            } else {
                // Leaving ends once row 0 is beyond -2*screenWidth or any row is beyond
                // +2*screenWidth. A row at 0 is seeded with +1 if it was selected, or -1
                // otherwise, so doubling can move it. On a 240-pixel screen the test passes on the
                // tenth tick, at magnitude 512.
                if (activeMenu[col][0][2] < -2 * screenWidth || activeMenu[col][ix][2] > 2 * screenWidth) {
                    leaving = false;
                }
                if (activeMenu[col][ix][2] == 0) {
                    activeMenu[col][ix][2] = ix == prevSelectedItem ? 1 : -1;
                }
                activeMenu[col][ix][2] *= 2;
            }
        }
        if (done) {
            scrolling = false;
        }
    }

    /**
     * True for top menu 0 of the main table, or while leaving it.
     */
    public static boolean isMainMenu() {
        return activeMenu == mainMenu && (activeMenuIndex == 0 || leaving && prevMenuIndex == 0);
    }

    public final void handleSelection() {
        // While the old menu slides out, input is ignored.
        if (leaving) {
            animateMenu(prevMenuIndex, false);
            return;
        }
        // With a screen change pending, only the top-level title is reset for states 7 and 28.
        if (nextScreen >= 0) {
            if (activeMenuIndex == 0) {
                if (gameState == 7 || gameState == 28) {
                    titleId = -1;
                }
            }
            return;
        }
        prevScrollOffset = scrollOffset;
        prevSelectedItem = selectedItem;
        prevMenuIndex = activeMenuIndex;
        prevTitleId = titleId;
        // Rows ease in unless a scroll slide is running. Both can't run in the same tick.
        if (scrolling) {
            animateMenu(activeMenuIndex, false);
        } else {
            animateMenu(activeMenuIndex, true);
        }
        switch (actionKey) {
            // Right soft key: inside a submenu, go back to its parent.
            case -7:
                scrolling = false;
                if (activeMenuIndex != 0) {
                    int col = 0;
                    int row = 0;
                    // Scans every row of every menu for the one whose action opens the current
                    // menu. For example, from menu 1 it finds the top-menu row with action -1 and
                    // restores that menu and row. If no row matches, the menu stays and only the
                    // title changes.
                    while (col < activeMenu.length && row < activeMenu[col].length && activeMenu[col][row][1] != -activeMenuIndex) {
                        if (++row >= activeMenu[col].length) {
                            ++col;
                            row = 0;
                        }
                    }
                    if (col < activeMenu.length && row < activeMenu[col].length) {
                        activeMenuIndex = col;
                        selectedItem = row;
                        scrollOffset = 0;
                        resetMenuPositions(activeMenuIndex);
                    }
                    titleId = backTitleId;
                } else if (titleMode) {
                    nextScreen = 6;
                    leaving = true;
                } else {
                    // Otherwise the last top-level row ({27,-3}) names the menu to open, here menu
                    // 3 with title 27.
                    activeMenuIndex = - activeMenu[0][activeMenu[0].length - 1][1];
                    selectedItem = 0;
                    scrollOffset = 0;
                    titleId = activeMenu[0][activeMenu[0].length - 1][0];
                    resetMenuPositions(activeMenuIndex);
                }
                break;
            case Canvas.UP:
                boolean mainOpts = isMainMenu();
                // Movement stops at row 0, and at row 1 too when this is the top menu whose row 0
                // is hidden. Otherwise the old row gets a slide of +screenWidth/4 and the new row
                // -screenWidth/4.
                if (selectedItem <= 1 && (selectedItem != 1 || mainOpts) && (selectedItem != 1 || !mainOpts || saveData[9] == 0)) {
                    break;
                }
                scrolling = true;
                activeMenu[activeMenuIndex][selectedItem][3] = screenWidth / 4;
                activeMenu[activeMenuIndex][--selectedItem][3] = -screenWidth / 4;
                break;
            case Canvas.DOWN:
                // DOWN stops at the last row and uses the same pair of scroll slides as UP.
                if (selectedItem < activeMenu[activeMenuIndex].length - 1) {
                    scrolling = true;
                    activeMenu[activeMenuIndex][selectedItem][3] = screenWidth / 4;
                    activeMenu[activeMenuIndex][++selectedItem][3] = -screenWidth / 4;
                }
                break;
            case Canvas.FIRE:
                scrolling = false;
                // Action 100 jumps back to the top menu with its last row selected.
                if (activeMenu[activeMenuIndex][selectedItem][1] == 100) {
                    selectedItem = activeMenu[0].length - 1;
                    activeMenuIndex = scrollOffset = 0;
                    resetMenuPositions(activeMenuIndex);
                    break;
                }
                if (activeMenu[activeMenuIndex][selectedItem][1] >= 0) {
                    nextScreen = activeMenu[activeMenuIndex][selectedItem][1];
                    leaving = true;
                    break;
                }
                // Language rows store the locale index in saveData[2] and reload strings only when
                // it changed. Soft keys are set again so their labels use the new strings.
                if (activeMenu[activeMenuIndex][selectedItem][1] <= -80) {
                    int idx = -80 - activeMenu[activeMenuIndex][selectedItem][1];
                    if (saveData[2] != (byte) idx) {
                        saveData[2] = (byte) idx;
                        loadStrings(saveData[2]);
                        persistSave();
                        setSoftKeys(pauseCommand, okCommand);
                    }
                    break;
                }
                // Setting rows advance the stored value modulo the choice count. For example,
                // {0,-51} cycles saveData[0] 0→1→0, starting music on 1 and releasing the player
                // on 0, and saveData[1] returning to 0 triggers a vibration.
                if (activeMenu[activeMenuIndex][selectedItem][1] < -50) {
                    int idx = -50 - activeMenu[activeMenuIndex][selectedItem][1];
                    saveData[activeMenu[idx][0][1]] = (byte) ((saveData[activeMenu[idx][0][1]] + 1) % activeMenu[idx].length);
                    if (activeMenu[idx][0][1] == 0) {
                        if (saveData[0] == 1) {
                            playMusic(2);
                        } else {
                            releasePlayer();
                        }
                    }
                    if (activeMenu[idx][0][1] == 1 && saveData[1] == 0) {
                        startVibration();
                    }
                    persistSave();
                    break;
                }
                // Any other negative action opens menu -action at row 0 and keeps the current
                // title for the way back.
                backTitleId = titleId;
                titleId = activeMenu[activeMenuIndex][selectedItem][0];
                activeMenuIndex = -activeMenu[activeMenuIndex][selectedItem][1];
                selectedItem = 0;
                scrollOffset = 0;
                resetMenuPositions(activeMenuIndex);
        }
        // Back on menu 0 in states 7 and 28, the title id is cleared so paintMenu uses its
        // fallback name.
        if (activeMenuIndex == 0) {
            if (gameState == 7 || gameState == 28) {
                titleId = -1;
            }
        }
    }

    /**
     * Fills the state-30 page from ScoreSubmitter: title, wrapped body, an optional logo decoded
     * from packageData, and optional MIDI from adData.
     */
    public final void loadResources() {
        int lineH = smallFontHeight;
        ScoreSubmitter.recordView();
        titleText = ScoreSubmitter.pubUrl;
        wrappedLines = wrapText(ScoreSubmitter.pubText, bodyFont, screenWidth - 2 * 2);
        int logoH = 0;
        try {
            // If decoding fails or there are no bytes, the page is shown without a logo.
            if (ScoreSubmitter.packageData.length != 0) {
                logoImage = Image.createImage(ScoreSubmitter.packageData, 0, ScoreSubmitter.packageData.length);
                logoH = logoImage.getHeight();
            } else {
                logoImage = null;
            }
        } catch (Exception e) {
            logoImage = null;
        }
        // MIDI plays only when the music setting (saveData[0]) is on. Player errors are swallowed,
        // so the page shows silently.
        if (ScoreSubmitter.adData.length != 0 && saveData != null && saveData[0] == 1) {
            releasePlayer();
            try {
                try {
                    if (musicPlayer != null) {
                        musicPlayer.deallocate();
                    }
                } catch (Exception e) {
                }
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(ScoreSubmitter.adData), "audio/midi");
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
        // If text and logo overflow the space, the text is wrapped again 7 pixels narrower to
        // leave the scroll-bar column used by paintTextPage.
        if (wrappedLines.length * (lineH + 1) + logoH > screenHeight - (titleText != null ? headerHeight() + 4 : 0)) {
            wrappedLines = wrapText(ScoreSubmitter.pubText, bodyFont, screenWidth - 7 - 2 * 2);
        }
        lineScroll = 0;
        // With ad text present, the left soft key is a command labelled with it, and FIRE runs the
        // ad action in updateTextPage.
        if (ScoreSubmitter.pubAdText != null) {
            nextCommand = new Command(ScoreSubmitter.pubAdText, Command.OK, 0);
        }
        setSoftKeys(ScoreSubmitter.pubAdText != null ? nextCommand : null, okCommand);
    }

    /**
     * Centres text and logo when they fit. Otherwise it pages by whole lines, treating the logo as
     * a block of lines that scrolls away first.
     */
    public final void paintTextPage(Graphics g) {
        drawTitleScreen(g);
        g.setFont(bodyFont);
        int lineH = smallFontHeight;
        int lineStep = lineH + 1;
        int logoH = 0;
        if (logoImage != null) {
            logoH = logoImage.getHeight();
        }
        boolean paged = false;
        int pageLines = 0;
        int logoPages = 0;
        int top = 0;
        if (titleText != null) {
            top = headerHeight() + 4;
            paintHeader(g, titleText, 2);
            g.setClip(0, top, screenWidth, screenHeight - top);
        }
        int startY;
        if (wrappedLines.length * lineStep + logoH <= screenHeight - top) {
            int logoY = (screenHeight - top - wrappedLines.length * lineStep - logoH + 1) / 2 + top;
            if (logoImage != null) {
                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, logoY, Graphics.TOP | Graphics.LEFT);
            }
            startY = logoY + (logoH + 1);
        } else {
            // Example: 150 free pixels and smallFontHeight 12 give lineStep 13 and 11 page lines,
            // and lineStep is then spread to 150/11 = 13. A 40-pixel logo takes ceil(40/13) = 4
            // lines.
            paged = true;
            pageLines = (screenHeight - top) / lineStep;
            lineStep = (screenHeight - top) / pageLines;
            startY = (screenHeight - top - (pageLines - 1) * lineStep - lineH) / 2 + top;
            logoPages = (logoH + lineStep - 1) / lineStep;
            if (lineScroll < logoPages && logoImage != null) {
                // The logo is centred within its block and moves up one lineStep per scroll, and
                // the text starts after the part of the block still showing.
                g.drawImage(logoImage, 2 + (screenWidth - logoImage.getWidth() - 7 - 4) / 2, startY - lineScroll * lineStep + logoPages * lineStep / 2 - logoH / 2, Graphics.TOP | Graphics.LEFT);
                startY += lineStep * (logoPages - lineScroll);
            }
        }
        if (paged) {
            if (lineScroll > 0) {
                canScrollUp = true;
            }
            if (lineScroll + pageLines < wrappedLines.length + logoPages) {
                canScrollDown = true;
            }
        }
        int line = Math.max(0, lineScroll - logoPages);
        g.setColor(0xffffff);
        while (line < wrappedLines.length && startY <= screenHeight - lineH) {
            drawShadowedString(g, wrappedLines[line], 2 + ((paged ? screenWidth - 4 - 7 : screenWidth - 4) - bodyFont.stringWidth(wrappedLines[line])) / 2, startY, Graphics.TOP | Graphics.LEFT);
            ++line;
            startY += lineStep;
        }
        g.setClip(0, 0, screenWidth, canvasHeight);
    }

    /**
     * DOWN repeats paintTextPage's paging arithmetic to know when the last line is visible. Back
     * stops the music and returns to screen 7.
     */
    public final void updateTextPage() {
        if (nextScreen >= 0) {
            return;
        }
        int lineH = smallFontHeight;
        int logoH = 0;
        if (logoImage != null) {
            logoH = logoImage.getHeight();
        }
        switch (actionKey) {
            case -7:
                stopMusic();
                nextScreen = 7;
                break;
            case Canvas.UP:
                if (lineScroll > 0) {
                    --lineScroll;
                }
                break;
            case Canvas.DOWN:
                int top = 0;
                if (titleText != null) {
                    top = headerHeight() + 2 * 2;
                }
                if (wrappedLines.length * (lineH + 1) + logoH > screenHeight - top) {
                    int lc2 = (screenHeight - top) / (lineH + 1);
                    int lh2 = (screenHeight - top) / lc2;
                    int lp2 = (logoH + lh2 - 1) / lh2;
                    if (lineScroll + lc2 < wrappedLines.length + lp2) {
                        ++lineScroll;
                    }
                }
                break;
            case Canvas.FIRE:
                if (ScoreSubmitter.pubAdText != null) {
                    ScoreSubmitter.performPubAction();
                    break;
                }
                break;
        }
    }

    /**
     * Stops playback but keeps the player, and ignores any error.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces every occurrence by splicing and then searching again from the start. For example,
     * "Level <level>" with "3" becomes "Level 3".
     */
    public static String replaceToken(String text, String token, String replacement) {
        while (true) {
            int pos = text.indexOf(token);
            if (pos >= 0) {
                String before = pos > 0 ? text.substring(0, pos) : "";
                String after = before + replacement;
                if (pos + token.length() < text.length()) {
                    after = after + text.substring(pos + token.length());
                }
                text = after;
                continue;
            }
            return text;
        }
    }

    public final void setupScreenText() {
        int titleId = -1;
        int bodyId = 0;
        titleText = null;
        slideLeft = true;
        // Maps each text state to a title and body string id. States 11 and 12 slide in from the
        // right and the others from the left.
        switch (gameState) {
            case 8:
            case 31:
                titleId = 51;
                // Level 29 selects a different body, and in state 16 a different title with an
                // extra line.
                if (level == 29) {
                    bodyId = 44;
                } else {
                    bodyId = 45;
                }
                break;
            case 9:
                level = 0;
                titleId = 14;
                bodyId = 45;
                // State 9 resets the level to 0 and saves with the resumable flag cleared. State
                // 17 saves with it set.
                saveProgress(false);
                break;
            case 10:
                titleId = 21;
                bodyId = 38;
                ScoreSubmitter.ensurePubLoaded();
                break;
            case 11:
                slideLeft = false;
                titleId = 18;
                bodyId = 35;
                break;
            case 12:
                slideLeft = false;
                titleId = 24;
                bodyId = 36;
                break;
            case 15:
                titleId = 37;
                bodyId = 41;
                break;
            case 16:
                if (level == 29) {
                    playMusic(4);
                    titleId = 48;
                } else {
                    playMusic(4);
                    titleId = 32;
                }
                // The body says whether coins are enough for a high-score slot, which also decides
                // where FIRE leads.
                if (findRankSlot() != -1) {
                    bodyId = 54;
                } else {
                    bodyId = 47;
                }
                break;
            case 17:
                playMusic(3);
                titleId = 52;
                bodyId = 46;
                saveProgress(true);
                break;
            case 22:
                titleId = 53;
                bodyId = 56;
                break;
            case 23:
                titleId = 27;
                bodyId = 40;
                break;
            case 25:
                titleId = 79;
                bodyId = 78;
                break;
            case 26:
                titleId = 76;
                bodyId = 77;
                break;
            case 27:
                titleId = 73;
                bodyId = 72;
                break;
        }
        if (titleId != -1) {
            try {
                titleText = getString(titleId);
                if (titleId == 51) {
                    // In state 31 the level comes from the saved byte, otherwise from the live
                    // level, and is shown counting from 1. For example, level 0 becomes "1".
                    titleText = replaceToken(titleText, "<level>", "" + (gameState == 31 ? saveData[10] + 1 : level + 1));
                }
            } catch (Exception ex) {
                titleText = null;
            }
        }
        String text;
        if (gameState == 16 && titleId == 48) {
            text = getString(49) + "\n" + getString(bodyId);
        } else if (gameState == 29) {
            text = ScoreSubmitter.message;
        } else {
            text = getString(bodyId);
        }
        if (gameState == 12) {
            text = replaceToken(text, "<version>", "01.01.01");
        }
        if (gameState == 27) {
            text = replaceToken(text, "<price>", price);
        }
        if (gameState == 8 || gameState == 9 || gameState == 31) {
            // The score token becomes the score required for the saved level.
            text = replaceToken(replaceToken(text, "<score>", "" + requiredScore(saveData[10])), "<time>", "2");
            if (gameState == 9) {
                text += getString(83);
            }
        }
        if (gameState == 17) {
            text = replaceToken(replaceToken(text, "<level>", "" + (level + 1)), "<score>", "" + coins);
        }
        if (gameState == 16) {
            text = replaceToken(text, "<score>", "" + coins);
        }
        // Wrap width leaves room for the rounded border on both sides plus 8 pixels.
        wrappedLines = wrapText(text, bodyFont, screenWidth - 2 * circleOffsets.length - 8);
        lineScroll = 0;
        switch (gameState) {
        case 8:
            setSoftKeys(restartCommand, null);
            break;
        case 9:
            setSoftKeys(restartCommand, okCommand);
            break;
        case 10:
        case 22:
        case 23:
            setSoftKeys(skipCommand, exitCommand);
            break;
        case 11:
        case 12:
        case 15:
        case 16:
        case 25:
        case 29:
            setSoftKeys(resumeCommand, null);
            break;
        case 17:
            setSoftKeys(cancelCommand, null);
            break;
        case 26:
            setSoftKeys(resumeCommand, null);
            break;
        case 27:
            setSoftKeys(cancelCommand, optionsCommand);
            break;
        }
        // The box starts one screen width off to the chosen side and eases in from there.
        slideOffset = slideLeft ? - screenWidth : screenWidth;
    }

    /**
     * Draws the header, then a bordered box holding the visible wrapped lines, with a scroll bar
     * when they overflow.
     */
    public final void paintListScreen(Graphics g) {
        drawTitleScreen(g);
        g.setFont(bodyFont);
        paintHeader(g, titleText, 2);
        int lineH = smallFontHeight;
        int lineStep = lineH + 1;
        int topY = headerHeight();
        boolean scrollable = false;
        int visLines = 0;
        int availH = contentHeight() - 2;
        int curY;
        int boxH;
        // Lines that fit are centred vertically. Otherwise as many whole lines as fit are shown.
        if (wrappedLines.length * lineStep <= availH) {
            curY = (availH - wrappedLines.length * lineStep) / 2;
            boxH = wrappedLines.length * lineStep;
        } else {
            scrollable = true;
            visLines = availH / lineStep;
            curY = (availH - visLines * lineStep) / 2;
            boxH = visLines * lineStep;
        }
        int boxTop = curY + (topY + 4 + 2);
        int margin = 4;
        int inset = margin + circleOffsets.length;
        // The box slides with slideOffset. Right-sliding boxes are also inset on the left.
        drawBorderPattern(g, slideOffset + (slideLeft ? 0 : inset), boxTop, screenWidth - inset, boxH + 2 * circleOffsets.length, 0xffffff, 0x999966, !slideLeft);
        int y = boxTop + circleOffsets.length;
        int endY = y + boxH;
        if (scrollable) {
            int scrollX = slideLeft ? slideOffset + inset / 2 : slideOffset + screenWidth - inset / 2;
            g.setColor(0xffff00);
            g.fillRect(scrollX, y, 2, boxH);
            g.setColor(0);
            g.fillRect(scrollX + 1, y + 1, 1, boxH);
            // The thumb moves from the top to the bottom of the bar as lineScroll goes from 0 to
            // the last start line. For example, a 100-pixel bar with 12 lines and 8 visible puts
            // lineScroll 2 at 50 pixels.
            int thumbY = y + lineScroll * boxH / (wrappedLines.length - visLines);
            drawFrame(g, 124, scrollX + 1, thumbY, Graphics.HCENTER | Graphics.VCENTER, false, false);
        }
        int line = lineScroll;
        int centerX = slideOffset + screenWidth / 2;
        g.setColor(0xffffff);
        while (line < wrappedLines.length && y < endY) {
            drawShadowedString(g, wrappedLines[line], centerX, y, Graphics.TOP | Graphics.HCENTER);
            ++line;
            y += lineStep;
        }
    }

    public final void updateListScreen() {
        int lineH = smallFontHeight;
        int lineStep = lineH + 1;
        int availH = contentHeight() - 2;
        int visLines = availH / lineStep;
        // Leaving doubles the offset until it passes two screen widths. A zero offset is first
        // nudged by 1 in the slide direction.
        if (leaving) {
            if (slideOffset < -2 * screenWidth || slideOffset > 2 * screenWidth) {
                leaving = false;
            }
            if (slideOffset == 0) {
                slideOffset = slideLeft ? -1 : 1;
            }
            slideOffset *= 2;
        } else {
            slideOffset = 2 * slideOffset / 3;
        }
        if (nextScreen >= 0) {
            return;
        }
        switch (actionKey) {
            // Back keys per state: 10 also turns the music setting off, and states not listed only
            // start the slide-out.
            case -7:
                leaving = true;
                switch (gameState) {
                    case 9:
                    case 21:
                    case 31:
                        nextScreen = 7;
                        break;
                    case 10:
                        saveData[0] = 0;
                        persistSave();
                        nextScreen = 7;
                        break;
                    case 22:
                        nextScreen = 7;
                        break;
                    case 23:
                        nextScreen = 3;
                        break;
                    case 26:
                        nextScreen = 20;
                        break;
                    case 27:
                        nextScreen = 28;
                        break;
                }
                break;
            default:
                break;
            case Canvas.UP:
                if (lineScroll > 0) {
                    --lineScroll;
                }
                break;
            case Canvas.DOWN:
                if (lineScroll + visLines < wrappedLines.length) {
                    ++lineScroll;
                }
                break;
            // FIRE picks the next screen per state. State 10 turns music on and starts track 0,
            // and state 29 opens the online table.
            case Canvas.FIRE:
                leaving = true;
                switch (gameState) {
                    case 8:
                    case 31:
                        if (gameState == 31) {
                            nextScreen = 32;
                        } else {
                            nextScreen = 5;
                        }
                        break;
                    case 9:
                        nextScreen = 4;
                        break;
                    case 10:
                        saveData[0] = 1;
                        persistSave();
                        playMusic(0);
                        nextScreen = 7;
                        break;
                    case 11:
                        nextScreen = titleMode ? 3 : 7;
                        break;
                    case 12:
                    case 15:
                        nextScreen = 7;
                        break;
                    // A score that fits the table goes to name entry (13), otherwise to screen 7.
                    case 16:
                        if (findRankSlot() != -1) {
                            nextScreen = 13;
                        } else {
                            nextScreen = 7;
                        }
                        break;
                    case 17:
                        nextScreen = 8;
                        break;
                    case 22:
                        nextScreen = 21;
                        break;
                    case 23:
                        selectedItem = 0;
                        nextScreen = 7;
                        titleMode = false;
                        break;
                    case 25:
                        nextScreen = 28;
                        break;
                    case 26:
                        nextScreen = 7;
                        selectedItem = 0;
                        scrollOffset = 0;
                        break;
                    case 27:
                        nextScreen = 24;
                        break;
                    case 29:
                        showOnlineTable();
                        break;
                }
                break;
        }
    }

    /**
     * Keeps the name from an earlier visit in this run. Otherwise it reads the stored name at
     * offset 18 and falls back to "Player" when that is missing or empty.
     */
    public final void setupNameScreen() {
        titleText = getString(50);
        wrappedLines = wrapText(getString(55), titleFont, screenWidth - 2 * 1);
        if (enteredName == null) {
            enteredName = readStringAt(18);
            if (enteredName == null || enteredName.length() <= 0) {
                enteredName = "Player";
            }
        }
        originalName = enteredName;
        prevKeyCode = keyCode = actionKey = 0;
        slideOffset = -screenWidth;
        setSoftKeys(resumeCommand, optionsCommand);
    }

    /**
     * Draws the prompt lines in a box, then the name in a filled rectangle sized for the name plus
     * a cursor, so the box doesn't change width while the cursor blinks.
     */
    public final void paintNameEntry(Graphics g) {
        drawTitleScreen(g);
        g.setFont(bodyFont);
        paintHeader(g, titleText, 2);
        int lineH = smallFontHeight;
        int lineStep = lineH + 1;
        int topY = headerHeight();
        int availH = contentHeight() - 2;
        int height = wrappedLines.length;
        int curY = (availH - height * lineStep) / 2;
        int boxH = (height + 1) * lineStep + 2 * 2;
        int boxTop = curY + (topY + 4 + 2);
        int margin = 4;
        int inset = margin + circleOffsets.length;
        drawBorderPattern(g, slideOffset, boxTop, screenWidth - inset, boxH + 2 * circleOffsets.length, 0xffffff, 0x999966, false);
        int y = boxTop + circleOffsets.length;
        int centerX = slideOffset + screenWidth / 2;
        int idx = 0;
        while (idx < wrappedLines.length) {
            drawShadowedString(g, wrappedLines[idx], centerX, y, Graphics.TOP | Graphics.HCENTER);
            ++idx;
            y += lineStep;
        }
        String name = enteredName;
        int sx = slideOffset + (screenWidth - bodyFont.stringWidth(name + "|") - 2 * 3) / 2;
        g.setColor(0x959500);
        g.fillRect(sx, y, bodyFont.stringWidth(name + "|") + 2 * 3, lineH + 2 * 2);
        g.setColor(0);
        g.drawRect(sx, y, bodyFont.stringWidth(name + "|") + 2 * 3, lineH + 2 * 2);
        y += 2;
        // The cursor shows when lastFrame/100 mod 20 is 11 to 19 and is hidden otherwise.
        drawOutlinedString(g, name + (GameCanvas.lastFrame / 100L % 20L > 10L ? "|" : ""), sx + 3, y, Graphics.TOP | Graphics.LEFT, 0xffff00, 0);
    }

    public final void updateNameEntry() {
        if (leaving) {
            if (slideOffset < -2 * screenWidth || slideOffset > 2 * screenWidth) {
                leaving = false;
            }
            if (slideOffset == 0) {
                slideOffset = -1;
            }
            slideOffset *= 2;
        } else {
            slideOffset = 2 * slideOffset / 3;
        }
        boolean wasEmpty = false;
        if (enteredName != null && enteredName.length() == 0) {
            wasEmpty = true;
        }
        // Keys 0–9 use keyChars[0..9], * uses the second-to-last entry and # the last.
        // cycleLastChar either cycles the last character or appends one, with the name limited by
        // the value 8.
        if (prevKeyCode >= Canvas.KEY_NUM0 && prevKeyCode <= Canvas.KEY_NUM9 || prevKeyCode == Canvas.KEY_STAR || prevKeyCode == Canvas.KEY_POUND) {
            int idx = prevKeyCode == Canvas.KEY_STAR ? keyChars.length - 2 : prevKeyCode == Canvas.KEY_POUND ? keyChars.length - 1 : prevKeyCode - Canvas.KEY_NUM0;
            String chars = keyChars[idx];
            boolean quick = System.currentTimeMillis() - lastKeyTime < 500L;
            enteredName = cycleLastChar(enteredName, 8, quick, chars);
            lastKeyTime = System.currentTimeMillis();
            // Typing into an empty name brings back the left soft key that was removed when the
            // name became empty.
            if (wasEmpty && enteredName.length() > 0) {
                setSoftKeys(resumeCommand, optionsCommand);
            }
        } else if (actionKey == Canvas.FIRE) {
            if (enteredName != null && enteredName.length() > 0) {
                leaving = true;
                writeStringAt(enteredName, 18);
                // The rank is found before insertScore shifts the table, so it names the new row.
                // Only first place with networking enabled leads to screen 22 after the ranking.
                newEntryRank = findRankSlot();
                returnScreen = findRankSlot() == 0 ? 22 : 0;
                if (!netEnabled) {
                    returnScreen = 0;
                }
                insertScore();
                persistSave();
                nextScreen = 19;
            }
        } else if (actionKey == Canvas.LEFT || prevKeyCode == -8) {
            if (enteredName != null && enteredName.length() > 0) {
                enteredName = removeLastChar(enteredName);
                if (enteredName.length() == 0) {
                    setSoftKeys(null, optionsCommand);
                }
            }
        } else if (actionKey == -7) {
            leaving = true;
            enteredName = originalName;
            nextScreen = 7;
        }
        // Key fields are cleared every tick, so each press is handled once.
        prevKeyCode = keyCode = actionKey = 0;
    }

    public final void setupScoresScreen() {
        titleText = getString(34);
        lineScroll = 0;
        wrappedLines = wrapText(getString(42), bodyFont, screenWidth - 2 * circleOffsets.length - 8);
        setSoftKeys(null, optionsCommand);
    }

    /**
     * Same text as the scores screen, plus the top local entry from offsets 44 (name) and 252
     * (score) for submission.
     */
    public final void setupScoreScreen() {
        setupScoresScreen();
        topName = readStringAt(44);
        if (topName != null && topName.length() == 0) {
            topName = null;
        }
        topScore = readIntAt(252);
    }

    /**
     * Copies rank, name and score columns from ScoreSubmitter and highlights its returned index.
     */
    public final void showOnlineTable() {
        newEntryRank = (int) ScoreSubmitter.extraIndex;
        entryRanks = ScoreSubmitter.rows[0];
        entryNames = ScoreSubmitter.rows[1];
        entryScores = ScoreSubmitter.rows[2];
        nextScreen = 18;
        ScoreSubmitter.ensurePubLoaded();
    }

    /**
     * Frame 1 starts the submission. Later ticks wait for ScoreSubmitter.done: status 2 goes to
     * screen 29, status 3 to the online table, and any other status to screen 15.
     */
    public final void updateResultScreen() {
        if (nextScreen >= 0) {
            return;
        }
        if (leaving) {
            if (slideOffset < -2 * screenWidth || slideOffset > 2 * screenWidth) {
                leaving = false;
            }
            if (slideOffset == 0) {
                slideOffset = -1;
            }
            slideOffset *= 2;
        } else {
            slideOffset = 2 * slideOffset / 3;
        }
        if (actionKey == -7) {
            ScoreSubmitter.laufer = null;
            nextScreen = 7;
        } else if (frameCount == 1) {
            ScoreSubmitter.laufer = null;
            ScoreSubmitter.submitScore(topName, topName == null ? 0L : topScore);
        } else if (ScoreSubmitter.done) {
            if (ScoreSubmitter.status == 0) {
                nextScreen = 15;
            } else if (ScoreSubmitter.status == 2) {
                nextScreen = 29;
            } else if (ScoreSubmitter.status == 3) {
                showOnlineTable();
            } else {
                nextScreen = 15;
            }
        }
    }

    public final void setupAboutScreen() {
        titleText = getString(74);
        lineScroll = 0;
        wrappedLines = wrapText(getString(75), bodyFont, screenWidth - 2 * 1);
        setSoftKeys(null, null);
    }

    /**
     * Frame 1 clears the result and starts a CloseThread. A later result of 1 saves state and
     * opens screen 26, and any other non-zero result opens screen 25.
     */
    public final void updateLoading() {
        if (nextScreen >= 0) {
            return;
        }
        if (frameCount == 1) {
            CloseThread.resultCode = 0;
            loaderTask = new CloseThread(playerTitle, pendingText);
            new Thread(loaderTask).start();
        } else if (CloseThread.resultCode != 0) {
            if (CloseThread.resultCode == 1) {
                saveState();
                nextScreen = 26;
            } else {
                nextScreen = 25;
            }
        }
    }

    public final void setupRankingScreen() {
        lineScroll = 0;
        // State 19 reads up to eight local entries, stopping at the first score that is 0 or less.
        // The online state 18 keeps the columns set by showOnlineTable.
        if (gameState == 19) {
            int count = 0;
            while (count < 8 && readIntAt(252 + count * 6) > 0) {
                ++count;
            }
            entryNames = new String[count];
            entryScores = new String[count];
            entryRanks = new String[count];
            int i = 0;
            while (i < count) {
                entryNames[i] = readStringAt(44 + i * 26);
                entryScores[i] = Integer.toString(readIntAt(252 + i * 6));
                entryRanks[i] = Integer.toString(i + 1);
                ++i;
            }
            headerText = getString(31);
        } else {
            headerText = getString(34);
        }
        int lineStep = smallFontHeight + 1;
        int availH = contentHeight() - 2;
        int visLines = availH / lineStep;
        // Scrolls so a new entry below the first page ends up on the last visible line. For
        // example, rank 7 with 7 visible lines gives lineScroll 1.
        lineScroll = (newEntryRank >= entryNames.length || (newEntryRank + 1) * lineStep <= availH) ? 0 : newEntryRank + 1 - visLines;
        if (lineScroll < 0 && lineScroll >= entryNames.length) {
            lineScroll = 0;
        }
        slideOffset = screenWidth;
        setSoftKeys(resumeCommand, null);
    }

    /**
     * Draws ranked rows in a bordered box with a scroll bar, or the empty-table text when there
     * are no entries.
     */
    public final void paintRanking(Graphics g) {
        drawTitleScreen(g);
        g.setFont(bodyFont);
        paintHeader(g, headerText, 2);
        int lineH = smallFontHeight;
        int lineStep = lineH + 1;
        boolean scrollable = false;
        int availH = contentHeight() - 2;
        int visLines = availH / lineStep;
        int curY = (availH - visLines * lineStep) / 2;
        int boxH = visLines * lineStep;
        if (entryNames.length * lineStep > boxH) {
            scrollable = true;
        }
        int boxTop = curY + (headerHeight() + 4 + 2);
        int margin = 4;
        int inset = margin + circleOffsets.length;
        drawBorderPattern(g, slideOffset + inset, boxTop, screenWidth - inset, boxH + 2 * circleOffsets.length, 0xffffff, 0x999966, true);
        int y = boxTop + circleOffsets.length;
        if (entryNames.length == 0) {
            int centerX = slideOffset + screenWidth / 2;
            drawShadowedString(g, getString(57), centerX, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            int endY = y + boxH;
            if (scrollable) {
                int scrollX = slideOffset + screenWidth - inset / 2;
                g.setColor(0xffff00);
                g.fillRect(scrollX, y, 2, boxH);
                g.setColor(0);
                g.fillRect(scrollX + 1, y + 1, 1, boxH);
                int thumbY = y + lineScroll * boxH / (entryNames.length - visLines);
                drawFrame(g, 124, scrollX + 1, thumbY, Graphics.HCENTER | Graphics.VCENTER, false, false);
            }
            int idx = lineScroll;
            while (idx < entryNames.length && y < endY) {
                // red fading to yellow down the list
                int color = 0xff0000 | 255 * idx / entryNames.length << 8;
                // Example: with 8 entries, row 4 gets green 127, giving 0xff7f00. The new entry
                // alternates with white every 1000 lastFrame units.
                drawScoreRow(g, slideOffset + inset, y, screenWidth - 2 * inset, entryRanks[idx], entryNames[idx], entryScores[idx], idx == newEntryRank && (GameCanvas.lastFrame / 100L) % 20L < 10L ? 0xffffff : color);
                ++idx;
                y += lineStep;
            }
        }
    }

    /**
     * FIRE clears the highlight and goes to the saved return screen, or screen 7 when none was
     * saved.
     */
    public final void updateRanking() {
        if (leaving) {
            if (slideOffset < -2 * screenWidth || slideOffset > 2 * screenWidth) {
                leaving = false;
            }
            if (slideOffset == 0) {
                slideOffset = 1;
            }
            slideOffset *= 2;
        } else {
            slideOffset = 2 * slideOffset / 3;
        }
        if (nextScreen >= 0) {
            return;
        }
        switch (actionKey) {
            case Canvas.UP:
                if (lineScroll > 0) {
                    --lineScroll;
                }
                break;
            case Canvas.DOWN:
                int lineH = smallFontHeight;
                int lineStep = lineH + 1;
                int availH = contentHeight() - 2;
                int visLines = availH / lineStep;
                if (lineScroll + visLines < entryNames.length) {
                    ++lineScroll;
                }
                break;
            case Canvas.FIRE:
                leaving = true;
                newEntryRank = -1;
                nextScreen = returnScreen == 0 ? 7 : returnScreen;
                returnScreen = 0;
                break;
        }
    }

    /**
     * Returns the first of eight slots whose stored score is below coins, or -1 if none is. Ties
     * stay above: with scores 500, 300, 0 and coins 300, the result is 2.
     */
    public static int findRankSlot() {
        int slot = 0;
        while (true) {
            if (slot < 8) {
                int val = readIntAt(252 + slot * 6);
                if (val >= coins) {
                    ++slot;
                    continue;
                }
            }
            break;
        }
        if (slot >= 8) {
            return -1;
        }
        return slot;
    }

    /**
     * Shifts the name records (26 bytes from offset 44) and score records (6 bytes from 252) down
     * one slot from rank, working from the end so nothing is overwritten before it is copied. The
     * eighth slot is dropped. For example, rank 2 moves name bytes 52..181 to 78..207.
     */
    public static void insertScore() {
        int rank = findRankSlot();
        if (rank < 0) {
            return;
        }
        String name = enteredName;
        int score = coins;
        int idx = 181;
        while (idx >= rank * 26) {
            saveData[44 + 26 + idx] = saveData[44 + idx];
            --idx;
        }
        idx = 41;
        while (idx >= rank * 6) {
            saveData[44 + 208 + 6 + idx] = saveData[44 + 208 + idx];
            --idx;
        }
        writeStringAt(name, 44 + rank * 26);
        writeIntAt(score, 44 + 208 + rank * 6);
    }

    /**
     * Draws the header strip and title, then moves headerOffsetY a quarter of the header height
     * per call: up out of view while leaving, and back to 0 otherwise, clamped at both ends.
     */
    public final void paintHeader(Graphics g, String text, int margin) {
        if (text == null) {
            return;
        }
        Font prev = g.getFont();
        g.setFont(titleFont);
        if (text != null && circleOffsets != null) {
            drawStripedRows(g, 2 * circleOffsets.length - 1 + margin + headerOffsetY, 0xffffff, 0xb1e2f1);
            drawGradientText(g, text, screenWidth / 2, margin + circleOffsets.length + headerOffsetY, Graphics.HCENTER | Graphics.VCENTER, 0xee9922, 0xfef802);
        }
        g.setFont(prev);
        int headH = headerHeight() + margin;
        int step = headH / 4;
        if (leaving) {
            if (headerOffsetY > -headH) {
                headerOffsetY -= step;
            }
            if (headerOffsetY < -headH) {
                headerOffsetY = -headH;
            }
        } else if (headerOffsetY < 0) {
            headerOffsetY += step;
            if (headerOffsetY > 0) {
                headerOffsetY = 0;
            }
        }
    }

    /**
     * Equals the circle table's diameter minus one. For example, 9 entries give 17.
     */
    public static int headerHeight() {
        return 2 * circleOffsets.length - 1;
    }

    /**
     * Screen height left after the header and a border of the circle radius plus 4 above and
     * below. For example, 200 - 17 - 26 = 157 with 9 entries.
     */
    public final int contentHeight() {
        return screenHeight - headerHeight() - 2 * (circleOffsets.length + 4);
    }

    /**
     * Updates every particle in the Actor list. When fewer than two exist, each tick has a 2%
     * chance to spawn one of a kind within the theme's range; for example, min 3 and max 5 give
     * kinds 3 to 5.
     */
    public static void updateParticles() {
        Actor.ticking = true;
        for (Actor p = Actor.particleHead; p != null; p = p.next) {
            Actor.update(p);
        }
        if (Actor.particleCount < 2 && randomInt(100) < 2) {
            int range = maxKind[theme] + 1 - minKind[theme];
            Actor.spawn((byte) (randomInt(1000) % range + minKind[theme]), true);
        }
    }

    /**
     * Live particles draw their kind's base frame plus their animation frame. Dead ones use one of
     * three base frames chosen by deathType.
     */
    public static void paintParticles(Graphics g) {
        for (Actor p = Actor.particleHead; p != null; p = p.next) {
            int baseFrame;
            if (!p.dead) {
                baseFrame = Actor.baseFrames[p.kind];
                drawFrame(g, baseFrame + p.frame, p.x, p.y, Graphics.HCENTER | Graphics.VCENTER, false, false);
            } else {
                if (p.deathType == 0) {
                    baseFrame = 149;
                } else {
                    baseFrame = p.deathType == 1 ? 143 : 146;
                }
                drawFrame(g, baseFrame + p.frame, p.x, p.y, Graphics.HCENTER | Graphics.VCENTER, false, false);
            }
        }
    }
}
