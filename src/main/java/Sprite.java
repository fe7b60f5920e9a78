/*
 * Base sprite shared by all game objects: it holds position, size, facing, animation state and a
 * state code. update and draw dispatch on that code, so besides enemies this class itself runs
 * items (247), dust puffs (244), bins (245) and trash piles (253). posX is the horizontal centre
 * and posY the bottom edge, in fixed-point units where 65536 spans 16 image pixels. Each init
 * method sets the state code, image, animation and position together.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int posY;
    public int posX;
    public int width;
    public int height;
    public int imageId;
    public int animId;
    public int frameOffset;
    public int animType;
    public int frameIndex;
    public boolean facingLeft;
    /**
     * The code that update dispatches on. Codes without a case here, such as 253 for piles, get no
     * update from this class.
     */
    public int state;
    public int kind;
    public int mode;

    public final boolean isOnScreen() {
        int left = getLeft();
        int top = getTop();
        int image = SweeperMidlet.requireSpriteSet(imageId);
        // The margin on both axes is the sprite set height. 132 by 176 is the same view size that
        // GameCanvas.paint clips to.
        if (left < SweeperMidlet.cameraX - SweeperMidlet.spriteSetHeight(image) || left >= SweeperMidlet.cameraX + 132)
            return false;
        if (top < SweeperMidlet.cameraY - SweeperMidlet.spriteSetHeight(image) || top >= SweeperMidlet.cameraY + 176)
            return false;
        return true;
    }

    public final void setImage(int i) {
        imageId = i;

        updateSize();
    }

    public final void setAnim(int i) {
        animId = i;
        frameIndex = 0;
        animType = 0;
    }

    public final void setAnimType(int t) {
        // Setting the same row again keeps the current frame, so calling this every frame does not
        // restart the animation.
        if (animType == t)
            return;

        animType = t;
        frameIndex = 0;
    }

    public final void updateSize() {
        int i = SweeperMidlet.requireSpriteSet(imageId);
        // Pixels times 65536, divided by 16: a 12-pixel frame gives a width of 49152.
        width = (SweeperMidlet.transformedWidth(i, frameOffset) << 16) / 16;
        height = (SweeperMidlet.transformedHeight(i, frameOffset) << 16) / 16;
    }

    public final void advanceFrame() {
        // Wraps to 0 after the last frame of the row. updateBin relies on this to detect a
        // finished cycle.
        frameIndex = (frameIndex + 1) % SweeperMidlet.animationLength(SweeperMidlet.requireAnimation(animId), animType);
    }

    public final int getLeft() {
        return SweeperMidlet.toScreenX(posX - width / 2);
    }

    public final int getTop() {
        return SweeperMidlet.toScreenY(posY - height);
    }

    public final void draw(Graphics g) {
        if (state == 244) {
            drawEffect(g);
            return;
        }
        int frames = SweeperMidlet.requireAnimation(animId);
        int i = SweeperMidlet.animationFrame(frames, animType, frameIndex);

        int j = SweeperMidlet.requireSpriteSet(imageId);
        SweeperMidlet.drawFrameTransformed(j, g, i, getLeft(), getTop(), frameOffset);
    }

    public final void update() {
        if (state == 252) {
            ((Enemy)this).runFrame();
            return;
        } else if (state == 250) {
            ((Enemy)this).updateByState();
            return;
        } else if (state == 247) {
            advanceFrame();
            return;
        } else if (state == 246) {
            ((Enemy)this).updateAI();
            return;
        } else if (state == 245) {
            updateBin();
            return;
        } else if (state == 244) {
            tickEffect();
            return;
        }
    }

    public final void setFacing(boolean left) {
        facingLeft = left;
        // frameOffset is the transform passed to drawing and to updateSize: 0 when facing left, 2
        // when facing right.
        frameOffset = ((facingLeft) ? 0 : 2);
    }

    public final void setPosition(int i, int j) {
        posX = i;
        posY = j;
    }

    public final void spawn(int k, int ix, int iy) {
        state = 247;
        kind = k;
        setImage(17);
        setAnim(26);
        // Kinds 9 and up use row 4, and the rest use their kind capped at 3. For example, kind 5
        // gives row 3.
        setAnimType((k >= 9) ? 4 : SweeperMidlet.min(3, k));
        setPosition(ix, iy);
    }

    public final void collect() {
        SweeperMidlet.setPendingSound(49);
        SweeperMidlet.removeSprite(this);
        SweeperMidlet.spawnDust(this);

        // Kinds 9 and up give 200 points. Kinds 3 to 8 show a hint, and kinds 3 and 4 also unlock
        // a key. Kinds 0 to 2 score from scoreValues.
        if (kind >= 9) {
            SweeperMidlet.showOmnixPromo(kind - 9);
            SweeperMidlet.addFloatText(posX, posY - height, Integer.toString(200));
            SweeperMidlet.addBonusScore(200);

            return;
        }

        if (kind >= 3) {
            if (kind == 3) {
                SweeperMidlet.unlockKey(SweeperMidlet.lockAction);
            } else if (kind == 4) {
                SweeperMidlet.unlockKey(SweeperMidlet.lockFly);
            }
            SweeperMidlet.showHint(kind - 3);
            return;
        }
        SweeperMidlet.addFloatText(posX, posY - height, Integer.toString(scoreValues[kind]));
        SweeperMidlet.addBonusScore(scoreValues[kind]);

        if (kind == 1)
            SweeperMidlet.addTime(360);
    }

    public final void initDust(int ix, int iy) {
        state = 244;
        setImage(21);
        // Dust has no animation, so frameIndex just counts frames.
        frameIndex = 0;
        setPosition(ix, iy);
    }

    public final void drawEffect(Graphics g) {
        // Each image shows for two frames, so the six frames before removal show images 0 to 2.
        SweeperMidlet.drawFrame(SweeperMidlet.requireSpriteSet(imageId), g, frameIndex / 2, getLeft(), getTop());
    }

    public final void tickEffect() {
        frameIndex++;

        if (frameIndex < 6)
            return;

        SweeperMidlet.removeSprite(this);
    }

    public final void initBin(int ix, int iy) {
        state = 245;
        setImage(19);
        setAnim(28);
        // The bin rests in mode 0 until onHitBy sets mode 1.
        mode = 0;
        setAnimType(mode);
        setPosition(ix, iy);
    }

    public final void updateBin() {
        if (mode != 1)
            return;

        posX += speed;
        advanceFrame();
        // frameIndex returns to 0 after one full row, so the bin slides for one cycle. It then
        // stops in mode 2 and drops an item six speed steps ahead.
        if (frameIndex == 0) {
            setAnimType(++mode);

            Sprite item = new Sprite();
            // Kind 2 when chance(80) is true, otherwise kind 1.
            item.spawn((SweeperMidlet.chance(80)) ? 2 : 1, posX + speed * 6, posY);

            SweeperMidlet.addSprite(item);
        }
    }

    public final void onHitBy(Player2 player) {
        SweeperMidlet.setPendingSound(50);

        facingLeft = player.facingLeft;
        setAnimType(++mode);
        // Moves 10922 per frame in the direction the player faces.
        speed = (facingLeft) ? -10922 : 10922;
    }

    /**
     * Used by bins only: updateBin adds it to posX.
     */
    public int speed;
    public int trashLeft;
    /**
     * The hooligan that dropped the pile, or null.
     */
    public Enemy owner;

    public final void initTrash(int k, int ix, int iy, Enemy enemy) {
        state = 253;
        setImage(20);
        // Example: 3 sweeps, or 4 when dropTrash passes an extra of 1.
        trashLeft = 3 + k;
        owner = enemy;
        setPosition(ix, iy);
    }

    public final void drawTrash(Graphics g) {
        // Images count down with trashLeft, ending at image 0.
        SweeperMidlet.drawFrame(SweeperMidlet.requireSpriteSet(imageId), g, trashLeft - 1, getLeft(), getTop());
    }

    public final boolean sweepTrash() {
        // Every sweep scores 5, including the last one.
        SweeperMidlet.addTrashScore(5);

        --trashLeft;
        if (trashLeft == 0) {
            if (owner != null) {
                // Frees one of the owner's three pile slots.
                owner.pilesOut--;
            }
            SweeperMidlet.removeTrash(this);
            // While lockExtra is set (stage 0 sets it), the first pile swept away shows hint 6.
            if (!SweeperMidlet.isKeyUnlocked(SweeperMidlet.lockExtra)) {
                SweeperMidlet.unlockKey(SweeperMidlet.lockExtra);

                SweeperMidlet.showHint(6);
            }
            return true;
        }
        return false;
    }

    /**
     * Points for kinds 0 to 2, used by collect.
     */
    public static final int[] scoreValues = {
            100, 30, 50
    };
}
