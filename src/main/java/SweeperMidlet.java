/*
 * Runs the whole game from static state: lifecycle hooks, a resource cache, a queued loader, a
 * pool of menu screens, stage timing and scoring, tile collision, the camera, and stored settings,
 * save and high scores. Resources are numbered by their index in resourcePaths, and each kind
 * subtracts its first id to get a slot (images 0, tile sheets 8, sprite sets 12, animations 22,
 * fonts 29, sounds 45). The require* calls load a slot once, and a non-zero header, type or array
 * marks it as loaded. Loading is done by pushing events into a ring queue, which sets state 1;
 * tickLoading runs one event per call and returns to state 2 when the queue is empty. In state 2
 * updateState ticks the two menu slots, whose screens report actions to onMenuSelect under an
 * owner id; the game itself is just a screen of type 1 in slot 0. Stage time runs at 12 ticks per
 * shown second, and world positions are 16.16 fixed point in tiles that are 16 pixels wide on
 * screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field and helper is static. The instance exists for the MIDlet lifecycle and as the handle
 * that quit and vibrate pass to the platform, so only one copy of the game state can exist.
 */
public final class SweeperMidlet extends MIDlet {
    /**
     * Set by the constructor and read by quit and vibrate, which need the MIDlet to reach
     * destroyApp, notifyDestroyed and Display.
     */
    public static SweeperMidlet instance;
    /**
     * Also marks the first start: startApp builds the canvas only while this is null, and on later
     * calls it only shows and resumes it.
     */
    public static GameCanvas canvas;

    /**
     * Holds 1 while the loading queue runs and 2 once it drains. getState reports 3 instead while
     * a cheat popup counts down, without changing this field.
     */
    private static int state;

    // per image slot: [0..11] header, [12..23] width, [24..35] height
    private static int[] imageInfo = new int[36];
    /**
     * Image slot equals resource id minus 0, so only ids 0 to 11 fit. requireImage treats a zero
     * header in imageInfo as an empty slot.
     */
    private static Image[] images = new Image[12];

    // per font slot: [0..1] kind, [2..3] spacing, [4..5] baseline, [6..7] glyph sprite set
    private static int[] fontInfo = new int[8];
    /**
     * Two font slots: resource 29 maps to slot 0 and 30 to slot 1. A null width table makes a
     * bitmap font fixed-width, using the nominal width of its glyph sprite set.
     */
    private static final byte[][] fontWidths = new byte[2][];
    /**
     * Optional map from character code minus 32 to glyph frame. Without it, the code minus 32 is
     * the frame index itself.
     */
    private static final byte[][] fontGlyphs = new byte[2][];
    private static final Font[] fonts = new Font[2];

    /**
     * Per track, 0 means not loaded, which makes requireSound try again. The values 1, 4 and 6 are
     * what detectSoundType returns for the headers it maps to MIDI, WAV and AMR players.
     */
    private static final byte[] soundTypes = new byte[10];
    /**
     * Kept as Object and cast to Player where used. A slot stays null when the header was not
     * recognised or creating the player failed.
     */
    private static final Object[] players = new Object[10];
    /**
     * Track most recently started by startPlayer, or -1. startPlayer closes this one before
     * starting another, so only one started player is kept at a time.
     */
    private static int currentSound;

    /**
     * Per animation resource (ids 22 to 28): a pair of (frame count, offset into animData) for
     * each animation, followed by the frame numbers themselves.
     */
    private static final short[][] animIndex = new short[7][];
    private static final byte[][] animData = new byte[7][];

    // per sprite set: [0..9] header, [10..19] width, [20..29] height
    private static final int[] spriteSetInfo = new int[40];
    /**
     * Four shorts per frame: image width, image height, then the x and y offset of the anchor
     * point. Blocks appended later continue the frame numbering.
     */
    private static final short[][] frameParams = new short[10][];
    /**
     * One id per frame block read, kept in file order.
     */
    private static final int[][] frameBlockIds = new int[10][];
    private static final Image[][] frameImages = new Image[10][];

    /**
     * Grid rows and columns per tile sheet slot. Slots 0 and 1 (ids 8 and 9) are the level tile
     * sets; slot 2 (id 10) is the soft-key icon strip used by drawSoftKeyAt, and slot 3 (id 11)
     * the arrow strip used by drawOptions.
     */
    public static final int[] tileSheetRows = { 6, 6, 1, 1 };
    public static final int[] tileSheetCols = { 8, 8, 3, 4 };

    // per tile sheet: header, columns, rows, cell width, cell height, image slot
    private static final int[] tileSheetInfo = new int[24];

    /**
     * Hint texts shown by showHint. expandTags replaces the %-tags with keypad digits, and each
     * run of three line breaks starts a new message page.
     */
    public static final String[] hints = { "Oto kupka śmieci. Zamieciesz ją używając %F.", "Użyj %U aby uaktywnić latanie - dzięki temu pokonasz przeszkodę.\n\n\nBędziesz mógł latać w dowolnym kierunku po prostu poruszając Gilem. \n\n\nPozostały czas lotu pokazuje ikonka w prawym dolnym rogu ekranu.", "Zbieraj kotki, ptaszki i zegarki, które napotkasz podczas swojej przygody.", "Aby zejść ze schodów użyj %D. Wejdziesz na schody wlatując na schodek, a potem używając %U lub %R.", "W pobliżu znajduje się chuligan. Możesz go załatwić jedynie będąc pod postacią Wymiatacza.\n\n\nZamiatając odpowiednią ilość śmieci przemieniasz się w Wymiatacza. Następnie użyj %F aby załatwić drania.\n\n\nPamiętaj, że czas Wymiatacza jest ograniczony.", "Śmietnik możesz rozwalić pod postacią Wymiatacza. Zawsze coś ciekawego znajdzie się w środku.", "Świetnie! W lewym górnym rogu znajduje się wskaźnik zamiecionych śmieci.\n\n\nJeśli się zapełni to Gilu przemienia się na pewien czas w Wymiatacza. Wtedy może załatwić każdego Chuligana czy wrednego psa." };

    public static final String[] omnixInfo = { "Super gry na Era Omnix! Znajdziesz tam ponad 800 rewelacyjnych gier Java, rankingi najlepszych graczy (Ring Java), gry multiplayer, gry on-line (WAP), serwis Demostrefa, Promocje, Konkursy oraz wiele innych! Więcej informacji na stronach internetowych  lub na stronach WAP wap.portal.example.", "Super dźwięki na Era Omnix! Znajdziesz tam ponad 30 tys. dzwonków mono i polifonicznych, serwisy takie jak Real Music, Granie na czekanie, True Tone, Karaoke, MP3 Omnix, Powitania, Pocztówki dźwiękowe i wiele innych. Więcej informacji na stronach internetowych  lub na stronach WAP wap.portal.example.", "Super obrazki i filmy na Era Omnix! Znajdziesz tam ponad 10 tys. tapet i kartek MMS, serwisy takie jak Motywy ekranu, Twoje logo, Kolorowe loga i Emotikonki. Znajdziesz tam ponad 400 filmików video, serwisy takie jak TV na Era Omnix lub Video Korek. Więcej informacji na stronach internetowych  lub na stronach WAP wap.portal.example." };

    /**
     * Selects which info text the info screen shows. showOmnixPromo sets it before the transition
     * that leads to that screen.
     */
    public static int omnixInfoIndex;

    /**
     * Pages of the hint being shown. nextMessage walks them and clears the array after the last
     * page.
     */
    private static String[] messagePages;
    /**
     * Index of the hint page currently on screen.
     */
    private static int messagePage;
    /**
     * Highest level index reached, and the only value saveGame stores. maxSelectableLevel turns it
     * into a count of selectable levels by adding one.
     */
    public static int maxLevel;
    /**
     * Zero-based level index from 0 to 11. nextStage treats reaching 12 as finishing the game.
     */
    public static int level;
    /**
     * Set from the level's object list by loadLevelObjects and lowered by onHooliganDefeated.
     * Reaching zero wins the stage.
     */
    public static int hooligansLeft;
    /**
     * Total carried between stages. trashScore and bonusScore count only the current stage and
     * move into score only through the summary or on game over.
     */
    public static int score;
    public static int trashScore;
    public static int bonusScore;
    /**
     * 1 while playing, 2 during the end-of-stage countdown, 3 after game over, and 4 while a hint
     * message pauses the stage.
     */
    public static int stagePhase;
    /**
     * Counts down the 36 ticks between finishStage and the summary or game-over screen.
     */
    private static int phaseTimer;
    /**
     * Stage clock in ticks. drawHud divides it by 12 to show seconds, and startStage multiplies
     * the levelTimes value by 12.
     */
    public static int timeLeft;
    /**
     * Ticks of clock-icon blinking left after time is added or taken.
     */
    public static int timeFlash;
    // set when a stage starts (start jingle pending), holds the result once the stage ends
    private static boolean stageFlag;
    /**
     * 0 while the menus own the screen and 1 during a game. The find* lookups return null while it
     * is 0.
     */
    private static int gameMode;

    /**
     * Words typed on the keypad, in menus or during play. cheatKeyFor maps each letter to its
     * digit key, and the index of the word selects the effect.
     */
    private static final String[] cheatCodes = { "TIMESTOP", "MALYSZ", "FULLWYPAS", "DEMOLKA", "CARNAGE" };
    /**
     * Names shown in the popup, indexed like cheatCodes.
     */
    private static final String[] cheatNames = { "TIMESTOP", "MALYSZ", "FULLWYPAS", "DEMOLKA", "CARNAGE" };
    /**
     * Toggle states for cheats 0 to 2. Flag 0 freezes the clock in drainTime, and flag 2 unlocks
     * every level in maxSelectableLevel.
     */
    private static final boolean[] cheatFlags = new boolean[3];
    /**
     * Per cheat, the index of the next letter expected. All five words advance in parallel on each
     * key.
     */
    private static final int[] cheatProgress = new int[5];
    /**
     * Cheat whose name the popup shows.
     */
    private static int popupCheat = -1;
    /**
     * Frames left for the popup. getState reports 3 while this is above zero.
     */
    private static int popupTimer;
    /**
     * Slot 0 holds the main screen and slot 1 an overlay drawn above it; -1 means empty.
     * clearMenus must run before first use, because the default 0 would read as screen 0.
     */
    private static int[] menuSlots = new int[2];
    /**
     * Only type 2 draws anything in drawDitherFade. isFadingOut checks for type 1, which
     * drawOptions uses to slide its panel.
     */
    public static int transitionType;
    public static int transitionLength;
    /**
     * Screen and action stored by startTransition. When a mode 1 transition ends, updateMenus
     * passes them to onMenuSelect as if that screen had chosen the action.
     */
    private static int transitionScreen;
    private static int transitionAction;
    /**
     * 0 for a timed reveal with no action at the end, 1 for a fade that runs the stored action
     * when the timer reaches zero.
     */
    private static int transitionMode;
    /**
     * Counts down once per tick in both the loading and the menu state. While it is positive,
     * screens do not tick and soft keys are ignored.
     */
    public static int transitionTimer;
    public static int transitionColor;
    /**
     * Hero drawn and ticked by drawMenuBackground. Menu phase 4 creates it and freeMenuBackground
     * drops it.
     */
    public static Player2 menuPlayer;

    /**
     * Per panel style: the fill color first, then one border color for each outline ring fillPanel
     * draws outward.
     */
    public static final int[][] panelColors = { { 51, 16737826, 16750865, 0 }, { 16777215, 10092339 } };
    /**
     * Per style: the track color, then the thumb color.
     */
    public static final int[][] scrollBarColors = { { 16737826, 16750865 }, { 3368652, 10092339 } };
    public static final int[] textColors = { 16763904, 0 };
    public static int gameSkyImage;
    /**
     * Parallel to mainMenuActions. fillMainMenu drops the entry whose action is 0 when no stage is
     * in play.
     */
    private static final String[] mainMenuLabels = { "Wznów", "Start", "Omnix Extras", "Wyniki", "Opcje", "Pomoc", "O programie", "Wyjście" };

    /**
     * Action sent for each main menu entry. onMenuSelect handles these under owner 1.
     */
    private static final int[] mainMenuActions = { 0, 1, 7, 6, 2, 3, 4, 5 };
    /**
     * Actions for the sound, music and vibration toggles, handled under owner 2.
     */
    private static final int[] optionActions = { 41, 42, 43 };

    /**
     * Screen slots of the current main menu list and options list, kept so they can be refilled or
     * reselected later.
     */
    private static int mainMenuOptions;
    private static int optionsMenuOptions;
    /**
     * Name entry screen, read when the name is confirmed.
     */
    private static int nameEntryScreen;
    /**
     * Texts indexed by level, shown after each won stage and listed in the extras screen. %DEVICE
     * is replaced by expandTags.
     */
    public static final String[] omnixCodes = { "Gra Java \"Rajd Polski 2005\" w promocyjnej cenie! Aby pobrać grę wyślij SMS na numer 7566 o treści: %DEVICE.zarajd (cena wynosi 6,1 zł z VAT + opłata za połączenie z WAP wg cennika)", "Gra Java \"Bubu2: Gacie Szzzmocy\" w promocyjnej cenie! Aby pobrać grę wyślij SMS na numer 7566 o treści: %DEVICE.zabubu (cena wynosi 6,1 zł z VAT + opłata za połączenie z WAP wg cennika)", "Gra Java \"Moorhen Invasion\" w promocyjnej cenie! Aby pobrać grę wyślij SMS na numer 7666 o treści: %DEVICE.zamoor (cena wynosi 7,32 zł z VAT + opłata za połączenie z WAP wg cennika)", "Gra Java \"The Chronicles of Riddick\" w promocyjnej cenie! Aby pobrać grę wyślij SMS na numer 7666 o treści: %DEVICE.zachro (cena wynosi 7,32 zł z VAT + opłata za połączenie z WAP wg cennika)", "Dzwonek polifoniczny \"MTV Klawy\" w promocyjnej cenie! Wyślij SMS o treści %DEVICE.MK na numer 7566 (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Dzwonek polifoniczny \"MTV Gatki\" w promocyjnej cenie! Wyślij SMS o treści %DEVICE.MG na numer 7566 (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Dzwonek polifoniczny \"MTV Myjnia\" w promocyjnej cenie! Wyślij SMS o treści %DEVICE.MM na numer 7566 (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Tapeta \"Fantasy\" w promocyjnej cenie! Wyślij SMS o treści T7063 na numer 7410 i połącz się z otrzymaną zakładką w celu pobrania tapety (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Tapeta \"Beer Power\" w promocyjnej cenie! Wyślij SMS o treści T7062 na numer 7410 i połącz się z otrzymaną zakładką w celu pobrania tapety (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Tapeta \"Cool owieczka\" w promocyjnej cenie! Wyślij SMS o treści T7060 na numer 7410 i połącz się z otrzymaną zakładką w celu pobrania tapety (cena wynosi 4,88 zł z VAT + opłata za połączenie z WAP wg cennika)", "Jeśli nie skorzystałeś jeszcze z prenumeraty „Dziewczyna Tygodnia”, to wyślij SMS o treści DZ na numer 8017, a otrzymasz za darmo MMSy z pikantnymi zdjęciami pięknej dziewczyny (przez 2 tygodnie, w każdy poniedziałek od 11:30)", "Jeśli nie skorzystałeś jeszcze z prenumeraty MTV Playlista, to wyślij SMS o treści MP na numer 8017, a otrzymasz za darmo MMSy z najnowszymi notowaniami listy(przez 2 tygodnie, w każdą sobotę o 18:00)" };

    private static Random random = new Random();

    /**
     * Pool of eight screens, where the value is the screen kind and 0 means free: 1 game, 2
     * options, 3 menu, 4 name entry, 5 text box, 6 summary.
     */
    private static final int[] screenTypes = new int[8];
    /**
     * Id passed as the screen argument to onMenuSelect when this screen reports an action, so one
     * handler can tell which dialog spoke.
     */
    public static final int[] screenOwners = new int[8];

    /**
     * Per menu screen, index 0 is the left soft button and index 1 the right one. An action of -1
     * means the button does nothing.
     */
    private static String[][] buttonLabels = new String[8][2];
    private static int[][] buttonActions = new int[8][2];
    private static boolean[][] buttonBlink = new boolean[8][2];

    /**
     * Counts menu ticks so that blinking buttons show during every other group of four ticks.
     */
    private static int menuTicks;
    /**
     * Screen embedded in each menu, or -1. Freeing a menu frees its child too.
     */
    private static int[] menuChild = new int[8];

    /**
     * Single values shared by all menu screens, not kept per screen. Each allocMenu resets them,
     * so the menu created last decides the title, logo and background style for every menu drawn.
     */
    private static String menuTitle;
    private static boolean showLogo;
    /**
     * 1 draws the map and hero background, 2 fills the screen white, and any other value leaves
     * what is beneath, which keeps the game visible behind overlay messages.
     */
    private static int menuStyle;

    /**
     * Options list state, shared by all options screens. optionIndex may run past either end and
     * is wrapped with wrapIndex when read.
     */
    private static String[] optionLabels;
    private static int[] optionValues;
    private static int optionIndex;
    /**
     * optionTarget is where key presses want the selection to end up. tickOptions moves
     * optionIndex toward it by one step per animation cycle.
     */
    private static int optionTarget;
    /**
     * 0 when idle, 1 while the label fades out, 2 while the new label fades in. optionAnimTimer
     * counts ticks within the current part.
     */
    private static int optionAnim;
    private static int optionAnimTimer;

    /**
     * Text box state, shared by all text boxes. pageScroll and pageScrollTarget are in lines, as
     * 16.16 fixed point.
     */
    private static String[] pageTitles;
    private static String[] pageTexts;
    private static int page;
    private static int pageScrollTarget;
    private static int pageScroll;
    /**
     * Set when the page has more lines than fit, which adds the scroll bar and narrows the wrap
     * width.
     */
    private static boolean pageScrollable;
    private static int pageStyle;
    /**
     * Ticks since the box opened, which drive the 12-tick fade-in of its text.
     */
    private static int pageTicks;

    private static int tileSheet;
    private static int mapCols;
    private static int mapRows;
    /**
     * Each map byte indexes a pair in mapTileData: the first byte is the sheet cell plus one (0
     * draws nothing), and the second holds the collision flags read by tileAt.
     */
    private static byte[] mapTiles;
    private static byte[] mapTileData;

    /**
     * Current wrapped text block: the lines after wrapping, the visible height in pixels, the
     * scroll in 16.16 lines, and how many lines begin with '|' and so share a row with the line
     * above.
     */
    public static int textFont;
    public static int textWidth;
    public static int textHeight;
    public static String[] textLines;
    public static int textScroll;
    public static int textBreaks;

    /**
     * Settings stored by saveSettings and read back by loadSettings.
     */
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibraOn;

    /**
     * The index is the resource id used everywhere. A path with ':' names an entry inside a packed
     * file. The two empty entries are the font ids, which loadFontResource builds without a file.
     */
    private static final String[] resourcePaths = { "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m:1", "/n", "/o",
            "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w:3", "/w:1", "/w:4", "/w:5", "/w:0", "/w:2", "/w:6", "",
            "", "/x:6", "/x:12", "/x:0", "/x:1", "/x:2", "/x:3", "/x:4", "/x:5", "/x:7", "/x:8", "/x:9", "/x:10",
            "/x:11", "/x:13", "/y:8", "/y:9", "/y:7", "/y:6", "/y:0", "/y:2", "/y:3", "/y:5", "/y:4", "/y:1",
            "/m:2", "/m:0" };

    /**
     * Level objects. sprites and trashPiles are sized from the object count and double when full.
     * The counts track live entries, and null gaps are skipped when iterating.
     */
    public static Player2 player;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Sprite[] trashPiles;
    public static int trashCount;
    /**
     * Sprites that were on screen at the last collectVisible. Drawing and the find* lookups use
     * only these.
     */
    public static Sprite[] visibleSprites;
    public static int visibleCount;

    /**
     * Per theme: the sky image id and the colors that fill the screen above and below the sky
     * strip.
     */
    public static final int[] skyImages = { 4, 5 };
    public static final int[] skyTopColors = { 6732799, 5614318 };
    public static final int[] skyBottomColors = { 17425, 4486912 };
    /**
     * Maps the level index to a level resource id. That id minus 33 indexes levelTimes, and the
     * same value divided by 6 gives the theme; for example, level 0 maps to id 44, theme 1 and 180
     * seconds.
     */
    public static final int[] levelResources = { 44, 33, 39, 34, 40, 35, 41, 36, 42, 37, 43, 38 };
    public static final int[] levelTimes = { 180, 220, 240, 200, 200, 240, 180, 240, 200, 240, 240, 180 };

    /**
     * Map size in tiles. The Fixed pair holds the same values in 16.16, the unit positions use.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapWidthFixed;
    public static int mapHeightFixed;
    /**
     * Tile sheet id picked by loadLevel, 8 plus the theme.
     */
    public static int mapTileSheet;
    /**
     * Theme 0 or 1, chosen by loadLevel. It picks the sky, the tile sheet and the tile flags.
     */
    public static int theme;
    public static byte[] levelMap;
    public static byte[] tileFlags;

