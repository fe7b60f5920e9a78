/*
 * Controls the player sprite. tick runs once per frame: it counts down timers, refills stamina on
 * the ground, ends recoil, advances a sweep or a charged punch and picks up a nearby item. It then
 * moves the player through updateMotion, which chooses ground, falling or flying physics from
 * moveKind. mode selects the action (0 idle, 1 walking, 2 sweeping or punching, 3 recoil, 5
 * airborne), and chargeLevel selects both the speed pair and a block of six animation rows.
 * Sweeping twenty times starts a 120-frame charge, during which mode 2 punches hooligans, bins and
 * dogs instead of sweeping.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
    /**
     * Indexed by (chargeLevel << 1) + index. Uncharged speeds are 13653 for walking and 8192 for
     * flying and falling; charged ones are 16384 and 10922.
     */
    private static final int[] speeds = {13653, 8192, 16384, 10922};

    /**
     * Set to 60 by setInvulnerable and counted down in tick. drawPlayer draws an overlay while it
     * is positive.
     */
    public int invulnTimer;
    public int stateTimer;
    /**
     * Either 0 or 1. beginCharge raises it and endCharge lowers it.
     */
    public int chargeLevel;
    /**
     * 0 on the ground, 1 falling, 2 flying. updateMotion branches on it.
     */
    public int moveKind;
    /**
     * Displacement per frame, in the same fixed-point units as posX and posY. A positive velY
     * moves down.
     */
    public int velX;
    public int velY;
    /**
     * Ranges from 0 to 30. Each flying frame spends one, and each ground frame refills one.
     */
    public int stamina;
    public int chargeTimer;
    /**
     * Counts sweeps toward the 20 that start a charge. It returns to 0 only when a charge starts,
     * not between sweeps.
     */
    public int trashLevel;
    /**
     * Frames until the next sweep stroke. startSweep sets it to 12.
     */
    public int sweepTimer;
    /**
     * The pile found by startSweep, or null if none was near.
     */
    public Sprite sweptPile;
    public boolean onGround;
    /**
     * Set to 36 after a hit and counted down each frame. While it is non-zero, canBeHit is false
     * and drawPlayer blinks.
     */
    private int blinkTimer;
    /**
     * Half the sprite width. The wall and ground probes use it.
     */
    private int collisionWidth;

    public final void initPlayer(int ix, int iy) {
        state = 255;

        setFacing(true);

        setImage(13);
        setAnim(22);

        // Computed after setImage, which sets width.
        collisionWidth = width / 2;

        setPosition(ix, iy);

        stamina = 30;

        // endCharge runs before land, so chargeLevel is already 0 when land picks the animation
        // row.
        endCharge();
        land();
        blinkTimer = 0;
    }

    public final void setMode(int newMode) {
        stateTimer = 0;
        // Example: chargeLevel 1 with mode 2 gives row 8.
        setAnimType(6 * chargeLevel + newMode);
        mode = newMode;
    }

    private final boolean sweepOnce() {
        // sweepTrash returns true once the pile has no sweeps left.
        boolean gone = sweptPile.sweepTrash();

        // After 20 sweeps (240 frames) the charge starts. The sweep then ends even if the pile is
        // still there.
        if (++trashLevel == 20) {
            trashLevel = 0;
            beginCharge();

            return true;
        }
        return gone;
    }

    /**
     * Runs each frame in mode 2 at charge level 0. Every 12 frames it sweeps the pile once, and
     * startSweep starts the next 12-frame cycle.
     */
    private final void tickSweep() {
        --sweepTimer;

        // startSweep always sets 12, so this reaches 0 after exactly 12 frames.
        if (sweepTimer != 0)
            return;

        if (sweptPile != null) {
            if (sweepOnce()) {
                stopSweep();
            } else {
                startSweep();
            }
            return;
        }
        // With no pile, the sweep ends after a single 12-frame stroke.
        stopSweep();
    }

    public final boolean canBeHit() {

        return blinkTimer == 0;
    }

    public final void tick() {
        advanceFrame();

        if (invulnTimer > 0)
            invulnTimer--;
        if (blinkTimer > 0)
            --blinkTimer;
        if (moveKind == 0) {
            // Stamina refills by one per frame on ground, capped at 30. startFlying needs more than
            // 10.
            stamina = SweeperMidlet.min(stamina + 1, 30);
        }
        // Recoil ends on the sixth frame, when stateTimer passes 5, and the push stops with it.
        if (mode == 3 && ++stateTimer > 5) {

            velX = 0;
            setMode(0);
        }

        if (chargeLevel == 0) {
            if (mode == 2) {
                tickSweep();
            }
        } else if (chargeLevel == 1) {
            if (mode == 2) {
                stateTimer++;
                // The punch lands once its animation has run through. The nearby hooligan, bin and
                // dog are each struck if found.
                if (stateTimer >= SweeperMidlet.animationLength(SweeperMidlet.requireAnimation(animId), animType)) {
                    Enemy e = SweeperMidlet.findNearbyHooligan();
                    if (e != null) {
                        e.takeHit(this);
                    }
                    Sprite s = SweeperMidlet.findNearbyBin();
                    if (s != null) {
                        s.onHitBy(this);
                    }
                    e = SweeperMidlet.findNearbyDog();
                    if (e != null) {
                        e.onPunched(this);
                    }

                    velX = 0;
                    setMode(0);
                }
            }
            // Counts down on every frame of the charge, whatever the mode, so a charge lasts 120
            // frames.
            chargeTimer--;
            if (chargeTimer == 0) {
                endCharge();
            }
        }
        Sprite s = SweeperMidlet.findNearbyItem();
        if (s != null) {
            s.collect();
        }
        // Movement comes last, after every mode change above it.
        updateMotion();
    }

    public final void startWalk(int dir) {
        stopSweep();
        // stopSweep runs first, so a sweep is dropped even when the walk is refused.
        if (mode != 0 && mode != 1) {
            return;
        }

        // Example: an uncharged walk to the right gives velX 13653 and, on the ground, velY
        // -13653.
        int i = getSpeed(0);
        velX = (dir == 2) ? i : (-i);
        velY = (onGround ? (-velX) : 0);
        setFacing(dir == 1);
        if (!isWalking()) {
            setMode(1);
        }
    }

    public final void beginCharge() {
        SweeperMidlet.setMusicTrack(46);
        chargeLevel = 1;
        chargeTimer = 120;
        // A charge on the ground stops the player. In the air it keeps the mode and only switches
        // the animation row.
        if (moveKind == 0)
            clearMotion();
        else {
            setAnimType(6 * chargeLevel + mode);
        }
    }

    private void endCharge() {
        SweeperMidlet.setMusicTrack(-1);
        chargeLevel = 0;
        clearMotion();
    }

    public final void steer(int dir) {
        // Uses the air speed, index 1.
        int i = getSpeed(1);
        velX = (dir == 2) ? i : (-i);
        setFacing(dir == 1);
    }

    private final void clearMotion() {
        velX = (velY = 0);
        setMode(0);
    }

    public final boolean isWalking() {

        return mode == 1;
    }

    public final void stopWalk() {
        if (isWalking())
            clearMotion();
    }

    public final boolean isSweeping() {

        return mode == 2;
    }

    public final void startSweep() {
        if (mode != 0 && mode != 1 && mode != 2) {
            return;
        }

        velX = 0;
        sweepTimer = 12;
        sweptPile = SweeperMidlet.findNearbyTrash();

        setMode(2);
    }

    public final void stopSweep() {
        if (!isSweeping())
            return;

        setMode(0);
        sweptPile = null;
    }

    public final void land() {
        velX = (velY = 0);
        moveKind = 0;
        // Bit 2 of the probe one step below decides onGround.
        onGround = ((SweeperMidlet.checkGroundHit(posX, posY, 5461, collisionWidth) & 2) != 0);
        setMode(0);
    }

    public final void startFalling() {
        moveKind = 1;
        setMode(5);
    }

    public final void takeHit(Sprite e) {
        SweeperMidlet.setPendingSound(50);

        // The player is pushed away from the attacker: an attacker to the left gives +16384.
        velX = (e.posX < posX) ? 16384 : (-16384);

        velY = 0;
        setMode(3);
        blinkTimer = 36;
        SweeperMidlet.vibrateIfEnabled();
    }

    private final int getSpeed(int index) {

        return speeds[(chargeLevel << 1) + index];
    }

    /**
     * Direction bits: 2 right, 1 left, 4 up (negative velY), 8 down. Right wins over left and up
     * over down. Example: 2|4 while uncharged gives velX 8192 and velY -8192.
     */
    public final void fly(int directions) {
        int i = getSpeed(1);
        velX = (velY = 0);
        if ((directions & 2) != 0) {
            setFacing(false);
            velX += i;
        } else if ((directions & 1) != 0) {
            velX -= i;
            setFacing(true);
        }
        if ((directions & 4) != 0) {
            velY -= i;
        } else if ((directions & 8) != 0) {
            velY += i;
        }
        setMode(5);
    }

    public final void stepDown() {
        if (mode != 0 && mode != 1 && mode != 2)
            return;

        // Drops only when the probe one step below reports bit 2 or bit 8. The player then moves
        // down that step and starts falling.
        if ((SweeperMidlet.checkGroundHit(posX, posY, 5461, collisionWidth) & 0xa) == 0)
            return;

        posY += 5461;
        startFalling();
    }

    public final void startFlying() {
        if (mode != 0 && mode != 1 && mode != 2)
            return;

        // Taking off needs more than 10 stamina.
        if (stamina <= 10)
            return;

        moveKind = 2;
        setMode(5);
    }

    public final void punch() {

        setMode(2);
    }

    public final void setInvulnerable() {

        invulnTimer = 60;
    }

    private void moveGround() {
        int k = posX + ((velX < 0) ? (-collisionWidth / 2) : (collisionWidth / 2));
        SweeperMidlet.checkWallHit(k, posY, velX, height);
        posX += velX + SweeperMidlet.wallOffset;

        SweeperMidlet.checkGroundHit(posX, posY, velY, collisionWidth);
        posY += velY + SweeperMidlet.groundOffset;
        // probe one step below to see whether there is still floor
        int flags = SweeperMidlet.checkGroundHit(posX, posY, 5461, collisionWidth);
        onGround = (flags & 2) != 0;

        // No flag at all in the probe below (mask 0xf) means there is no floor, so the player
        // starts to fall.
        if ((flags & 0xf) == 0) {
            startFalling();
            return;
        }

        // When there are floor flags but not bit 2, the player is moved down one step plus the
        // ground offset.
        if (!onGround) {
            posY += 5461 + SweeperMidlet.groundOffset;
        }
    }

    private void moveFalling() {
        int k = posX + ((velX < 0) ? (-collisionWidth / 2) : (collisionWidth / 2));
        SweeperMidlet.checkWallHit(k, posY, velX, height);
        posX += velX + SweeperMidlet.wallOffset;
        // Gravity adds 5461 per frame, clamped to ±65536. From rest, velY reaches 65532 after 12
        // frames and is capped on the 13th.
        velY = SweeperMidlet.clamp(velY + 5461, -65536, 65536);

        int flags = SweeperMidlet.checkGroundHit(posX, posY, velY, collisionWidth);
        posY += velY + SweeperMidlet.groundOffset;

        // Any ground flag ends the fall through land, which zeroes both velocities.
        if ((flags & 0xf) != 0) {
            land();
        }
    }

    private void moveFlying() {
        // Stamina drains each frame unless SweeperMidlet.isCheatOn(1) is true. At zero the player is knocked
        // down.
        if (!SweeperMidlet.isCheatOn(1)) {
            --stamina;
            if (stamina <= 0) {
                stamina = 0;

                startFalling();
                return;
            }

        }
        int k = posX + ((velX < 0) ? (-collisionWidth / 2) : (collisionWidth / 2));
        SweeperMidlet.checkWallHit(k, posY, velX, height);
        posX += velX + SweeperMidlet.wallOffset;
        int flags;
        // Rising probes from the head (posY - height) with checkRoofHit, while sinking probes from
        // the feet and lands on contact. A velY of 0 skips both vertical checks.
        if (velY < 0) {
            int top = posY - height;
            flags = SweeperMidlet.checkRoofHit(posX, top, velY, collisionWidth);
            posY += velY;
            if ((flags & 1) != 0) {
                posY += SweeperMidlet.groundOffset;
            }
        } else if (velY > 0) {
            flags = SweeperMidlet.checkGroundHit(posX, posY, velY, collisionWidth);
            posY += velY;

            if ((flags & 0xf) != 0) {
                posY += SweeperMidlet.groundOffset;
                land();
            }
        }
        velX = SweeperMidlet.mulFix(velX, 62259);
        velY = SweeperMidlet.mulFix(velY, 62259);
    }

    private void updateMotion() {
        // Mode 4 freezes all motion.
        if (mode != 4) {
            if (moveKind == 0) {
                moveGround();
            } else if (moveKind == 1) {
                moveFalling();
            } else if (moveKind == 2) {
                moveFlying();
            }
        }
    }

    public final void drawPlayer(Graphics g) {
        // skip every other frame while blinking after a hit
        if (blinkTimer % 2 == 0) {
            int anim = SweeperMidlet.requireAnimation(animId);
            int frame = SweeperMidlet.animationFrame(anim, animType, frameIndex);

            int i = SweeperMidlet.requireSpriteSet(imageId);
            SweeperMidlet.drawFrameTransformed(i, g, frame, getLeft(), getTop(), frameOffset);
        }
        if (invulnTimer > 0) {
            int overlay = SweeperMidlet.requireAnimation(26);
            // The overlay frame cycles with the remaining invulnerability time, using row level
            // + 5 of animation 26.
            int frame = SweeperMidlet.animationFrame(overlay, SweeperMidlet.level + 5, invulnTimer % SweeperMidlet.animationLength(
                    overlay, SweeperMidlet.level + 5));
            SweeperMidlet.drawFrameTransformed(SweeperMidlet.requireSpriteSet(17), g, frame, getLeft(), getTop(), 0);
        }
    }
}
