/**
 * Three behaviours share this class, chosen by the state code set at spawn: initWanderer uses 252,
 * initHooligan 250 and initDog 246. Sprite.update casts to Enemy for exactly these codes.
 */
public final class Enemy extends Sprite {
    /**
     * Frames since the last setMode, which resets it. The dog times its pounce animation and its
     * wait in mode 3 with it, and the hooligan its strike animation and its knockback.
     */
    public int stateTimer;
    /**
     * Frames left before think picks a new action. Setting it to 0 makes the next think choose at
     * once, because the pre-decrement then gives -1.
     */
    public int thinkTimer;
    /**
     * Where the dog spawned. After a charge, the dog turns toward this x to walk back.
     */
    private int spawnX;
    /**
     * Steps taken during the dog's charge, later counted down on the walk home.
     */
    private int chargeCount;
    /**
     * True while the dog runs at the player, false while it walks back toward spawnX.
     */
    private boolean chasing;

    /**
     * Punches a hooligan can take, indexed by kind, which initHooligan sets to 0 or 1. The same
     * index serves the tables below.
     */
    public static final int[] hitsTable = {2, 4};

    public static final int[] scoreTable = {10, 20};

    /**
     * Multiplied by 12 before SweeperMidlet.addTime, so kind 0 adds 240 and kind 1 adds 480.
     */
    public static final int[] rewardTable = {20, 40};

    /**
     * Multiplied by 12 for SweeperMidlet.hitTime after a strike: 60 for kind 0, 120 for kind 1.
     */
    public static final int[] pauseTable = {5, 10};

    /**
     * Step per frame, indexed by kind, that updateByState passes to move.
     */
    public static final int[] moveSpeeds = {10922, 7099};
    public int hitsLeft;
    /**
     * Piles from this hooligan still on the field. dropTrash raises it and Sprite.sweepTrash
     * lowers it, and patrol drops no pile while it is 3 or more.
     */
    public int pilesOut;
    /**
     * Total piles dropped, set to 0 only by initHooligan. It decides which pile is a fifth one.
     */
    private int pilesDropped;
    public int dropCooldown;
    /**
     * Set from the punching player's facing in takeHit and added to posX on each knockback frame.
     * It becomes 0 once blocked.
     */
    private int knockSpeed;

    /**
     * The first think call picks an action right away, because thinkTimer starts at 0.
     */
    public final void initWanderer(int ix, int iy) {
        state = 252;
        setImage(14);
        setAnim(23);
        setPosition(ix, iy);
        thinkTimer = 0;
        idle();
    }

    public final void idle() {

        setMode(0);
    }

    public final void turnTo(int d) {
        setFacing(d == 1);
        setMode(1);
    }

    /**
     * Modes double as animation rows. setAnimType restarts the frame only when the row changes,
     * but stateTimer is always reset.
     */
    public final void setMode(int newMode) {
        setAnimType(newMode);
        mode = newMode;
        stateTimer = 0;
    }

    /**
     * When the timer runs out, a coin flip either starts a walk in a random direction for 48 to 72
     * frames or stands still for 12 to 36.
     */
    public final void think() {
        if (--thinkTimer > 0)
            return;

        if (SweeperMidlet.randomBool()) {
            turnTo((SweeperMidlet.randomBool()) ? 1 : 2);

            thinkTimer = SweeperMidlet.randomRange(48, 72);
        } else {
            idle();

            thinkTimer = SweeperMidlet.randomRange(12, 36);
        }
    }

    public final void runFrame() {
        think();
        advanceFrame();
        move(8738);
    }

    /**
     * Only walking (mode 1) moves. The wall probe starts at the leading edge, half the width from
     * the centre, and step is negated when facing left. Example: facing left with width 65536 and
     * step 8738 gives edgeX posX - 32768 and a step of -8738.
     */
    public final void move(int step) {
        if (mode != 1)
            return;

        int edgeX = posX + ((facingLeft) ? (-width / 2) : (width / 2));
        step = (facingLeft) ? (-step) : step;
        int hit = SweeperMidlet.checkWallHit(edgeX, posY, step, height);
        boolean free;
        // The position changes only when hasSolidAt is true at the target.
        if (free = SweeperMidlet.hasSolidAt(posX + step + SweeperMidlet.wallOffset, posY)) {
            posX += step + SweeperMidlet.wallOffset;
        }

        // A wall hit or a false hasSolidAt turns the sprite around. After a wall hit, it may still
        // have moved this frame.
        if (hit == 0 && free)
            return;

        // blocked: turn around
        setFacing(!facingLeft);
    }

