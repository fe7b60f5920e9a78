/*
 * Tests that drive the game through the Phone helper, reading and setting its fields and calling
 * its methods by name, then check the rules they cover: key masks, the loading queue, menu
 * routing, high scores, name entry, text layout, record stores and cheat codes. Each test begins
 * in phone(), which starts the phone and zeroes cheatProgress, so digits typed in one test cannot
 * leave a code half entered for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the menus, the loader, the stores and the text screens rest on. */
public class RulesTest {
    /**
     * Boxes an int for the Object arguments of the reflective Phone helpers.
     */
    static Integer i(int value) {
        return Integer.valueOf(value);
    }

    @Before
    public void phone() throws Exception {
        Phone.start();
        java.util.Arrays.fill((int[]) Phone.get("cheatProgress"), 0);
    }

    @Test
    public void keysMapToMasksAndSoftKeysOnlyRoute() throws Exception {
        int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, '1', '3', '7', '9', '0' };
        // Directions are single bits (up 1, down 2, left 4, right 8, fire 32); diagonal digits
        // join two, e.g. 1 is up and left, 1|4 = 5, and 9 is down and right, 2|8 = 10, while 0
        // sets none.
        int[] masks = { 1, 2, 4, 8, 32, 5, 9, 6, 10, 0 };
        for (int n = 0; n < codes.length; n++)
            assertEquals("key " + codes[n], masks[n], ((Integer) Phone.reflect(Phone.canvas.getClass(), null, "toKeyMask", i(codes[n]))).intValue());

        Class canvas = Phone.canvas.getClass();
        // Right then up gives 8|1 = 9; releasing right clears only its bit, which leaves 1.
        Phone.set(canvas, "keyState", i(0));
        Phone.invoke(Phone.canvas, "keyPressed", i(Phone.RIGHT));
        Phone.invoke(Phone.canvas, "keyPressed", i(Phone.UP));
        Phone.invoke(Phone.canvas, "keyReleased", i(Phone.RIGHT));
        assertEquals(1, ((Integer) Phone.get(canvas, "keyState")).intValue());
        // Up is released so keyState is 0 again before the soft-key check.
        Phone.invoke(Phone.canvas, "keyReleased", i(Phone.UP));

        Phone.mainMenu();
        Phone.invoke(Phone.canvas, "keyPressed", i(Phone.SOFT_LEFT));
        assertEquals("soft keys set no bits", 0, ((Integer) Phone.get(canvas, "keyState")).intValue());
        // The soft key still acts though it set no bits: the test waits for 7 after it and for 1
        // after soft right.
        Phone.waitFor(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
    }

    @Test
    public void loadingQueueRunsOneEventATickCountsAcrossTheWrapAndLoadsSlotsByKind() throws Exception {
        Phone.mainMenu();
        // Head and tail start at 62, so five events wrap the tail: 62 + 5 = 67, which the
        // assertion below expects as 3; eventsTotal still counts all five.
        Phone.set("eventHead", i(62));
        Phone.set("eventTail", i(62));
        for (int n = 0; n < 5; n++)
            Phone.call("queueEvent", i(0x80000));
        assertEquals(3, Phone.num("eventTail"));
        assertEquals(5, Phone.num("eventsTotal"));
        // State 1 holds while events wait; one tick runs one event and moves the head from 62 to
        // 63, and after four more the state returns to 2.
        assertEquals(1, ((Integer) Phone.call("getState")).intValue());
        Phone.tick(1);
        assertEquals(1, Phone.num("eventsDone"));
        assertEquals(63, Phone.num("eventHead"));
        Phone.tick(4);
        assertEquals("back to the menus", 2, ((Integer) Phone.call("getState")).intValue());

        // the title loads the hero into sprite slot 1 and leaves the free font glyph slot 0 alone
        int[] sets = (int[]) Phone.get("spriteSetInfo");
        // Font 30, set 13 and slot 10 are freed first, so showTitle has to load them again rather
        // than find them resident.
        Phone.call("releaseFont", i(30));
        sets[10] = 0;
        Phone.call("releaseSpriteSet", i(13));
        Phone.call("showTitle");
        Phone.waitFor(0);
        // The first int that MakeData.spriteSet writes into every sprite set.
        assertEquals(0x53505233, sets[1]);
        assertEquals(0, sets[10]);
    }

