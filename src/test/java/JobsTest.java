/*
 * Runs each game job end to end by pressing the phone's keys and stepping frames through Phone,
 * then asserting on the game's static fields, on screen pixels or on which sounds are playing.
 * Phone.start boots the emulator only on its first call in the JVM, so every test here shares one
 * MIDlet. That is why the @Before method puts back the sound, music, level and cheat state that an
 * earlier test may have changed. Screens are told apart by owner id: waitFor(n) blocks until the
 * loader is idle and a screen of owner n sits in menu slot 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of shared/JOBS.md (Exit is ExitTest), driven with the phone's keys
 * through the MIDlet the emulator loaded.
 */
public class JobsTest {
    /**
     * Boxed 1 and 0, used both as int field values (hooligansLeft, hitsLeft, timeLeft, maxLevel)
     * and as int arguments for reflective calls such as isCheatOn and getNameText.
     */
    static final Integer T = Integer.valueOf(1), F = Integer.valueOf(0);

    @Before
    public void phone() throws Exception {
        // After the first test this returns at once, so the fields below still hold whatever the
        // previous test left and must be reset here.
        Phone.start();
        Phone.set("soundOn", Boolean.TRUE);
        Phone.set("musicOn", Boolean.TRUE);
        Phone.set("maxLevel", Integer.valueOf(0));
        // Clearing flags and progress keeps a code half-typed or switched on in another test from
        // finishing or acting in this one.
        java.util.Arrays.fill((boolean[]) Phone.get("cheatFlags"), false);
        java.util.Arrays.fill((int[]) Phone.get("cheatProgress"), 0);
        Phone.call("setMusicTrack", Integer.valueOf(-1));
    }