    public final void initDog(int wx, int wy) {
        setPosition(wx, wy);

        // Stored so that the walk home after a charge has a target.
        spawnX = wx;
        state = 246;
        setImage(18);
        setAnim(27);
        idle();
    }

    /**
     * Succeeds only when the player is on the same row, canBeHit is true, and the player is less
     * than one unit (65536) away.
     */
    public final boolean tryPounce() {
        Player2 player = SweeperMidlet.player;
        if (player.posY != posY)
            return false;

        if (!player.canBeHit())
            return false;

        if (SweeperMidlet.absDiff(player.posX, posX) >= 65536)
            return false;

        // The pounce hits the player. The dog then plays mode 2 once before waiting in mode 3.
        player.takeHit(this);
        setMode(2);
        SweeperMidlet.hitTime(60);
        return true;
    }

    /**
     * Unlike a hooligan, a dog has no hit count: one punch removes it for 5 points.
     */
    public final void onPunched(Player2 player) {
        SweeperMidlet.setPendingSound(50);

        SweeperMidlet.removeSprite(this);
        SweeperMidlet.spawnDust(this);
        SweeperMidlet.addFloatText(posX, posY - height, Integer.toString(5));
        SweeperMidlet.addBonusScore(5);
    }

    /**
     * Mode 0 waits for the player. Mode 1 runs, either charging or walking home. Mode 2 plays the
     * pounce. Mode 3 waits 36 frames, still able to pounce, then heads home.
     */
    public final void updateAI() {
        advanceFrame();
        if (mode == 0) {
            Player2 player = SweeperMidlet.player;
            if (player.posY != posY)
                return;
            if (!player.canBeHit())
                return;
            // 262144 is four times the 65536 pounce range, so the dog notices the player from four
            // units away.
            if (SweeperMidlet.absDiff(player.posX, posX) >= 262144)
                return;
            // Faces left when the player is to the left or level. Example: player at 100000 and
            // dog at 200000 gives 1, which faces left.
            turnTo((player.posX <= posX) ? 1 : 2);

            chasing = true;
            chargeCount = 0;
            return;
        } else if (mode == 1) {
            if (chasing) {
                if (!tryPounce()) {
                    chargeCount++;
                    // After 34 steps without a hit the charge ends. The walk home counts
                    // chargeCount back down, so it lasts as many steps as the charge took; a
                    // pounce on the first step leaves 0, and the walk home ends at once.
                    if (chargeCount == 34)
                        setMode(3);
                }
            } else if (--chargeCount <= 0)
                setMode(0);

            // move can also reverse the dog at a wall or edge, so a blocked charge or walk home
            // turns around.
            move(7645);
            return;
        } else if (mode == 2) {
            // The pounce lasts one pass through its animation row.
            if (++stateTimer >= SweeperMidlet.animationLength(SweeperMidlet.requireAnimation(animId), animType))
                setMode(3);
        } else if (mode == 3) {
            if (tryPounce())
                return;

            stateTimer++;
            if (stateTimer >= 36) {
                // turnTo also sets mode 1, so this branch runs only once. Mode 1 with chasing
                // false then walks chargeCount steps.
                turnTo((spawnX <= posX) ? 1 : 2);

                chasing = false;
            }
        }
    }

    /**
     * type must be 0 or 1, the only indices the four tables have.
     */
    public final void initHooligan(int type, int ix, int iy) {
        setPosition(ix, iy);

        kind = type;
        state = 250;
        setImage(15 + type);
        setAnim(24 + type);
        setPosition(ix, iy);

        hitsLeft = hitsTable[type];
        pilesDropped = 0;
        pilesOut = 0;
        // The first pile falls 120 frames after spawn.
        dropCooldown = 120;

        thinkTimer = 0;
        idle();
    }