    @Test
    public void menusRouteTheOverlayFirstIgnoreKeysInTransitionsAndFreeTheirScreens() throws Exception {
        Phone.stage(1);
        Phone.call("showHint", i(2));
        // With the hint open, soft left goes to the overlay: no transition starts, the stage stays
        // in phase 1 and menu slot 1 stays -1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the overlay took the key", 0, Phone.num("transitionTimer"));
        assertEquals(1, Phone.num("stagePhase"));
        assertEquals(-1, ((int[]) Phone.get("menuSlots"))[1]);

        Phone.mainMenu();
        Phone.call("startTransition", i(16), i(202), i(1));
        // Keys pressed during the transition started above are expected to have no effect.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(1);
        // Opening and closing the same menu ten times must not pile up screens: afterwards only
        // two screen types are in use.
        for (int n = 0; n < 10; n++) {
            Phone.open("Pomoc", 3);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor(1);
        }
        int used = 0;
        int[] types = (int[]) Phone.get("screenTypes");
        for (int n = 0; n < types.length; n++)
            used += types[n] != 0 ? 1 : 0;
        assertEquals("a menu and its options list", 2, used);
    }

    @Test
    public void highScoresRankStrictlyAndShiftDown() throws Exception {
        String[] names = (String[]) Phone.get("highScoreNames");
        int[] scores = (int[]) Phone.get("highScores");
        System.arraycopy(new String[] { "A", "B", "C" }, 0, names, 0, 3);
        System.arraycopy(new int[] { 300, 200, 100 }, 0, scores, 0, 3);
        // Rank needs a strictly higher score: 300 ties the first and ranks 1, 301 ranks 0, and 100
        // only ties the last, so it is no high score.
        assertEquals(1, ((Integer) Phone.call("findHighScoreRank", i(300))).intValue());
        assertEquals(0, ((Integer) Phone.call("findHighScoreRank", i(301))).intValue());
        assertEquals(Boolean.FALSE, Phone.call("isHighScore", i(100)));
        // 250 enters at rank 1, B shifts to rank 2 and C falls off the three-entry table.
        Phone.call("addHighScore", i(250), "X");
        assertArrayEquals(new String[] { "A", "X", "B" }, names);
        assertArrayEquals(new int[] { 300, 250, 200 }, scores);
        Phone.call("addHighScore", i(50), "Y");
        assertArrayEquals(new String[] { "A", "X", "B" }, names);
    }

    @Test
    public void nameEntryCyclesAKeysLettersKeepsSixAndDeletes() throws Exception {
        Phone.mainMenu();
        Phone.call("showNameEntry");
        Phone.waitFor(12);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("an empty name is not saved", 12, Phone.mainOwner());
        // Key 2 cycles A, B, C, 2, so its fifth press wraps to A.
        Phone.type("22222");
        assertEquals("A, B, C, 2, then A again", "A", Phone.call("getNameText", i(0)));
        // Each new key starts a letter; after A, D G J M P fill six places and the letters of 8
        // and 9 are dropped.
        Phone.type("3456789");
        assertEquals("ADGJMP", Phone.call("getNameText", i(0)));
        // Soft right deletes the last letter.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("ADGJM", Phone.call("getNameText", i(0)));
        Phone.type("66");
        assertEquals("past the end a key starts a letter, then cycles it", "ADGJMN", Phone.call("getNameText", i(0)));
    }