    /**
     * 0 draws a plain progress bar, 1 the title image with a bar, and 2 only the splash image.
     */
    private static int loadingStyle;
    /**
     * Optional title drawn over the loading screen.
     */
    private static String loadingText;
    /**
     * Ring buffer of 64 loading events, room for the splash's 61. eventHead is the next event to
     * run and eventTail the next free slot; head == tail means the queue is empty.
     */
    private static int[] eventQueue = new int[64];
    private static int eventHead;
    private static int eventTail;
    /**
     * Events run and events queued since the last queueEvent, used only for the progress bar.
     */
    private static int eventsDone;
    private static int eventsTotal;
    /**
     * Arguments for loadLevel, held until event 7 runs it from the queue.
     */
    private static int pendingLevel;
    private static boolean pendingLoadObjects;

    /**
     * Bit masks for keyLocks. A set bit blocks that control, as checked by isKeyUnlocked.
     */
    public static int lockAction = 1;
    public static int lockFly = 2;
    public static int lockExtra = 4;
    public static int lockAll = lockAction | lockFly | lockExtra;
    /**
     * Receives all game key handling. It is set to the level's player when objects are read.
     */
    public static Player2 controlledPlayer;
    /**
     * Ticks since the last down press. After four ticks downKeyArmed clears, so a second down
     * press counts as a double tap only inside that window.
     */
    public static int downKeyTicks;
    public static boolean downKeyArmed;

    /**
     * Lock bits currently set. A control works only while all of its bits are clear.
     */
    private static int keyLocks;
    /**
     * Resource id of the looping music, or -1. While music plays and is enabled, one-shot effects
     * are dropped.
     */
    private static int musicTrack = -1;
    /**
     * Sound id waiting for applyPendingSound, or -1.
     */
    private static int pendingSound = -1;

    /**
     * Results of the last collision probe, in 16.16: the shift that puts the sprite flush against
     * a wall or on the ground, or 0 when nothing was hit.
     */
    public static int wallOffset;
    public static int groundOffset;
    /**
     * Top-left corner of the view in world pixels, recomputed each tick by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * 16.16 world positions. camX and camY ease toward camTargetX and camTargetY each tick, and
     * the pixel camera is derived from both.
     */
    private static int camY;
    private static int camX;
    private static int camTargetX;
    private static int camTargetY;
    /**
     * Largest scroll in pixels, from the map size minus the 132 by 176 view. It is negative when
     * the map is smaller than the view.
     */
    private static int cameraMaxX;
    private static int cameraMaxY;

    /**
     * Summary screen state. The phase steps from 0 to 7, the shown values count up toward their
     * targets, and targetTotal becomes score when the summary ends.
     */
    private static int summaryPhase;
    private static int summaryTimer;
    private static int shownTrash;
    private static int targetTrash;
    private static int shownExtra;
    private static int targetExtra;
    private static int shownTotal;
    private static int targetTotal;

    /**
     * Up to eight floating texts in world 16.16 coordinates, each with a tick countdown. Live
     * entries are packed at the front.
     */
    private static int floatCount;
    private static String[] floatTexts;
    private static int[] floatTimers;
    private static int[] floatY;
    private static int[] floatX;

    /**
     * Table used when no saved scores can be read.
     */
    public static final int[] defaultScores = { 2500, 1250, 750 };
    public static final String[] defaultNames = { "Gilu", "Dyzio", "Bubu" };
    private static final int[] highScores = new int[3];
    private static final String[] highScoreNames = new String[3];
    /**
     * Letters cycled by each digit key, indexed by the digit. Key codes 48 to 57 are the keypad
     * digits 0 to 9.
     */
    private static final String[] keyLetters = { " 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    /**
     * Name entry state. The cursor sits on the last character while that character is still being
     * cycled, or one past the end once it is committed.
     */
    private static int nameMaxLength;
    private static StringBuffer nameBuffer;
    private static int cursor;
    private static int cursorIdle;
    private static int cursorBlink;
    private static int nameAction;

    static {
        // fixed-point quarter sine table, not used
        int[] sineTable = { 0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
                23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                65220, 65358, 65457, 65516, 65536 };
    }

    public SweeperMidlet() {
        instance = this;
    }

    /**
     * Only the first call sets up. The menu slots are cleared before anything uses them, the save
     * is loaded so maxLevel is known, and the splash is queued before the canvas starts. Later
     * calls, such as after pauseApp, only show and resume the canvas.
     */
    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();

            clearMenus();
            loadGame();
            showSplash();

            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.resumeGame();
    }

    /**
     * The canvas may not exist yet if the platform pauses before the first startApp.
     */
    public final void pauseApp() {
        if (canvas != null)
            canvas.pauseGame();
    }

    /**
     * destroyApp stops the canvas first, then notifyDestroyed tells the platform the MIDlet has
     * finished.
     */
    public static final void quit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    /**
     * Stops the canvas only if it was created; the unconditional flag is not consulted.
     */
    public final void destroyApp(boolean unconditional) {
        if (canvas != null)
            canvas.stopGame();
    }

    /**
     * A counting cheat popup takes over drawing and blocks menu updates and keys, because those
     * all branch on this result.
     */
    public static final int getState() {
        if (isPopupShown())
            return 3;

        return state;
    }

    public static final void setState(int newState) {
        state = newState;
    }

    /**
     * State 1 draws the loading screen, state 2 the menu slots with any transition over them, and
     * state 3 the cheat popup alone.
     */
    public static final void drawState(Graphics g) {
        switch (getState()) {
        case 1:
            drawLoading(g);
            return;
        case 2:
            drawMenus(g);
            return;
        case 3:
            drawPopup(g);
            break;
        default:
            break;
        }
    }

    /**
     * Keys reach screens only in state 2, and every such key also feeds the cheat matcher, so
     * cheats can be typed in menus and during play.
     */
    public static final void onKeyPress(int key) {
        if (getState() == 2) {
            checkCheat(key);
            forwardKey(key);
        }
    }

    /**
     * Pending sounds are applied after the screens tick, so a sound requested during this tick
     * plays in the same tick.
     */
    public static final void updateState() {
        switch (getState()) {
        case 1:
            tickLoading();
            return;
        case 2:
            updateMenus();
            applyPendingSound();
            break;
        default:
            break;
        }
    }

    /**
     * Soft keys count only in state 2, like ordinary keys.
     */
    public static final void onSoftKey(int key) {
        if (getState() == 2)
            routeKey(key);
    }

