/*
 * Checks the rules a stage depends on: tile collision through the game's static hit functions,
 * walking, flying and falling, enemy attacks, pickups, and how the clock and score behave when a
 * stage ends. The @Before method starts a fresh level index 1 for every test, so the counts,
 * positions and scores asserted below are those of a new stage. Sprites are moved with Phone.place
 * or by setting posX and posY directly, in fixed point with 16 fractional bits, where 32768 is
 * half a tile. Tests then step frames, and mode waits for a field to reach a value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a stage rests on, on level 2 (index 1) of the generated data: ground on row 13, a
 * wall at column 11, a ledge (floor 4) on row 10 at columns 14-17, stairs at (21, 12), (22, 11),
 * (23, 10) up to a floor left with down (8) on row 10 at columns 24-28.
 */
public class PlayRulesTest {
    Object hero;

    static Integer i(int value) {
        return Integer.valueOf(value);
    }

    /**
     * A Phone.until check that holds once the named int field of that sprite equals value; it is
     * used with mode, moveKind and posY.
     */
    static Phone.Check mode(final Object sprite, final String field, final int value) {
        return new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(sprite, field) == value;
            }
        };
    }

    /**
     * Counts listed sprites with that state code; null entries are empty slots.
     */
    static int count(int state) throws Exception {
        int count = 0;
        Object[] sprites = (Object[]) Phone.get("sprites");
        for (int n = 0; n < sprites.length; n++)
            if (sprites[n] != null && Phone.num(sprites[n], "state") == state)
                count++;
        return count;
    }

    /**
     * A sprite removed from the list is treated as gone from the stage.
     */
    static boolean listed(Object sprite) throws Exception {
        return java.util.Arrays.asList((Object[]) Phone.get("sprites")).contains(sprite);
    }

    @Before
    public void stage() throws Exception {
        Phone.start();
        Phone.set("soundOn", Boolean.TRUE);
        ((boolean[]) Phone.get("cheatFlags"))[1] = false;
        Phone.stage(1);
        hero = Phone.get("player");
    }

    @Test
    public void tilesBlockAsWallsLetFloorsPassFromBelowAndStairsCarry() throws Exception {
        // Places outside the map read as tile 1, so the edges block like walls.
        assertEquals("outside the map", 1, ((Integer) Phone.call("tileAt", i(-1), i(0))).intValue());
        // The right edge, x + 8192, would reach 68192 past column 10, beyond column 11's left side
        // at 65536. wallOffset pulls it back to 61440, which is 4096 short of the wall, so the
        // offset is -6752.
        int hit = ((Integer) Phone.call("checkWallHit", i((10 << 16) + 60000), i(13 << 16), i(8192), i(3 << 15))).intValue();
        assertEquals("the wall", 1, hit);
        assertEquals((11 << 16) - 4096, (10 << 16) + 60000 + 8192 + Phone.num("wallOffset"));

        // A flier rising into the ledge is not stopped (bit 1 clear), but one landing on it gets
        // floor kind 4. The bottom at (10 << 16) + 6553 needs -6553 to sit exactly on row 10.
        hit = ((Integer) Phone.call("checkRoofHit", i((14 << 16) + 32768), i((11 << 16) + 13107), i(-19661), i(32768))).intValue();
        assertEquals("the ledge lets a flier through from below", 0, hit & 1);
        hit = ((Integer) Phone.call("checkGroundHit", i((14 << 16) + 32768), i((10 << 16) - 6554), i(13107), i(32768))).intValue();
        assertEquals("and carries from above", 4, hit);
        assertEquals(-6553, Phone.num("groundOffset"));

        // At a quarter tile into column 21 the stair surface lies 49152 into row 12. The bottom at
        // 45875 + 6554 = 52429 gets -3277.
        hit = ((Integer) Phone.call("checkGroundHit", i((21 << 16) + 16384), i((12 << 16) + 45875), i(6554), i(32768))).intValue();
        assertEquals("the stair", 2, hit);
        assertEquals((12 << 16) + 49152 - ((12 << 16) + 45875 + 6554), Phone.num("groundOffset"));
        assertEquals(Boolean.TRUE, Phone.call("hasSolidAt", i((11 << 16) + 32768), i(12 << 16)));
        assertEquals(Boolean.FALSE, Phone.call("hasSolidAt", i((12 << 16) + 32768), i(12 << 16)));
    }

    @Test
    public void walkingClimbsStairsAndDownLeavesStairsAndFloorsButNotGroundOrLedges() throws Exception {
        Phone.setField(hero, "blinkTimer", i(1000));
        // On the plain ground, down does nothing.
        Phone.place(hero, 30);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num(hero, "moveKind"));

        Phone.setField(hero, "posX", i((21 << 16) + 32768));
        Phone.setField(hero, "posY", i((12 << 16) + 32768));
        // land puts the hero in walking state on the stair, so that holding right climbs instead
        // of falling.
        Phone.invoke(hero, "land");
        Phone.hold(Phone.RIGHT, 6);
        assertTrue("climbed", Phone.num(hero, "posY") < (12 << 16));
        assertEquals(0, Phone.num(hero, "moveKind"));
        Phone.press(Phone.DOWN);
        // Down on stairs drops the hero into falling (moveKind 1) until it reaches the ground at
        // row 13.
        assertEquals("off the stairs", 1, Phone.num(hero, "moveKind"));
        assertTrue(Phone.until(mode(hero, "posY", 13 << 16), 40));

        Phone.setField(hero, "posX", i((28 << 16) + 32768));
        Phone.setField(hero, "posY", i(10 << 16));
        Phone.invoke(hero, "land");
        Phone.press(Phone.DOWN);
        // Down on the floor at columns 24-28 falls through it, but on the ledge at columns 14-17
        // the hero stays on row 10.
        assertTrue("through the floor", Phone.until(mode(hero, "posY", 13 << 16), 40));

        Phone.setField(hero, "posX", i((14 << 16) + 32768));
        Phone.setField(hero, "posY", i(10 << 16));
        Phone.invoke(hero, "land");
        Phone.press(Phone.DOWN);
        Phone.tick(5);
        assertEquals("the ledge holds", 10 << 16, Phone.num(hero, "posY"));
    }

    @Test
    public void flightDrainsStaminaThenFallsUnlessEndlessAndTheChargeRunsOut() throws Exception {
        Phone.place(hero, 30);
        Phone.setField(hero, "blinkTimer", i(1000));
        // With 10 stamina the hero cannot take off; 30 stamina lasts through 32 frames of holding
        // up, and then it falls and lands.
        Phone.setField(hero, "stamina", i(10));
        Phone.hold(Phone.UP, 1);
        assertEquals("too tired to fly", 0, Phone.num(hero, "moveKind"));
        Phone.setField(hero, "stamina", i(30));
        Phone.hold(Phone.UP, 32);
        assertEquals(0, Phone.num(hero, "stamina"));
        assertEquals("falls when spent", 1, Phone.num(hero, "moveKind"));
        assertTrue(Phone.until(mode(hero, "moveKind", 0), 40));

        ((boolean[]) Phone.get("cheatFlags"))[1] = true;
        Phone.tick(30);
        Phone.hold(Phone.UP, 40);
        assertEquals("endless flight", 2, Phone.num(hero, "moveKind"));

        Phone.invoke(hero, "beginCharge");
        // The charge lasts 120 frames: it still holds after 119 and ends on the next frame, which
        // also stops the music (track -1).
        Phone.tick(119);
        assertEquals(1, Phone.num(hero, "chargeLevel"));
        Phone.tick(1);
        assertEquals(0, Phone.num(hero, "chargeLevel"));
        assertEquals(-1, Phone.num("musicTrack"));
    }

    @Test
    public void hooligansStrikeBackThrowTrashAndFallAfterTheirHits() throws Exception {
        Object hooligan = Phone.sprite(250, 0);
        Phone.place(hero, 41);
        Phone.place(hooligan, 41);
        // A long thinkTimer and idle appear to keep the hooligan still, so that within 40 frames
        // its strike puts the hero in mode 3 and costs at least 60 time units.
        Phone.setField(hooligan, "thinkTimer", i(1000));
        Phone.invoke(hooligan, "idle");
        int time = Phone.num("timeLeft");
        assertTrue("strikes", Phone.until(mode(hero, "mode", 3), 40));
        assertTrue(Phone.num("timeLeft") <= time - 60);
        time = Phone.num("timeLeft");
        Phone.tick(10);
        // While the hero blinks after a hit, ten frames cost only the ten units of the clock.
        assertEquals("no strike while blinking", time - 10, Phone.num("timeLeft"));

        // A cooldown of 1 makes the hooligan throw on the next frame, adding one pile that it
        // owns.
        Phone.setField(hooligan, "dropCooldown", i(1));
        int piles = Phone.num("trashCount");
        Phone.tick(1);
        assertEquals(piles + 1, Phone.num("trashCount"));
        assertEquals(1, Phone.num(hooligan, "pilesOut"));
        Object pile = null;
        Object[] trashPiles = (Object[]) Phone.get("trashPiles");
        for (int n = 0; n < trashPiles.length; n++)
            if (trashPiles[n] != null && Phone.field(trashPiles[n], "owner") == hooligan)
                pile = trashPiles[n];
        Phone.setField(pile, "trashLeft", i(1));
        Phone.invoke(pile, "sweepTrash");
        assertEquals("a swept-up pile frees its thrower's slot", 0, Phone.num(hooligan, "pilesOut"));
        // With three piles out no new one is thrown even when the cooldown runs out.
        Phone.setField(hooligan, "pilesOut", i(3));
        Phone.setField(hooligan, "dropCooldown", i(1));
        Phone.tick(1);
        assertEquals("three out at most", piles, Phone.num("trashCount"));

        Phone.setField(hero, "blinkTimer", i(1000));
        Phone.invoke(hero, "beginCharge");
        int hooligans = Phone.num("hooligansLeft");
        int bonus = Phone.num("bonusScore");
        // Each charged punch takes one hit; nine frames per round let the hooligan recover. At 0
        // hits it leaves the list, one fewer hooligan remains, and the bonus rises by 10.
        for (int hits = 2; hits > 0; hits--) {
            Phone.setField(hero, "posX", Phone.field(hooligan, "posX"));
            Phone.press(Phone.FIRE);
            Phone.tick(3);
            assertEquals(hits - 1, Phone.num(hooligan, "hitsLeft"));
            Phone.tick(6);
        }
        assertFalse(listed(hooligan));
        assertEquals(hooligans - 1, Phone.num("hooligansLeft"));
        assertEquals(bonus + 10, Phone.num("bonusScore"));
    }

    @Test
    public void dogsPounceBinsDropAnItemWhenPunchedAndItemsScore() throws Exception {
        Object dog = Phone.sprite(246);
        Phone.place(hero, 41);
        // A dog one column away pounces within ten frames and costs at least 60 time units; a
        // charged punch removes it for a bonus of 5.
        Phone.place(dog, 42);
        int time = Phone.num("timeLeft");
        assertTrue("pounces", Phone.until(mode(hero, "mode", 3), 10));
        assertTrue(Phone.num("timeLeft") <= time - 60);
        Phone.setField(hero, "blinkTimer", i(1000));
        Phone.invoke(hero, "beginCharge");
        Phone.tick(6);
        int bonus = Phone.num("bonusScore");
        Phone.setField(hero, "posX", Phone.field(dog, "posX"));
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        assertFalse("punched away", listed(dog));
        assertEquals(bonus + 5, Phone.num("bonusScore"));

        Object bin = Phone.sprite(245);
        Phone.setField(hero, "posX", Phone.field(bin, "posX"));
        Phone.setField(hero, "posY", Phone.field(bin, "posY"));
        // A punched bin slides (mode 1) and then, in mode 2, has dropped one more item sprite
        // (state 247).
        Phone.press(Phone.FIRE);
        Phone.tick(3);
        assertEquals("slides", 1, Phone.num(bin, "mode"));
        int items = count(247);
        assertTrue(Phone.until(mode(bin, "mode", 2), 10));
        assertEquals("dropped an item", items + 1, count(247));

        Object item = Phone.sprite(247, 1);
        time = Phone.num("timeLeft");
        bonus = Phone.num("bonusScore");
        // Putting the item on the hero collects it within two frames: a bonus of 30, plus 360 time
        // units on top of the 2 frames the clock ran.
        Phone.invoke(item, "setPosition", Phone.field(hero, "posX"), Phone.field(hero, "posY"));
        Phone.tick(2);
        assertFalse(listed(item));
        assertEquals(bonus + 30, Phone.num("bonusScore"));
        assertEquals(time - 2 + 360, Phone.num("timeLeft"));

        // A fresh stage with the dog on the hero's own column checks that the pounce still ends
        // with the dog back in mode 0.
        stage();
        dog = Phone.sprite(246);
        Phone.place(hero, 19);
        Phone.place(dog, 19);
        assertTrue("pounces on the first step", Phone.until(mode(hero, "mode", 3), 10));
        assertTrue("and still goes back to waiting", Phone.until(mode(dog, "mode", 0), 100));
    }

    @Test
    public void theClockWarnsAndRunsOutAndStagesEndInTheSummaryOrGameOver() throws Exception {
        Phone.tick(1);
        assertEquals(Boolean.FALSE, Phone.get("stageFlag"));
        assertTrue("start jingle", Phone.playing(52));
        Phone.set("timeLeft", i(121));
        // Two frames take the clock from 121 to 119, and the warning sound 51 is playing.
        Phone.tick(2);
        assertTrue("time warning", Phone.playing(51));
        Phone.set("trashScore", i(40));
        Phone.set("bonusScore", i(2));
        Phone.set("score", i(7));
        // A hit larger than the time left floors the clock at 0 and ends the stage in phase 2.
        Phone.call("hitTime", i(1000));
        assertEquals(0, Phone.num("timeLeft"));
        assertEquals(2, Phone.num("stagePhase"));
        Phone.tick(35);
        assertEquals(2, Phone.num("stagePhase"));
        // The stage points are added on frame 36: 7 + 40 + 2 = 49, and then game over (owner 8)
        // follows.
        Phone.tick(1);
        assertEquals("the stage points count on a loss", 49, Phone.num("score"));
        Phone.waitFor(8);

        Phone.stage(1);
        Phone.set("trashScore", i(350));
        Phone.set("timeLeft", i(600));
        // A won stage turns the 600 units of leftover time into a bonus of 250.
        Phone.call("finishStage", Boolean.TRUE);
        assertEquals("leftover time pays", 250, Phone.num("bonusScore"));
        Phone.tick(36);
        Phone.waitFor(9);
        // The summary counts trash up by 100 a frame until it reaches 350; fire then shows the
        // total of 350 + 250 = 600 and banks it into score, which started this fresh stage at 0.
        Phone.tick(12);
        int[] counted = new int[4];
        for (int n = 0; n < 4; n++) {
            Phone.tick(1);
            counted[n] = Phone.num("shownTrash");
        }
        assertArrayEquals(new int[] { 100, 200, 300, 350 }, counted);
        Phone.press(Phone.FIRE);
        assertEquals(600, Phone.num("shownTotal"));
        assertEquals("banked", 600, Phone.num("score"));
    }
}