    @Test
    public void textWrapsWithinTheWidthAndPlaceholdersFillOnce() throws Exception {
        int font = ((Integer) Phone.call("requireFont", i(29))).intValue();
        String text = "Zbieraj kotki, ptaszki i zegarki Nadzwyczajnieprzydlugiewyrazyniemieszczacesie";
        String[] lines = (String[]) Phone.call("splitString", Phone.call("wrapText", text, i(font), i(60)), Character.valueOf('\n'));
        StringBuffer joined = new StringBuffer();
        for (int n = 0; n < lines.length; n++) {
            // No wrapped line may be wider than 60, and with spaces removed the lines rejoin to
            // the text, so the long word is broken up rather than lost.
            assertTrue(lines[n], ((Integer) Phone.call("stringWidth", i(font), lines[n])).intValue() <= 60);
            joined.append(lines[n]);
        }
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
        // Two separators in a row give an empty field between them.
        assertArrayEquals(new String[] { "a", "", "b" }, (String[]) Phone.call("splitString", "a||b", Character.valueOf('|')));

        String[] args = { "one", "2", "3", "4", "5", "6", "7", "8", "9", "ten" };
        // %10 is read as the tenth argument, not %1 followed by a 0.
        assertEquals("ten one", Phone.call("formatArgs", "%10 %1", args));
        // Inserted text is not searched again: each of the two a's becomes aa once, giving four.
        assertEquals("aaaa", Phone.call("replaceAll", "aa", "a", "aa"));
        assertEquals("045", Phone.call("padLeft", "45", i(3), Character.valueOf('0')));
        assertEquals("Użyj 2, ss65g", Phone.call("expandTags", "Użyj %U, %DEVICE"));

        Phone.call("setTextBlock", Phone.call("formatHighScores"), i(114), i(110));
        // Lines beginning with | join the row of the name before them, so the table takes three
        // rows.
        assertEquals("a score line starting with | shares its name's row", 3, ((Integer) Phone.call("textLineCount")).intValue());
    }

    @Test
    public void recordStoresKeepTheLatestSaveAndFillAShortSettingsRecordWithDefaults() throws Exception {
        Phone.set("maxLevel", i(4));
        Phone.call("saveGame");
        Phone.set("maxLevel", i(6));
        Phone.call("saveGame");
        Phone.set("maxLevel", i(0));
        // Of two saves the later one is loaded, 6 rather than 4.
        Phone.call("loadGame");
        assertEquals(6, Phone.num("maxLevel"));
        RecordStore.deleteRecordStore("SaveGameStore");
        Phone.call("loadGame");
        // With the store deleted, loading leaves maxLevel untouched.
        assertEquals("no store keeps the level", 6, Phone.num("maxLevel"));

        Phone.set("vibraOn", Boolean.FALSE);
        Phone.call("saveSettings");
        Phone.call("saveSettings");
        RecordStore store = RecordStore.openRecordStore("SettingsStore", false);
        assertEquals("updated in place", 1, store.getNumRecords());
        // A one-byte record: the sound flag reads 0, and music and vibra, missing, default to true
        // even though vibra was saved as false.
        store.setRecord(1, new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        Phone.call("loadSettings");
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        assertEquals(Boolean.TRUE, Phone.get("vibraOn"));
    }

    @Test
    public void cheatCodesResetOnAWrongKeyToggleAndActOnlyInPlay() throws Exception {
        Phone.mainMenu();
        Phone.set("stagePhase", i(0));
        // This code has no effect while stagePhase is 0, so the state stays 2.
        Phone.type("3366552");
        assertEquals("no stage to transform in", 2, ((Integer) Phone.call("getState")).intValue());
        // The wrong key at the end of 84635 resets progress, so 7867 alone cannot finish the code.
        Phone.type("84635");
        Phone.type("7867");
        assertEquals(Boolean.FALSE, Phone.call("isCheatOn", i(0)));
        Phone.type("84637867");
        assertEquals(Boolean.TRUE, Phone.call("isCheatOn", i(0)));
        Phone.tick(12);
        // The same code toggles the cheat back off and moves the state to 3.
        Phone.type("84637867");
        assertEquals(Boolean.FALSE, Phone.call("isCheatOn", i(0)));
        assertEquals(3, ((Integer) Phone.call("getState")).intValue());
        String option = Phone.option();
        // While the state is 3, RIGHT leaves the selected option unchanged.
        Phone.press(Phone.RIGHT);
        assertEquals("keys wait for the popup", option, Phone.option());
        Phone.tick(12);
    }
}