    public static final void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int trans, int x, int y, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, trans, x, y, anchor);
    }

    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Caches the width and height in imageInfo, so layout code can read sizes without touching the
     * Image.
     */
    private static final void setImage(int slot, byte[] data, int offset, int length) {
        images[slot] = createImageFrom(data, offset, length);

        imageInfo[12 + slot] = images[slot].getWidth();
        imageInfo[24 + slot] = images[slot].getHeight();
    }

    /**
     * Each image resource begins with a 4-byte header that becomes the slot's header. The same
     * four bytes are written back in front of the body, so Image.createImage receives the whole
     * file.
     */
    private static final void readImage(int slot, InputStream stream) {
        imageInfo[slot] = readInt(stream);

        byte[] body = readAllBytes(stream);
        byte[] data = new byte[4 + body.length];

        System.arraycopy(body, 0, data, 4, body.length);
        data[0] = (byte) ((imageInfo[slot] & ~0xffffff) >> 24);
        data[1] = (byte) ((imageInfo[slot] & 0xff0000) >> 16);
        data[2] = (byte) ((imageInfo[slot] & 0xff00) >> 8);
        data[3] = (byte) ((imageInfo[slot] & 0xff) >> 0);

        setImage(slot, data, 0, data.length);
    }

    /**
     * Failures are swallowed and leave the slot as it was, so a missing file shows up later as a
     * null image.
     */
    private static final void loadImage(int slot, int res) {
        try {
            InputStream stream = openResourceStream(res);
            readImage(slot, stream);

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads into slot res whatever the slot already holds; requireImage is the variant that skips
     * a loaded slot.
     */
    public static final int loadImageRes(int res) {
        int slot = res - 0;
        loadImage(slot, res);
        return slot;
    }

    /**
     * Clearing the header is what lets requireImage reload the slot later. A slot of -1 is
     * accepted and ignored.
     */
    public static final void unloadImage(int slot) {
        if (slot != -1) {
            imageInfo[slot] = 0;
            images[slot] = null;
        }
    }

    public static final int imageWidth(int slot) {
        return imageInfo[12 + slot];
    }

    public static final int imageHeight(int slot) {
        return imageInfo[24 + slot];
    }

    public static final Image getImage(int slot) {
        return images[slot];
    }

    public static final void drawImage(int slot, Graphics g, int x, int y, int anchor) {
        // PNG and JPEG signatures and -1 are drawn directly
        if (imageInfo[slot] != 0x89504E47 && imageInfo[slot] != 0xFFD8FFE0 && imageInfo[slot] != -1) {
            drawImageRegion(slot, g, 0, 0, imageInfo[12 + slot], imageInfo[24 + slot], x, y, anchor);
            return;
        }
        g.drawImage(getImage(slot), x, y, anchor);
    }

    public static final void drawImageRegion(int slot, Graphics g, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        drawImageRegionTransformed(slot, g, srcX, srcY, w, h, 0, x, y, anchor);
    }

    public static final void drawImageRegionTransformed(int slot, Graphics g, int srcX, int srcY, int w, int h, int trans, int x, int y, int anchor) {
        drawRegion(g, getImage(slot), srcX, srcY, w, h, trans, x, y, anchor);
    }

    /**
     * A zero header marks the slot as empty, so the first call loads the image and later calls
     * only return the slot number.
     */
    public static final int requireImage(int res) {
        int slot = res - 0;
        if (imageInfo[slot] == 0)
            loadImage(slot, res);
        return slot;
    }

    public static final void releaseImage(int res) {
        unloadImage(res - 0);
    }

    /**
     * Builds a system font of kind -1. Spacing is whatever width two spaces measure beyond two
     * single spaces, which is 0 for fonts whose widths add up exactly.
     */
    public static final void setSystemFont(int slot, int face, int style, int size) {
        fonts[slot] = Font.getFont(face, style, size);
        fontInfo[2 + slot] = fonts[slot].stringWidth("  ") - 2 * fonts[slot].charWidth(' ');
        fontInfo[slot] = -1;
        fontInfo[4 + slot] = fonts[slot].getBaselinePosition();
    }

    /**
     * Builds a bitmap font of kind -3, whose glyphs are frames of a sprite set that drawText draws
     * one by one with spacing pixels between them.
     */
    public static final void setBitmapFont(int slot, int glyphRes, int spacing, int baseline, byte[] widths, byte[] glyphMap) {
        fontInfo[2 + slot] = spacing;
        fontInfo[4 + slot] = baseline;

        fontWidths[slot] = widths;
        fontGlyphs[slot] = glyphMap;

        fontInfo[6 + slot] = loadSpriteSetRes(glyphRes);
        fontInfo[slot] = -3;
    }

    /**
     * Font ids have empty paths. Only when openResourceStream returns null does loadFontResource
     * build the font; a stream that does open is closed, and the slot keeps its old state.
     */
    private static final void loadFont(int slot, int res) {
        try {
            InputStream stream = openResourceStream(res);
            if (stream != null) {
                stream.close();
                return;
            }
            loadFontResource(slot, res);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the kind before clearing it, because a bitmap font also owns a glyph sprite set that
     * must be released with it.
     */
    public static final void unloadFont(int slot) {
        int kind = fontInfo[slot];

        fontInfo[slot] = 0;
        fonts[slot] = null;

        if (kind == -3)
            unloadSpriteSet(fontInfo[6 + slot]);
    }

    private static final int glyphWidth(int slot) {
        return spriteSetWidth(fontInfo[6 + slot]);
    }

    private static final int glyphHeight(int slot) {
        return spriteSetHeight(fontInfo[6 + slot]);
    }

    /**
     * System fonts measure themselves, and fixed-width bitmap fonts measure length times glyph
     * width without spacing. Otherwise the glyph widths are summed, plus spacing between each
     * pair; widths 3 and 4 with spacing 1 give 1 + 4 + 3 = 8.
     */
    public static final int stringWidth(int slot, String text) {
        if (fontInfo[slot] == -1)
            return fonts[slot].stringWidth(text);

        if (fontWidths[slot] == null)
            return text.length() * glyphWidth(slot);

        int width = (text.length() - 1) * fontInfo[2 + slot];
        int index = text.length();
        while (--index >= 0)
            width += charWidth(slot, text.charAt(index));

        return width;
    }

    /**
     * A character with no glyph measures 0, matching drawText, which skips it without advancing.
     */
    public static final int charWidth(int slot, char ch) {
        if (fontInfo[slot] == -1)
            return fonts[slot].charWidth(ch);

        if (fontWidths[slot] == null)
            return glyphWidth(slot);

        int glyph = glyphIndex(slot, ch);
        if (glyph != -1)
            return fontWidths[slot][glyph];

        return 0;
    }

    /**
     * Bitmap font height is the nominal height of the glyph sprite set.
     */
    public static final int fontHeight(int slot) {
        if (fontInfo[slot] == -1)
            return fonts[slot].getHeight();

        return glyphHeight(slot);
    }

    public static final int fontSpacing(int slot) {
        return fontInfo[2 + slot];
    }

    public static final int fontBaseline(int slot) {
        return fontInfo[4 + slot];
    }

    /**
     * Character codes start at 32. With a map, codes outside it give -1, and so does a map byte of
     * -1. Without a map, any code from 32 up is taken as a frame number.
     */
    private static final int glyphIndex(int slot, char ch) {
        int index = ch - 32;

        if (fontGlyphs[slot] != null) {
            if (index >= 0 && index < fontGlyphs[slot].length)
                return fontGlyphs[slot][index];
            return -1;
        }

        if (index >= 0)
            return index;

        return -1;
    }

    /**
     * Both font kinds accept the same anchors. For system fonts, VCENTER becomes TOP after moving
     * up half a line, since drawString does not accept VCENTER. Bitmap fonts resolve every anchor
     * by moving x and y first, then draw the glyphs from the top-left.
     */
    public static final void drawText(int slot, Graphics g, String text, int x, int y, int anchor) {
        if (fontInfo[slot] == -1) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= fontHeight(slot) >> 1;
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }

            g.setFont(fonts[slot]);
            g.drawString(text, x, y, anchor);
            return;
        }

        if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(slot, text);
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(slot, text) >> 1;

        if ((anchor & Graphics.BOTTOM) != 0)
            y -= fontHeight(slot);
        else if ((anchor & Graphics.BASELINE) != 0)
            y -= fontBaseline(slot);
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= fontHeight(slot) >> 1;

        int length = text.length();
        for (int index = 0; index < length; index++) {
            int glyph = glyphIndex(slot, text.charAt(index));
            // Unmapped characters draw nothing and take no width.
            if (glyph != -1) {
                drawFrame(fontInfo[6 + slot], g, glyph, x, y);

                // The advance is the spacing plus this glyph's width, either fixed or taken from
                // the width table.
                int next = x + fontInfo[2 + slot];
                if (fontWidths[slot] == null)
                    x = next + glyphWidth(slot);
                else
                    x = next + fontWidths[slot][glyph];
            }
        }
    }

    /**
     * Font id 29 is slot 0 and id 30 is slot 1. A kind of 0 marks the slot as empty.
     */
    public static final int requireFont(int res) {
        int slot = res - 29;
        if (fontInfo[slot] == 0)
            loadFont(slot, res);
        return slot;
    }

    public static final void releaseFont(int res) {
        unloadFont(res - 29);
    }

    /**
     * Reads a big-endian int with four single reads. At end of stream read returns -1, which masks
     * to 0xff, so missing bytes read as 0xff rather than failing.
     */
    public static final int readInt(InputStream stream) {
        try {
            return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
                    | stream.read() & 0xff;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Image creation throws on undecodable data, and the load wrappers catch that.
     */
    public static final Image createImageFrom(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Rounds a 16.16 value down to a whole unit: 0x18000 (1.5) gives 0x10000, and -0x8000 (-0.5)
     * gives -0x10000.
     */
    public static final int toIntPart(int value) {
        return value & ~0xffff;
    }

    /**
     * Rounds a 16.16 value up to a whole unit: 1.25 gives 2.0, and 2.0 stays 2.0.
     */
    public static final int ceilFix(int value) {
        return value + 65536 - 1 & ~0xffff;
    }

    /**
     * Multiplies 16.16 values through a long so the product cannot overflow 32 bits: 132 times
     * 0x8000 (0.5) gives 66.
     */
    public static final int mulFix(int factor, int factor1) {
        return (int) ((long) factor * factor1 >> 16);
    }

    /**
     * Moves from toward to by amount, a 16.16 fraction where 65536 reaches the end: lerpFix(0, 46,
     * 32768) is 23.
     */
    public static final int lerpFix(int from, int to, int amount) {
        return from + (int) ((long) (to - from) * amount >> 16);
    }

    /**
     * Opens a fresh stream, because detectSoundType has already consumed the first four bytes of
     * the stream it read.
     */
    private static final void createPlayer(int track, int res, String type) {
        try {
            players[track] = Manager.createPlayer(openResourceStream(res), type);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first four bytes as a big-endian int and compares it with three known file
     * headers. Any other header gives 0.
     */
    public static final byte detectSoundType(InputStream stream) {
        try {
            int header = new DataInputStream(stream).readInt();
            if (header == 0x4D546864)
                return 1;
            if (header == 0x52494646)
                return 4;
            if (header == 0x2321414D)
                return 6;
            return 0;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stores the type even when it is 0, and a type of 0 makes requireSound try again on the next
     * call.
     */
    public static final void loadSound(int track, int res) {
        try {
            byte type = detectSoundType(openResourceStream(res));
            if (type == 1) {
                createPlayer(track, res, "audio/midi");
            } else if (type == 4) {
                createPlayer(track, res, "audio/x-wav");
            } else if (type == 6) {
                createPlayer(track, res, "audio/amr");
            }
            soundTypes[track] = type;
        } catch (Exception e) {
        }
    }

    /**
     * Releases in stop, deallocate, close order to free device audio. Clearing the type makes
     * requireSound rebuild the player next time.
     */
    public static final void freeSound(int track) {
        if (players[track] != null) {
            try {
                Player sound = (Player) players[track];
                sound.stop();
                sound.deallocate();
                sound.close();
            } catch (Exception e) {
            }
        }

        players[track] = null;
        soundTypes[track] = 0;
    }

    /**
     * Handles its own failures, so sound problems never reach the game loop.
     */
    private static final void startPlayer(int track, int loops) {
        try {
            // Keeps at most one started player by closing the previous one first. requireSound
            // then rebuilds this track only if it was the one just closed, as when a track
            // restarts; otherwise its type is still set and nothing loads.
            if (currentSound >= 0 && players[currentSound] != null) {
                freeSound(currentSound);
                requireSound(45 + track);
                currentSound = -1;
            }

            // Stopping first matters because Player.setLoopCount throws on a started player. Each
            // step has its own catch, so one failure does not block the start.
            try {
                ((Player) players[track]).stop();
            } catch (Exception e) {
            }

            try {
                ((Player) players[track]).setLoopCount(loops);
            } catch (Exception e) {
            }

            ((Player) players[track]).start();

            currentSound = track;
        } catch (Exception e) {
        }
    }

    /**
     * A loop count of -1 makes the player loop until stopped, which is how applyMusic and
     * setMusicTrack play music.
     */
    public static final void playSound(int track, int loops) {
        startPlayer(track, loops);
    }

    public static final void playSoundOnce(int track) {
        playSound(track, 1);
    }

    /**
     * Clears currentSound when that track stops, so startPlayer will not close it later.
     */
    public static final void stopSound(int track) {
        if (players[track] != null) {
            try {
                ((Player) players[track]).stop();
            } catch (Exception e) {
            }
        }

        if (currentSound == track)
            currentSound = -1;
    }

    public static final void stopAllSounds() {
        int track = 10;
        while (--track >= 0)
            stopSound(track);
    }

    /**
     * Sound ids 45 to 54 map to tracks 0 to 9.
     */
    public static final int requireSound(int res) {
        int track = res - 45;

        if (soundTypes[track] == 0)
            loadSound(track, res);

        return track;
    }

    public static final void releaseSound(int res) {
        freeSound(res - 45);
    }

    /**
     * The layout is the animation count, the data length, then an unsigned-short pair (frame
     * count, offset into data) per animation, then the data bytes.
     */
    private static final void readAnimation(int slot, InputStream stream) throws IOException {
        DataInputStream data = new DataInputStream(stream);

        animIndex[slot] = new short[data.readUnsignedShort() << 1];
        animData[slot] = new byte[data.readUnsignedShort()];

        for (int index = 0; index < animIndex[slot].length; index++) {
            animIndex[slot][index] = (short) data.readUnsignedShort();
        }

        data.readFully(animData[slot]);
    }

    private static final void loadAnimation(int slot, int res) {
        try {
            InputStream stream = openResourceStream(res);
            readAnimation(slot, stream);
            stream.close();
        } catch (Exception e) {
        }
    }

    public static final void unloadAnimation(int slot) {
        animIndex[slot] = null;
        animData[slot] = null;
    }

    public static final int animationLength(int slot, int animation) {
        return animIndex[slot][animation << 1];
    }

    /**
     * If animation 2 has the pair (3, 10), its frame 1 is data byte 11.
     */
    public static final int animationFrame(int slot, int animation, int frame) {
        return animData[slot][animIndex[slot][(animation << 1) + 1] + frame];
    }

    public static final int requireAnimation(int res) {
        int slot = res - 22;
        if (animIndex[slot] == null)
            loadAnimation(slot, res);
        return slot;
    }

    public static final void releaseAnimation(int res) {
        unloadAnimation(res - 22);
    }

    /**
     * Appends one block of frames to the slot, growing each array by the block size, so later
     * blocks continue the frame numbering: a second block of 5 after a first of 5 fills frames 5
     * to 9. Each frame is an x offset byte, a y offset byte, a length, and that many bytes of
     * image data. Width and height come from the decoded image.
     */
    private static final void readFrameBlock(int slot, DataInputStream stream, int frames) {
        try {
            int oldImages = (frameImages[slot] != null) ? frameImages[slot].length : 0;

            int oldParams = (frameParams[slot] != null) ? frameParams[slot].length : 0;

            int oldBlocks = (frameBlockIds[slot] != null) ? frameBlockIds[slot].length : 0;

            if (frameImages[slot] == null) {
                frameImages[slot] = new Image[frames];
                frameParams[slot] = new short[frames << 2];
                frameBlockIds[slot] = new int[1];
            } else {
                Image[] tmp = new Image[oldImages + frames];
                System.arraycopy(frameImages[slot], 0, tmp, 0, oldImages);

                frameImages[slot] = tmp;

                short[] tmp2 = new short[oldParams + (frames << 2)];
                System.arraycopy(frameParams[slot], 0, tmp2, 0, oldParams);

                frameParams[slot] = tmp2;

                int[] tmp3 = new int[oldBlocks + 1];
                System.arraycopy(frameBlockIds[slot], 0, tmp3, 0, oldBlocks);

                frameBlockIds[slot] = tmp3;
            }

            frameBlockIds[slot][oldBlocks] = stream.readInt();

            for (int frame = 0; frame < frames; frame++) {
                frameParams[slot][oldParams + (frame << 2) + 2] = stream.readByte();
                frameParams[slot][oldParams + (frame << 2) + 3] = stream.readByte();

                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                frameImages[slot][oldImages + frame] = createImageFrom(data, 0, data.length);
                frameParams[slot][oldParams + (frame << 2) + 0] = (short) frameImages[slot][oldImages + frame].getWidth();
                frameParams[slot][oldParams + (frame << 2) + 1] = (short) frameImages[slot][oldImages + frame].getHeight();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * After the frame count per block and the set's nominal width and height, blocks follow, each
     * preceded by a tag int. The loop stops at the first other value, or with an exception at end
     * of stream.
     */
    private static final void readSpriteSet(int slot, InputStream stream) throws IOException {
        DataInputStream data = new DataInputStream(stream);

        int frames = data.readUnsignedShort();

        spriteSetInfo[10 + slot] = data.readUnsignedShort();

        spriteSetInfo[20 + slot] = data.readUnsignedShort();

        while (data.readInt() == 0x46444154) {
            readFrameBlock(slot, data, frames);
        }
    }

    /**
     * The header is stored even when it is not the expected tag, and then nothing more is read.
     * requireSpriteSet will not retry afterwards, because the header is non-zero.
     */
    private static final void loadSpriteSet(int slot, int res) {
        InputStream stream = null;
        try {
            stream = openResourceStream(res);

            spriteSetInfo[slot] = readInt(stream);
            if (spriteSetInfo[slot] == 0x53505233)
                readSpriteSet(slot, stream);

            stream.close();
        } catch (Exception e) {
            // the block loop's end of stream lands here too, so the stream is closed here as well
            try {
                stream.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Loads into slot res minus 12 without checking whether the slot is filled. setBitmapFont uses
     * it; requireSpriteSet is the checked form.
     */
    public static final int loadSpriteSetRes(int res) {
        int slot = res - 12;

        loadSpriteSet(slot, res);

        return slot;
    }

    /**
     * Clearing the header lets requireSpriteSet load the set again.
     */
    public static final void unloadSpriteSet(int slot) {
        spriteSetInfo[slot] = 0;
        frameParams[slot] = null;
        frameImages[slot] = null;
        frameBlockIds[slot] = null;
    }

    /**
     * With the expected header, the frame is drawn directly at the anchor minus its offsets,
     * anchored top-left (20). Any other header takes the transformed path with no transform.
     */
    public static final void drawFrame(int slot, Graphics g, int frame, int x, int y) {
        if (spriteSetInfo[slot] == 0x53505233) {
            int drawX = x - frameParams[slot][(frame << 2) + 2];
            int drawY = y - frameParams[slot][(frame << 2) + 3];
            g.drawImage(frameImages[slot][frame], drawX, drawY, 20);
            return;
        }
        drawFrameTransformed(slot, g, frame, x, y, 0);
    }

    public static final void drawFrameTransformed(int slot, Graphics g, int frame, int x, int y, int transform) {
        int drawX = x - frameOffsetX(slot, frame, transform);
        int drawY = y - frameOffsetY(slot, frame, transform);

        drawRegion(g, frameImages[slot][frame], 0, 0, frameImages[slot][frame].getWidth(), frameImages[slot][frame].getHeight(), transform, drawX, drawY, 20);
    }

    /**
     * Transform numbers follow the MIDP Sprite constants. Mirrored or half-turned frames measure
     * the offset from the far edge of the set's nominal box: set width 20, frame width 10 and
     * offset 3 give -(20 - 10 + 3) = -13. Quarter-turned frames take their x from the y values,
     * because width and height swap.
     */
    private static final int frameOffsetX(int slot, int frame, int transform) {
        short offsetX = frameParams[slot][(frame << 2) + 2];
        short offsetY = frameParams[slot][(frame << 2) + 3];
        short width = frameParams[slot][(frame << 2) + 0];
        short height = frameParams[slot][(frame << 2) + 1];

        switch (transform) {
        case 2:
        case 3:
            return -(spriteSetInfo[10 + slot] - width + offsetX);
        case 4:
        case 6:
            return offsetY;
        case 5:
        case 7:
            return -(spriteSetInfo[20 + slot] - height + offsetY);
        default:
            return offsetX;
        }
    }

    /**
     * Mirror of frameOffsetX for y: vertical flips use the nominal height, and quarter turns take
     * their y from the x values.
     */
    private static final int frameOffsetY(int slot, int frame, int transform) {
        short offsetX = frameParams[slot][(frame << 2) + 2];
        short offsetY = frameParams[slot][(frame << 2) + 3];
        short width = frameParams[slot][(frame << 2) + 0];
        short height = frameParams[slot][(frame << 2) + 1];

        switch (transform) {
        case 1:
        case 3:
            return -(spriteSetInfo[20 + slot] - height + offsetY);
        case 4:
        case 5:
            return offsetX;
        case 6:
        case 7:
            return -(spriteSetInfo[10 + slot] - width + offsetX);
        default:
            return offsetY;
        }
    }

    public static final int spriteSetWidth(int slot) {
        return spriteSetInfo[10 + slot];
    }

    /**
     * Quarter-turn transforms 4 to 7 swap the nominal width and height.
     */
    public static final int transformedWidth(int slot, int transform) {
        switch (transform) {
        case 4:
        case 5:
        case 6:
        case 7:
            return spriteSetInfo[20 + slot];
        default:
            return spriteSetInfo[10 + slot];
        }
    }

    public static final int spriteSetHeight(int slot) {
        return spriteSetInfo[20 + slot];
    }

    public static final int transformedHeight(int slot, int transform) {
        switch (transform) {
        case 4:
        case 5:
        case 6:
        case 7:
            return spriteSetInfo[10 + slot];
        default:
            return spriteSetInfo[20 + slot];
        }
    }

    public static final int requireSpriteSet(int res) {
        int slot = res - 12;

        if (spriteSetInfo[slot] == 0)
            loadSpriteSet(slot, res);

        return slot;
    }

    public static final void releaseSpriteSet(int res) {
        unloadSpriteSet(res - 12);
    }

    /**
     * Sizes the result by counting separators first. An empty item between two separators becomes
     * an empty string. With an empty text or a trailing separator, the last entry stays null,
     * because the loop stops once start reaches the end.
     */
    public static final String[] splitString(String text, char separator) {
        int count = 1;
        int index = text.length();
        while (--index >= 0)
            if (text.charAt(index) == separator)
                count++;

        String[] list = new String[count];
        int start = 0;
        int item = 0;
        while (start < text.length()) {
            int pos = text.indexOf(separator, start);
            if (pos == -1) {
                list[item] = text.substring(start);
                break;
            }
            list[item] = text.substring(start, pos);
            start = pos + 1;
            item++;
        }

        return list;
    }

    /**
     * Greedy wrap of one paragraph. Leading whitespace is skipped and the next word is measured. A
     * word too wide for the line is cut from the end until it fits, and its rest becomes the next
     * word.
     */
    private static final String wrapLine(String line, int font, int width) {
        StringBuffer buffer = new StringBuffer(line.length());
        int spacing = fontSpacing(font);
        int lineWidth = 0;
        int end;
        for (int start = 0; start < line.length(); start = end) {
            while (start < line.length() && " \t\n\r".indexOf(line.charAt(start)) != -1)
                start++;

            if ((end = indexOfAny(line, " \t\n\r", start)) == -1)
                end = line.length();

            String word;
            int wordWidth;
            while (true) {
                word = line.substring(start, end);
                if ((wordWidth = stringWidth(font, word)) <= width)
                    break;
                end--;
            }

            // The gap between words is a space plus spacing on both sides of it, matching how
            // stringWidth counts spacing. With width 100, a line at 90, gap 4 and a 10-pixel word
            // the total is 104, so the word starts a new line.
            int gap = lineWidth > 0 ? charWidth(font, ' ') + 2 * spacing : 0;
            if (lineWidth + gap + wordWidth > width) {
                buffer.append('\n');
                lineWidth = 0;
            }

            if (lineWidth > 0) {
                buffer.append(' ');
                lineWidth += gap;
            }
            buffer.append(word);
            lineWidth += wordWidth;
        }

        return buffer.toString();
    }

    /**
     * Keeps the text's own line breaks and wraps each paragraph separately. The loop runs while
     * start <= length, so a trailing newline still produces a final empty paragraph.
     */
    public static final String wrapText(String text, int font, int width) {
        StringBuffer buffer = new StringBuffer(text.length());
        int pos;
        for (int start = 0; start <= text.length(); start = pos + 1) {
            if ((pos = text.indexOf('\n', start)) == -1)
                pos = text.length();

            buffer.append(wrapLine(text.substring(start, pos), font, width));
            if (pos < text.length())
                buffer.append(text.charAt(pos));
        }

        return buffer.toString();
    }

    /**
     * Returns the smallest position of any of the given characters at or after from, or -1 when
     * none is found.
     */
    public static final int indexOfAny(String container, String items, int from) {
        int found = container.length();
        int index = items.length();
        while (--index >= 0) {
            int pos = container.indexOf(items.charAt(index), from);
            if (pos > 0)
                found = Math.min(pos, found);
        }

        if (found < container.length())
            return found;

        return -1;
    }

    /**
     * Inserted text is not scanned again, because the recursion continues on the text after each
     * match.
     */
    public static final String replaceAll(String text, String pattern, String replacement) {
        int index = text.indexOf(pattern);
        if (index < 0)
            return text;

        return new StringBuffer().append(text.substring(0, index)).append(replacement)
                .append(replaceAll(text.substring(index + pattern.length()), pattern, replacement)).toString();
    }

    /**
     * padLeft("7", 3, '0') gives "007". Text already at least length long comes back unchanged.
     */
    public static final String padLeft(String text, int length, char padChar) {
        StringBuffer buffer = new StringBuffer(length);
        int count = length - text.length();
        while (--count >= 0)
            buffer.append(padChar);

        return buffer.append(text).toString();
    }

    /**
     * "%%" is collapsed first. Numbered tags are replaced from the highest down, so %10 is handled
     * before %1 could consume its first two characters.
     */
    public static final String formatArgs(String text, String[] arguments) {
        String result = replaceAll(text, "%%", "%");
        int index = arguments.length;
        while (--index >= 0)
            result = replaceAll(result, new StringBuffer().append("%").append(Integer.toString(index + 1)).toString(), arguments[index]);

        return result;
    }

    /**
     * Single-argument form of formatArgs, filling only %1.
     */
    public static final String formatArg(String text, String argument) {
        return replaceAll(replaceAll(text, "%%", "%"), "%1", argument);
    }

    /**
     * Cell size is image size divided by grid size: a 128-pixel wide image with 8 columns gives
     * 16-pixel cells.
     */
    private static final void setTileSheet(int slot, int imageSlot, int cols, int rows) {
        tileSheetInfo[20 + slot] = imageSlot;
        tileSheetInfo[4 + slot] = cols;
        tileSheetInfo[8 + slot] = rows;
        tileSheetInfo[12 + slot] = imageWidth(imageSlot) / cols;
        tileSheetInfo[16 + slot] = imageHeight(imageSlot) / rows;
    }

    /**
     * The resource's first int only marks the sheet slot as loaded. The image is then loaded under
     * the same id, so tile sheets 8 to 11 also occupy image slots 8 to 11.
     */
    private static final void loadTileSheet(int slot, int res) {
        try {
            InputStream stream = openResourceStream(res);

            tileSheetInfo[slot] = readInt(stream);

            stream.close();

            setTileSheet(slot, loadImageRes(res), tileSheetCols[slot], tileSheetRows[slot]);
        } catch (Exception e) {
        }
    }

    public static final void unloadTileSheet(int slot) {
        tileSheetInfo[slot] = 0;
        unloadImage(tileSheetInfo[20 + slot]);
    }

    public static final int cellWidth(int slot) {
        return tileSheetInfo[12 + slot];
    }

    public static final int cellHeight(int slot) {
        return tileSheetInfo[16 + slot];
    }

    /**
     * Cells are numbered row by row. With 8 columns and 16-pixel cells, cell 10 is taken from x
     * 32, y 16.
     */
    public static final void drawCell(int slot, Graphics g, int cell, int x, int y) {
        int srcX = cell % tileSheetInfo[4 + slot] * tileSheetInfo[12 + slot];
        int srcY = cell / tileSheetInfo[4 + slot] * tileSheetInfo[16 + slot];

        drawImageRegion(tileSheetInfo[20 + slot], g, srcX, srcY, tileSheetInfo[12 + slot], tileSheetInfo[16 + slot], x, y, 20);
    }

    /**
     * Tile sheet ids 8 to 11 map to slots 0 to 3.
     */
    public static final int requireTileSheet(int res) {
        int slot = res - 8;

        if (tileSheetInfo[slot] == 0)
            loadTileSheet(slot, res);

        return slot;
    }

    public static final void releaseTileSheet(int res) {
        unloadTileSheet(res - 8);
    }

    public static final void vibrate(int duration) {
        Display.getDisplay(instance).vibrate(duration);
    }

    public static final void setCurrentLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * Stops the menu music and clears the running score before starting at the selected level.
     */
    public static final void startGame() {
        setMusicTrack(-1);
        score = 0;
        timeFlash = 0;
        startStage(level);
    }

    /**
     * Level index 0 starts with every lock bit set, which blocks sweeping and flying through
     * isKeyUnlocked. Other levels clear all lock bits.
     */
    private static final void startStage(int stageLevel) {
        if (stageLevel == 0)
            lockAllKeys();
        else
            unlockKey(lockAll);

        stagePhase = 1;
        trashScore = 0;
        bonusScore = 0;
        stageFlag = true;
        // Times are indexed by level resource, not by level index: level 0 uses id 44, so
        // levelTimes[11] = 180 seconds, or 2160 ticks.
        timeLeft = levelTimes[levelResources[stageLevel] - 33] * 12;
        // Objects are read so the stage starts fresh; reloadStage passes false instead.
        startLevelLoading(stageLevel, true);
    }

    public static final void setGameMode(int mode) {
        gameMode = mode;
    }

    public static final boolean isGameInactive() {
        return gameMode == 0;
    }

    /**
     * There are twelve levels, and passing the last one goes straight to the winning game over.
     * maxLevel is saved only when a new level is reached.
     */
    public static final void nextStage() {
        if (++level == 12) {
            showGameOver(true);
            return;
        }

        if (level > maxLevel) {
            maxLevel = level;
            saveGame();
        }
        startStage(level);
    }

    /**
     * Count of levels offered, one more than the highest index reached. Cheat 2 offers all 12.
     */
    public static final int maxSelectableLevel() {
        if (isCheatOn(2))
            return 12;
        return maxLevel + 1;
    }

    /**
     * Remaining time pays 5 points per second: 600 ticks (50 s) add 600 * 5 / 12 = 250. The
     * 36-tick countdown then lets updateStage pick the summary or game over. Sound 53 is requested
     * on a win and 54 on a loss.
     */
    public static final void finishStage(boolean won) {
        stageFlag = won;
        bonusScore += timeLeft * 5 / 12;
        stagePhase = 2;
        phaseTimer = 36;
        setMusicTrack(-1);
        setPendingSound(won ? 53 : 54);
    }

    /**
     * Frees the stage assets and queues the menu ones, so the ending screen appears once the
     * loader finishes.
     */
    public static final void showGameOver(boolean won) {
        stagePhase = 3;
        unloadGameAssets();
        queueMenuAssets();
        showEnding(won);
    }

    /**
     * Called every game tick. While playing, the start sound is requested once, and sound 51 at
     * each whole second of the last ten (timeLeft 120, 108, … 12); then one tick of time is spent.
     */
    public static final void updateStage() {
        if (timeFlash > 0)
            timeFlash--;

        if (stagePhase == 1) {
            if (stageFlag) {
                stageFlag = false;
                setPendingSound(52);
            }

            if (timeLeft <= 120 && timeLeft % 12 == 0)
                setPendingSound(51);

            drainTime(1);
            return;
        }

        // After the countdown, a win goes to the summary, which adds the stage points itself. A
        // loss adds them here before game over.
        if (stagePhase == 2 && --phaseTimer == 0) {
            if (stageFlag) {
                showSummary();
                return;
            }
            score += trashScore + bonusScore;
            showGameOver(false);
        }
    }

    /**
     * Only the last hooligan ends the stage.
     */
    public static final void onHooliganDefeated() {
        if (--hooligansLeft == 0)
            finishStage(true);
    }

    public static final void addTime(int amount) {
        timeLeft += amount;
        timeFlash = 12;
    }

    public static final void hitTime(int amount) {
        timeFlash = 12;
        drainTime(amount);
    }

    /**
     * Cheat 0 freezes the clock. Otherwise time never goes below 0, and reaching 0 ends the stage
     * as a loss.
     */
    public static final void drainTime(int amount) {
        if (!isCheatOn(0)) {
            timeLeft = max(timeLeft - amount, 0);
            if (timeLeft == 0)
                finishStage(false);
        }
    }

    public static final void addTrashScore(int points) {
        trashScore += points;
    }

    public static final void addBonusScore(int points) {
        bonusScore += points;
    }

    /**
     * Fades out, and the transition's action 211 reloads the current stage without re-reading its
     * objects, so play continues where it was.
     */
    public static final void resumeGame() {
        setGameMode(1);
        startTransition(16, 211, 2);
    }

    /**
     * %DEVICE is replaced before %D, otherwise its D would be taken by the down-key tag. The
     * direction and fire tags become the keypad digits 4, 6, 2, 8 and 5.
     */
    public static final String expandTags(String text) {
        text = replaceAll(text, "%DEVICE", "ss65g");
        text = replaceAll(text, "%L", "4");
        text = replaceAll(text, "%R", "6");
        text = replaceAll(text, "%U", "2");
        text = replaceAll(text, "%D", "8");
        text = replaceAll(text, "%F", "5");

        return text;
    }

    public static final boolean isPlaying() {
        return stagePhase == 1;
    }

    public static final boolean canSave() {
        return true;
    }

    /**
     * The save record is just maxLevel as one int; readSave reads the same layout back.
     */
    public static final void writeSave(DataOutputStream stream) {
        try {
            stream.writeInt(maxLevel);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final void readSave(DataInputStream stream) {
        try {
            maxLevel = stream.readInt();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The old store is removed first, so the new store's first record gets id 1, which is the id
     * loadGame reads. Any failure is swallowed and leaves no save.
     */
    public static final void saveGame() {
        try {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SaveGameStore", false);
                store.deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e) {
        }
        if (canSave()) {
            RecordStore store = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bytes);
                writeSave(stream);

                stream.close();
                byte[] data = bytes.toByteArray();

                store = RecordStore.openRecordStore("SaveGameStore", true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * A missing store or record leaves maxLevel as it was.
     */
    public static final void loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SaveGameStore", false);
            byte[] record = store.getRecord(1);

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            readSave(stream);

            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    public static final void spawnDust(Sprite source) {
        Sprite dust = new Sprite();
        dust.initDust(source.posX, source.posY);
        addSprite(dust);
    }

    /**
     * Opens an overlay menu with style 0, which draws no background, so the game stays visible
     * beneath. Owner 16 sends the button's action 14 on to nextMessage.
     */
    public static final void showMessage(String text) {
        int menu = allocMenuWith(16, 0);
        hideLogo(menu);
        setMenuChild(menu, allocTextBox(null, new String[] { expandTags(text) }));
        setButton(menu, 0, "Dalej", 14);
        setOverlayMenu(menu);
    }

    /**
     * After the last page, the overlay is removed and the stage resumes in phase 1.
     */
    public static final void nextMessage() {
        if (++messagePage < messagePages.length) {
            showMessage(messagePages[messagePage]);
            return;
        }
        messagePages = null;
        setOverlayMenu(-1);
        stagePhase = 1;
    }

    /**
     * Triple line breaks become '|' page separators. Phase 4 stops tickGameScreen from updating,
     * which pauses the stage until all pages are read.
     */
    public static final void showHint(int index) {
        messagePages = splitString(replaceAll(expandTags(hints[index]), "\n\n\n", "|"), '|');
        messagePage = 0;
        showMessage(messagePages[0]);
        stagePhase = 4;
    }

    /**
     * The transition's action 220 frees the stage and queues the info screen.
     */
    public static final void showOmnixPromo(int index) {
        omnixInfoIndex = index;
        player.setInvulnerable();
        startTransition(16, 220, 2);
    }

    /**
     * Maps a capital letter to the key code of the digit it is printed on: ABC to 50 ('2'), three
     * letters per key up to O, PQRS to 55, TUV to 56 and WXYZ to 57. For example, 'M' gives 50 +
     * (77 - 65) / 3 = 54 ('6').
     */
    private static final int cheatKeyFor(char letter) {
        if (letter >= 'W')
            return 57;

        if (letter >= 'P')
            return 55 + (letter - 80) / 4;

        return 50 + (letter - 65) / 3;
    }

    /**
     * Each cheat advances when the key matches its next letter and resets otherwise; TIMESTOP, for
     * instance, is typed 8 4 6 3 7 8 6 7. On completion, cheats 0 to 2 toggle, while cheats 3 and
     * 4 act only during play. The popup shows for 12 frames only if something happened.
     */
    public static final void checkCheat(int key) {
        int cheat = 5;
        while (--cheat >= 0) {
            if (cheatKeyFor(cheatCodes[cheat].charAt(cheatProgress[cheat])) == key) {
                if (++cheatProgress[cheat] == cheatCodes[cheat].length()) {
                    cheatProgress[cheat] = 0;
                    if (cheat < 3 ? toggleCheat(cheat) : triggerCheat(cheat)) {
                        popupCheat = cheat;
                        popupTimer = 12;
                    }
                }
                continue;
            }
            cheatProgress[cheat] = 0;
        }
    }

    public static final boolean isPopupShown() {
        return popupTimer > 0;
    }

    /**
     * The timer counts down once per drawn frame. The screen is filled with color 0, and the cheat
     * name is drawn centred, with an on/off suffix for toggle cheats. Anchor 65 is HCENTER |
     * BASELINE.
     */
    public static final void drawPopup(Graphics g) {
        popupTimer--;

        fillRectColor(g, 0, 0, 132, 176, 0);

        StringBuffer buffer = new StringBuffer(cheatNames[popupCheat]);
        if (popupCheat < 3)
            buffer.append(' ').append(cheatFlags[popupCheat] ? "wł." : "wył.");

        g.setColor(16777215);
        drawText(requireFont(29), g, buffer.toString(), 66, 88, 65);
    }

    public static final boolean isCheatOn(int cheat) {
        return cheatFlags[cheat];
    }

    /**
     * Cheat 3 calls beginCharge on the player and cheat 4 wins the stage. Outside play neither
     * acts, so no popup appears.
     */
    private static final boolean triggerCheat(int cheat) {
        if (stagePhase == 1) {
            if (cheat == 3) {
                player.beginCharge();
                return true;
            }
            if (cheat == 4) {
                finishStage(true);
                return true;
            }
        }
        return false;
    }

    private static final boolean toggleCheat(int cheat) {
        if (cheat < 3) {
            cheatFlags[cheat] = !cheatFlags[cheat];
            return true;
        }
        return false;
    }

    /**
     * Picks the cell in the soft-key icon strip: action 14 uses cell 0, action 11 cell 2, and any
     * other action cell 1.
     */
    public static final int softKeyFrame(int action) {
        switch (action) {
        case 11:
            return 2;
        case 14:
            return 0;
        default:
            return 1;
        }
    }

    public static final void clearMenus() {
        int slot = 2;
        while (--slot >= 0)
            menuSlots[slot] = -1;
    }

    /**
     * Frees the screen being replaced, and through freeScreen its menu child, so the eight-screen
     * pool does not run out.
     */
    private static final void setMenuSlot(int position, int screen) {
        if (menuSlots[position] != -1)
            freeScreen(menuSlots[position]);
        menuSlots[position] = screen;
    }

    /**
     * Zeroing the timer cancels a running transition; openMainWith may then start a timed one.
     */
    public static final void setMainMenu(int screen) {
        setMenuSlot(0, screen);
        transitionTimer = 0;
    }

    public static final void openMainWith(int screen, int type, int length) {
        setMainMenu(screen);
        if (type != 0)
            startTimedTransition(type, length);
    }

    public static final void setOverlayMenu(int screen) {
        setMenuSlot(1, screen);
    }

    /**
     * Draws the main screen first, the overlay above it, and the transition last, over both.
     */
    public static final void drawMenus(Graphics g) {
        for (int slot = 0; slot < 2; slot++)
            if (menuSlots[slot] != -1)
                drawScreen(menuSlots[slot], g);

        drawTransition(g);
    }

    public static final void drawTransition(Graphics g) {
        if (transitionTimer > 0)
            drawDitherFade(g, transitionType, transitionProgress(), 65536, transitionColor);
    }

    /**
     * Soft keys are ignored during transitions. The descending order offers them to the overlay
     * before the main screen.
     */
    public static final void routeKey(int key) {
        if (transitionTimer <= 0) {
            // stops at the first slot that consumes the command
            int slot = 2;
            while (--slot >= 0 && (menuSlots[slot] == -1 || !screenCommand(menuSlots[slot], key))) {
            }
        }
    }

    /**
     * Ordinary keys go to every occupied slot, main screen first, not only to the slot that would
     * consume a soft key.
     */
    public static final void forwardKey(int key) {
        if (transitionTimer <= 0) {
            for (int slot = 0; slot < 2; slot++)
                if (menuSlots[slot] != -1)
                    handleScreenKey(menuSlots[slot], key);
        }
    }

    /**
     * While a transition runs, the screens are frozen. When a mode 1 transition reaches 0 its
     * stored action runs; mode 0 transitions just expire.
     */
    public static final void updateMenus() {
        if (transitionTimer > 0) {
            if (--transitionTimer == 0 && transitionMode == 1)
                onMenuAction(transitionScreen, transitionAction);
            return;
        }
        int slot = 2;
        while (--slot >= 0)
            if (menuSlots[slot] != -1)
                tickScreen(menuSlots[slot]);
    }

    public static final void onMenuAction(int screen, int action) {
        onMenuSelect(screen, action);
    }

    public static final void startTransitionOut(int screen, int action, int type, int color) {
        startTransition(screen, action, type);

        transitionColor = color;
    }

    /**
     * Fixed 12-tick transition that runs an action at its end. The color resets to 51 each time,
     * and startTransitionOut overrides it afterwards.
     */
    public static final void startTransition(int screen, int action, int type) {
        transitionType = type;
        transitionScreen = screen;
        transitionAction = action;
        transitionLength = 12;
        transitionTimer = 12;
        transitionMode = 1;
        transitionColor = 51;
    }

    /**
     * Timed transition with no action at its end, used to reveal a new screen.
     */
    public static final void startTimedTransition(int type, int length) {
        transitionType = type;
        transitionLength = length;
        transitionTimer = length;
        transitionMode = 0;
    }

    public static final boolean isTransitioning() {
        return transitionTimer > 0;
    }

    public static final boolean isFadingOut() {
        return transitionTimer > 0 && transitionType == 1;
    }

    /**
     * Mode 0 goes from 65536 down to 0, uncovering the screen; mode 1 goes up from 0 and covers
     * it. For mode 1 with length 12 and timer 3 the result is 9 * 65536 / 12 = 49152.
     */
    public static final int transitionProgress() {
        if (transitionMode == 0)
            return transitionTimer * 65536 / transitionLength;
        if (transitionMode == 1)
            return (transitionLength - transitionTimer) * 65536 / transitionLength;

        return 0;
    }

    /**
     * Queues menu background phases 0 to 4, which initMenuPhase runs in order.
     */
    public static final void queueMenuBackground() {
        queueEvent(0x90000);
        queueEvent(0x90001);
        queueEvent(0x90002);
        queueEvent(0x90003);
        queueEvent(0x90004);
    }

    /**
     * The order matters: phase 0 loads level index 5 (id 35, theme 0) without objects, which sets
     * mapTileSheet, theme and levelMap for phases 1 to 3. Phase 4 places the menu hero at 25.5, 13
     * tiles, the point drawMenuBackground centres on.
     */
    public static final void initMenuPhase(int phase) {
        switch (phase) {
        case 0:
            loadLevel(5, false);
            return;
        case 1:
            requireTileSheet(mapTileSheet);
            return;
        case 2:
            requireImage(skyImages[theme]);
            return;
        case 3:
            setTileMap(mapWidth, mapHeight, requireTileSheet(mapTileSheet), levelMap, tileFlags, 132, 176);
            return;
        case 4:
            menuPlayer = new Player2();
            menuPlayer.initPlayer(1671168, 851968);
            break;
        default:
            break;
        }
    }

    /**
     * Undoes every menu phase, so the next queueMenuBackground starts clean.
     */
    public static final void freeMenuBackground() {
        releaseImage(skyImages[theme]);
        releaseTileSheet(mapTileSheet);
        clearTileMap();
        clearLevelData();
        menuPlayer = null;
    }

    /**
     * The sky image is centred vertically and tiled across, with the theme's colors above and
     * below it. A 100-pixel high image gives top 38 and bottom 138.
     */
    public static final void drawSky(Graphics g) {
        int sky = requireImage(skyImages[theme]);
        int top = (176 - imageHeight(sky)) / 2;
        fillRectColor(g, 0, 0, 132, top, skyTopColors[theme]);
        for (int x = 0; x < 132; x += imageWidth(sky))
            drawImage(sky, g, x, top, 20);

        int bottom = top + imageHeight(sky);
        fillRectColor(g, 0, bottom, 132, 176 - bottom, skyBottomColors[theme]);
    }

    /**
     * The scroll puts the hero's pixel x at the horizontal centre and its y 2.5 text lines above y
     * 152, clamped to the map; 25.5 tiles is pixel 408, so scrollX is 342 when the map is wide
     * enough. The hero is also ticked here, once per drawn frame.
     */
    public static final void drawMenuBackground(Graphics g) {
        drawSky(g);
        int viewBottom = 152 - 5 * fontHeight(requireFont(29)) / 2;
        int scrollX = clamp(toScreenX(1671168) - 66, 0, mapWidth * 16 - 132);
        int scrollY = clamp(toScreenY(851968) - viewBottom, 0, mapHeight * 16 - 176);
        g.translate(-scrollX, -scrollY);
        drawTileMapClipped(g);
        menuPlayer.drawPlayer(g);
        menuPlayer.tick();
        g.translate(scrollX, scrollY);
    }

    public static final void startMenuSweep(boolean left) {
        menuPlayer.setFacing(left);
        menuPlayer.startSweep();
    }

    public static final void stopMenuSweep() {
        menuPlayer.stopSweep();
    }

    /**
     * Ring 0 outlines the fill one pixel outside it, and each further ring sits one pixel further
     * out. Style 0 gets three rings and style 1 one.
     */
    public static final void fillPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(panelColors[style][0]);
        g.fillRect(x, y, w, h);
        for (int ring = 0; ring < panelColors[style].length - 1; ring++) {
            g.setColor(panelColors[style][1 + ring]);
            g.drawRect(x - ring - 1, y - ring - 1, w + 2 * ring, h + 2 * ring);
        }
    }

    public static final int panelColor(int style) {
        return panelColors[style][0];
    }

    /**
     * Draws a panel one and a half lines high with the title centred in it; drawText resolves
     * anchor 3 (HCENTER | VCENTER).
     */
    public static final void drawTitleAt(Graphics g, String text, int y) {
        int font = requireFont(29);
        int boxHeight = 3 * fontHeight(font) / 2;
        fillPanel(g, 5, y, 122, boxHeight, 0);
        g.setColor(16763904);
        drawText(font, g, text, 66, y + boxHeight / 2, 3);
    }

    public static final void drawTitle(Graphics g, String text) {
        drawTitleAt(g, text, 5);
    }

    /**
     * Anchor 17 is TOP | HCENTER, centring the logo at the top edge.
     */
    public static final void drawLogo(Graphics g) {
        drawImage(requireImage(3), g, 66, 0, 17);
    }

    /**
     * filled is in pixels: filled + 1 pixels get the fill color and the remaining w - filled
     * pixels the empty color, inside a two-pixel frame drawn in the outer and shadow colors.
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int w, int h, int filled, int outerColor, int shadowColor, int fillColor, int emptyColor) {
        g.setColor(outerColor);
        g.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        g.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        g.drawLine(x - 2, y, x - 2, y + h);
        g.drawLine(x + w + 2, y, x + w + 2, y + h);
        g.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h);
        g.setColor(shadowColor);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        g.setColor(fillColor);
        g.fillRect(x, y, filled + 1, h);
        g.setColor(emptyColor);
        g.fillRect(x + filled + 1, y, w - filled, h);
    }

    /**
     * The track starts at x 117, y 38 + top and runs down to y 148. The thumb is wider and spans
     * barStart to barEnd below the top of the track.
     */
    public static final void drawScrollBar(Graphics g, int style, int top, int barStart, int barEnd) {
        int y = 38 + top;
        g.setColor(scrollBarColors[style][0]);
        g.fillRoundRect(117, y, 4, 110 - top, 4, 4);
        g.setColor(scrollBarColors[style][1]);
        g.fillRoundRect(116, y + barStart, 6, barEnd - barStart, 4, 4);
    }

    /**
     * Only the icon is drawn. It sits 5 pixels in from the side and, when anchored to the bottom,
     * 4 pixels above it, placed by its bottom edge.
     */
    private static final void drawSoftKeyAt(Graphics g, int action, String label, int x, int y, int anchor) {
        int sheet = requireTileSheet(10);
        int width = cellWidth(sheet);
        if ((anchor & Graphics.RIGHT) != 0)
            x -= 5 + width;
        else
            x += 5;

        if ((anchor & Graphics.BOTTOM) != 0)
            y -= 4;

        drawCell(sheet, g, softKeyFrame(action), x, y - cellHeight(sheet));
    }

    /**
     * Side 8 is the bottom-right corner (RIGHT | BOTTOM) and side 4 the bottom-left (LEFT |
     * BOTTOM). Other values draw nothing.
     */
    public static final void drawSoftKey(Graphics g, int action, String label, int side) {
        if (side == 8) {
            drawSoftKeyAt(g, action, label, 132, 176, 40);
            return;
        }
        if (side == 4)
            drawSoftKeyAt(g, action, label, 0, 176, 36);
    }

    public static final void queueGameBackground() {
        queueEvent(0x70000);
        queueEvent(0x70001);
        queueEvent(0x70002);
        queueEvent(0x70003);
        queueEvent(0x70004);
    }

    /**
     * Runs after event 7 has loaded the level, so mapTileSheet, theme and the map are already set.
     * Phase 3 centres the camera on the player created from the level objects, or on the one kept
     * from before on a reload.
     */
    public static final void initGamePhase(int phase) {
        switch (phase) {
        case 0:
            requireTileSheet(mapTileSheet);
            return;
        case 1:
            gameSkyImage = requireImage(skyImages[theme]);
            return;
        case 2:
            setTileMap(mapWidth, mapHeight, requireTileSheet(mapTileSheet), levelMap, tileFlags, 132, 176);
            return;
        case 3:
            resetCamera();
            return;
        case 4:
            initFloatTexts();
            break;
        default:
            break;
        }
    }

    /**
     * Stage objects stay in memory; only the map, sky and floating texts are released here.
     */
    public static final void freeGameBackground() {
        releaseTileSheet(mapTileSheet);
        releaseImage(skyImages[theme]);
        clearTileMap();
        freeFloatTexts();
    }

    /**
     * Same layout as drawSky, but it uses the slot cached by game phase 1 instead of calling
     * requireImage every frame.
     */
    private static final void drawGameSky(Graphics g) {
        int top = (176 - imageHeight(gameSkyImage)) / 2;
        fillRectColor(g, 0, 0, 132, top, skyTopColors[theme]);
        for (int x = 0; x < 132; x += imageWidth(gameSkyImage))
            drawImage(gameSkyImage, g, x, top, 20);

        int bottom = top + imageHeight(gameSkyImage);
        fillRectColor(g, 0, bottom, 132, 176 - bottom, skyBottomColors[theme]);
    }

    /**
     * Visible sprites are collected before drawing. The translation lets the map, sprites and
     * floating texts draw in world pixels, and it is undone at the end.
     */
    public static final void drawWorld(Graphics g, int scrollX, int scrollY) {
        collectVisible();
        drawGameSky(g);
        g.translate(-scrollX, -scrollY);
        drawTileMapClipped(g);
        drawSprites(g);
        drawFloatTexts(g);
        g.translate(scrollX, scrollY);
    }

    public static final void updateWorld() {
        updateCamera();
        tickFloatTexts();
    }

    public static final void openGameScreen(int type, int length) {
        openMainWith(allocGameScreen(), type, length);
    }

    /**
     * Values are 100 plus the level index, so onMenuSelect can tell a level from other actions,
     * and the highest unlocked level is preselected. With maxLevel 2 there are three entries and
     * value 102 is preselected.
     */
    public static final void showLevelSelect() {
        int menu = allocMenu(7);
        int options = allocOptions(7);
        int count = maxSelectableLevel();
        String[] labels = new String[count];
        int[] values = new int[count];
        int index = count;
        while (--index >= 0) {
            labels[index] = formatArg("Poziom %1", Integer.toString(index + 1));
            values[index] = 100 + index;
        }
        setOptions(options, labels, values);
        setMenuChild(menu, options);
        setButton(menu, 1, "Wróć", 11);
        selectOptionValue(menu, values[count - 1]);
        setMainMenu(menu);
    }

    /**
     * Starts menu music id 45, which keeps playing until setMusicTrack changes it.
     */
    public static final void showTitleScreen(int type, int length) {
        setMusicTrack(45);
        int menu = allocMenu(0);
        setBlinkingButton(menu, 0, "Dalej", 14, true);
        openMainWith(menu, type, length);
    }

    public static final void showSummary() {
        setMainMenu(allocSummary(9));
    }

    public static final void showMainMenu(int type, int length) {
        setMusicTrack(45);
        int menu = allocMenu(1);
        mainMenuOptions = allocOptions(1);
        fillMainMenu();
        setMenuChild(menu, mainMenuOptions);
        setButton(menu, 1, "Wróć", 11);
        openMainWith(menu, type, length);
    }

    /**
     * Only action 0 is ever removed, and only when no stage is in play, so the arrays are one
     * entry shorter in that case.
     */
    private static final void fillMainMenu() {
        int length = mainMenuActions.length;
        if (!isPlaying())
            length--;

        String[] labels = new String[length];
        int[] values = new int[length];
        int item = 0;
        for (int index = 0; index < mainMenuLabels.length; index++) {
            if (mainMenuActions[index] != 0 || isPlaying()) {
                labels[item] = mainMenuLabels[index];
                values[item] = mainMenuActions[index];
                item++;
            }
        }
        setOptions(mainMenuOptions, labels, values);
    }

    /**
     * Rebuilt after each toggle, so the labels show the new states.
     */
    private static final void fillOptionsMenu() {
        String[] labels = { formatArg("Dźwięk: %1", soundOn ? "wł." : "wył."),
                formatArg("Muzyka: %1", musicOn ? "wł." : "wył."), formatArg("Wibra: %1", vibraOn ? "wł." : "wył.") };
        setOptions(optionsMenuOptions, labels, optionActions);
    }

    public static final void showOptions() {
        int menu = allocMenu(2);
        optionsMenuOptions = allocOptions(2);
        fillOptionsMenu();
        setMenuChild(menu, optionsMenuOptions);
        setButton(menu, 1, "Wróć", 11);
        setMainMenu(menu);
    }

    /**
     * Page 0 explains the codes, then one page follows per unlocked level, so there are
     * maxSelectableLevel + 1 pages, each titled with its position.
     */
    public static final void showOmnixExtras() {
        int menu = allocMenu(13);
        setTitle(menu, "Omnix Extras");
        int count = maxSelectableLevel();
        String[] titles = new String[count + 1];
        String[] texts = new String[count + 1];
        titles[0] = formatArgs("Omnix %1/%2", new String[] { Integer.toString(1), Integer.toString(count + 1) });
        texts[0] = formatArg("Po ukończeniu każdego etapu gry otrzymasz kod uprawniający do skorzystania z określonej usługi Era Omnix w promocyjnej cenie. Zgromadziłeś dotychczas %1 kodów.",
                Integer.toString(maxSelectableLevel()));
        int index = count;
        while (--index >= 0) {
            titles[index + 1] = formatArgs("Omnix %1/%2", new String[] { Integer.toString(index + 2), Integer.toString(count + 1) });
            texts[index + 1] = expandTags(omnixCodes[index]);
        }
        setMenuChild(menu, allocTextBoxStyled(titles, texts, 1));
        setButton(menu, 1, "Wróć", 11);
        setMainMenu(menu);
    }

    public static final void showOmnixCode(int index) {
        int menu = allocMenuWith(14, 2);
        hideLogo(menu);
        setButton(menu, 0, "Dalej", 14);
        setTitle(menu, "Omnix Extras");
        setMenuChild(menu, allocTextBoxStyled(null, new String[] { expandTags(omnixCodes[index]) }, 1));
        setMainMenu(menu);
    }

    public static final void showHelp() {
        int menu = allocMenu(3);
        setTitle(menu, "Pomoc");
        setMenuChild(menu, allocTextBox(new String[] { "Zasady gry 1/3", "Sterowanie 2/3", "Porady 3/3" },
                new String[] { expandTags("Gilu - na codzień sprząta ulice lecz od święta... jest postrachem chuliganów i lokalnej żulerni.\n\nŁażąc po mieście sprzątasz śmieci. Jeśli nazbierasz ich odpowiednią ilość to przemienisz się w Gila Wymiatacza.\nTylko pod tą postacią możesz likwidować chuliganów.\n\nCelem gry jest pozbycie się wszystkich chuliganów z miasta."),
                        expandTags("PORUSZANIE SIĘ:\n%L/%R - lewo/prawo;\n%U - aktywacja latania, wchodzenie po schodach;\n%D - schodzenie po schodach, %D x2 dezaktywacja latania; \n\nPodczas lotu Gilu może latać we wszystkich kierunkach.\n\nAKCJE:\n%F - zamiatanie śmieci, kiedy Gilu jest Sprzątaczem; \n%F - super cios, kiedy Gilu jest Wymiataczem;"),
                        expandTags("Pod postacią Wymiatacza Gilu może polecieć na dalszą odległość niż normalnie.\n\nJeśli to możliwe staraj się unieszkodliwić więcej niż jednego chuligana podczas przemiany - dostaniesz za to znacznie więcej punktów.") }));
        setButton(menu, 1, "Wróć", 11);
        setMainMenu(menu);
    }

    public static final void showAbout() {
        int menu = allocMenu(4);
        setTitle(menu, "O programie");
        setMenuChild(menu, allocTextBox(new String[] { "Strona 1/2", "Zespół 2/2" },
                new String[] { "Gilu Wymiatacz 1.0.0\n\nWyprodukowano dla:\nOperator Demo\n\nprzez:\nStudio Przykład\nwww.studio.example\n\nTechnologia: \nSilnik Demo (C) Studio Przykład 2003-2005. Wszelkie prawa zastrzeżone.",
                        "Projekt:\nAdam Nowak\n\nProgramowanie:\nLech Kowalski\nKarol Zieliński\n\nGrafika:\nEwa Wiśniewska\n\nDźwięk:\nOlga Lis\n\nPodziękowania:\nRafał Mazur\nZenon Bąk" }));
        setButton(menu, 1, "Wróć", 11);
        setMainMenu(menu);
    }

    /**
     * After a name entry, only the left 'Dalej' button is shown, and it leads to the title screen.
     * Otherwise the right 'Wróć' button returns to the main menu.
     */
    public static final void showHighScores(boolean afterEntry) {
        int menu = allocMenu(11);
        setTitle(menu, "Wyniki");
        setMenuChild(menu, allocTextBox(null, new String[] { formatHighScores() }));
        if (afterEntry)
            setButton(menu, 0, "Dalej", 14);
        else
            setButton(menu, 1, "Wróć", 11);
        setMainMenu(menu);
    }

    public static final void confirmNewGame() {
        int menu = allocMenu(5);
        setTitle(menu, "Potwierdzenie");
        setMenuChild(menu, allocTextBox(null,
                new String[] { "Na pewno chcesz zacząć nową grę? Aktualna gra zostanie przerwana." }));
        setButton(menu, 1, "Wróć", 11);
        setButton(menu, 0, "Wybierz", 15);
        setMainMenu(menu);
    }

    public static final void showEnding(boolean won) {
        int menu = allocMenu(8);
        setTitle(menu, won ? "Brawo!" : "Koniec gry");
        setMenuChild(menu, allocTextBox(null,
                new String[] { won
                        ? "Zostałeś właśnie największym Wymiataczem na dzielnicy, a dobro znowu zwyciężyło nad złem."
                        : "Zabrakło ci czasu. Strasznie cienko ci poszło, a miałeś niby wymiatać." }));
        setBlinkingButton(menu, 0, "Dalej", 14, true);
        setMainMenu(menu);
    }

    public static final void showNewRecord() {
        int menu = allocMenu(10);
        setTitle(menu, "Najlepszy wynik");
        setMenuChild(menu, allocTextBox(null,
                new String[] { "Zostałeś właśnie największym Wymiataczem na dzielnicy - możesz uwiecznić swoje osiągniecie krótkim lecz treściwym wpisem! " }));
        setButton(menu, 0, "Dalej", 14);
        setMainMenu(menu);
    }

    /**
     * Allows a name of at most 6 characters. Owner 12 and action 12 bring the confirmed name back
     * to onMenuSelect.
     */
    public static final void showNameEntry() {
        int menu = allocMenu(12);
        setTitle(menu, "Podaj nicka");
        nameEntryScreen = allocNameEntry(6, "", 12, 12);
        setMenuChild(menu, nameEntryScreen);
        setMainMenu(menu);
    }

    public static final void showOmnixInfo() {
        int menu = allocMenuWith(15, 2);
        setTitle(menu, "Omnix");
        hideLogo(menu);
        setMenuChild(menu, allocTextBoxStyled(null, new String[] { omnixInfo[omnixInfoIndex] }, 1));
        setButton(menu, 0, "Dalej", 14);
        setMainMenu(menu);
    }

    /**
     * Dispatches on the owner id of the screen that acted, then on the action. A stage win goes:
     * summary (owner 9), code screen (14), transition action 219, nextStage. Game over, after a
     * loss or the last level, goes: ending (8), record (10), name entry (12), scores (11), title.
     * Owner 16 receives the actions of transitions started with startTransition(16, …).
     */
    public static final void onMenuSelect(int screen, int action) {
        if (screen == 0) {
            if (action == 14) {
                showMainMenu(1, 12);
                return;
            }
        } else if (screen == 7) {
            if (action == 11) {
                showMainMenu(0, 0);
                return;
            }
            // For a level choice, the fade's action 216 starts the game at the level set here,
            // which happens before the fade ends.
            if (action >= 100) {
                startTransition(16, 216, 2);
                setCurrentLevel(action - 100);
                return;
            }
        } else {
            if (screen == 15) {
                resumeGame();
                return;
            }
            if (screen == 1) {
                if (action == 11) {
                    // Going back from the main menu fades to the title screen through action 202.
                    startTransition(16, 202, 1);
                    return;
                }
                if (action == 0) {
                    resumeGame();
                    return;
                }
                if (action == 1) {
                    // Starting while a stage is in play asks for confirmation first.
                    if (isPlaying()) {
                        confirmNewGame();
                        return;
                    }
                    showLevelSelect();
                    return;
                }
                if (action == 4) {
                    showAbout();
                    return;
                }
                if (action == 2) {
                    showOptions();
                    return;
                }
                if (action == 3) {
                    showHelp();
                    return;
                }
                if (action == 7) {
                    showOmnixExtras();
                    return;
                }
                if (action == 5) {
                    quit();
                    return;
                }
                if (action == 6) {
                    showHighScores(false);
                    return;
                }
            } else if (screen == 2) {
                // Option toggles refresh the labels and give feedback: a click sound, or a
                // vibration for the vibration toggle.
                if (action == 41) {
                    toggleSound();
                    fillOptionsMenu();
                    setPendingSound(48);
                    return;
                }
                if (action == 42) {
                    toggleMusic();
                    setPendingSound(48);
                    fillOptionsMenu();
                    return;
                }
                if (action == 43) {
                    toggleVibra();
                    fillOptionsMenu();
                    vibrate(100);
                    return;
                }
                // Settings are saved only when leaving the options screen, which then reopens the
                // main menu on its options entry.
                if (action == 11) {
                    saveSettings();
                    showMainMenu(0, 0);
                    selectOptionValue(mainMenuOptions, 2);
                    return;
                }
            } else {
                if (screen == 13) {
                    showMainMenu(0, 0);
                    selectOptionValue(mainMenuOptions, 7);
                    return;
                }
                if (screen == 3) {
                    showMainMenu(0, 0);
                    selectOptionValue(mainMenuOptions, 3);
                    return;
                }
                if (screen == 4) {
                    showMainMenu(0, 0);
                    selectOptionValue(mainMenuOptions, 4);
                    return;
                }
                if (screen == 5) {
                    if (action == 15) {
                        showLevelSelect();
                        return;
                    }
                    if (action == 11) {
                        showMainMenu(0, 0);
                        selectOptionValue(mainMenuOptions, 1);
                        return;
                    }
                } else {
                    // The end of the summary frees the stage assets before showing that level's
                    // code screen.
                    if (screen == 9) {
                        unloadGameAssets();
                        showOmnixCode(level);
                        return;
                    }
                    if (screen == 14) {
                        startTransition(16, 219, 2);
                        return;
                    }
                    if (screen == 11) {
                        if (action == 11) {
                            showMainMenu(0, 0);
                            selectOptionValue(mainMenuOptions, 6);
                            return;
                        }
                        if (action == 14) {
                            showTitleScreen(0, 0);
                            return;
                        }
                    } else {
                        if (screen == 8) {
                            // After the ending, a qualifying score leads to the name entry path;
                            // otherwise the main menu opens on its start entry.
                            if (isHighScore(score)) {
                                showNewRecord();
                                return;
                            }
                            showMainMenu(0, 0);
                            selectOptionValue(mainMenuOptions, 1);
                            return;
                        }
                        if (screen == 10) {
                            showNameEntry();
                            return;
                        }
                        if (screen == 12) {
                            addHighScore(score, getNameText(nameEntryScreen));
                            showHighScores(true);
                            return;
                        }
                        if (screen == 16) {
                            if (action == 201) {
                                showTitleScreen(2, 12);
                                return;
                            }
                            if (action == 202) {
                                showTitleScreen(0, 0);
                                return;
                            }
                            if (action == 203) {
                                showMainMenu(1, 12);
                                return;
                            }
                            if (action == 213) {
                                returnToMenu();
                                return;
                            }
                            if (action == 215) {
                                // After the splash fade, a short timed fade-in starts while the
                                // title assets are queued.
                                startTimedTransition(2, 6);
                                showTitle();
                                return;
                            }
                            if (action == 211) {
                                reloadStage();
                                return;
                            }
                            if (action == 216) {
                                startGame();
                                return;
                            }
                            if (action == 219) {
                                nextStage();
                                return;
                            }
                            if (action == 14) {
                                nextMessage();
                                return;
                            }
                            if (action == 220) {
                                leaveForOmnixInfo();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps into [min, max) even for negative values, which Java's % keeps negative: wrapIndex(-1,
     * 0, 5) gives -1 + 5 = 4.
     */
    public static final int wrapIndex(int value, int min, int max) {
        int result = min + (value - min) % (max - min);
        if (result >= min)
            return result;
        return result + (max - min);
    }

    public static final int min(int a, int b) {
        if (a < b)
            return a;
        return b;
    }

    public static final int max(int a, int b) {
        if (a > b)
            return a;
        return b;
    }

    /**
     * If min is above max the result is min. The camera relies on this: a map narrower than the
     * screen makes cameraMaxX negative, and the clamp then gives 0.
     */
    public static final int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Ends are inclusive, so ranges that only touch count as overlapping.
     */
    public static final boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        return b1 >= a1 && b1 <= a2 || a1 >= b1 && a1 <= b2;
    }

    public static final boolean rectsOverlap(int ax, int ay, int w1, int h1, int bx, int by, int w2, int h2) {
        if (rangesOverlap(ax, ax + w1, bx, bx + w2) && rangesOverlap(ay, ay + h1, by, by + h2)) {
            return true;
        }
        return false;
    }

    public static final int absDiff(int a, int b) {
        return Math.abs(a - b);
    }

    /**
     * Integer % keeps the sign of nextInt, so abs maps it into [0, max - min), and the result runs
     * from min to max - 1.
     */
    public static final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    public static final boolean randomBool() {
        if ((random.nextInt() & 1) == 1)
            return true;

        return false;
    }

    /**
     * True with the given percent chance, since randomRange(0, 100) yields 0 to 99.
     */
    public static final boolean chance(int percentage) {
        return randomRange(0, 100) < percentage;
    }

    public static final Sprite[] resizeSprites(Sprite[] list, int newSize) {
        Sprite[] copy = new Sprite[newSize];
        System.arraycopy(list, 0, copy, 0, Math.min(list.length, newSize));
        return copy;
    }

    public static final Sprite[] resizeTrash(Sprite[] list, int newSize) {
        Sprite[] copy = new Sprite[newSize];
        System.arraycopy(list, 0, copy, 0, Math.min(list.length, newSize));
        return copy;
    }

    /**
     * Scans from the highest slot down and takes the first free one. When all eight are taken, the
     * loop ends at -1 and that is returned.
     */
    public static final int allocScreen(int type) {
        int screen = 8;
        while (--screen >= 0) {
            if (screenTypes[screen] == 0) {
                screenTypes[screen] = type;
                screenOwners[screen] = -1;
                break;
            }
        }
        return screen;
    }

    /**
     * Menu screens free their child first, so the pool keeps no orphaned screens.
     */
    public static final void freeScreen(int screen) {
        if (screenTypes[screen] == 3)
            freeMenuChild(screen);

        screenTypes[screen] = 0;
    }

    public static final void drawScreen(int screen, Graphics g) {
        switch (screenTypes[screen]) {
        case 1:
            drawGameScreen(screen, g);
            return;
        case 2:
            drawOptions(screen, g);
            return;
        case 3:
            drawMenu(screen, g);
            return;
        case 4:
            drawNameEntry(screen, g);
            break;
        case 5:
            drawTextBox(screen, g);
            return;
        case 6:
            drawSummary(screen, g);
            return;
        default:
            break;
        }
    }

    public static final void handleScreenKey(int screen, int key) {
        switch (screenTypes[screen]) {
        case 1:
            gameKey(screen, key);
            return;
        case 2:
            optionsKey(screen, key);
            return;
        case 3:
            menuKey(screen, key);
            return;
        case 4:
            nameKey(screen, key);
            break;
        case 5:
            textBoxKey(screen, key);
            return;
        case 6:
            summaryKey(screen, key);
            return;
        default:
            break;
        }
    }

    /**
     * Text boxes (type 5) never consume commands, so a menu holding one falls through to its own
     * buttons.
     */
    public static final boolean screenCommand(int screen, int command) {
        switch (screenTypes[screen]) {
        case 1:
            return gameCommand(screen, command);
        case 2:
            return optionsCommand(screen, command);
        case 3:
            return menuCommand(screen, command);
        case 4:
            return nameCommand(screen, command);
        case 6:
            return summaryCommand(screen, command);
        default:
            return false;
        }
    }

    public static final void tickScreen(int screen) {
        switch (screenTypes[screen]) {
        case 1:
            tickGameScreen(screen);
            return;
        case 2:
            tickOptions(screen);
            return;
        case 3:
            tickMenu(screen);
            return;
        case 4:
            tickNameEntry(screen);
            break;
        case 5:
            tickTextBox(screen);
            return;
        case 6:
            tickSummary(screen);
            return;
        default:
            break;
        }
    }

    /**
     * Actions are reported under the owner id rather than the screen slot, so onMenuSelect sees
     * which dialog acted.
     */
    public static final void screenAction(int screen, int action) {
        onMenuAction(screenOwners[screen], action);
    }

    public static final int screenType(int screen) {
        return screenTypes[screen];
    }

    public static final int allocGameScreen() {
        return allocScreen(1);
    }

    /**
     * The HUD is drawn only while playing, not during the end countdown.
     */
    public static final void drawGameScreen(int screen, Graphics g) {
        drawWorld(g, cameraX, cameraY);
        if (isPlaying())
            drawHud(g);
    }

    /**
     * Phase 4 freezes everything, including the clock. Input is read only while playing, but
     * sprites, camera and the stage keep updating in phases 2 and 3, so the end countdown can run.
     */
    public static final void tickGameScreen(int screen) {
        if (stagePhase != 4) {
            if (isPlaying())
                tickInput();

            updateSprites();
            updateWorld();
            updateStage();
        }
    }

    /**
     * Any soft key during play fades out and returns to the menu through action 213. The command
     * is always consumed.
     */
    public static final boolean gameCommand(int screen, int command) {
        startTransition(16, 213, 2);
        return true;
    }

    public static final void gameKey(int screen, int key) {
        if (isPlaying())
            handleInput(key);
    }

    /**
     * Also resets the shared title, logo and style, so callers set those after allocating the
     * menu.
     */
    public static final int allocMenu(int owner) {
        int screen = allocScreen(3);
        buttonLabels[screen][1] = null;
        buttonLabels[screen][0] = null;
        buttonActions[screen][1] = -1;
        buttonActions[screen][0] = -1;
        buttonBlink[screen][1] = false;
        buttonBlink[screen][0] = false;
        menuChild[screen] = -1;
        menuTitle = null;
        showLogo = true;
        menuStyle = 1;
        menuTicks = 0;
        screenOwners[screen] = owner;
        return screen;
    }

    public static final int allocMenuWith(int owner, int style) {
        int screen = allocMenu(owner);
        menuStyle = style;
        return screen;
    }

    public static final void setTitle(int screen, String title) {
        menuTitle = title;
    }

    public static final void hideLogo(int screen) {
        showLogo = false;
    }

    public static final void freeMenuChild(int screen) {
        if (menuChild[screen] != -1) {
            freeScreen(menuChild[screen]);
            menuChild[screen] = -1;
        }
    }

    /**
     * Draws the background, logo, title, child screen, then the soft buttons. A title matching the
     * indexOf test draws image 2 instead of text. Buttons are hidden during transitions, and a
     * blinking one shows only when menuTicks / 4 is odd, four ticks of every eight.
     */
    public static final void drawMenu(int screen, Graphics g) {
        if (menuStyle == 1)
            drawMenuBackground(g);
        else if (menuStyle == 2)
            fillRectColor(g, 0, 0, 132, 176, 16777215);

        if (showLogo)
            drawLogo(g);

        if (menuTitle != null) {
            if (menuTitle.indexOf("Omnix") != -1)
                drawImage(requireImage(2), g, 66, 0, 17);
            else
                drawTitle(g, menuTitle);
        }

        if (menuChild[screen] != -1)
            drawScreen(menuChild[screen], g);

        if (transitionTimer == 0) {
            if (buttonLabels[screen][0] != null && (!buttonBlink[screen][0] || menuTicks / 4 % 2 != 0))
                drawSoftKey(g, buttonActions[screen][0], buttonLabels[screen][0], 4);

            if (buttonLabels[screen][1] != null && (!buttonBlink[screen][1] || menuTicks / 4 % 2 != 0))
                drawSoftKey(g, buttonActions[screen][1], buttonLabels[screen][1], 8);
        }
    }

    /**
     * The fire key counts as the left soft key when the menu has no child or its child is a text
     * box or summary. Options and name entry children handle fire themselves.
     */
    public static final void menuKey(int screen, int key) {
        if (!isTransitioning()) {
            if (GameCanvas.toKeyMask(key) == 32 && (menuChild[screen] == -1 || screenType(menuChild[screen]) >= 5)) {
                menuCommand(screen, 0);
                return;
            }
            if (menuChild[screen] != -1)
                handleScreenKey(menuChild[screen], key);
        }
    }

    public static final void tickMenu(int screen) {
        menuTicks++;
        if (menuChild[screen] != -1)
            tickScreen(menuChild[screen]);
    }

    /**
     * The child may consume the command first; otherwise the button's action is reported.
     * Returning true in every case makes routeKey stop at this screen.
     */
    public static final boolean menuCommand(int screen, int command) {
        if (!isTransitioning()) {
            if (menuChild[screen] != -1 && screenCommand(menuChild[screen], command))
                return true;

            if (buttonActions[screen][command] != -1)
                screenAction(screen, buttonActions[screen][command]);
        }
        return true;
    }

    public static final void setButton(int screen, int button, String label, int action) {
        buttonLabels[screen][button] = label;
        buttonActions[screen][button] = action;
    }

    public static final void setBlinkingButton(int screen, int button, String label, int action, boolean blink) {
        buttonLabels[screen][button] = label;
        buttonActions[screen][button] = action;
        buttonBlink[screen][button] = blink;
    }

    public static final void setMenuChild(int screen, int child) {
        if (menuChild[screen] != -1) {
            freeScreen(menuChild[screen]);
            menuChild[screen] = -1;
        }
        menuChild[screen] = child;
    }

    /**
     * Resets the shared list state before taking a screen. Labels must be set with setOptions
     * before the first draw.
     */
    public static final int allocOptions(int owner) {
        optionLabels = null;
        optionValues = null;
        optionIndex = 0;
        optionTarget = 0;
        setOptionsAnim(0);

        int screen = allocScreen(2);
        screenOwners[screen] = owner;
        return screen;
    }

    private static final void setOptionsAnim(int anim) {
        optionAnim = anim;
        optionAnimTimer = 0;
    }

    public static final void setOptions(int screen, String[] labels, int[] values) {
        optionLabels = labels;
        optionValues = values;
    }

    /**
     * Setting the target equal to the index avoids a slide animation when the selection is set
     * from code.
     */
    public static final void selectOption(int screen, int index) {
        optionIndex = clamp(index, 0, optionValues.length - 1);
        optionTarget = optionIndex;
    }

    /**
     * A value that is not in the list leaves the selection unchanged.
     */
    public static final void selectOptionValue(int screen, int value) {
        int index = optionValues.length;
        while (--index >= 0) {
            if (optionValues[index] == value) {
                selectOption(screen, index);
                return;
            }
        }
    }

    /**
     * During a type 1 fade-out the panel slides right with progress, reaching x 66 halfway. The
     * label fades into the panel color while anim 1 runs and back while anim 2 runs, in three
     * steps each. The arrows use cells 2 and 3 while moving, and 0 and 1 when idle.
     */
    public static final void drawOptions(int screen, Graphics g) {
        int x = 5;
        if (isFadingOut())
            x = mulFix(132, transitionProgress());

        int font = requireFont(29);
        int boxHeight = 2 * fontHeight(font);
        int boxY = 152 - boxHeight;
        fillPanel(g, x, boxY, 122, boxHeight, 0);

        int background = panelColor(0);
        int color = 16763904;
        int fade = 65536 * optionAnimTimer / 3;
        if (optionAnim == 1)
            color = mixColor(color, background, fade);
        else if (optionAnim == 2)
            color = mixColor(background, color, fade);

        g.setColor(color);

        int centerY = boxY + boxHeight / 2;
        int index = wrapIndex(optionIndex, 0, optionValues.length);
        drawText(font, g, optionLabels[index], x + 61, centerY, 3);

        int arrows = requireTileSheet(11);
        int arrowY = centerY - cellHeight(arrows) / 2;
        x += 4;
        int frame = optionAnim == 0 ? 0 : 2;
        drawCell(arrows, g, frame++, x, arrowY);
        drawCell(arrows, g, frame, x + 114 - cellWidth(arrows), arrowY);

        if (transitionTimer == 0)
            drawSoftKey(g, 15, "Wybierz", 4);
    }

    /**
     * Left and right only move the target, so quick presses queue several steps. Fire selects only
     * when no step is animating.
     */
    public static final void optionsKey(int screen, int key) {
        int flags = GameCanvas.toKeyMask(key);
        if (flags == 32) {
            if (optionAnim == 0) {
                optionsCommand(screen, 0);
                return;
            }
        } else if (flags == 4) {
            setPendingSound(47);
            optionTarget--;
        } else if (flags == 8) {
            setPendingSound(47);
            optionTarget++;
        }
    }

    /**
     * Command 0, the left soft key, picks the wrapped entry. optionIndex may lie outside the list,
     * so index 5 in a list of 4 picks entry 1.
     */
    public static final boolean optionsCommand(int screen, int command) {
        if (command == 0) {
            int action = optionValues[wrapIndex(optionIndex, 0, optionValues.length)];
            setPendingSound(48);
            screenAction(screen, action);
            return true;
        }

        return false;
    }

    private static final int optionsDirection() {
        int delta = optionTarget - optionIndex;
        if (delta < 0)
            return -1;
        if (delta > 0)
            return 1;

        return 0;
    }

    /**
     * Cycle: anim 1 for 4 ticks, then the index steps one toward the target, then anim 2 for 4
     * ticks, then idle. The background hero sweeps, facing the step's direction.
     */
    public static final void tickOptions(int screen) {
        int direction = optionsDirection();

        if (optionAnim == 0) {
            if (direction != 0) {
                setOptionsAnim(1);
                startMenuSweep(direction == -1);
            }
        } else if (optionAnim == 1) {
            if (++optionAnimTimer > 3) {
                // The step is applied halfway through the cycle, while the label is faded out.
                optionIndex += direction == -1 ? -1 : 1;
                setOptionsAnim(2);
            }
        } else if (optionAnim == 2 && ++optionAnimTimer > 3) {
            setOptionsAnim(0);
            stopMenuSweep();
        }
    }

    /**
     * Sets the shared text box state again. titles may be null, and the first page is wrapped at
     * once.
     */
    public static final int allocTextBox(String[] titles, String[] texts) {
        int screen = allocScreen(5);

        pageTitles = titles;
        pageTexts = texts;

        pageTicks = 0;
        pageStyle = 0;

        selectPage(screen, 0);

        return screen;
    }

    public static final int allocTextBoxStyled(String[] titles, String[] texts, int style) {
        int screen = allocTextBox(titles, texts);

        pageStyle = style;
        return screen;
    }

    /**
     * Text is wrapped at 114 pixels first. If it needs more lines than fit, it is wrapped again at
     * 107 to leave room for the scroll bar at x 116. With several pages, one line of height goes
     * to the page title.
     */
    public static final void selectPage(int screen, int index) {
        page = index;
        pageScroll = 0;
        pageScrollTarget = 0;

        int height = 110 - (pageTexts.length > 1 ? fontHeight(textFont) : 0);
        setTextBlock(pageTexts[index], 114, height);
        pageScrollable = textVisibleLines() < textLineCount();

        if (pageScrollable)
            setTextBlock(pageTexts[index], 107, height);
    }

    /**
     * The box fits the text and is centred in the band from y 34 to y 152. The title and text fade
     * in from the panel color over 12 ticks.
     */
    public static final void drawTextBox(int screen, Graphics g) {
        int titleHeight = pageTexts.length > 1 ? fontHeight(textFont) : 0;
        int boxHeight = titleHeight + textHeight + 8;
        int boxY = 34 + (118 - boxHeight) / 2;

        fillPanel(g, 5, boxY, 122, boxHeight, pageStyle);

        boxY += 4;

        if (pageTitles != null && pageTexts.length > 1) {
            g.setColor(mixColor(panelColors[pageStyle][0], 16711680, clamp(pageTicks * 65536 / 12, 0, 65536)));
            drawText(textFont, g, new StringBuffer().append("< ").append(pageTitles[page]).append(" >").toString(), 9, boxY, 20);
        }

        g.setColor(mixColor(panelColors[pageStyle][0], textColors[pageStyle], clamp(pageTicks * 65536 / 12, 0, 65536)));

        setTextScroll(pageScroll);
        drawTextBlock(g, 9, boxY + titleHeight);

        if (pageScrollable) {
            // The thumb's position and length are the scroll target and the page as fractions of
            // all lines: 20 lines, a target of 5 lines and 80 pixels of text give barStart 20.
            int barStart = pageScrollTarget * textHeight / textScrollMax();
            int barEnd = (pageScrollTarget + textScrollPage()) * textHeight / textScrollMax();
            drawScrollBar(g, pageStyle, titleHeight, barStart, barEnd);
        }
    }

    /**
     * The scroll eases toward the target by a quarter line per tick, in either direction.
     */
    public static final void tickTextBox(int screen) {
        pageTicks++;
        if (pageScroll < pageScrollTarget) {
            pageScroll = min(pageScroll + 16384, pageScrollTarget);
            return;
        }
        if (pageScroll > pageScrollTarget)
            pageScroll = max(pageScroll - 16384, pageScrollTarget);
    }

    /**
     * Up and down move the target one line within [0, lines minus visible lines]. Left and right
     * change page, wrapping around, when there are several titles.
     */
    public static final void textBoxKey(int screen, int key) {
        int flags = GameCanvas.toKeyMask(key);

        if (pageScrollable) {
            int maxScroll = textScrollMax() - textScrollPage();

            if (flags == 1)
                pageScrollTarget = clamp(pageScrollTarget - 65536, 0, maxScroll);
            else if (flags == 2)
                pageScrollTarget = clamp(pageScrollTarget + 65536, 0, maxScroll);
        }

        if (pageTitles != null && pageTitles.length > 1) {
            if (flags == 4) {
                selectPage(screen, wrapIndex(page - 1, 0, pageTexts.length));
                return;
            }
            if (flags == 8)
                selectPage(screen, wrapIndex(page + 1, 0, pageTexts.length));
        }
    }

    public static final void setTileMap(int cols, int rows, int sheet, byte[] tiles, byte[] tileData, int viewWidth, int viewHeight) {
        mapCols = cols;
        mapRows = rows;
        tileSheet = sheet;
        mapTiles = tiles;
        mapTileData = tileData;
    }

    public static final void clearTileMap() {
        mapTiles = null;
        mapTileData = null;
    }

    /**
     * Only cells inside the clip are visited: clipX 40, width 132 and 16-pixel cells give columns
     * 2 to 10, clamped to the map.
     */
    private static final void drawTileMap(Graphics g, int x, int y, int clipX, int clipY, int width, int height) {
        int cellW = cellWidth(tileSheet);
        int cellH = cellHeight(tileSheet);

        int firstCol = Math.max(clipX / cellW, 0);
        int lastCol = Math.min((clipX + width - 1) / cellW, mapCols - 1);

        int firstRow = Math.max(clipY / cellH, 0);
        int lastRow = Math.min((clipY + height - 1) / cellH, mapRows - 1);

        int drawY = y + (firstRow * cellH - clipY);
        for (int row = firstRow; row <= lastRow; row++) {
            int drawX = x + (firstCol * cellW - clipX);
            int tile = row * mapCols + firstCol;
            for (int col = firstCol; col <= lastCol; col++) {
                // The tile byte picks a pair in mapTileData, whose first byte is the sheet cell
                // plus one.
                int cell = mapTileData[(mapTiles[tile] & 0xff) << 1] & 0xff;
                if (cell != 0)
                    drawCell(tileSheet, g, cell - 1, drawX, drawY);

                tile++;
                drawX += cellW;
            }
            drawY += cellH;
        }
    }

    /**
     * Passing the clip origin as both position and source origin makes each cell draw at its own
     * world pixel position under the current translation.
     */
    public static final void drawTileMapClipped(Graphics g) {
        drawTileMap(g, g.getClipX(), g.getClipY(), g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * A line starting with '|' continues the previous row, right-aligned, so it adds no height.
     * textBreaks counts such lines, and textHeight uses the line count minus breaks, capped at
     * maxHeight.
     */
    public static final void setTextBlock(String text, int width, int maxHeight) {
        textWidth = width;
        textFont = requireFont(29);
        textLines = splitString(wrapText(text, textFont, width), '\n');

        textBreaks = 0;
        int index = text.length();
        while (--index >= 0) {
            if (text.charAt(index) == '|')
                textBreaks++;
        }

        textHeight = Math.min(maxHeight, fontHeight(textFont) * (textLines.length - textBreaks));
        textScroll = 0;
    }

    /**
     * The whole-line part of textScroll picks the first line, and the fraction shifts everything
     * up. A '|' line moves back up one row and is drawn right-aligned (RIGHT | TOP) on the row
     * above. The clip is reset to the full 132 by 176 screen afterwards.
     */
    public static final void drawTextBlock(Graphics g, int x, int y) {
        g.setClip(x, y, textWidth, textHeight);
        int lineY = y - (textScroll & 0xffff) * fontHeight(textFont) / 65536;

        for (int line = textScroll >> 16; line < textLines.length; line++) {
            if (line >= 0) {
                String text = textLines[line];
                if (text.startsWith("|")) {
                    lineY -= fontHeight(textFont);
                    drawText(textFont, g, text.substring(1), x + textWidth, lineY, 24);
                } else
                    drawText(textFont, g, text, x, lineY, 20);
            }
            lineY += fontHeight(textFont);
        }

        g.setClip(0, 0, 132, 176);
    }

    public static final int textLineCount() {
        return textLines.length - textBreaks;
    }

    /**
     * Scroll values are lines in 16.16: textScrollMax covers all lines and textScrollPage the
     * visible height.
     */
    public static final int textScrollMax() {
        return textLineCount() << 16;
    }

    public static final int textVisibleLines() {
        return textHeight / fontHeight(textFont);
    }

    public static final int textScrollPage() {
        return textHeight * 65536 / fontHeight(textFont);
    }

    public static final void setTextScroll(int scroll) {
        textScroll = scroll;
    }

    public static final void toggleSound() {
        soundOn = !soundOn;
    }

    /**
     * All sounds stop first; applyMusic then restarts the current music only if music is now on.
     */
    public static final void toggleMusic() {
        musicOn = !musicOn;
        stopAllSounds();
        applyMusic();
    }

    public static final void toggleVibra() {
        vibraOn = !vibraOn;
    }

    /**
     * Defaults to everything on. A missing store or a short record keeps the defaults for the
     * values not read.
     */
    public static final void loadSettings() {
        soundOn = true;
        musicOn = true;
        vibraOn = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SettingsStore", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            soundOn = stream.readBoolean();
            musicOn = stream.readBoolean();
            vibraOn = stream.readBoolean();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Record 1 is overwritten if it exists, otherwise it is created.
     */
    public static final void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);

            stream.writeBoolean(soundOn);
            stream.writeBoolean(musicOn);
            stream.writeBoolean(vibraOn);

            stream.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("SettingsStore", true);
            if (store.getNumRecords() >= 1)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);

            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Reads in 256-byte chunks until read returns 0 or less.
     */
    public static final byte[] readAllBytes(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            while ((read = stream.read(chunk, 0, 256)) > 0)
                bytes.write(chunk, 0, read);
            return bytes.toByteArray();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Any class object serves for getResourceAsStream here, because paths starting with '/'
     * resolve from the archive root.
     */
    private static final InputStream openResource(String path) {
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    // packed files start with a table of (offset, length) pairs
    private static final byte[] readPackedResource(String path, int index) throws IOException {
        // The table starts at byte 0 with four bytes per entry. After skipping index * 4 bytes,
        // the offset and length are read and the stream skips on to offset: index 3 reads bytes 12
        // to 15, then skips offset - 16 bytes.
        DataInputStream stream = new DataInputStream(openResource(path));
        stream.skip(index << 2);

        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        stream.skip(offset - (index << 2) - 4);
        byte[] data = new byte[length];
        stream.readFully(data);
        stream.close();

        return data;
    }

    /**
     * Packed entries are read fully into memory and served from a byte array; plain paths stream
     * straight from the archive.
     */
    public static final InputStream openResourceStream(int res) {
        String path = resourcePaths[res];
        if (path.indexOf(':') != -1)
            return new ByteArrayInputStream(readResourceBytes(res));

        return openResource(path);
    }

    /**
     * Returns null on any failure, which callers such as setBitmapFont pass on as a missing table.
     */
    public static final byte[] readResourceBytes(int res) {
        try {
            String path = resourcePaths[res];
            if (path.indexOf(':') != -1)
                return readPackedResource(path.substring(0, path.indexOf(':')),
                        Integer.parseInt(path.substring(path.indexOf(':') + 1)));

            InputStream stream = openResourceStream(res);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            while ((read = stream.read(chunk, 0, chunk.length)) > 0)
                bytes.write(chunk, 0, read);

            stream.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Id 29 is a small bold proportional system font. Id 30 is a bitmap font whose glyphs are
     * sprite set 12, with widths from id 56 and the character map from id 55.
     */
    public static final void loadFontResource(int slot, int res) {
        if (res == 29) {
            setSystemFont(slot, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            return;
        }
        if (res == 30)
            setBitmapFont(slot, 12, 0, 0, readResourceBytes(56), readResourceBytes(55));
    }

    /**
     * Each record is a kind byte followed by column and row as unsigned shorts. Kinds: 255 player,
     * 253-254 trash piles 0-1, 252 wanderer, 250-251 hooligans 0-1, 247-249 items 0-2, 246 dog,
     * 245 bin, 238-244 items 3-9, 235-237 items 9-11. Lower kinds are skipped.
     */
    public static final void loadLevelObjects(DataInputStream stream) {
        try {
            short count = stream.readShort();
            int hooligans = 0;
            // Both arrays get one entry per object, so adding rarely grows them.
            sprites = new Sprite[count];
            trashPiles = new Sprite[count];
            trashCount = 0;
            visibleCount = 0;
            spriteCount = 0;

            for (int index = 0; index < count; index++) {
                int kind = stream.readUnsignedByte();
                // Objects sit at the centre of their column and on the bottom of their row: column
                // 3, row 5 becomes x 3.5, y 6.0 tiles.
                int x = (stream.readUnsignedShort() << 16) + 32768;
                int y = stream.readUnsignedShort() + 1 << 16;
                if (kind == 255) {
                    player = new Player2();
                    player.initPlayer(x, y);
                    controlledPlayer = player;
                } else if (kind >= 253) {
                    Sprite pile = new Sprite();
                    pile.initTrash(kind - 253, x, y, null);
                    addTrash(pile);
                } else if (kind == 252) {
                    Enemy enemy = new Enemy();
                    enemy.initWanderer(x, y);
                    addSprite(enemy);
                } else if (kind >= 250) {
                    Enemy enemy = new Enemy();
                    enemy.initHooligan(kind - 250, x, y);
                    addSprite(enemy);
                    hooligans++;
                } else if (kind >= 247) {
                    Sprite item = new Sprite();
                    item.spawn(kind - 247, x, y);
                    addSprite(item);
                } else if (kind == 246) {
                    Enemy dog = new Enemy();
                    dog.initDog(x, y);
                    addSprite(dog);
                } else if (kind == 245) {
                    Sprite bin = new Sprite();
                    bin.initBin(x, y);
                    addSprite(bin);
                } else if (kind >= 238) {
                    Sprite item = new Sprite();
                    item.spawn(kind - 238 + 3, x, y);
                    addSprite(item);
                } else if (kind >= 235) {
                    Sprite item = new Sprite();
                    item.spawn(kind - 235 + 9, x, y);
                    addSprite(item);
                }
            }

            // The stage is won when this count of hooligans reaches zero.
            hooligansLeft = hooligans;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Drawing order: visible sprites, then trash piles, then the player on top.
     */
    public static final void drawSprites(Graphics g) {
        int index = visibleCount;
        while (--index >= 0)
            visibleSprites[index].draw(g);

        index = trashPiles.length;
        while (--index >= 0) {
            if (trashPiles[index] != null)
                trashPiles[index].drawTrash(g);
        }

        player.drawPlayer(g);
    }

    /**
     * The buffer is replaced only when the sprite array has grown, and it is filled from the top
     * index down.
     */
    public static final void collectVisible() {
        if (visibleSprites == null || visibleSprites.length < sprites.length)
            visibleSprites = new Sprite[sprites.length];
        visibleCount = 0;
        int index = sprites.length;
        while (--index >= 0) {
            Sprite sprite = sprites[index];
            if (sprite != null && sprite.isOnScreen())
                visibleSprites[visibleCount++] = sprite;
        }
    }

    /**
     * Enemies and items update before the player ticks.
     */
    public static final void updateSprites() {
        int index = sprites.length;
        while (--index >= 0) {
            Sprite sprite = sprites[index];
            if (sprite != null)
                sprite.update();
        }

        player.tick();
    }

    /**
     * Reuses the first null slot left by removeSprite and doubles the array when none is free.
     */
    public static final void addSprite(Sprite sprite) {
        int index = 0;
        while (index < sprites.length && sprites[index] != null)
            index++;

        if (index >= sprites.length)
            sprites = resizeSprites(sprites, 2 * sprites.length);

        spriteCount++;
        sprites[index] = sprite;
    }

    /**
     * Matches by identity and clears one slot, leaving a gap for addSprite to reuse.
     */
    public static final void removeSprite(Sprite sprite) {
        int index = sprites.length;
        while (--index >= 0) {
            if (sprites[index] != null && sprites[index] == sprite) {
                spriteCount--;
                sprites[index] = null;
                return;
            }
        }
    }

    /**
     * Same slot reuse and doubling as addSprite, for the separate trash list.
     */
    public static final void addTrash(Sprite pile) {
        int index = 0;
        while (index < trashPiles.length && trashPiles[index] != null)
            index++;

        if (index >= trashPiles.length)
            trashPiles = resizeTrash(trashPiles, 2 * trashPiles.length);

        trashCount++;
        trashPiles[index] = pile;
    }

    public static final void removeTrash(Sprite pile) {
        int index = trashPiles.length;
        while (--index >= 0) {
            if (trashPiles[index] != null && trashPiles[index] == pile) {
                trashCount--;
                trashPiles[index] = null;
                return;
            }
        }
    }

    /**
     * The theme comes from the resource id: ids 33 to 38 are theme 0 and 39 to 44 theme 1, which
     * picks tile sheet 8 + theme and flags resource 31 + theme. For level 0 that is id 44, theme
     * 1, sheet 9 and flags 32. The map header and tiles come before the objects in the same
     * stream.
     */
    public static final void loadLevel(int index, boolean loadObjects) {
        int res = levelResources[index];
        int themeIndex = (res - 33) / 6;
        mapTileSheet = 8 + themeIndex;
        theme = themeIndex;

        try {
            DataInputStream flagStream = new DataInputStream(openResourceStream(31 + themeIndex));
            readTileFlags(flagStream);
            flagStream.close();

            DataInputStream levelStream = new DataInputStream(openResourceStream(res));
            readLevelMap(levelStream);
            if (loadObjects)
                loadLevelObjects(levelStream);
            levelStream.close();
        } catch (Exception e) {
        }
    }

    public static final void clearLevelData() {
        levelMap = null;
        tileFlags = null;
    }

    private static final void readLevelMap(DataInputStream stream) throws IOException {
        mapWidth = stream.readUnsignedShort();
        mapWidthFixed = mapWidth << 16;
        mapHeight = stream.readUnsignedShort();
        mapHeightFixed = mapHeight << 16;

        // One byte per tile, row by row.
        levelMap = new byte[mapWidth * mapHeight];
        stream.readFully(levelMap);
    }

    private static final void readTileFlags(DataInputStream stream) throws IOException {
        // Two bytes per tile type: the sheet cell plus one, then the collision flags.
        tileFlags = new byte[2 * stream.readUnsignedShort()];
        stream.readFully(tileFlags);
    }

    /**
     * Returns the flag byte of a tile. Outside the map it returns 1, the bit the wall and ground
     * checks treat as solid, so the map edges block movement.
     */
    public static final int tileAt(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
            return tileFlags[((levelMap[mapWidth * row + col] & 0xff) << 1) + 1] & 0xff;

        return 1;
    }

    /**
     * Converts a 16.16 tile position to pixels at 16 pixels per tile: 0x18000 (1.5 tiles) gives
     * 24.
     */
    public static final int toScreenX(int value) {
        return value * 16 >> 16;
    }

    public static final int toScreenY(int value) {
        return value * 16 >> 16;
    }

    /**
     * Stores the event, resets eventsDone so progress counts from this point, sets eventsTotal to
     * the events still pending, and switches to the loading state.
     */
    public static final void queueEvent(int event) {
        eventQueue[eventTail] = event;
        eventTail = (eventTail + 1) % 64;

        eventsDone = 0;

        // wrapIndex keeps the count positive after the tail has wrapped past slot 63: tail 3 and
        // head 62 give 5.
        eventsTotal = wrapIndex(eventTail - eventHead, 0, 64);

        setState(1);
    }

    /**
     * Transitions keep counting down during loading, so a fade started by an event keeps running.
     */
    public static final void tickLoading() {
        if (transitionTimer > 0)
            transitionTimer--;

        processEvent();
    }

    /**
     * Runs one event per tick. When the queue is empty the state returns to 2, even on a tick that
     * ran nothing.
     */
    private static final void processEvent() {
        if (eventHead != eventTail) {
            runEvent(eventQueue[eventHead]);
            eventsDone++;
            eventHead = (eventHead + 1) % 64;
        }
        if (eventHead == eventTail)
            setState(2);
    }

    /**
     * The bar runs to 102 pixels, and counting the event in progress makes the first event
     * visible: 4 of 10 done gives 5 * 102 / 10 = 51.
     */
    public static final void drawLoading(Graphics g) {
        int progress = eventsTotal > 0 ? (eventsDone + 1) * 102 / eventsTotal : 0;

        if (loadingStyle == 0) {
            fillRectColor(g, 0, 0, 132, 176, 51);
            drawProgressBar(g, 15, 155, 102, 6, progress, 16777215, 2307919, 16122422, 10160655);
        } else if (loadingStyle == 1) {
            fillRectColor(g, 0, 0, 132, 176, 16777215);
            drawImage(requireImage(0), g, 66, 88, 3);
            drawProgressBar(g, 15, 155, 102, 6, progress, 491968, 7785976, 173033, 16777215);
        } else if (loadingStyle == 2) {
            fillRectColor(g, 0, 0, 132, 176, 16777215);
            drawImage(requireImage(1), g, 66, 88, 3);
        }

        if (loadingText != null)
            drawTitleAt(g, loadingText, 88);

        drawTransition(g);
    }

    // high half selects the resource kind, low half the resource id
    private static final void runEvent(int event) {
        // Event 0 does nothing and only takes a tick, which is how showSplash holds the splash on
        // screen.
        if (event != 0) {
            if ((event & ~0xffff) == 0x10000) {
                requireImage(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x20000) {
                requireSound(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x30000) {
                requireSpriteSet(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x40000) {
                requireAnimation(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x50000) {
                requireFont(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x70000) {
                initGamePhase(event & 0xffff);
                return;
            }
            if ((event & ~0xffff) == 0x90000) {
                initMenuPhase(event & 0xffff);
                return;
            }
            // Kind 0x80000 is accepted and ignored. Small values 1 to 8 are one-off commands
            // rather than resource loads.
            if ((event & ~0xffff) != 0x80000) {
                if ((event & ~0xffff) == 0x60000) {
                    requireTileSheet(event & 0xffff);
                    return;
                }
                if (event == 1) {
                    loadSettings();
                    loadGame();
                    return;
                }
                if (event == 2) {
                    loadHighScores();
                    return;
                }
                if (event == 3) {
                    // Ends the splash: its image is dropped and a fade runs, whose action 215 then
                    // queues the title assets.
                    releaseImage(1);
                    startTransitionOut(16, 215, 2, 51);
                    return;
                }
                if (event == 4) {
                    // Ends title loading: image 0 is dropped, and the fade's action 201 shows the
                    // title screen.
                    releaseImage(0);
                    startTransition(16, 201, 2);
                    return;
                }
                if (event == 5) {
                    openGameScreen(2, 12);
                    return;
                }
                if (event == 6) {
                    showMainMenu(2, 12);
                    return;
                }
                if (event == 7) {
                    loadLevel(pendingLevel, pendingLoadObjects);
                    return;
                }
                if (event == 8)
                    showOmnixInfo();
            }
        }
    }

    /**
     * Queues logo image 3, the soft-key and arrow sheets, sounds 45, 47 and 48, then the map
     * background. gameMode 0 turns the game lookups off.
     */
    public static final void queueMenuAssets() {
        queueEvent(0x10003);
        queueEvent(0x6000A);
        queueEvent(0x6000B);
        queueEvent(0x2002D);
        queueEvent(0x2002F);
        queueEvent(0x20030);
        queueMenuBackground();
        setGameMode(0);
    }

    /**
     * Undoes queueMenuAssets and stops the music before game data is loaded.
     */
    private static final void unloadMenuAssets() {
        freeMenuBackground();
        setMusicTrack(-1);
        releaseImage(3);
        releaseImage(2);
        releaseTileSheet(10);
        releaseTileSheet(11);
        releaseSound(45);
        releaseSound(47);
        releaseSound(48);
    }

    /**
     * Sprite sets 14 to 21 and animations 23 to 28 are queued after the map phases and the HUD
     * assets.
     */
    private static final void queueGameAssets() {
        queueGameBackground();
        queueHudAssets();
        for (int res = 14; res <= 21; res++)
            queueEvent(0x30000 | res);
        for (int res = 23; res <= 28; res++)
            queueEvent(0x40000 | res);
        setGameMode(1);
    }

    /**
     * Releases everything queueGameAssets and loadLevel brought in, but not the sprite objects
     * themselves.
     */
    public static final void unloadGameAssets() {
        freeGameBackground();
        unloadHudAssets();
        clearLevelData();
        for (int res = 14; res <= 21; res++)
            releaseSpriteSet(res);
        for (int res = 23; res <= 28; res++)
            releaseAnimation(res);
    }

    /**
     * Sixty empty events hold the splash on screen for sixty loader ticks before event 3 ends it.
     */
    public static final void showSplash() {
        loadingStyle = 2;
        loadingText = null;
        int count = 60;
        while (--count >= 0)
            queueEvent(0);
        queueEvent(3);
    }

    /**
     * The queue order matters: menu assets, settings and save (event 1), scores (event 2), the
     * system font, sprite set 13 and animation 22, and event 4 last, to move on to the title
     * screen.
     */
    public static final void showTitle() {
        loadingStyle = 1;
        loadingText = null;
        queueMenuAssets();
        queueEvent(1);
        queueEvent(2);
        queueEvent(0x5001D);
        queueEvent(0x3000D);
        queueEvent(0x40016);
        queueEvent(4);
    }

    /**
     * Menu assets are freed and memory collected before game data loads. Event 7 comes first, so
     * the map is known when the background phases run; sound 52 is preloaded for the start cue,
     * and event 5 opens the game screen with a fade.
     */
    public static final void startLevelLoading(int levelIndex, boolean loadObjects) {
        loadingStyle = 0;
        loadingText = null;
        unloadMenuAssets();
        System.gc();
        pendingLevel = levelIndex;
        pendingLoadObjects = loadObjects;
        queueEvent(7);
        queueGameAssets();
        queueEvent(0x20034);
        queueEvent(5);
    }

    /**
     * Frees the stage and queues the menu; event 6 then opens the main menu.
     */
    public static final void returnToMenu() {
        unloadGameAssets();
        System.gc();
        queueMenuAssets();
        queueEvent(6);
    }

    /**
     * Event 8 shows the info screen, and leaving it resumes the stage through resumeGame.
     */
    public static final void leaveForOmnixInfo() {
        unloadGameAssets();
        System.gc();
        queueEvent(8);
    }

    /**
     * Reloads the map and assets without reading objects. Sprites, trash piles, the player and the
     * hooligan count keep their current state, which is how resumeGame continues a stage.
     */
    public static final void reloadStage() {
        startLevelLoading(level, false);
    }

    /**
     * Queues the HUD icon and bar images and the bitmap font.
     */
    public static final void queueHudAssets() {
        queueEvent(0x10007);
        queueEvent(0x10006);
        queueEvent(0x5001E);
        queueEvent(0x80000);
    }

    public static final void unloadHudAssets() {
        releaseImage(7);
        releaseImage(6);
        releaseFont(30);
    }

    /**
     * Image 7 is a strip of square icons whose height gives the icon size: cell 0 fills the fly
     * gauge, 1 frames it, 2 sits beside the hooligan count, and 3 is the clock. Image 6 holds four
     * equal frames, an empty bar and its fill for trash (0 and 1) and for charge (2 and 3); the
     * fill is cropped to width.
     */
    public static final void drawHud(Graphics g) {
        Player2 hero = player;
        int icons = requireImage(7);
        int iconSize = imageHeight(icons);
        int bars = requireImage(6);
        int barWidth = imageWidth(bars) / 4;
        int barHeight = imageHeight(bars);
        int barFrame = 0;
        // Trash fills out of 20 and, in form 1, chargeTimer out of 120; the fill spans 2 to 48 px.
        // Example: trashLevel 10 gives 2 + 23 = 25 px.
        int fill = hero.trashLevel * 65536 / 20;
        if (hero.chargeLevel == 1) {
            barFrame = 2;
            fill = hero.chargeTimer * 65536 / 120;
        }
        int fillWidth = 2 + lerpFix(0, 46, fill);
        drawImageRegion(bars, g, barWidth * barFrame, 0, barWidth, barHeight, 2, 2, 20);
        drawImageRegion(bars, g, barWidth * (barFrame + 1), 0, fillWidth, barHeight, 2, 2, 20);

        int font = requireFont(30);
        // The clock is right-aligned, so the icon and three digits end at x 130.
        int clockX = 130 - iconSize - stringWidth(font, "000");
        // While timeFlash counts, the clock icon is skipped on odd ticks, which makes it blink.
        if (timeFlash == 0 || timeFlash % 2 == 0)
            drawImageRegion(icons, g, iconSize * 3, 0, iconSize, iconSize, clockX, 2, 20);

        // Shows seconds as timeLeft / 12, padded to three digits. Anchor 6 is LEFT | VCENTER.
        drawText(font, g, padLeft(Integer.toString(timeLeft / 12), 3, '0'), clockX + iconSize, 2 + iconSize / 2, 6);

        int bottomY = 174 - iconSize;
        // The fly gauge shows only when stamina is below 30. Below 10 it reads empty unless the
        // hero is flying. Example: stamina 15 with a 16-px icon gives lerpFix(2, 14, 0.5) = 8 px.
        if (hero.stamina < 30) {
            int flyX = 130 - iconSize;
            int flyLeft = hero.stamina < 10 ? 0 : hero.stamina;
            if (hero.moveKind == 2)
                flyLeft = hero.stamina;

            // The fill is cropped from the bottom of icon 0, so the gauge rises from its base.
            int gauge = lerpFix(2, iconSize - 2, flyLeft * 65536 / 30);
            drawImageRegion(icons, g, iconSize * 1, 0, iconSize, iconSize, flyX, bottomY, 20);
            drawImageRegion(icons, g, iconSize * 0, iconSize - gauge, iconSize, gauge, flyX, bottomY + iconSize - gauge, 20);
        }
        // The hooligan icon and count go in the bottom-left corner.
        drawImageRegion(icons, g, iconSize << 1, 0, iconSize, iconSize, 2, bottomY, 20);
        drawText(font, g, Integer.toString(hooligansLeft), 2 + iconSize, bottomY + iconSize / 2, 6);
    }

    /**
     * Locks are bits in keyLocks: lockAllKeys sets them, unlockKey clears them, and a control
     * works only when all of its bits are clear.
     */
    public static final void lockAllKeys() {
        keyLocks = lockAll;
    }

    public static final void unlockKey(int mask) {
        keyLocks &= ~mask;
    }

    public static final boolean isKeyUnlocked(int mask) {
        return (keyLocks & mask) == 0;
    }

    /**
     * Runs every playing tick, before held-key movement.
     */
    public static final void tickInput() {
        if (++downKeyTicks >= 4)
            downKeyArmed = false;

        handlePlayerInput();
    }

    /**
     * Handles presses rather than held keys. Down steps down while walking; while flying, a second
     * down within four ticks starts a fall. Fire while walking toggles sweeping at charge level 0
     * if the action lock is clear, and punches at charge level 1.
     */
    public static final void handleInput(int key) {
        int mode = controlledPlayer.moveKind;
        int flags = GameCanvas.toKeyMask(key);

        if (flags == 2) {
            if (mode == 2) {
                if (downKeyArmed)
                    controlledPlayer.startFalling();
            } else if (mode == 0) {
                controlledPlayer.stepDown();
            }
            downKeyTicks = 0;
            downKeyArmed = true;
            return;
        }

        if ((flags & 0x20) != 0 && mode == 0) {
            if (controlledPlayer.chargeLevel == 0 && isKeyUnlocked(lockAction)) {
                if (controlledPlayer.isSweeping()) {
                    controlledPlayer.stopSweep();
                    return;
                }
                controlledPlayer.startSweep();
                return;
            }
            if (controlledPlayer.chargeLevel == 1)
                controlledPlayer.punch();
        }
    }

    /**
     * Converts key-mask bits (8 right, 4 left, 1 up, 2 down) into fly direction bits (2, 1, 4, 8):
     * right plus up, 9, gives 6.
     */
    private static int mapKeysToDirections(int keys) {
        int directions = 0;
        if ((keys & 8) != 0)
            directions = 2;
        if ((keys & 4) != 0)
            directions |= 1;
        if ((keys & 1) != 0)
            directions |= 4;
        if ((keys & 2) != 0)
            directions |= 8;
        return directions;
    }

    /**
     * Held keys are read each tick according to moveKind: 0 walking, 1 falling, 2 flying.
     */
    private static void handlePlayerInput() {
        int mode = controlledPlayer.moveKind;
        if (mode == 0) {
            handleWalkInput();
            return;
        }
        if (mode == 1) {
            handleFallInput();
            return;
        }
        if (mode == 2)
            handleFlyInput();
    }

    /**
     * Up starts flying when that is allowed. Left and right count only when pressed alone, so
     * holding both, or adding another direction, stops walking.
     */
    private static void handleWalkInput() {
        boolean right = GameCanvas.keyState == 8;
        boolean left = GameCanvas.keyState == 4;

        if (isKeyUnlocked(lockFly) && (GameCanvas.keyState & 1) != 0) {
            controlledPlayer.startFlying();
            return;
        }
        if (!right && !left) {
            controlledPlayer.stopWalk();
            return;
        }
        controlledPlayer.startWalk(right ? 2 : 1);
    }

    /**
     * Falling tests bits rather than exact states, and right wins when both sides are held.
     */
    private static void handleFallInput() {
        boolean right = (GameCanvas.keyState & 8) != 0;
        boolean left = (GameCanvas.keyState & 4) != 0;

        if (isKeyUnlocked(lockFly) && (GameCanvas.keyState & 1) != 0) {
            controlledPlayer.startFlying();
            return;
        }
        if (right || left)
            controlledPlayer.steer(right ? 2 : 1);
    }

    /**
     * No direction held leaves the flight as the player left it.
     */
    private static void handleFlyInput() {
        int directions = mapKeysToDirections(GameCanvas.keyState);
        if (directions != 0)
            controlledPlayer.fly(directions);
    }

    /**
     * Effects are dropped while music plays and is enabled, and skipped when sound is off. The
     * request is cleared either way.
     */
    public static final void applyPendingSound() {
        if (pendingSound != -1) {
            if (musicTrack != -1 && musicOn) {
                pendingSound = -1;
                return;
            }
            if (soundOn)
                playSoundOnce(requireSound(pendingSound));

            pendingSound = -1;
        }
    }

    /**
     * Called after the music setting changes: starts the current track looping if music is on, or
     * stops it.
     */
    public static final void applyMusic() {
        if (musicTrack != -1 && musicOn) {
            playSound(requireSound(musicTrack), -1);
            return;
        }
        if (musicTrack != -1)
            stopSound(requireSound(musicTrack));
    }

    /**
     * Shared by game code for feedback, respecting the vibration setting.
     */
    public static final void vibrateIfEnabled() {
        if (vibraOn)
            vibrate(100);
    }

    /**
     * Requests are ignored while music plays, and a later request in the same tick replaces an
     * earlier one.
     */
    public static final void setPendingSound(int sound) {
        if (musicTrack == -1 || !musicOn)
            pendingSound = sound;
    }

    /**
     * Stops the old music when the track changes and starts the new one looping if music is on.
     * Asking for the current track again does nothing, and -1 only stops.
     */
    public static final void setMusicTrack(int track) {
        if (musicTrack != -1 && track != musicTrack)
            stopSound(requireSound(musicTrack));

        if (musicTrack != track) {
            musicTrack = track;
            if (musicTrack != -1 && musicOn)
                playSound(requireSound(musicTrack), -1);
        }
    }

    /**
     * Type 2 covers the screen with an 8 by 8 grid of blocks, each growing from its top-left
     * corner. Blocks further down and right grow faster, because progress is boosted by row * col
     * / 32: at half progress block (0, 0) is half size while block (7, 7) is full. Other types
     * draw nothing.
     */
    public static final void drawDitherFade(Graphics g, int type, int progress, int unused, int color) {
        if (type == 2) {
            g.setColor(color);
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int x = col * 132 / 8;
                    int y = row * 176 / 8;
                    int w = (col + 1) * 132 / 8 - x;
                    int h = (row + 1) * 176 / 8 - y;
                    int scale = Math.min(progress + 2 * progress * (row * col) / 64, 65536);
                    g.fillRect(x, y, w * scale / 65536, h * scale / 65536);
                }
            }
            return;
        }
    }

    /**
     * Blends each 8-bit channel separately with lerpFix and keeps the alpha byte of from: halfway
     * from 0 to 0xFF0000 gives a red value of 127.
     */
    public static final int mixColor(int from, int to, int amount) {
        return from & ~0xffffff | lerpFix((from & 0xff0000) >> 16, (to & 0xff0000) >> 16, amount) << 16
                | lerpFix((from & 0xff00) >> 8, (to & 0xff00) >> 8, amount) << 8 | lerpFix(from & 0xff, to & 0xff, amount);
    }

    /**
     * Probes the column that x + dx enters at the top, middle and bottom rows of the box, the
     * bottom row taken 1/16 tile above the feet so the floor tile does not count as a wall. Rows
     * are clamped into the map, and only bits 1 and 16 are kept.
     */
    public static final int checkWallHit(int x, int bottom, int dx, int height) {
        int nextX = x + dx;
        int top = bottom - height;
        int low = bottom - 4096;
        int topRow = top < 0 ? 0 : top >> 16;
        int bottomRow = low >= mapHeightFixed ? mapHeight - 1 : low >> 16;
        if (bottomRow < 0)
            bottomRow = 0;
        else if (topRow >= mapHeight)
            topRow = bottomRow;

        int midRow = topRow + (bottomRow - topRow) / 2;
        wallOffset = 0;
        int col = nextX >> 16;
        int flags = (tileAt(col, bottomRow) | tileAt(col, midRow) | tileAt(col, topRow)) & 0x11;
        // For a wall, the offset puts the sprite flush against it. Moving right to 5.25 tiles
        // gives 5.0 - 5.25 - 1/16, leaving the sprite just left of the tile; moving left it goes
        // to the right edge of the blocked column.
        if ((flags & 1) != 0) {
            if (dx < 0)
                wallOffset = toIntPart(nextX + 65536) - nextX;
            else if (dx > 0)
                wallOffset = toIntPart(nextX) - nextX - 4096;
        }
        return flags & ~2;
    }

    /**
     * Stair tiles (bit 2) hold a diagonal surface rising to the right, at row + 1 minus the
     * fraction of x within the column; row 4 at x 3.25 tiles gives a surface at 4.75. A hit needs
     * that surface between top and bottom inclusive, and groundOffset then moves the bottom onto
     * it.
     */
    private static final boolean findStairHit(int x, int top, int bottom) {
        int firstRow = top >> 16;
        int lastRow = bottom >> 16;
        int col = x >> 16;
        for (int row = firstRow; row <= lastRow; row++) {
            int stairY;
            if ((tileAt(col, row) & 2) != 0 && ((stairY = (row << 16) + 65536 - (x - (col << 16))) > top || top == stairY) && bottom >= stairY) {
                groundOffset = stairY - bottom;
                return true;
            }
        }
        groundOffset = 0;
        return false;
    }

    /**
     * Probes the row the feet reach at the left, middle and right of the width. Flags count only
     * when the feet start at or above that row's top, so a sprite already inside a row is not
     * caught by it; bits 1, 4 or 8 then snap the feet to the row top. y 4.9 with dy 0.2 reaches
     * row 5 and gives groundOffset -0.1. Stairs are tried only when no other flag hit.
     */
    public static final int checkGroundHit(int x, int y, int dy, int width) {
        int edge = y + dy;
        int left = x - width / 2;
        int right = x + width / 2;
        groundOffset = 0;
        int firstCol = left < 0 ? 0 : left >> 16;
        int lastCol = right >= mapWidthFixed ? mapWidth - 1 : right >> 16;
        if (lastCol < 0)
            lastCol = 0;
        else if (firstCol >= mapWidth)
            firstCol = lastCol;

        int midCol = firstCol + (lastCol - firstCol) / 2;
        int row = edge >> 16;
        int flags = tileAt(firstCol, row) | tileAt(midCol, row) | tileAt(lastCol, row);
        if (y <= toIntPart(edge)) {
            if ((flags & 0xd) != 0)
                groundOffset = toIntPart(edge) - edge;
        } else {
            flags = 0;
        }

        if ((flags & ~2) != 0)
            return flags & ~2;

        if (findStairHit(x, y, y + dy))
            return 2;

        return 0;
    }

    /**
     * Only bit 1 blocks upward movement. The offset pushes the head down to the bottom of the row
     * reached: an edge at 3.8 gives 4.0 - 3.8 = 0.2.
     */
    public static final int checkRoofHit(int x, int y, int dy, int width) {
        int edge = y + dy;
        int left = x - width / 2;
        int right = x + width / 2;
        groundOffset = 0;
        int firstCol = left < 0 ? 0 : left >> 16;
        int lastCol = right >= mapWidthFixed ? mapWidth - 1 : right >> 16;
        if (lastCol < 0)
            lastCol = 0;
        else if (firstCol >= mapWidth)
            firstCol = lastCol;

        int midCol = firstCol + (lastCol - firstCol) / 2;
        int row = edge >> 16;
        int flags = tileAt(firstCol, row) | tileAt(midCol, row) | tileAt(lastCol, row);
        if ((flags & 1) != 0)
            groundOffset = toIntPart(edge + 65536) - edge;

        return flags & ~2;
    }

    /**
     * ceilFix picks the row just below y unless y lies exactly on a row boundary: y 4.0 tests row
     * 4 and y 4.1 tests row 5.
     */
    public static final boolean hasSolidAt(int x, int y) {
        return (tileAt(x >> 16, ceilFix(y) >> 16) & 0xf) != 0;
    }

    /**
     * Positions are bottom-centre: each box spans posX ± width / 2 and posY - height to posY.
     */
    public static final boolean overlaps(Sprite first, Sprite second) {
        return rectsOverlap(first.posX - first.width / 2, first.posY - first.height, first.width, first.height,
                second.posX - second.width / 2, second.posY - second.height, second.width, second.height);
    }

    /**
     * Checks all trash piles, not only visible ones. A pile matches when it stands at exactly the
     * player's y and within one tile horizontally.
     */
    public static final Sprite findNearbyTrash() {
        if (isGameInactive())
            return null;

        Sprite[] list = trashPiles;
        Sprite hero = player;
        for (int index = list.length; --index >= 0;) {
            Sprite pile = list[index];
            if (pile != null && hero.posY == pile.posY && absDiff(hero.posX, pile.posX) < 65536)
                return pile;
        }

        return null;
    }

    /**
     * The state numbers compared in these lookups are the same values loadLevelObjects uses as
     * object kinds, and only visible sprites are searched.
     */
    public static final Enemy findNearbyHooligan() {
        if (isGameInactive())
            return null;

        Sprite[] list = visibleSprites;
        Player2 hero = player;
        for (int index = visibleCount; --index >= 0;) {
            Sprite sprite = list[index];
            if (sprite.state == 250 && overlaps(hero, sprite))
                return (Enemy) sprite;
        }

        return null;
    }

    public static final Sprite findNearbyBin() {
        if (isGameInactive())
            return null;

        Sprite[] list = visibleSprites;
        Player2 hero = player;
        for (int index = visibleCount; --index >= 0;) {
            Sprite sprite = list[index];
            // A bin matches only while its mode is 0.
            if (sprite.state == 245 && sprite.mode == 0 && overlaps(hero, sprite))
                return sprite;
        }

        return null;
    }

    public static final Sprite findNearbyItem() {
        if (isGameInactive())
            return null;

        Sprite[] list = visibleSprites;
        Player2 hero = player;
        for (int index = visibleCount; --index >= 0;) {
            Sprite sprite = list[index];
            if (sprite.state == 247 && overlaps(hero, sprite))
                return sprite;
        }

        return null;
    }

    public static final Enemy findNearbyDog() {
        if (isGameInactive())
            return null;

        Sprite[] list = visibleSprites;
        Player2 hero = player;
        for (int index = visibleCount; --index >= 0;) {
            Sprite sprite = list[index];
            if (sprite.state == 246 && overlaps(hero, sprite))
                return (Enemy) sprite;
        }

        return null;
    }

    /**
     * Snaps the camera onto the player with no easing. The limits in pixels come from 16-pixel
     * tiles and the 132 by 176 view.
     */
    public static final void resetCamera() {
        cameraMaxX = mapWidth * 16 - 132;
        cameraMaxY = mapHeight * 16 - 176;
        updateCameraTarget(true);
        cameraX = computeCameraX();
        cameraY = computeCameraY();
    }

    /**
     * Centres the view on the eased position, keeps its left edge within 115 pixels either side of
     * the target's pixel x, then clamps to the map.
     */
    private static final int computeCameraX() {
        return clamp(clamp(toScreenX(camX) - 66, toScreenX(camTargetX) - 115, toScreenX(camTargetX) + 115), 0, cameraMaxX);
    }

    private static final int computeCameraY() {
        return clamp(clamp(toScreenY(camY) - 88, toScreenY(camTargetY) - 154, toScreenY(camTargetY) + 154), 0, cameraMaxY);
    }

    private static final void setCameraTarget(int x, int y) {
        camTargetX = x;
        camTargetY = y;
    }

    private static final void setCameraPos(int x, int y) {
        camX = x;
        camY = y;
        camTargetX = x;
        camTargetY = y;
    }

    /**
     * The target leads one tile ahead in the facing direction, so the view shows more of where the
     * player is heading.
     */
    private static final void updateCameraTarget(boolean snap) {
        int x = player.posX;
        int y = player.posY;
        if (snap) {
            setCameraPos(x, y);
            return;
        }
        setCameraTarget(x + (player.facingLeft ? -65536 : 65536), y);
    }

    /**
     * Eases by a sixth of the remaining distance per tick: six tiles away moves one tile this
     * tick.
     */
    public static final void updateCamera() {
        updateCameraTarget(false);
        camX += (camTargetX - camX) / 6;
        camY += (camTargetY - camY) / 6;
        cameraX = computeCameraX();
        cameraY = computeCameraY();
    }

    /**
     * The shown total starts from the score before this stage and counts up to that score plus the
     * trash and bonus points.
     */
    public static final int allocSummary(int owner) {
        int screen = allocScreen(6);
        screenOwners[screen] = owner;
        summaryTimer = 0;
        shownExtra = 0;
        shownTotal = score;
        targetTotal = shownTotal + trashScore + bonusScore;
        shownTrash = 0;
        targetTrash = trashScore;
        targetExtra = bonusScore;
        summaryPhase = 0;
        return screen;
    }

    /**
     * Rows appear at phases 1, 3 and 5, and during phase 0 the screen fades in from black over 12
     * ticks. Anchors 6 and 10 are LEFT and RIGHT, each with VCENTER.
     */
    public static final void drawSummary(int screen, Graphics g) {
        drawSky(g);
        drawTitleAt(g, "Podsumowanie", 5);

        int labelFont = requireFont(29);
        int numberFont = requireFont(30);
        int rowHeight = 3 * max(fontHeight(labelFont), fontHeight(numberFont)) / 2;
        int boxHeight = 3 * rowHeight;
        int boxY = 34 + (118 - boxHeight) / 2;
        fillPanel(g, 5, boxY, 122, boxHeight, 0);

        int rowY = boxY + rowHeight / 2;
        g.setColor(16777215);

        if (summaryPhase >= 1) {
            drawText(labelFont, g, "Śmieci", 9, rowY, 6);
            drawText(numberFont, g, Integer.toString(shownTrash), 123, rowY, 10);
            rowY += rowHeight;
        }

        if (summaryPhase >= 3) {
            drawText(labelFont, g, "Extra", 9, rowY, 6);
            drawText(numberFont, g, Integer.toString(shownExtra), 123, rowY, 10);
            rowY += rowHeight;
        }

        if (summaryPhase >= 5) {
            drawText(labelFont, g, "Razem", 9, rowY, 6);
            drawText(numberFont, g, Integer.toString(shownTotal), 123, rowY, 10);
        }

        if (summaryPhase == 0) {
            drawDitherFade(g, 2, (12 - summaryTimer) * 65536 / 12, 12, 0);
            return;
        }

        if (transitionTimer == 0)
            drawSoftKey(g, 14, "Dalej", 4);
    }

    /**
     * Any key while counting jumps to the final values. Once at phase 7, a key continues as the
     * left soft key would.
     */
    public static final void summaryKey(int screen, int key) {
        if (summaryPhase != 0) {
            if (summaryPhase != 7) {
                finishSummary();
                summaryPhase = 7;
                return;
            }
            summaryCommand(screen, 0);
        }
    }

    /**
     * Even phases 0, 2, 4 and 6 wait 12 ticks. Phases 1, 3 and 5 count up 100 points per tick with
     * a click at the end: 730 trash points take 8 ticks (100 … 700, 730).
     */
    public static final void tickSummary(int screen) {
        switch (summaryPhase) {
        case 0:
            if (++summaryTimer >= 12) {
                summaryPhase++;
                return;
            }
            break;
        case 1:
            shownTrash = min(shownTrash + 100, targetTrash);
            if (shownTrash == targetTrash) {
                setPendingSound(48);
                summaryTimer = 0;
                summaryPhase = 2;
                return;
            }
            break;
        case 2:
        case 4:
        case 6:
            if (++summaryTimer >= 12) {
                summaryPhase++;
                return;
            }
            break;
        case 3:
            shownExtra = min(shownExtra + 100, targetExtra);
            if (shownExtra == targetExtra) {
                setPendingSound(48);
                summaryTimer = 0;
                summaryPhase = 4;
                return;
            }
            break;
        case 5:
            shownTotal = min(shownTotal + 100, targetTotal);
            if (shownTotal == targetTotal) {
                setPendingSound(48);
                summaryTimer = 0;
                summaryPhase = 6;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Writing score here is what carries the stage points into the total.
     */
    private static final void finishSummary() {
        shownTrash = targetTrash;
        shownExtra = targetExtra;
        shownTotal = targetTotal;
        score = targetTotal;
    }

    /**
     * The first command only skips the counting and reports that it was not consumed. The next one
     * reports action 14 under owner 9.
     */
    public static final boolean summaryCommand(int screen, int command) {
        if (summaryPhase != 0) {
            if (summaryPhase != 7) {
                finishSummary();
                summaryPhase = 7;
                return false;
            }
            score = targetTotal;
            screenAction(screen, 14);
            return true;
        }
        return false;
    }

    /**
     * Fixed room for eight texts per stage view.
     */
    public static final void initFloatTexts() {
        floatCount = 0;
        floatTexts = new String[8];
        floatTimers = new int[8];
        floatY = new int[8];
        floatX = new int[8];
    }

    public static final void freeFloatTexts() {
        floatTexts = null;
        floatTimers = null;
        floatY = null;
        floatX = null;
    }

    /**
     * Entries beyond eight are dropped. Each one lives 6 ticks at a fixed world position.
     */
    public static final void addFloatText(int x, int y, String text) {
        if (floatCount < floatTexts.length) {
            floatTexts[floatCount] = text;
            floatTimers[floatCount] = 6;
            floatX[floatCount] = x;
            floatY[floatCount] = y;
            floatCount++;
        }
    }

    /**
     * Each text is drawn centred one text line above its stored point.
     */
    public static final void drawFloatTexts(Graphics g) {
        int font = requireFont(30);
        int index = floatCount;
        while (--index >= 0)
            drawText(font, g, floatTexts[index], toScreenX(floatX[index]), toScreenY(floatY[index]) - fontHeight(font), 3);
    }

    /**
     * A finished entry is replaced by the last live one. Walking down the list means the moved
     * entry was already ticked this round.
     */
    public static final void tickFloatTexts() {
        int index = floatCount;
        while (--index >= 0) {
            if (--floatTimers[index] == 0) {
                floatCount--;
                floatTexts[index] = floatTexts[floatCount];
                floatTimers[index] = floatTimers[floatCount];
                floatY[index] = floatY[floatCount];
                floatX[index] = floatX[floatCount];
                floatTexts[floatCount] = null;
            }
        }
    }

    /**
     * Each rank is 'N. name' followed by a line starting with '|' that holds the score padded to
     * six digits; drawTextBlock right-aligns that line on the name's row, so 2500 shows as 002500.
     */
    public static final String formatHighScores() {
        StringBuffer buffer = new StringBuffer();
        for (int rank = 0; rank < 3; rank++) {
            buffer.append(rank + 1);
            buffer.append(". ");
            buffer.append(highScoreNames[rank]);
            buffer.append("\n|");
            buffer.append(padLeft(Integer.toString(highScores[rank]), 6, '0'));
            if (rank < 2)
                buffer.append('\n');
        }

        return buffer.toString();
    }

    /**
     * Strictly greater, so a tie does not displace an existing entry.
     */
    public static final int findHighScoreRank(int points) {
        for (int rank = 0; rank < 3; rank++) {
            if (points > highScores[rank])
                return rank;
        }

        return -1;
    }

    /**
     * Entries below the rank shift down one and the last one drops off. The table is saved at
     * once.
     */
    private static final void insertHighScore(int points, String name, int rank) {
        int index = 3;
        while (--index > rank) {
            highScoreNames[index] = highScoreNames[index - 1];
            highScores[index] = highScores[index - 1];
        }

        highScoreNames[rank] = name;
        highScores[rank] = points;
        saveHighScores();
    }

    public static final void addHighScore(int points, String name) {
        int rank = findHighScoreRank(points);
        if (rank != -1)
            insertHighScore(points, name, rank);
    }

    public static final boolean isHighScore(int points) {
        return findHighScoreRank(points) != -1;
    }

    /**
     * Any failure, including a partial read, replaces the whole table with the defaults.
     */
    public static final void loadHighScores() {
        boolean loaded = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("HighScoresStore", false);
            byte[] record = store.getRecord(1);

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            for (int rank = 0; rank < 3; rank++) {
                highScoreNames[rank] = stream.readUTF();
                highScores[rank] = stream.readInt();
            }

            stream.close();
            store.closeRecordStore();
            loaded = true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }

        if (!loaded) {
            System.arraycopy(defaultScores, 0, highScores, 0, 3);
            System.arraycopy(defaultNames, 0, highScoreNames, 0, 3);
        }
    }

    /**
     * On failure the store is deleted, so the next load falls back to the defaults.
     */
    public static final void saveHighScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("HighScoresStore", true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);

            for (int rank = 0; rank < 3; rank++) {
                stream.writeUTF(highScoreNames[rank]);
                stream.writeInt(highScores[rank]);
            }

            stream.close();
            byte[] data = bytes.toByteArray();

            if (store.getNumRecords() >= 1)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);

            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            try {
                RecordStore.deleteRecordStore("HighScoresStore");
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Sets up the shared name state: the cursor starts at the end of the initial text, and action
     * is reported under owner when the name is confirmed.
     */
    public static final int allocNameEntry(int maxLength, String text, int owner, int action) {
        int screen = allocScreen(4);
        nameMaxLength = maxLength;
        nameBuffer = new StringBuffer(text);
        cursor = nameBuffer.length();
        cursorIdle = 0;
        nameAction = action;
        screenOwners[screen] = owner;
        return screen;
    }

    /**
     * The cursor block is the width of the character under it, or of a space at the end, plus one.
     * The left save button appears only once there is text.
     */
    public static final void drawNameEntry(int screen, Graphics g) {
        int font = requireFont(29);
        int lineHeight = fontHeight(font);
        int textY = 34 + (118 - lineHeight) / 2;

        fillPanel(g, 5, textY - 4, 122, lineHeight + 8, 0);

        String text = getNameText(screen);
        int textX = (132 - stringWidth(font, text)) / 2;

        g.setColor(16777215);
        drawText(font, g, text, textX, textY, 20);

        int position = cursor;
        int cursorWidth = charWidth(font, position < text.length() ? text.charAt(position) : ' ') + 1;
        int cursorX = textX + stringWidth(font, text.substring(0, position));
        if (isCursorVisible())
            fillRectColor(g, cursorX, textY, cursorWidth, lineHeight, 16777215);

        if (getNameText(screen).length() > 0)
            drawSoftKey(g, 12, "Zapisz", 4);
        drawSoftKey(g, 11, "Usuń", 8);
    }

    public static final String getNameText(int screen) {
        return nameBuffer.toString();
    }

    // cycles through the letters printed on the pressed phone key
    private static final void typeKey(int key) {
        // Key 48 is digit 0. With the cursor on a letter of this key, that letter cycles;
        // otherwise the key's first letter is appended when there is room, and the cursor moves
        // onto it. From empty, 2 gives 'A', 2 again gives 'B', and 3 then appends 'D' with the
        // cursor on it.
        int group = key - 48;
        if (cursor < nameBuffer.length()) {
            for (int index = 0; index < keyLetters[group].length(); index++) {
                if (keyLetters[group].charAt(index) == nameBuffer.charAt(cursor)) {
                    nameBuffer.setCharAt(cursor, keyLetters[group].charAt(wrapIndex(index + 1, 0, keyLetters[group].length())));
                    return;
                }
            }
            if (nameBuffer.length() < nameMaxLength)
                nameBuffer.append(keyLetters[group].charAt(0));

            advanceCursor();
            return;
        }
        if (nameBuffer.length() < nameMaxLength)
            nameBuffer.append(keyLetters[group].charAt(0));
    }

    /**
     * Only digit keys type, and each one resets the idle count that commits the letter.
     */
    public static final void nameKey(int screen, int key) {
        if (key >= 48 && key <= 57) {
            typeKey(key);
            cursorIdle = 0;
        }
    }

    /**
     * The left command saves a non-empty name and the right command deletes. Both are always
     * consumed.
     */
    public static final boolean nameCommand(int screen, int command) {
        if (command == 0) {
            if (getNameText(screen).length() > 0)
                screenAction(screen, nameAction);
        } else if (command == 1) {
            deleteChar();
        }

        return true;
    }

    /**
     * After 12 idle ticks the cursor moves past the letter, so the same key then starts a new
     * letter.
     */
    public static final void tickNameEntry(int screen) {
        cursorBlink++;
        if (++cursorIdle > 12)
            advanceCursor();
    }

    /**
     * Removes the character under the cursor, or the last one when the cursor is at the end,
     * leaving the cursor at the new end.
     */
    private static final void deleteChar() {
        if (cursor >= nameBuffer.length())
            cursor = Math.max(cursor - 1, 0);

        nameBuffer.setLength(cursor);
    }

    private static final void advanceCursor() {
        if (cursor < nameBuffer.length())
            cursor++;
    }

    /**
     * Visible for four ticks out of every eight.
     */
    private static final boolean isCursorVisible() {
        return (cursorBlink >> 2 & 1) != 0;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged. Callers
        // write throw rethrow(...), so their catch blocks need no return value.
        throw (T) thrown;
    }
}