    public final boolean tryStrike() {
        // Whenever chance(15) is true, the strike is skipped for this frame.
        if (SweeperMidlet.chance(15))
            return false;

        Player2 player = SweeperMidlet.player;
        if (player.posY != posY)
            return false;
        if (!player.canBeHit())
            return false;
        if (SweeperMidlet.absDiff(player.posX, posX) >= 65536)
            return false;

        player.takeHit(this);
        setMode(2);
        // Example: kind 1 gives 10 * 12 = 120.
        SweeperMidlet.hitTime(pauseTable[kind] * 12);
        return true;
    }

    public final void dropTrash() {
        pilesDropped++;

        // every fifth pile takes one sweep more
        int extra = pilesDropped % 5 == 0 ? 1 : 0;

        Sprite pile = new Sprite();
        pile.initTrash(extra, posX, posY, this);
        SweeperMidlet.addTrash(pile);
        pilesOut++;
    }

    public final void takeHit(Player2 player) {
        SweeperMidlet.setPendingSound(50);
        // Example: kind 0 starts at 2. The first punch leaves 1 and knocks it back, and the second
        // reaches 0 and removes it.
        hitsLeft--;

        if (hitsLeft == 0) {
            SweeperMidlet.removeSprite(this);
            SweeperMidlet.spawnDust(this);

            int score = scoreTable[kind];
            SweeperMidlet.addFloatText(posX, posY - height, Integer.toString(score));
            SweeperMidlet.addBonusScore(score);

            SweeperMidlet.addTime(rewardTable[kind] * 12);
            SweeperMidlet.onHooliganDefeated();

            return;
        }

        // 1 << 14 is 16384, pushing the hooligan the way the player faces.
        knockSpeed = ((player.facingLeft) ? (-1 << 14) : (1 << 14));
        setMode(3);
    }

    public final void patrol() {
        // A successful strike ends the frame, so the drop cooldown and think are skipped for it.
        if (tryStrike())
            return;

        // The cooldown restarts even when three piles are out, so a blocked drop waits another 120
        // frames. pilesOut drops again when a pile is swept away.
        dropCooldown--;
        if (dropCooldown <= 0) {
            if (pilesOut < 3) {
                dropTrash();
            }
            dropCooldown = 120;
        }

        think();
    }

    /**
     * Modes 2 and 3 end through patrol: with thinkTimer at 0, think at once calls turnTo or idle,
     * setting mode 1 or 0, unless tryStrike starts a new strike first.
     */
    public final void updateByState() {
        if (mode == 2) {
            advanceFrame();
            stateTimer++;
            if (stateTimer >= SweeperMidlet.animationLength(SweeperMidlet.requireAnimation(animId), animType)) {
                thinkTimer = 0;
                patrol();
            }
        } else if (mode == 3) {
            stateTimer++;
            // Knockback runs while stateTimer goes from 1 to 4, and the fifth frame calls patrol.
            if (stateTimer >= 5) {
                thinkTimer = 0;
                patrol();
            } else
                applyKnockback();
        } else {
            patrol();
            advanceFrame();
            // patrol runs before move, so a mode change from think takes effect in the same frame.
            move(moveSpeeds[kind]);
        }
    }

    public final void applyKnockback() {
        // As in move, the wall probe starts at the edge facing the push, chosen here from the sign
        // of knockSpeed.
        int edge = ((knockSpeed < 0) ? -1 : 1) * width / 2;
        int hit = SweeperMidlet.checkWallHit(posX + edge, posY, knockSpeed, height);

        boolean free;
        if (free = SweeperMidlet.hasSolidAt(posX + knockSpeed + SweeperMidlet.wallOffset, posY)) {
            posX += knockSpeed + SweeperMidlet.wallOffset;
        }

        if (hit == 0 && free) {
            return;
        }

        // Once blocked, later knockback frames add no push of their own.
        knockSpeed = 0;
    }
}