    @Test
    public void startReadsTheStoresThenShowsSplashLoadingAndTitle() throws Exception {
        // Writes distinctive values to each store and then puts the in-memory copies back to
        // defaults, so the checks after boot pass only if startup reads the stores again.
        Phone.set("soundOn", Boolean.FALSE);
        Phone.call("saveSettings");
        Phone.set("maxLevel", Integer.valueOf(3));
        Phone.call("saveGame");
        String[] names = (String[]) Phone.get("highScoreNames");
        int[] scores = (int[]) Phone.get("highScores");
        // Loading first fills the arrays with the stored table, so only entry 0 changes before the
        // table is saved again; the final assertion reads this same array object.
        Phone.call("loadHighScores");
        names[0] = "ZED";
        scores[0] = 9999;
        Phone.call("saveHighScores");
        Phone.set("soundOn", Boolean.TRUE);
        Phone.set("maxLevel", Integer.valueOf(0));
        names[0] = null;

        Phone.boot();
        // On the first frame loadingStyle is 2 (splash), and the screen centre (66, 88 of the 132
        // by 176 image) is no longer white.
        Phone.tick(1);
        assertEquals(2, Phone.num("loadingStyle"));
        assertTrue("splash drawn", Phone.pixel(66, 88) != 0xffffff);
        Phone.tick(50);
        assertEquals("the splash stays up", 2, Phone.num("loadingStyle"));
        // Within 200 frames the splash must give way to loadingStyle 1 while getState is 1, which
        // the test takes to be the loading bar.
        assertTrue("loading bar", Phone.until(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("loadingStyle") == 1 && ((Integer) Phone.call("getState")).intValue() == 1;
            }
        }, 200));
        Phone.waitFor(0);
        // menuSlots[0] indexes the per-screen tables, so this reads the first button label of the
        // screen now in slot 0.
        int title = ((int[]) Phone.get("menuSlots"))[0];
        assertEquals("Dalej", ((String[][]) Phone.get("buttonLabels"))[title][0]);
        assertTrue(((boolean[][]) Phone.get("buttonBlink"))[title][0]);
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        assertEquals(3, Phone.num("maxLevel"));
        assertEquals("ZED", names[0]);
    }

    @Test
    public void mainMenuStepsWithTheSweepingHeroSelectsAndGoesBack() throws Exception {
        Phone.mainMenu();
        assertEquals("Start", Phone.option());
        // Two frames after the step the menu hero is in mode 2, the mode that the play test calls
        // sweeping; after ten more it is back to 0 and the step has landed.
        Phone.press(Phone.RIGHT);
        Phone.tick(2);
        assertEquals("the hero sweeps", 2, Phone.num(Phone.get("menuPlayer"), "mode"));
        Phone.tick(10);
        assertEquals("Omnix Extras", Phone.option());
        assertEquals(0, Phone.num(Phone.get("menuPlayer"), "mode"));
        // Soft-right goes back to the title (owner 0), soft-left returns to the menu (owner 1),
        // and soft-left on the menu opens owner 7, the screen that fire on Start opens in the next
        // test.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(7);
    }

    @Test
    public void newGameGoesThroughLevelSelectToTheStageAndAsksWhenOneIsInPlay() throws Exception {
        // With maxLevel 1 the level list has two entries, and the cursor starts on the higher one.
        Phone.set("maxLevel", Integer.valueOf(1));
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        assertEquals(2, ((String[]) Phone.get("optionLabels")).length);
        assertEquals("Poziom 2", Phone.option());
        // One step left with ten frames for its animation moves to the first level, so fire starts
        // level index 0.
        Phone.press(Phone.LEFT);
        Phone.tick(10);
        Phone.press(Phone.FIRE);
        Phone.waitForStage();
        assertEquals(0, Phone.num("level"));
        assertEquals(1, Phone.num("stagePhase"));
        assertNotNull(Phone.get("player"));

        // Leaving play for the menu puts "Wznów" first, and choosing Start while a stage is in
        // play opens owner 5 rather than level select.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(1);
        assertEquals("Wznów", Phone.option());
        Phone.open("Start", 5);
    }

    @Test
    public void playWalksSweepsTransformsFliesAndTheClockRuns() throws Exception {
        Phone.stage(1);
        Object hero = Phone.get("player");
        int time = Phone.num("timeLeft");
        int x = Phone.num(hero, "posX");
        Phone.hold(Phone.LEFT, 6);
        assertTrue("walked", Phone.num(hero, "posX") < x);
        // The clock loses exactly one unit per frame of walking.
        assertEquals(time - 6, Phone.num("timeLeft"));

        // A large blinkTimer keeps enemies from striking the hero (PlayRulesTest shows no strike
        // while blinking), so nothing interrupts the steps below.
        Phone.setField(hero, "blinkTimer", Integer.valueOf(1000));
        Object pile = ((Object[]) Phone.get("trashPiles"))[0];
        Phone.setField(hero, "posX", Phone.field(pile, "posX"));
        Phone.press(Phone.FIRE);
        assertEquals("sweeping", 2, Phone.num(hero, "mode"));
        int timer = Phone.num(pile, "trashLeft");
        Phone.tick(12);
        // Twelve frames of sweeping take one unit from the pile and add 5 to trashScore and 1 to
        // the hero's trashLevel.
        assertEquals(timer - 1, Phone.num(pile, "trashLeft"));
        assertEquals(5, Phone.num("trashScore"));
        assertEquals(1, Phone.num(hero, "trashLevel"));

        // Starting from 19, one more sweep transforms the hero: chargeLevel becomes 1 and the
        // music switches to track 46, the same id the sound test checks as the transformed music.
        Phone.setField(hero, "trashLevel", Integer.valueOf(19));
        Phone.tick(12);
        assertEquals("transformed", 1, Phone.num(hero, "chargeLevel"));
        assertEquals(46, Phone.num("musicTrack"));

        Phone.hold(Phone.UP, 4);
        assertEquals("flying", 2, Phone.num(hero, "moveKind"));
        // Flying uses stamina, which drops below 30 within four frames of holding up.
        assertTrue(Phone.num(hero, "stamina") < 30);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("falls after down twice", 1, Phone.num(hero, "moveKind"));
    }

    @Test
    public void tutorialLocksKeysUntilTheHintMarkersAndShowsHintsPageByPage() throws Exception {
        Phone.stage(0);
        Object hero = Phone.get("player");
        Phone.setField(hero, "blinkTimer", Integer.valueOf(1000));
        // The tutorial stage starts with the action key locked, and holding up does not fly
        // either.
        assertEquals(Boolean.FALSE, Phone.call("isKeyUnlocked", Phone.get("lockAction")));
        Phone.hold(Phone.UP, 3);
        assertEquals("no flight yet", 0, Phone.num(hero, "moveKind"));

        // Positions are fixed point with 16 fractional bits, so 8 << 16 is column 8; twelve frames
        // of walking right from there reach the first hint marker.
        Phone.setField(hero, "posX", Integer.valueOf(8 << 16));
        Phone.hold(Phone.RIGHT, 12);
        assertEquals("hint shown", 4, Phone.num("stagePhase"));
        assertEquals(3, ((String[]) Phone.get("messagePages")).length);
        assertEquals(Boolean.TRUE, Phone.call("isKeyUnlocked", Phone.get("lockFly")));
        // The hint has three pages, so two soft-left presses reach page index 2 and the third
        // closes the hint and play goes on in phase 1.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, Phone.num("stagePhase"));
        assertEquals(2, Phone.num("messagePage"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("play goes on", 1, Phone.num("stagePhase"));

        // The second marker, reached from column 32, unlocks the action key.
        Phone.setField(hero, "posX", Integer.valueOf(32 << 16));
        Phone.hold(Phone.RIGHT, 12);
        assertEquals(4, Phone.num("stagePhase"));
        assertEquals(Boolean.TRUE, Phone.call("isKeyUnlocked", Phone.get("lockAction")));
    }

    @Test
    public void winningTheStageShowsSummaryAndCodeThenTheNextLevelAndAfterTheLastBrawo() throws Exception {
        Phone.stage(1);
        Object hero = Phone.get("player");
        Phone.setField(hero, "blinkTimer", Integer.valueOf(1000));
        // Transforms the hero, leaves one hooligan with one hit left and puts the hero on it, so a
        // single fire press clears the stage.
        Phone.invoke(hero, "beginCharge");
        Phone.set("hooligansLeft", T);
        Object hooligan = Phone.sprite(250);
        Phone.setField(hooligan, "hitsLeft", T);
        Phone.setField(hero, "posX", Phone.field(hooligan, "posX"));
        Phone.setField(hero, "posY", Phone.field(hooligan, "posY"));
        Phone.press(Phone.FIRE);
        assertTrue("the last hooligan falls", Phone.until(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num("stagePhase") == 2;
            }
        }, 10));
        Phone.waitFor(9);
        // Right after the summary (owner 9) comes up, a pixel near the bottom is still black.
        assertEquals("fades in from black", 0, Phone.pixel(20, 160));
        Phone.tick(13);
        // After 13 frames a fire press jumps the counting straight to its target total, and a
        // second press goes on to owner 14.
        Phone.press(Phone.FIRE);
        assertEquals(Phone.get("targetTotal"), Phone.get("shownTotal"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForStage();
        // Soft-left there starts the next level, index 2; clearing maxLevel and reloading shows
        // that progress was saved.
        assertEquals(2, Phone.num("level"));
        Phone.set("maxLevel", F);
        Phone.call("loadGame");
        assertEquals("saved", 2, Phone.num("maxLevel"));

        // Level index 11 is taken as the last level, so nextStage shows owner 8 with the "Brawo!"
        // title instead of a stage.
        Phone.set("level", Integer.valueOf(11));
        Phone.call("nextStage");
        Phone.waitFor(8);
        assertEquals("Brawo!", Phone.get("menuTitle"));
    }

    @Test
    public void losingOnTimeLeadsToNameEntryAndTheSavedTable() throws Exception {
        Phone.stage(1);
        // A big bonus makes sure the score reaches the high-score table; with one unit left, a
        // single frame runs the clock out.
        Phone.set("bonusScore", Integer.valueOf(100000));
        Phone.set("timeLeft", T);
        Phone.tick(1);
        Phone.waitFor(8);
        assertEquals("Koniec gry", Phone.get("menuTitle"));
        // Fire leads from the game-over screen (owner 8) to owner 10 and then to name entry (owner
        // 12).
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        assertEquals("Najlepszy wynik", Phone.get("menuTitle"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(12);
        // Keys are entered multi-tap style: two presses of 2, a pause of 13 frames, then 3 give
        // "BD".
        Phone.type("22");
        Phone.tick(13);
        Phone.type("3");
        assertEquals("BD", Phone.call("getNameText", F));
        // Soft-right removes the last letter and soft-left saves, so the table (owner 11) stores
        // "B" with the current score at the top; clearing names[0] and reloading proves it was
        // written to the store.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(11);
        String[] names = (String[]) Phone.get("highScoreNames");
        names[0] = null;
        Phone.call("loadHighScores");
        assertEquals("B", names[0]);
        assertEquals(Phone.num("score"), ((int[]) Phone.get("highScores"))[0]);
    }

    @Test
    public void leavingPlayForTheMenuAndResumingGoesOnWhereItWas() throws Exception {
        Phone.stage(1);
        Object hero = Phone.get("player");
        Phone.hold(Phone.LEFT, 4);
        int x = Phone.num(hero, "posX");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        // The in-play menu lists eight entries; fire on the first one resumes.
        assertEquals(8, ((String[]) Phone.get("optionLabels")).length);
        Phone.press(Phone.FIRE);
        Phone.waitForStage();
        // Resuming keeps the same player object at the same position, still in phase 1.
        assertEquals(hero, Phone.get("player"));
        assertEquals(x, Phone.num(hero, "posX"));
        assertEquals(1, Phone.num("stagePhase"));
    }

    @Test
    public void highScoresShowTheThreeBest() throws Exception {
        Phone.mainMenu();
        String[] names = (String[]) Phone.get("highScoreNames");
        int[] scores = (int[]) Phone.get("highScores");
        // Sets the best entry by hand. The table screen shows each entry on two lines (rank and
        // name, then the score padded to six digits after a bar), so three entries make six lines.
        names[0] = "AAA";
        scores[0] = 300;
        Phone.open("Wyniki", 11);
        String[] lines = (String[]) Phone.get("textLines");
        assertEquals("1. AAA", lines[0]);
        assertEquals("|000300", lines[1]);
        assertEquals(6, lines.length);
    }

    @Test
    public void optionsToggleAndAreKeptForTheNextStart() throws Exception {
        Phone.mainMenu();
        Phone.open("Opcje", 2);
        // Fire toggles the entry under the cursor between "wł." and "wył.".
        assertEquals("Dźwięk: wł.", Phone.option());
        Phone.press(Phone.FIRE);
        assertEquals("Dźwięk: wył.", Phone.option());
        Phone.choose("Muzyka: wł.");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        assertEquals("Opcje", Phone.option());
        // After leaving for the menu, the stored settings read back with sound and music off and
        // vibration untouched.
        Phone.call("loadSettings");
        assertEquals(Boolean.FALSE, Phone.get("soundOn"));
        assertEquals(Boolean.FALSE, Phone.get("musicOn"));
        assertEquals(Boolean.TRUE, Phone.get("vibraOn"));
    }

    @Test
    public void helpAndAboutChangePagesAndScroll() throws Exception {
        Phone.mainMenu();
        Phone.open("Pomoc", 3);
        // Help starts on page 0; one step down and four frames scroll by 65536, one whole unit at
        // 16 fractional bits.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("page"));
        assertEquals(Boolean.TRUE, Phone.get("pageScrollable"));
        Phone.press(Phone.DOWN);
        Phone.tick(4);
        assertEquals(65536, Phone.num("pageScroll"));
        // Going left twice from page 1 gives 0 and then 2, so there are three pages and the list
        // wraps round.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("wraps round", 2, Phone.num("page"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(1);
        assertEquals("Pomoc", Phone.option());

        Phone.open("O programie", 4);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("page"));
    }

    @Test
    public void omnixExtrasShowTheIntroAndACodeForEachUnlockedLevel() throws Exception {
        // With maxLevel 2, levels 0 to 2 are unlocked: the intro page counts 3 codes and one page
        // follows for each level, 4 pages in all.
        Phone.set("maxLevel", Integer.valueOf(2));
        Phone.mainMenu();
        Phone.open("Omnix Extras", 13);
        String[] pages = (String[]) Phone.get("pageTexts");
        assertEquals(4, pages.length);
        assertTrue(pages[0].indexOf(" 3 kodów") != -1);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("page"));
        assertTrue(pages[1].indexOf("ss65g.zarajd") != -1);
    }

    @Test
    public void aPowerUpShowsItsOperatorScreenThenPlayGoesOnWithTheOverlay() throws Exception {
        Phone.stage(1);
        Object hero = Phone.get("player");
        Phone.setField(hero, "blinkTimer", Integer.valueOf(1000));
        // Eight frames of walking right from the start of level index 1 reach a power-up, which
        // opens owner 15 with the first omnixInfo text.
        Phone.hold(Phone.RIGHT, 8);
        Phone.waitFor(15);
        assertEquals(((String[]) Phone.get("omnixInfo"))[0], ((String[]) Phone.get("pageTexts"))[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForStage();
        assertEquals(hero, Phone.get("player"));
        // Back in play, the same hero carries a running invulnTimer as the overlay.
        assertTrue("overlay", Phone.num(hero, "invulnTimer") > 0);
    }

    @Test
    public void cheatsToggleFlagsAndActDuringPlayWithAPopup() throws Exception {
        Phone.stage(1);
        // The first code switches the state to 3, the popup; 12 frames close it, and afterwards
        // five frames leave the clock where it was.
        Phone.type("84637867");
        assertEquals(3, ((Integer) Phone.call("getState")).intValue());
        Phone.tick(12);
        int time = Phone.num("timeLeft");
        Phone.tick(5);
        assertEquals("clock stopped", time, Phone.num("timeLeft"));
        // Each further code is followed by 12 frames for its popup. They turn on cheat 1, make 12
        // levels selectable and transform the hero.
        Phone.type("625979");
        Phone.tick(12);
        assertEquals(Boolean.TRUE, Phone.call("isCheatOn", T));
        Phone.type("385599727");
        Phone.tick(12);
        assertEquals(12, ((Integer) Phone.call("maxSelectableLevel")).intValue());
        Phone.type("3366552");
        Phone.tick(12);
        assertEquals(1, Phone.num(Phone.get("player"), "chargeLevel"));
        // The last code wins the stage at once and sets stageFlag.
        Phone.type("02276243");
        assertEquals("stage won", 2, Phone.num("stagePhase"));
        assertEquals(Boolean.TRUE, Phone.get("stageFlag"));
    }

    @Test
    public void pauseStopsTheLoopSoundAndHeldKeysAndResumeBringsMusicBack() throws Exception {
        Phone.mainMenu();
        assertTrue(Phone.playing(45));
        // A held key (keyState 8) must be dropped on pause, so that it does not stay pressed after
        // the game resumes.
        Phone.set(Phone.canvas.getClass(), "keyState", Integer.valueOf(8));
        Phone.invoke(Phone.canvas, "hideNotify");
        assertEquals(Boolean.TRUE, Phone.get(Phone.canvas.getClass(), "paused"));
        assertEquals(0, ((Integer) Phone.get(Phone.canvas.getClass(), "keyState")).intValue());
        assertFalse(Phone.playing(45));
        Phone.invoke(Phone.canvas, "showNotify");
        assertEquals(Boolean.FALSE, Phone.get(Phone.canvas.getClass(), "paused"));
        assertTrue(Phone.playing(45));
        // pauseApp pauses the canvas as well; resumeGame afterwards leaves it running for the
        // tests that follow in this JVM.
        Phone.invoke(Phone.get("instance"), "pauseApp");
        assertEquals(Boolean.TRUE, Phone.get(Phone.canvas.getClass(), "paused"));
        Phone.invoke(Phone.canvas, "resumeGame");
    }

    @Test
    public void soundPlaysMusicEffectsAndTheTransformedMusicHonouringTheOptions() throws Exception {
        Phone.mainMenu();
        assertTrue("menu music", Phone.playing(45));
        // While music plays, the step sound 47 does not start.
        Phone.press(Phone.RIGHT);
        assertFalse("effects give way to music", Phone.playing(47));

        Phone.call("toggleMusic");
        assertFalse(Phone.playing(45));
        Phone.press(Phone.RIGHT);
        assertTrue("option step", Phone.playing(47));
        // With sound off, even the step sound stays silent once everything has been stopped.
        Phone.set("soundOn", Boolean.FALSE);
        Phone.tick(10);
        Phone.call("stopAllSounds");
        Phone.press(Phone.RIGHT);
        assertFalse(Phone.playing(47));

        Phone.set("musicOn", Boolean.TRUE);
        Phone.stage(1);
        // With music on again, transforming in play starts track 46.
        Phone.invoke(Phone.get("player"), "beginCharge");
        assertTrue("transformed music", Phone.playing(46));
    }
}
