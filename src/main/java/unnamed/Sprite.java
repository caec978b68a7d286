/*
 * Sprite is the per-object actor of a tile-map game. It loads its kind, start position, flags and
 * link parameters from the scene byte table and takes frame images from a shared animation. Each
 * frame, act dispatches on kind to player steering, party following, wandering NPCs, keyframed
 * walks, option menus, triggers or scripts, and draw paints the sprite relative to the camera.
 * Sprites reach each other through params, whose non-negative entries index GameCanvas.allSprites.
 * One sprite fires another by calling performAction on it, which clears the target's dormant bit 8
 * so the target's own act branch starts to run; most branches set bit 8 again when they
 * finish. Movement goes through setState, which picks a pose and its velocities, and then move,
 * which applies them after clip, collision and tile checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Poses 0 to 3 are resting and 4 to 7 are the matching walking poses, facing down, left, right and
 * up; steerByKeys and faceTowardPlayer keep that layout, and walking pose n+4 falls back to
 * resting pose n.
 */
public final class Sprite extends AnimatedSprite{

    /**
     * Indexes GameCanvas.animations and selects the branch in performAction, act and draw: 4
     * is the key-steered player, 116 is steered while flying is true, and 5, 6 and 7 follow
     * the party.
     */
    public int kind; 
    /**
     * Slot 0 is the controlled player sprite, filled by registerPlayer; slots 1 to 3 are only
     * checked by kinds 5, 6 and 7 before they follow, and many methods dereference party[0]
     * without a null check.
     */
    public static Sprite[] party = new Sprite[4];
    /**
     * -1 means nothing has fired yet. The trigger routines store the fired sprite's index, or
     * getIndex() as a marker, so they fire once until flag 32 lets them re-arm.
     */
    public int targetId;
    /**
     * Set to {0,0,1,1} by load and init only when the animation's version has bit 2, the same bit
     * that enables sprite collision in move; otherwise it stays zero.
     */
    public short[] cellBox; 
    /**
     * Bit 1 mirrors the sprite. Bit 8 makes act stop before its kind dispatch, bit 32 lets
     * triggers re-arm, bit 128 skips update(), and any of bits 16 or 64 (mask 80) hides the sprite
     * from act and draw.
     */
    public int flags;    
    /**
     * Whenever setFlag on this sprite touches bit 16 or 64, those bits are set on the owner;
     * touching bit 64 also detaches it.
     */
    public Sprite owner;
    /**
     * Set on party[0] by linkToPlayer to the sprite whose trigger the player just fired.
     */
    public Sprite escort; 
    /**
     * Four offsets added to offsetX and layer by getTriggerBox to form the trigger box; load copies
     * them from GameCanvas.spriteBoundsX.
     */
    public short[] anchorOffset;
    public byte statusType;
    public byte statusTurns;
    /**
     * Spawn position from load. The clip bounds in move are relative to homeX and homeZ, and kinds
     * 91 to 93 snap back here after staying displaced too long.
     */
    public int homeX;
    public int homeY;
    public int homeZ;
    /**
     * Link ids and arguments. getLinked treats an entry >= 0 as an index into
     * GameCanvas.allSprites and a negative entry as no link.
     */
    public short[] params;
    /**
     * Position of the sprite's record in the scene data; it also keys spriteOverride,
     * spriteCounters, scriptIds and the layerFrames lists.
     */
    public int index;
    /**
     * move never lets this sprite block the one stored here.
     */
    public Sprite partner;
    public int statusHeal;
    public int statusDamage;   
    public int stance; 
    /**
     * Scratch buffer that every getCollisionBox call overwrites and returns by reference, so read it
     * before calling getCollisionBox again on the same sprite.
     */
    public short[] collisionBox;
    /**
     * Left, top, right and bottom limits relative to home, from spriteBoundsY. When all four are
     * zero, move skips clipping.
     */
    public short[] clipBounds;    
    /**
     * Number of frames a kind 91 to 93 sprite with flag 16 may stay apart from the player before
     * act sends it home.
     */
    public int stuckLimit;
    /**
     * Bit 1 negates vertical and bounce velocities outside sortInPlace, bit 2 forces odd poses in
     * sortInPlace, and bits 4 and 8 choose the mirror flag in setState.
     */
    public int extraFlags;
    /**
     * velX and velY are added to the position by move. velZ moves offsetY away from layer to give
     * height, and bounceVel is added to velZ on each move.
     */
    public int velX;
    public int velY;
    public int velZ;
    /**
     * The push values end up in velX at the end of move rather than in the position directly, so a
     * push shows up on later frames.
     */
    public int pushX;
    public int bounceVel;
    public int pushY; 
    public int hitBoxHeight;
    /**
     * True while tryChannel's choice prompt is open.
     */
    public boolean casting;
    /**
     * Index of the current 10-byte record in advancePath; beginWalk resets it to 0 so a walk
     * restarts at its first record.
     */
    public int pathStep;
    /**
     * move sets this to 3 each call, 0 when the player is blocked with no slide found, and 1 when
     * it slides along a wall.
     */
    public int moveMode; 
    /**
     * targetId starts at -1 (no target) and stuckLimit at 500. The four-element boxes are
     * allocated here, including triggerBox, which is declared further down.
     */
    public Sprite(){
        this.flags = 0;
        this.stance = 1;
        this.targetId = -1;
        cellBox = new short[4];
        collisionBox = new short[4];
        anchorOffset = new short[4];
        clipBounds = new short[4];
        triggerBox = new short[4];
        this.stuckLimit = 500;
        this.pathStep = 0;
    }
    
    public final void load(final int spriteIndex) {
        this.index = spriteIndex;
        // Each sprite's record starts at spriteOffsets[spriteIndex]; the first two bytes of the
        // record are skipped.
        final byte[] scene = GameCanvas.sceneBytes;
        int pos = GameCanvas.spriteOffsets[spriteIndex];
        pos += 2;
        this.kind = scene[pos++];
        // Java bytes are signed, so adding 256 restores the unsigned kind, for example -2 becomes
        // 254.
        if (this.kind < 0) {
            this.kind = this.kind + 128 + 128;
        }
        // Frames are resolved through the animation's frameIndexes, so every sprite of one kind
        // shares the same Image objects.
        this.animation = GameCanvas.animations[this.kind];
        this.frames = new Image[this.animation.frameIndexes.length];
        for (int frameNo = 0; frameNo < this.animation.frameIndexes.length; ++frameNo) {
            this.frames[frameNo] = GameCanvas.frameImages[this.animation.frameIndexes[frameNo]];
        }
        // The starting frame is read here but applied only after the bounds are copied, through
        // setFrame.
        final byte frame = scene[pos++];
        this.flags = GameCanvas.readUnsigned(scene, pos, 4);
        pos += 4;
        // One byte between the flags and the parameter count is skipped.
        ++pos;
        // The count byte is halved by the shift, so a stored 8 yields 4 params.
        final int paramCount = scene[pos++] >> 1;
        super.offsetX = this.homeX = GameCanvas.readUnsigned(scene, pos, 2);
        pos += 2;
        // The y value lands in layer, offsetY and homeY, and then homeZ, so the sprite starts
        // standing on its ground line with no height.
        super.offsetY = this.homeY = super.layer = GameCanvas.readUnsigned(scene, pos, 2);
        pos += 2;
        this.homeZ = super.offsetY;
        // Sixteen bytes after the position are skipped before the parameter list.
        pos += 16;
        this.params = new short[paramCount];
        for (int p = 0; p < paramCount; ++p) {
            // The short cast keeps the low 16 bits, so a read value of 65535 becomes -1, which
            // getLinked treats as no link.
            this.params[p] = (short)GameCanvas.readUnsigned(scene, pos, 2);
            pos += 2;
        }
        // Shifting by 2 picks the sprite's four-short slice, so sprite 3 copies elements 12 to 15
        // of each bounds table.
        System.arraycopy(GameCanvas.spriteBoundsX, spriteIndex << 2, this.anchorOffset, 0, 4);
        System.arraycopy(GameCanvas.spriteBoundsY, spriteIndex << 2, this.clipBounds, 0, 4);
        this.targetId = -1;
        super.setFrame(frame, true, true);
        if ((this.animation.version & 0x2) != 0x0) {
            this.cellBox[0] = 0;
            this.cellBox[1] = 0;
            this.cellBox[2] = 1;
            this.cellBox[3] = 1;
        }
        // boxWidth and boxHeight are the spans between columns 2 and 0, and between 3 and 1, of the
        // animation's first offsets entry.
        super.boxWidth = this.animation.offsets[0][2] - this.animation.offsets[0][0];
        super.boxHeight = this.animation.offsets[0][3] - this.animation.offsets[0][1];
    }
    
    /**
     * Builds a sprite without a scene record. Every params slot is -1, so getLinked returns null
     * for each of them; returning this lets callers chain the setup.
     */
    public final Sprite init(final int index, final int kind, final int frame) {
        this.index = index;
        this.kind = kind;
        this.animation = GameCanvas.animations[kind];
        this.frames = new Image[this.animation.frameIndexes.length];
        for (int frameNo = 0; frameNo < this.animation.frameIndexes.length; ++frameNo) {
            this.frames[frameNo] = GameCanvas.frameImages[this.animation.frameIndexes[frameNo]];
        }
        this.params = new short[] { -1, -1, -1, -1 };
        this.anchorOffset = new short[] { -1, -1, -1, -1 };
        this.clipBounds = new short[] { -1, -1, -1, -1 };
        this.targetId = -1;
        super.setFrame(frame, true, true);
        if ((this.animation.version & 0x2) != 0x0) {
            this.cellBox[0] = 0;
            this.cellBox[1] = 0;
            this.cellBox[2] = 1;
            this.cellBox[3] = 1;
        }
        return this;
    }
    
    /**
     * Zeroes every field and box so the instance can be reused. The loop assumes that all five
     * boxes are at least as long as anchorOffset. targetId ends at 0 here, while load and init set
     * it to -1 before use.
     */
    public final void clearState() {
        this.escort = null;
        this.owner = null;
        for (int slot = 0; slot < this.anchorOffset.length; ++slot) {
            this.triggerBox[slot] = (this.cellBox[slot] = (this.collisionBox[slot] = (this.clipBounds[slot] = (this.anchorOffset[slot] = 0))));
        }
        this.pathStep = 0;
        this.velX = (this.velY = (this.velZ = 0));
        this.index = (this.kind = 0);
        this.pushX = 0;
        this.bounceVel = 0;
        this.pushY = 0;
        this.extraFlags = 0;
        this.params = null;
        this.homeX = (this.homeZ = (this.homeY = 0));
        this.partner = null;
        this.stance = 1;
        this.animationDone = false;
        this.flags = 0;
        this.targetId = 0;
        super.reset();
        this.frames = null;
        this.looping = true;
        this.blocked = false;
        super.offsetX = (super.layer = (super.offsetY = 0));
        this.animation = null;
    }
    
    /**
     * True if any bit of the mask is set, so hasFlag(80) holds when either bit 16 or bit 64 is on.
     */
    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0x0;
    }
    
    /**
     * Changes this sprite's flags and also updates the scene override table, the owner and the
     * visible list as needed.
     */
    public final void setFlag(final int mask, final boolean on) {
        if (on) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
        // Scene sprites, those with an index below spriteCount, write their flags back to
        // spriteOverride unless screenState is 28.
        if (this.index < GameCanvas.spriteCount && GameCanvas.screenState != 28) {
            GameCanvas.spriteOverride[this.index] = this.flags;
        }
        // Any change to bit 16 or 64 sets those bits on the owner, even when they are being
        // cleared here, and then rebuilds the visible list. For example, performAction's
        // setFlag(92, false) clears bits 4, 8, 16 and 64, sets all of them on the owner, and drops
        // the owner because 92 contains 64.
        if ((mask & 0x10) != 0x0 || (mask & 0x40) != 0x0) {
            if (this.owner != null) {
                this.owner.setFlag(mask, true);
                if ((mask & 0x40) != 0x0) {
                    this.owner = null;
                }
            }
            GameCanvas.updateVisible();
        }
    }
    
    /**
     * Opens an option menu titled by params[0] with option texts from params 2, 4, 6 and 8.
     * Because performAction cleared bit 8, act then calls fireChoice to follow the choice.
     */
    private void openChoices() {
        final GameCanvas gc = GameCanvas.getInstance();
        GameCanvas.getString(this.params[1]);
        gc.openDialog(this.params[0], GameCanvas.getString(this.params[2]), GameCanvas.getString(this.params[4]), GameCanvas.getString(this.params[6]), GameCanvas.getString(this.params[8]));
    }
    
    private void fireChoice() {
        // While optionDialogOpen is true this returns before setting bit 8, so the check repeats every
        // frame until the animation ends.
        if (GameCanvas.optionDialogOpen) return;
        Sprite linked = null;
        this.setFlag(8, true);
        // Choice n fires the link in params[2n+3], the slot right after the text openChoices showed for
        // it; choice 2 fires params[7], whose text was params[6]. Any other value fires nothing.
        switch (GameCanvas.getInstance().dialogSelected) {
            case 0: {
                linked = this.getLinked(3);
                break;
            }
            case 1: {
                linked = this.getLinked(5);
                break;
            }
            case 2: {
                linked = this.getLinked(7);
                break;
            }
            case 3: {
                linked = this.getLinked(9);
                break;
            }
        }
        if (linked != null) {
            linked.performAction();
        }
    }
    
    /**
     * Trigger logic for kind 124, skipped while the player has bit 4 set.
     */
    private void updateGuard() {
        if (party[0].hasFlag(4)) {
            return;
        }
        this.seekTarget();
    }
    
    /**
     * Fires the params[1] sprite according to the pose: 0 on touch, 1 on touch plus key 144, 2
     * when a bit of the params[0] sprite's flags is set. Each fire is recorded in clearedGrid, so
     * act stops calling this method for the sprite.
     */
    private void seekTarget() {
        switch (this.getIndex()) {
            case 0: {
                // params[0] is the sprite whose box must be touched; without that link the player
                // stands in.
                Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    anchor = party[0];
                }
                if (this.targetId == -1) {
                    if (this.overlaps(this.getTriggerBox(), anchor.getTriggerBox())) {
                        final Sprite linked = this.getLinked(1);
                        // The linked sprite must be dormant (bit 8), so a sprite that is already running
                        // is not restarted.
                        if (linked.hasFlag(8) && this.targetId == -1) {
                            // If the fired sprite is in the air (offsetY differs from layer), it
                            // is dropped to this sprite's ground line and its horizontal motion is
                            // stopped.
                            if (linked.offsetY != linked.layer) {
                                linked.offsetY = this.layer;
                                linked.velX = 0;
                            }
                            // act reads this clearedGrid entry for kind 124 and returns early
                            // once it is set, so this fire persists per sceneId.
                            GameCanvas.clearedGrid[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                            linked.performAction();
                            this.targetId = linked.index;
                            return;
                        }
                    }
                    break;
                }
                // With bit 32 the trigger re-arms once the boxes stop overlapping, so touching
                // again fires again.
                if (this.hasFlag(32)) {
                    if (!this.overlaps(this.getTriggerBox(), anchor.getTriggerBox())) {
                        this.targetId = -1;
                    }
                    break;
                }
                break;
            }
            case 1: {
                Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    anchor = party[0];
                }
                // Pose 1 needs overlap plus a press of key 144, and does nothing while
                // flying is true.
                if (!GameCanvas.flying && this.overlaps(this.getTriggerBox(), anchor.getTriggerBox()) && GameCanvas.isKeyPressed(144)) {
                    final Sprite linked = this.getLinked(1);
                    if (linked.hasFlag(8) && this.targetId == -1) {
                        GameCanvas.clearedGrid[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                        linked.performAction();
                        if (linked.offsetY != linked.layer) {
                            linked.offsetY = this.layer;
                            linked.velX = 0;
                        }
                        this.targetId = linked.index;
                        // resetFlags follows the press so the same key press is not handled twice.
                        GameCanvas.resetFlags();
                        return;
                    }
                    if (this.hasFlag(32)) {
                        this.targetId = -1;
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                final Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    break;
                }
                if (this.targetId != this.getIndex()) {
                    // Fires when bit params[3] of the params[0] sprite's flags is set; params[3] =
                    // 5 tests mask 32.
                    if ((anchor.flags & 1 << this.params[3]) != 0x0) {
                        final Sprite linked = this.getLinked(1);
                        if (linked != null) {
                            if (linked.offsetY != linked.layer) {
                                linked.offsetY = this.layer;
                                linked.velX = 0;
                            }
                            GameCanvas.clearedGrid[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                            linked.performAction();
                            // Storing getIndex(), which is 2 in this branch, blocks repeat fires
                            // until flag 32 clears it.
                            this.targetId = this.getIndex();
                            return;
                        }
                    }
                    break;
                }
                if (this.hasFlag(32)) {
                    this.targetId = -1;
                    break;
                }
                break;
            }
        }
    }
    
    private void updateTrigger() {
        if (party[0].hasFlag(4)) {
            return;
        }
        this.seekTargetSimple();
    }
    
    /**
     * The same trigger rules as seekTarget without the clearedGrid marking, so firing is limited
     * only by targetId. Kind 2 runs this every frame from act, and the pose-3 branch is the
     * flag-bit test.
     */
    private void seekTargetSimple() {
        switch (this.getIndex()) {
            case 0: {
                Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    anchor = party[0];
                }
                if (this.targetId == -1) {
                    if (this.overlaps(this.getTriggerBox(), anchor.getTriggerBox())) {
                        final Sprite linked = this.getLinked(1);
                        if (linked.hasFlag(8) && this.targetId == -1) {
                            if (linked.offsetY != linked.layer) {
                                linked.offsetY = this.layer;
                                linked.velX = 0;
                            }
                            linked.performAction();
                            this.targetId = linked.index;
                            return;
                        }
                    }
                    break;
                }
                if (this.hasFlag(32)) {
                    if (!this.overlaps(this.getTriggerBox(), anchor.getTriggerBox())) {
                        this.targetId = -1;
                    }
                    break;
                }
                break;
            }
            case 1: {
                Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    anchor = party[0];
                }
                if (!GameCanvas.flying && this.overlaps(this.getTriggerBox(), anchor.getTriggerBox()) && GameCanvas.isKeyPressed(144)) {
                    final Sprite linked = this.getLinked(1);
                    if (linked.hasFlag(8) && this.targetId == -1) {
                        linked.performAction();
                        if (linked.offsetY != linked.layer) {
                            linked.offsetY = this.layer;
                            linked.velX = 0;
                        }
                        this.targetId = linked.index;
                        GameCanvas.resetFlags();
                        return;
                    }
                    if (this.hasFlag(32)) {
                        this.targetId = -1;
                        return;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                Sprite linked = null;
                if (this.targetId != this.getIndex()) {
                    // Pose 2 fires params[1] unconditionally and sets this sprite dormant so it
                    // happens once per activation.
                    this.setFlag(8, true);
                    linked = this.getLinked(1);
                    linked.performAction();
                    this.targetId = -1;
                    return;
                }
                break;
            }
            case 3: {
                final Sprite anchor = this.getLinked(0);
                if (anchor == null) {
                    break;
                }
                if (this.targetId != this.getIndex()) {
                    if ((anchor.flags & 1 << this.params[3]) != 0x0) {
                        final Sprite linked = this.getLinked(1);
                        if (linked != null) {
                            if (linked.offsetY != linked.layer) {
                                linked.offsetY = this.layer;
                                linked.velX = 0;
                            }
                            linked.performAction();
                            this.targetId = this.getIndex();
                            return;
                        }
                    }
                    break;
                }
                if (this.hasFlag(32)) {
                    this.targetId = -1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Starts a keyframed walk: it clears this sprite's bit 8 so act runs advanceWalk, resets
     * the shared walk counters, and sets inBattleMenu, which blocks player input in act.
     */
    private void beginWalk() {
        this.setFlag(8, false);
        GameCanvas.letterboxHeight = 0;
        GameCanvas.inBattleMenu = true;
        GameCanvas.skipUpdate = false;
        GameCanvas.instantMode = false;
        GameCanvas.frameCursor = 0;
        // Scans every layer for the list containing this sprite, makes that list current, and
        // rewinds every listed sprite to record 0 with zero velocities.
        for (int i = 0; i < GameCanvas.layerGroupCount; ++i) {
            for (int j = 0; j < GameCanvas.layerCounts[i]; ++j) {
                if (GameCanvas.layerFrames[i][j] == this.index && GameCanvas.currentLayer != i) {
                    GameCanvas.currentLayer = i;
                }
                final Sprite actor = GameCanvas.getObject(GameCanvas.layerFrames[i][j]);
                this.velZ=0;
                this.bounceVel=0;
                this.velX=0;
                this.velY=0;
                actor.pathStep = 0;
                actor.bounceVel=0;
                actor.velZ=0;
                actor.velX=0;
                actor.velY=0;
            }
        }
        // The params[0] link, when present, is handed to GameCanvas.setTarget.
        final Sprite leader = this.getLinked(0);
        if (leader != null) {
            GameCanvas.setTarget(leader, true);
        }
    }
    
    /**
     * Called each frame for kind 0 and steps the walk keys in GameCanvas.frameCursor up to
     * layerIds[currentLayer]. When the walk ends it fires params[1].
     */
    private void advanceWalk() {
        if (GameCanvas.skipUpdate) {
            return;
        }
        if (GameCanvas.instantMode) {
            // instantMode plays every remaining key in one frame, then hands this sprite to
            // setTarget.
            while (GameCanvas.frameCursor < GameCanvas.layerIds[GameCanvas.currentLayer]) {
                this.advancePath(GameCanvas.frameCursor++);
            }
            GameCanvas.setTarget(this, true);
        }
        else if (GameCanvas.frameCursor < GameCanvas.layerIds[GameCanvas.currentLayer]) {
            // With soundEnabled, letterboxHeight first rises by 4 per frame from 0 to 40, a 10-frame
            // lead-in, before one key is played per frame.
            if (GameCanvas.soundEnabled) {
                if (GameCanvas.letterboxHeight < 40) {
                    GameCanvas.letterboxHeight += 4;
                }
                else {
                    this.advancePath(GameCanvas.frameCursor++);
                }
            }
            else {
                this.advancePath(GameCanvas.frameCursor++);
            }
        }
        // After the last key, letterboxHeight falls by 4 per frame, so 40 takes 10 frames; without
        // soundEnabled it is already 0 and the walk ends at once.
        if (GameCanvas.frameCursor >= GameCanvas.layerIds[GameCanvas.currentLayer]) {
            if (GameCanvas.letterboxHeight > 0) {
                GameCanvas.letterboxHeight -= 4;
            }
            if (GameCanvas.letterboxHeight == 0) {
                // Ending sets this sprite dormant, releases player input and clears the walk modes
                // before firing params[1].
                this.setFlag(8, true);
                GameCanvas.inBattleMenu = false;
                GameCanvas.instantMode = false;
                GameCanvas.soundEnabled = false;
                this.velY=0;
                this.velX=0;
                final Sprite target = this.getLinked(1);
                if (target != null) {
                    target.performAction();
                    this.setFlag(8, true);
                }
            }
        }
    }
    
    // Each keyframe record is 10 bytes: key, frame, x, y and flip bits; between keys the sprite is interpolated.
    private void advancePath(final int key) {
        // Each key poses every actor listed for the current layer, advancing its pathStep across
        // records as needed.
        for (int i = 0; i < GameCanvas.layerCounts[GameCanvas.currentLayer]; ++i) {
            final Sprite actor;
            if ((actor = GameCanvas.getObject(GameCanvas.layerFrames[GameCanvas.currentLayer][i])) == null) {
                continue;
            }
            // update is called on every listed actor once per key, whether or not the actor is on
            // a record boundary.
            actor.update();
            final byte[] data;
            // stepCount is the number of 10-byte records in this actor's data.
            final int stepCount = (data = GameCanvas.layerData[GameCanvas.currentLayer][i]).length / 10;
            while (true) {
                final int base = actor.pathStep * 10;
                // On an exact key match, the actor takes that record's mirror flag, bit 16, frame
                // and position, and layer equals offsetY.
                if (key == GameCanvas.readShort(data, base + 0)) {
                    final byte bits = GameCanvas.readByte(data, base + 9);
                    actor.setFlag(1, (bits & 0x1) != 0x0);
                    actor.setFlag(16, (bits & 0x2) != 0x0);
                    actor.setFrame(GameCanvas.readShort(data, base + 2), true, true);
                    actor.offsetX = GameCanvas.readShort(data, base + 5);
                    actor.offsetY = GameCanvas.readShort(data, base + 7);
                    actor.layer = actor.offsetY;
                }
                else if (key <= GameCanvas.readShort(data, data.length - 10 + 0) && (key <= GameCanvas.readShort(data, base + 0) || key >= GameCanvas.readShort(data, base + 0 + 10))) {
                    if (key >= GameCanvas.readShort(data, base + 0 + 10)) {
                        ++actor.pathStep;
                    }
                    continue;
                }
                // Between keys, the actor moves by the integer share of the distance to the next
                // record. x going from 100 at key 10 to 130 at key 20 gives span 10 and a step of
                // 3; any remainder is corrected at the next exact match.
                if (actor.pathStep < stepCount - 1) {
                    final short nextX = GameCanvas.readShort(data, base + 5 + 10);
                    final short nextY = GameCanvas.readShort(data, base + 7 + 10);
                    final int span = GameCanvas.readShort(data, base + 0 + 10) - GameCanvas.readShort(data, base + 0);
                    final short startX = GameCanvas.readShort(data, base + 5);
                    final short startY = GameCanvas.readShort(data, base + 7);
                    final int stepX = (nextX - startX) / span;
                    final int stepY = (nextY - startY) / span;
                    actor.offsetX += stepX;
                    actor.offsetY += stepY;
                    // layer is pinned to the current record's y while offsetY moves, keeping the
                    // ground line fixed between keys.
                    actor.layer = startY;
                    // Only the sprite that owns the walk reports the step as its velocity.
                    if (actor == this) {
                        this.velX = stepX;
                        this.velY = stepY;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Starts the script linked to this sprite unless one is already running (scriptBusy).
     */
    private void beginScript() {
        if (GameCanvas.scriptBusy) {
            return;
        }
        this.setFlag(8, false);
        GameCanvas.scriptBusy = true;
        GameCanvas.opIndex = 0;
        // Linear search of scriptIds for this sprite's index. If none matches, currentScript keeps
        // whatever value it held before.
        for (int i = 0; i < GameCanvas.scriptIds.length; ++i) {
            if (GameCanvas.scriptIds[i] == this.index) {
                GameCanvas.currentScript = i;
                break;
            }
        }
        if (GameCanvas.currentScript >= 0) {
            GameCanvas.startScript(GameCanvas.currentScript);
        }
    }
    
    private void advanceScript() {
        // runScript advances the shared script every frame; the rest waits until the script clears
        // scriptBusy.
        GameCanvas.runScript();
        if (GameCanvas.scriptBusy) return;
        Sprite anchor = this.getLinked(0);
        if (anchor == null) {
            anchor = party[0];
        }
        if (anchor == null) return;
        // The params[0] link fires only when it is a real link and not the player fallback; the
        // sprite then goes dormant again.
        if (anchor != party[0]) {
            anchor.performAction();
        }
        this.targetId = -1;
        this.setFlag(8, true);
    }
    
    /**
     * Fires spriteId directly and starts its script. Unlike beginScript, it does not check
     * scriptBusy first, so it can restart a running script.
     */
    public final void selectTarget(final int spriteId) {
        this.setFlag(8, true);
        for (int scan = 0; scan < GameCanvas.scriptIds.length; ++scan) {
            if (GameCanvas.scriptIds[scan] == spriteId) {
                GameCanvas.currentScript = scan;
                break;
            }
        }
        final Sprite picked = GameCanvas.getObject(spriteId);
        picked.performAction();
        GameCanvas.scriptBusy = true;
        GameCanvas.opIndex = 0;
        this.targetId = picked.index;
        if (GameCanvas.currentScript >= 0) {
            GameCanvas.startScript(GameCanvas.currentScript);
        }
    }
    public short[] triggerBox;
    /**
     * Computes the trigger box into the shared triggerBox from layer rather than offsetY, so height
     * does not move the box. With anchorOffset {-8,-4,8,0} at offsetX 100 and layer 50 the box is
     * {92,46,108,50}.
     */
    private short[] getTriggerBox() {
        this.triggerBox[0] = (short)(this.anchorOffset[0] + super.offsetX);
        this.triggerBox[1] = (short)(this.anchorOffset[1] + super.layer);
        this.triggerBox[2] = (short)(this.anchorOffset[2] + super.offsetX);
        this.triggerBox[3] = (short)(this.anchorOffset[3] + super.layer);
        return this.triggerBox;
    }
    
    /**
     * Computes the collision box from the current frame's anchors. When mirrored (bit 1), anchor 3
     * gives the right edge and anchor 2 the bottom, instead of the other way round.
     */
    private short[] getCollisionBox() {
        this.collisionBox[0] = (short)(this.animation.getAnchor(this.getFrameId(), 0, false) + super.offsetX);
        this.collisionBox[1] = (short)(this.animation.getAnchor(this.getFrameId(), 1, false) + super.layer);
        if (this.hasFlag(1)) {
            this.collisionBox[2] = (short)(this.animation.getAnchor(this.getFrameId(), 3, false) + super.offsetX);
            this.collisionBox[3] = (short)(this.animation.getAnchor(this.getFrameId(), 2, false) + super.layer);
        }
        else {
            this.collisionBox[2] = (short)(this.animation.getAnchor(this.getFrameId(), 2, false) + super.offsetX);
            this.collisionBox[3] = (short)(this.animation.getAnchor(this.getFrameId(), 3, false) + super.layer);
        }
        return this.collisionBox;
    }
    
    /**
     * Both arrays are read as left, top, right, bottom.
     */
    private boolean overlaps(final short[] a, final short[] b) {
        return isOverlapping(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }
    
    /**
     * Inclusive range test on both axes, measured on the ground line (layer), not on the drawn
     * height.
     */
    private boolean isNear(final AnimatedSprite other, final int maxDx, final int maxDy) {
        return Math.abs(other.layer - super.layer) <= maxDy && Math.abs(other.offsetX - super.offsetX) <= maxDx;
    }
    
    /**
     * Returns the tileAt value at layer 3 for the point, with the second flag following
     * sortInPlace; callers treat any nonzero result as blocked.
     */
    private static int collisionAt(final int x, final int y) {
        if (GameCanvas.sortInPlace) return GameCanvas.tileAt(x, y, 3, true, false);
        return GameCanvas.tileAt(x, y, 3, false, false);
    }
    
    /**
     * Copies the current position (x, ground and drawn height) and the home position, so clipping
     * afterwards is relative to the other sprite's home.
     */
    public final void copyPosition(final Sprite other) {
        super.offsetX = other.offsetX;
        super.layer = other.layer;
        super.offsetY = other.offsetY;
        this.homeX = other.homeX;
        this.homeY = other.homeY;
        this.homeZ = other.homeZ;
    }
    /**
     * Returns one bit per direction: up poses 3 and 7 give 1, down 0 and 4 give 2, left 1 and 5
     * give 4, right 2 and 6 give 8. For example pose 5 gives 4.
     */
    private int getDirectionBit() {
        int bit = 0;
        if (this.getIndex() % 2 == 1) {
            if (this.getIndex() == 1 || this.getIndex() == 5) {
                bit = 4;
            }
            else {
                bit = 1;
            }
        }
        else if (this.getIndex() == 0 || this.getIndex() == 4) {
            bit = 2;
        }
        else {
            bit = 8;
        }
        return bit;
    }
    
    /**
     * Switches pose through setFrame and then reloads velocities and mirroring. When on is false
     * and the pose is already current, it returns before any stats change.
     */
    public final void setState(int state, final boolean on) {
        if (GameCanvas.sortInPlace) {
            if ((this.extraFlags & 0x2) != 0x0) {
                // In sortInPlace mode, extraFlags bit 2 forces an odd pose, so 4 becomes 5 and 6
                // becomes 7.
                state |= 0x1;
            }
            super.setFrame(state, on, true);
            if (!on && this.getIndex() == state) return;
            // Here mirroring comes from extraFlags bit 8 and is touched only when some extra flag
            // is set; the other branch always applies bit 4.
            if (this.extraFlags != 0) {
                this.setFlag(1, (this.extraFlags & 0x8) != 0x0);
            }
            this.applyStateStats();
        }
        else {
            super.setFrame(state, on, true);
            if (!on && this.getIndex() == state) return;
            this.setFlag(1, (this.extraFlags & 0x4) != 0x0);
            this.applyStateStats();
        }
    }
    
    /**
     * motionValues holds five bytes per pose: a mask byte, then velX, velY, velZ and bounceVel. Each
     * value is loaded only when its mask bit is set. Pose 6 reads bytes 30 to 34.
     */
    private void applyStateStats() {
        final byte[] motionValues = this.animation.motionValues;
        final int base = this.getIndex() * 5;
        final byte flagByte;
        if (((flagByte = motionValues[0 + base]) & 0x1) != 0x0) {
            this.velX = motionValues[1 + base];
            // Horizontal speed is negated when mirrored, so one table entry serves both facings.
            if (this.hasFlag(1)) {
                this.velX = -this.velX;
            }
        }
        if ((flagByte & 0x2) != 0x0) {
            this.velY = motionValues[2 + base];
        }
        if ((flagByte & 0x4) != 0x0) {
            this.velZ = motionValues[3 + base];
        }
        if ((flagByte & 0x8) != 0x0) {
            this.bounceVel = motionValues[4 + base];
        }
        // Outside sortInPlace, extraFlags bit 1 flips the vertical and bounce values that were
        // just loaded.
        if (!GameCanvas.sortInPlace && (this.extraFlags & 0x1) != 0x0) {
            if ((flagByte & 0x2) != 0x0) {
                this.velY = -this.velY;
            }
            if ((flagByte & 0x8) != 0x0) {
                this.bounceVel = -this.bounceVel;
            }
        }
    }
    
    /**
     * Returns the allSprites entry named by params[i], or null for a negative id. An index past
     * the params array throws.
     */
    private Sprite getLinked(final int i) {
        final short linkId;
        if ((linkId = this.params[i]) >= 0) {
            return GameCanvas.allSprites[linkId];
        }
        return null;
    }
    
    // Applies velocity and push, cancelling movement that leaves the clip bounds or hits a sprite or blocked tile.
    private void move() {
        int startX = super.offsetX;
        int startY = super.layer;
        int dx = this.velX;
        int dz = this.velZ;
        int dy = this.velY;
        int px = this.pushX;
        int py = this.pushY;
        int bounce = this.bounceVel;
        // The candidate position includes push. Clipping and collision test this point, but only
        // dx is applied to offsetX at the end.
        int nextX = super.offsetX + dx + px;
        int nextY = super.layer + dy + py;
        // Clipping runs unless all four bounds are zero.
        if (this.clipBounds[0] != this.clipBounds[1] || this.clipBounds[2] != this.clipBounds[3] || this.clipBounds[1] != this.clipBounds[2] || this.clipBounds[0] != 0) {
            // With homeX 100 and x bounds -20..20, a sprite at 118 with velX 4 reaches 122, which
            // is past 120, so its horizontal motion and push are dropped.
            if (nextX < this.clipBounds[0] + this.homeX) {
                px = 0;
                dx = 0;
            }
            else if (nextX > this.clipBounds[2] + this.homeX) {
                px = 0;
                dx = 0;
            }
            // Vertical limits use homeZ. Crossing them also cancels bounce, so the height does not
            // keep accelerating.
            if (nextY < this.clipBounds[1] + this.homeZ) {
                bounce = 0;
                dy = 0;
            }
            else if (nextY > this.clipBounds[3] + this.homeZ) {
                bounce = 0;
                dy = 0;
            }
        }
        // Sprite collision applies only to animations with version bit 2.
        if ((this.animation.version & 0x2) != 0x0) {
            // The sprite is placed at the candidate point so getCollisionBox measures there, and the
            // start position is restored after the scan.
            super.offsetX = nextX;
            super.layer = nextY;
            for (int scanIdx = 0; scanIdx < GameCanvas.visibleCount; ++scanIdx) {
                final Sprite neighbor;
                if ((neighbor = GameCanvas.visibleEntities[scanIdx]) == this || neighbor.index <= -1) {
                    continue;
                }
                if (this.partner == neighbor) {
                    continue;
                }
                // A dormant sprite (bit 8) skips every neighbour, so it never blocks itself.
                if (this.hasFlag(8)) {
                    continue;
                }
                // Two sprites that both have version bit 4 pass through each other.
                if ((this.animation.version & 0x4) != 0x0 && (neighbor.animation.version & 0x4) != 0x0) {
                    continue;
                }
                if (!this.overlaps(this.getCollisionBox(), neighbor.getCollisionBox())) {
                    continue;
                }
                // Bits 16 and 4 on this sprite also let it pass.
                if (this.hasFlag(16)) {
                    continue;
                }
                if (this.hasFlag(4)) {
                    continue;
                }
                // Any other overlap cancels all planar motion; height and bounce continue.
                py = (dy = 0);
                px = (dx = 0);
            }
            super.offsetX = startX;
            super.layer = startY;
        }
        int blockLeft=0;
        int blockRight=0;
        // Tile probes look just beyond the candidate point in the facing direction: 4 px right, 2
        // px left, or 8 px on both sides for the down and up poses.
        if (this.getIndex() == 6) {
            blockRight = (collisionAt(nextX + dx + px + 4, nextY + dy + py));
        }
        else if (this.getIndex() == 5) {
            blockRight = (collisionAt(nextX + dx + px - 2, nextY + dy + py));
        }
        else if (this.getIndex() == 4) {
            blockLeft = (collisionAt(nextX - 8, nextY));
            blockRight = (collisionAt(nextX + 8, nextY));
        }
        else if (this.getIndex() == 7) {
            blockLeft = (collisionAt(nextX - 8, nextY));
            blockRight = (collisionAt(nextX + 8, nextY));
        }
        this.moveMode = 3;
        // Only the player (kind 4) gets the slide search. When a probe is blocked it tries to step
        // 4 px sideways around the corner, and if no side is open the motion is cancelled.
        if (this.kind == 4 && (blockLeft!=0 || blockRight!=0)) {
            this.moveMode = 0;
            if (this.getIndex() == 5) {
                // Facing left, it checks the tiles 16 px left and 16 px down and up. The up check
                // runs second, so when both are open the sprite slides up.
                if (collisionAt(super.offsetX - 16, super.offsetY + 16) == 0) {
                    dy = 4;
                    dx = 0;
                    this.moveMode = 1;
                }
                if (collisionAt(super.offsetX - 16, super.offsetY - 16) == 0) {
                    dy = -4;
                    dx = 0;
                    this.moveMode = 1;
                }
            }
            if (this.getIndex() == 6) {
                if (collisionAt(super.offsetX + 16, super.offsetY + 16) == 0) {
                    dy = 4;
                    dx = 0;
                    this.moveMode = 1;
                }
                if (collisionAt(super.offsetX + 16, super.offsetY - 16) == 0) {
                    dy = -4;
                    dx = 0;
                    this.moveMode = 1;
                }
            }
            // Facing down or up, it checks 16 px to each side; the left check runs second and wins
            // when both sides are open.
            if (this.getIndex() == 4) {
                if (collisionAt(nextX + 16, nextY + 4) == 0) {
                    dx = 4;
                    dy = 0;
                    this.moveMode = 1;
                }
                if (collisionAt(nextX - 16, nextY + 4) == 0) {
                    dx = -4;
                    dy = 0;
                    this.moveMode = 1;
                }
            }
            if (this.getIndex() == 7) {
                if (collisionAt(nextX + 16, nextY - 4) == 0) {
                    dx = 4;
                    dy = 0;
                    this.moveMode = 1;
                }
                if (collisionAt(nextX - 16, nextY - 4) == 0) {
                    dx = -4;
                    dy = 0;
                    this.moveMode = 1;
                }
            }
            if (this.moveMode == 0) {
                if (dx != 0 || px != 0) {
                    px = (dx = 0);
                }
                if (dy != 0 || py != 0) {
                    py = (dy = 0);
                }
            }
        }
        // Kind 116 is kept within the map: x strictly between 0 and pixelWidth, and y strictly
        // between 30 and pixelHeight.
        if (this.kind == 116 && (nextX <= 0 || nextX >= GameCanvas.pixelWidth || nextY <= 30 || nextY >= GameCanvas.pixelHeight)) {
            if (dx != 0 || px != 0) {
                px = (dx = 0);
            }
            if (dy != 0 || py != 0) {
                dy = 0;
            }
        }
        // Push accumulates into velX instead of moving the sprite this frame.
        this.velX = this.velX + px;
        super.offsetX = super.offsetX + dx;
        this.velZ = this.velZ + bounce;
        // The height is offsetY plus the new velZ plus the ground step dy, while the ground line
        // moves by dy alone.
        final int offsetY = super.offsetY + this.velZ + dy;
        super.layer = super.layer + dy;
        // The sprite stays airborne while it is still above layer or was not moving downward (dz
        // <= 0); otherwise it lands. With layer 100, offsetY 90 and velZ 6 it reaches 96; a velZ
        // of 12 would take it to 102, so it lands at 100.
        if (offsetY < super.layer || dz <= 0) {
            super.offsetY = offsetY;
        }
        else {
            super.offsetY = super.layer;
        }
    }
    /**
     * Places other at the player's spot, with both heights set to the player's offsetY, and
     * reports whether its hit box overlaps any visible sprite that is not kind 116 and lacks bits
     * 16 and 4. other is left at that spot.
     */
    private boolean canMoveTo(final Sprite other) {
        other.offsetX = Sprite.party[0].offsetX;
        other.offsetY = Sprite.party[0].offsetY;
        other.layer = Sprite.party[0].offsetY;
        boolean free = true;
        if ((other.animation.version & 0x2) != 0x0) {
            for (int i = 0; i < GameCanvas.visibleCount; ++i) {
                Sprite blocker;
                if ((blocker = GameCanvas.visibleEntities[i]).kind == 116) {
                    continue;
                }
                if (this.overlaps(other.getCollisionBox(), blocker.getCollisionBox())) {
                    if (blocker.hasFlag(16)) {
                        continue;
                    }
                    if (blocker.hasFlag(4)) {
                        continue;
                    }
                    free = false;
                }
            }
        }
        return free;
    }
    
    /**
     * The first kind 4 sprite becomes party[0]; later ones are ignored while the slot is filled.
     */
    public final void registerPlayer() {
        switch (this.kind) {
            case 4: {
                if (Sprite.party[0] == null) {
                    Sprite.party[0] = this;
                }
                break;
            }
        }
    }
    
    /**
     * Wakes the sprite: clearing bits 4, 8, 16 and 64 (mask 92) lets act run its kind branch.
     * The kinds listed here then run their one-time start step.
     */
    private void performAction() {
        this.setFlag(92, false);
        switch (this.kind) {
            case 0: {
                this.beginWalk();
                break;
            }
            case 124: {
                this.updateGuard();
                break;
            }
            case 2: {
                this.updateTrigger();
                break;
            }
            case 3: {
                this.openChoices();
                break;
            }
            case 1: {
                this.beginScript();
                break;
            }
        }
    }
    
    /**
     * Per-frame logic. While a speech dialog is open (dialogVisible) every sprite except kind 1
     * is frozen, so scripts keep running during the freeze.
     */
    public final void act() {
        final GameCanvas gc = GameCanvas.getInstance();
        if (gc.busy) return;
        if (GameCanvas.hideOverlays || GameCanvas.noticeVisible) return;
        if (GameCanvas.dialogVisible && this.kind != 1) return;
        // A displaced kind 91 to 93 sprite (bit 16) counts frames spent away from the player. The
        // counter is compared before it is incremented, so with a limit of 500 it snaps home on
        // the 502nd such frame and clears bit 16.
        if (this.hasFlag(16) && (this.kind == 91 || this.kind == 92 || this.kind == 93)) {
            if (!this.overlaps(this.getTriggerBox(), party[0].getTriggerBox()) && GameCanvas.spriteCounters[this.index]++ > this.stuckLimit) {
                super.offsetX = this.homeX;
                super.layer = this.homeZ;
                super.offsetY = this.homeY;
                GameCanvas.spriteCounters[this.index] = 0;
                this.setFlag(16, false);
            }
        }
        // Hidden sprites (bit 16 or 64) do nothing. update runs unless bit 128 is set or the
        // sprite is buffered, and dormant sprites stop before the kind dispatch.
        if (this.hasFlag(80)) return;
        if (!this.hasFlag(128) && !this.buffered) {
            this.update();
        }
        if (this.hasFlag(8)) return;
        switch (this.kind) {
            case 0: {
                this.advanceWalk();
                break;
            }
            case 4: {
                // Player input is ignored while events, the map, a dialog, a walk (inBattleMenu),
                // the buffered state or a message is active.
                if (GameCanvas.tipActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                if (this.buffered) {
                    return;
                }
                if (GameCanvas.messageActive) {
                    return;
                }
                this.steerByKeys();
                // Key 65536 spends 100 gold and starts flying only if a kind 116 sprite
                // exists on the map; otherwise one of two notices is chosen by sceneId, and
                // nothing is spent.
                if (GameCanvas.isKeyPressed(65536)) {
                    if (!GameCanvas.flying && GameCanvas.gold >= 100) {
                        if (GameCanvas.findEntityByType(116) != null) {
                            GameCanvas.gold -= 100;
                            GameCanvas.showTip("仅限当前地图使用,100金币");
                            GameCanvas.flying = true;
                            GameCanvas.flyingChanged = true;
                        }
                        else if (GameCanvas.sceneId != 23 && GameCanvas.sceneId != 24 && GameCanvas.sceneId != 26 && GameCanvas.sceneId != 39 && GameCanvas.sceneId != 50 && GameCanvas.sceneId != 51) {
                            GameCanvas.showTip("该地图无法实施飞行.");
                        }
                        else {
                            GameCanvas.showTip("皇宫禁地不能飞行！");
                        }
                    }
                    else {
                        GameCanvas.showTip("金币不足");
                    }
                    GameCanvas.resetFlags();
                    return;
                }
                // Key 524288 toggles pointerOn when pointerX and pointerY are both nonzero.
                // Turning it on sets ringWidth and ringHeight to 30, and draw then aims pointerSprite at
                // that point. A map without that point says so.
                if (GameCanvas.isKeyPressed(524288)) {
                    if (GameCanvas.pointerX != 0 && GameCanvas.pointerY != 0) {
                        if (!GameCanvas.pointerOn) {
                            GameCanvas.ringWidth = 30;
                            GameCanvas.ringHeight = 30;
                            GameCanvas.pointerOn = true;
                        }
                        else {
                            GameCanvas.pointerOn = false;
                        }
                    }
                    else {
                        GameCanvas.showTip("该地图无法使用天眼.");
                    }
                    GameCanvas.resetFlags();
                    return;
                }
                break;
            }
            case 116: {
                if (GameCanvas.tipActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                if (this.buffered) {
                    return;
                }
                this.steerByKeys();
                if (GameCanvas.isKeyPressed(65536)) {
                    // Kind 116 can end flying only over a tile that collisionAt reports as 0,
                    // and only if the player sprite fits there without overlap; otherwise it shows
                    // a notice.
                    if (GameCanvas.flying) {
                        if (collisionAt(super.offsetX, super.offsetY) == 0) {
                            if (this.canMoveTo(GameCanvas.findEntityByType(4))) {
                                GameCanvas.flying = false;
                                GameCanvas.flyingChanged = true;
                            }
                            else {
                                GameCanvas.showTip("该地点无法降落.");
                            }
                        }
                        else {
                            GameCanvas.showTip("该地点无法降落.");
                        }
                    }
                    GameCanvas.resetFlags();
                    return;
                }
                if (GameCanvas.isKeyPressed(524288)) {
                    if (GameCanvas.pointerX != 0 && GameCanvas.pointerY != 0) {
                        if (!GameCanvas.pointerOn) {
                            GameCanvas.ringWidth = 30;
                            GameCanvas.ringHeight = 30;
                            GameCanvas.pointerOn = true;
                        }
                        else {
                            GameCanvas.pointerOn = false;
                        }
                    }
                    else {
                        GameCanvas.showTip("该地图无法使用天眼.");
                    }
                    GameCanvas.resetFlags();
                    return;
                }
                break;
            }
            case 5: {
                if (GameCanvas.tipActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.cameraPanning) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                if (this.buffered) {
                    return;
                }
                // A follower acts only when isInParty confirms its slot. Kind 5 trails party[0].
                if (!GameCanvas.isInParty(1)) {
                    return;
                }
                if (party[1] != null) {
                    this.faceToward(party[0]);
                    return;
                }
                break;
            }
            case 6: {
                if (GameCanvas.tipActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.cameraPanning) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                if (this.buffered) {
                    return;
                }
                if (!GameCanvas.isInParty(2)) {
                    return;
                }
                // Kind 6 trails party[1], or party[0] when slot 1 is empty.
                if (party[2] != null) {
                    if (party[1] == null) {
                        this.faceToward(party[0]);
                        return;
                    }
                    this.faceToward(party[1]);
                    return;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (GameCanvas.tipActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.cameraPanning) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                if (this.buffered) {
                    return;
                }
                if (!GameCanvas.isInParty(3)) {
                    return;
                }
                // Kind 7 trails the nearest filled slot before it: party[2], then party[1], then
                // party[0].
                if (party[3] != null) {
                    if (party[1] == null) {
                        if (party[2] == null) {
                            this.faceToward(party[0]);
                            return;
                        }
                        this.faceToward(party[2]);
                        return;
                    }
                    else {
                        this.faceToward(party[2] != null ? party[2] : party[1]);
                        return;
                    }
                }
                else {
                    break;
                }
            }
            case 3: {
                this.fireChoice();
                break;
            }
            case 1: {
                this.advanceScript();
                break;
            }
            case 2: {
                // Kind 2 waits while a walk holds input.
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                this.seekTargetSimple();
                break;
            }
            case 121: {
                this.tryUpgrade();
                break;
            }
            case 122: {
                this.tryChannel();
                break;
            }
            case 123: {
                this.tryUseCharm();
                break;
            }
            case 124: {
                // A guard stops checking once its clearedGrid entry is set by seekTarget.
                if (GameCanvas.inBattleMenu || GameCanvas.clearedGrid[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))]) {
                    return;
                }
                this.seekTarget();
                break;
            }
            case 91:
            case 92:
            case 93: {
                if (GameCanvas.overlayActive) {
                    return;
                }
                if (GameCanvas.chestPromptVisible) {
                    return;
                }
                if (GameCanvas.inBattleMenu) {
                    return;
                }
                this.reactWhenClose();
                break;
            }
            case 111:
            case 112:
            case 113:
            case 114: {
                this.reactToPlayerNear();
                break;
            }
        }
    }
    
    /**
     * Fires params[0] once when the player touches this sprite and presses key 144, recording it
     * in tileBlocked; flag 32 allows a repeat.
     */
    private void tryUseCharm() {
        final Sprite anchor = party[0];
        if (this.overlaps(this.getTriggerBox(), anchor.getTriggerBox()) && GameCanvas.isKeyPressed(144)) {
            final Sprite linked = this.getLinked(0);
            if (linked.hasFlag(8) && this.targetId == -1) {
                GameCanvas.tileBlocked[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                linked.performAction();
                if (linked.offsetY != linked.layer) {
                    linked.offsetY = this.layer;
                    linked.velX = 0;
                }
                this.targetId = linked.index;
                GameCanvas.resetFlags();
                return;
            }
            if (this.hasFlag(32)) {
                this.targetId = -1;
            }
        }
    }
    
    /**
     * Steps through poses: pose 0 goes to 1 on touch plus key 144, pose 1 goes to 2 once animationDone
     * is set, and pose 2 fires params[0] once like tryUseCharm.
     */
    private void tryUpgrade() {
        final Sprite anchor = party[0];
        if (this.overlaps(this.getTriggerBox(), anchor.getTriggerBox()) && GameCanvas.isKeyPressed(144) && this.getIndex() == 0) {
            this.setState(1, true);
            return;
        }
        if (this.getIndex() == 1) {
            if (this.animationDone) {
                this.setState(2, true);
                return;
            }
        }
        else if (this.getIndex() == 2) {
            final Sprite linked = this.getLinked(0);
            if (linked.hasFlag(8) && this.targetId == -1) {
                GameCanvas.tileBlocked[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                linked.performAction();
                if (linked.offsetY != linked.layer) {
                    linked.offsetY = this.layer;
                    linked.velX = 0;
                }
                this.targetId = linked.index;
                GameCanvas.resetFlags();
                return;
            }
            if (this.hasFlag(32)) {
                this.targetId = -1;
            }
        }
    }
    
    private void tryChannel() {
        final Sprite anchor = party[0];
        // In pose 0, touch plus key 144 opens a choice. It resets the choice to 0 and sets
        // chestPromptVisible, which also blocks player input while the prompt is open.
        if (this.overlaps(this.getTriggerBox(), anchor.getTriggerBox()) && GameCanvas.isKeyPressed(144) && this.getIndex() == 0 && !this.casting) {
            GameCanvas.setChoice((byte)0);
            this.casting = true;
            GameCanvas.chestPromptVisible = this.casting;
        }
        if (this.casting) {
            // Choice 1 or 2 closes the prompt; with choice 2, flag 32 also re-arms targetId.
            switch (GameCanvas.getChoice()) {
                case 1: {
                    GameCanvas.chestPromptVisible = false;
                    this.casting = false;
                    break;
                }
                case 2: {
                    GameCanvas.chestPromptVisible = false;
                    this.casting = false;
                    if (this.hasFlag(32)) {
                        this.targetId = -1;
                        break;
                    }
                    break;
                }
            }
        }
        if (this.getIndex() == 1) {
            if (this.animationDone) {
                this.setState(2, true);
                return;
            }
        }
        else if (this.getIndex() == 2) {
            final Sprite linked = this.getLinked(0);
            if (linked.hasFlag(8) && this.targetId == -1) {
                GameCanvas.tileBlocked[GameCanvas.sceneId][GameCanvas.parseUnitDigit(String.valueOf(this.index))] = true;
                linked.performAction();
                if (linked.offsetY != linked.layer) {
                    linked.offsetY = this.layer;
                    linked.velX = 0;
                }
                this.targetId = linked.index;
                GameCanvas.resetFlags();
                return;
            }
            if (this.hasFlag(32)) {
                this.targetId = -1;
            }
        }
    }
    
    /**
     * Turns a follower to trail target and then moves it. The target's direction bit decides
     * whether to line up on x (target moving up or down) or on y (target moving left or right).
     * When the two are aligned, the follower copies the target's walking pose once the gap along
     * that axis exceeds 24 px, and otherwise switches to the resting pose.
     */
    private void faceToward(final Sprite target) {
        if (target.offsetX == super.offsetX && target.offsetY == super.offsetY) return;
        switch (target.getDirectionBit()) {
            case 1: {
                if (target.offsetX > super.offsetX) {
                    if (this.getIndex() == 6) {
                        break;
                    }
                    this.setState(6, true);
                    break;
                }
                else if (target.offsetX < super.offsetX) {
                    if (this.getIndex() == 5) {
                        break;
                    }
                    this.setState(5, true);
                    break;
                }
                else if (target.offsetX == super.offsetX) {
                    // Target heading up and more than 24 px above: the follower adopts the
                    // target's walking pose, adding 4 if the target is resting.
                    if (target.offsetY < super.offsetY - 24) {
                        if (target.getIndex() >= 4) {
                            if (this.getIndex() == target.getIndex()) {
                                break;
                            }
                            this.setState(target.getIndex(), true);
                            break;
                        }
                        else {
                            if (this.getIndex() == target.getIndex() + 4) {
                                break;
                            }
                            this.setState(target.getIndex() + 4, true);
                            break;
                        }
                    }
                    else {
                        // Inside the 24 px gap, a walking follower drops to its resting pose,
                        // which stops it bunching up.
                        if (this.getIndex() < 4) {
                            break;
                        }
                        this.setState(this.getIndex() - 4, true);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 2: {
                if (target.offsetX > super.offsetX) {
                    if (this.getIndex() == 6) {
                        break;
                    }
                    this.setState(6, true);
                    break;
                }
                else if (target.offsetX < super.offsetX) {
                    if (this.getIndex() == 5) {
                        break;
                    }
                    this.setState(5, true);
                    break;
                }
                else if (target.offsetX == super.offsetX) {
                    if (target.offsetY > super.offsetY + 24) {
                        if (target.getIndex() >= 4) {
                            if (this.getIndex() == target.getIndex()) {
                                break;
                            }
                            this.setState(target.getIndex(), true);
                            break;
                        }
                        else {
                            if (this.getIndex() == target.getIndex() + 4) {
                                break;
                            }
                            this.setState(target.getIndex() + 4, true);
                            break;
                        }
                    }
                    else {
                        if (this.getIndex() < 4) {
                            break;
                        }
                        this.setState(this.getIndex() - 4, true);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 4: {
                if (target.offsetY > super.offsetY) {
                    if (this.getIndex() == 4) {
                        break;
                    }
                    this.setState(4, true);
                    break;
                }
                else if (target.offsetY < super.offsetY) {
                    if (this.getIndex() == 7) {
                        break;
                    }
                    this.setState(7, true);
                    break;
                }
                else if (target.offsetY == super.offsetY) {
                    if (target.offsetX < super.offsetX - 24) {
                        if (target.getIndex() >= 4) {
                            if (this.getIndex() == target.getIndex()) {
                                break;
                            }
                            this.setState(target.getIndex(), true);
                            break;
                        }
                        else {
                            if (this.getIndex() == target.getIndex() + 4) {
                                break;
                            }
                            this.setState(target.getIndex() + 4, true);
                            break;
                        }
                    }
                    else {
                        if (this.getIndex() < 4) {
                            break;
                        }
                        this.setState(this.getIndex() - 4, true);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 8: {
                if (target.offsetY > super.offsetY) {
                    if (this.getIndex() == 4) {
                        break;
                    }
                    this.setState(4, true);
                    break;
                }
                else if (target.offsetY < super.offsetY) {
                    if (this.getIndex() == 7) {
                        break;
                    }
                    this.setState(7, true);
                    break;
                }
                else if (target.offsetY == super.offsetY) {
                    if (target.offsetX > super.offsetX + 24) {
                        if (target.getIndex() >= 4) {
                            if (this.getIndex() == target.getIndex()) {
                                break;
                            }
                            this.setState(target.getIndex(), true);
                            break;
                        }
                        else {
                            if (this.getIndex() == target.getIndex() + 4) {
                                break;
                            }
                            this.setState(target.getIndex() + 4, true);
                            break;
                        }
                    }
                    else {
                        if (this.getIndex() < 4) {
                            break;
                        }
                        this.setState(this.getIndex() - 4, true);
                        break;
                    }
                }
                else {
                    break;
                }
            }
        }
        this.move();
    }
    
    /**
     * Keys are tested in a fixed order: up (260, pose 7), down (2056, pose 4), left (513, pose 5),
     * right (1026, pose 6). Holding the key of the current walking pose skips setState, and
     * releasing all keys turns walking pose n+4 into resting pose n.
     */
    private void steerByKeys() {
        switch (this.getIndex()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setState(7, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setState(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setState(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setState(6, true);
                    break;
                }
                break;
            }
            case 4: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setState(7, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setState(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setState(6, true);
                    break;
                }
                // No key held while walking down returns to resting pose 0.
                this.setState(0, true);
                break;
            }
            case 5: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setState(7, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setState(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setState(6, true);
                    break;
                }
                this.setState(1, true);
                break;
            }
            case 6: {
                if (GameCanvas.isKeyHeld(260)) {
                    this.setState(7, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setState(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setState(5, true);
                    break;
                }
                this.setState(2, true);
                break;
            }
            case 7: {
                if (GameCanvas.isKeyHeld(260)) {
                    break;
                }
                if (GameCanvas.isKeyHeld(2056)) {
                    this.setState(4, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(513)) {
                    this.setState(5, true);
                    break;
                }
                if (GameCanvas.isKeyHeld(1026)) {
                    this.setState(6, true);
                    break;
                }
                this.setState(3, true);
                break;
            }
        }
        // Movement happens every frame, even when no key is held.
        this.move();
    }
    
    /**
     * Kinds 111 to 114: a resting sprite within 20 px of the player on both axes tries
     * linkToPlayer and otherwise may wander; a walking sprite stops once animationDone is set.
     */
    private void reactToPlayerNear() {
        switch (this.getIndex()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.isNear(party[0], 20, 20)) {
                    this.linkToPlayer();
                    break;
                }
                this.wanderRandom();
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                if (this.animationDone) {
                    this.setState(this.getIndex() - 4, true);
                    break;
                }
                break;
            }
        }
        this.move();
    }
    
    /**
     * Kinds 91 to 93 behave similarly, but only when encountersOn is true and flying is false. A
     * resting sprite within 60 px turns to walk toward the player, and within 20 px it tries
     * linkToPlayer.
     */
    private void reactWhenClose() {
        switch (this.getIndex()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.isNear(party[0], 60, 60) && GameCanvas.encountersOn && !GameCanvas.flying) {
                    if (this.isNear(party[0], 20, 20)) {
                        this.linkToPlayer();
                        break;
                    }
                    this.faceTowardPlayer();
                    break;
                }
                else {
                    this.wanderRandom();
                    break;
                }
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                if (this.isNear(party[0], 20, 20) && GameCanvas.encountersOn && !GameCanvas.flying) {
                    this.linkToPlayer();
                    break;
                }
                if (this.animationDone) {
                    this.setState(this.getIndex() - 4, true);
                    break;
                }
                break;
            }
        }
        this.move();
    }
    
    /**
     * Fires the params[0] sprite when the player triggers this one. params[1] selects the mode: 0
     * fires on touch if the target is dormant, 1 fires on key 144 while targetId is -1. The player
     * records this sprite as its escort.
     */
    private void linkToPlayer() {
        final Sprite anchor = this.getLinked(0);
        switch (this.params[1]) {
            case 0: {
                if (!this.overlaps(this.getTriggerBox(), party[0].getTriggerBox())) {
                    break;
                }
                if (anchor.hasFlag(8)) {
                    anchor.performAction();
                    party[0].escort = this;
                    this.targetId = anchor.index;
                    GameCanvas.resetFlags();
                    break;
                }
                break;
            }
            case 1: {
                if (!GameCanvas.isKeyPressed(144)) {
                    break;
                }
                if (anchor.hasFlag(8) && this.targetId == -1) {
                    anchor.performAction();
                    party[0].escort = this;
                    this.targetId = anchor.index;
                    GameCanvas.resetFlags();
                    break;
                }
                if (this.hasFlag(32)) {
                    this.targetId = -1;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * When the first draw is below 20 the sprite acts: a second draw above 50 picks a random
     * resting pose, otherwise it starts walking in its current direction (pose plus 4).
     */
    private void wanderRandom() {
        if (GameCanvas.randomInRange(0, 0, 100) < 20) {
            if (GameCanvas.randomInRange(0, 0, 100) > 50) {
                this.turnRandom();
            }
            else {
                this.setState(this.getIndex() + 4, true);
            }
        }
    }
    
    private void turnRandom() {
        // Integer division by 100 maps a draw of 250 to resting pose 2.
        this.setState(0 + GameCanvas.randomInRange(0, 0, 399) / 100, true);
    }
    
    /**
     * Walks toward the player along the axis with the larger gap; ties go to the horizontal axis.
     * When both gaps are zero the pose stays the same.
     */
    private void faceTowardPlayer() {
        final int dx = Math.abs(super.offsetX - party[0].offsetX);
        final int dy = Math.abs(super.offsetY - party[0].offsetY);
        if (dx >= dy) {
            if (dx <= 0) {
                return;
            }
            if (super.offsetX > party[0].offsetX) {
                this.setState(5, true);
            }
            else {
                this.setState(6, true);
            }
        }
        else {
            if (dy <= 0) {
                return;
            }
            if (super.offsetY > party[0].offsetY) {
                this.setState(7, true);
            }
            else {
                this.setState(4, true);
            }
        }
    }
    /**
     * Draws relative to the camera origin given by cameraX and cameraY. Hidden sprites (bit 16
     * or 64) are skipped.
     */
    public final void draw(final Graphics graphics) {
        if (this.hasFlag(80)) {
            return;
        }
        final int screenX = super.offsetX - GameCanvas.cameraX;
        final int screenY = super.offsetY - GameCanvas.cameraY;
        switch (this.kind) {
            case 4: {
                // While buffered, delay cycles through effectCycle. For the first plainTicks ticks of
                // each cycle the masked frameImage is drawn above the sprite; for the rest,
                // offscreenView paints it and advances.
                if (this.buffered) {
                    ++this.delay;
                    if (this.delay % effectCycle < this.plainTicks) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        graphics.drawRegion(GameCanvas.maskImage(GameCanvas.frameImage, 16777215), 0, 0, GameCanvas.frameImage.getWidth(), GameCanvas.frameImage.getHeight(), 0, screenX - GameCanvas.frameImage.getWidth() / 2, screenY - GameCanvas.frameImage.getHeight(), 0);
                    }
                    else {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        GameCanvas.offscreenView.paint(graphics, GameCanvas.maskImage(GameCanvas.frameImage, 16777215), screenX - GameCanvas.offscreenView.width/2, screenY - GameCanvas.offscreenView.height);
                        GameCanvas.offscreenView.tick();
                    }
                }
                else {
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                }
                // With pointerOn set, pointerSprite is placed on the player and given a pose for each of
                // the eight positions relative to the point (pointerX, pointerY). A player right
                // of and below that point gives pose 7; an exact match leaves pointerSprite's pose
                // unchanged.
                if (GameCanvas.pointerOn) {
                    graphics.setColor(255, 0, 0);
                    if (super.offsetX > GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 7) {
                        GameCanvas.pointerSprite.setState(7, true);
                    }
                    if (super.offsetX < GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 1) {
                        GameCanvas.pointerSprite.setState(1, true);
                    }
                    if (super.offsetX == GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 0) {
                        GameCanvas.pointerSprite.setState(0, true);
                    }
                    if (super.offsetX > GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 5) {
                        GameCanvas.pointerSprite.setState(5, true);
                    }
                    if (super.offsetX < GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 3) {
                        GameCanvas.pointerSprite.setState(3, true);
                    }
                    if (super.offsetX == GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 4) {
                        GameCanvas.pointerSprite.setState(4, true);
                    }
                    if (super.offsetX < GameCanvas.pointerX && super.offsetY == GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 2) {
                        GameCanvas.pointerSprite.setState(2, true);
                    }
                    if (super.offsetX > GameCanvas.pointerX && super.offsetY == GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 6) {
                        GameCanvas.pointerSprite.setState(6, true);
                    }
                    GameCanvas.pointerSprite.offsetX = screenX;
                    GameCanvas.pointerSprite.offsetY = screenY;
                    break;
                }
                break;
            }
            case 5: {
                if (this.buffered) {
                    ++this.delay;
                    if (this.delay % effectCycle < this.plainTicks) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        graphics.drawRegion(GameCanvas.maskImage(GameCanvas.frameImage, 16777215), 0, 0, GameCanvas.frameImage.getWidth(), GameCanvas.frameImage.getHeight(), 0, screenX - GameCanvas.frameImage.getWidth() / 2, screenY - GameCanvas.frameImage.getHeight(), 0);
                    }
                    else {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        GameCanvas.offscreenView.paint(graphics, GameCanvas.maskImage(GameCanvas.frameImage, 16777215), screenX - GameCanvas.offscreenView.width/2, screenY - GameCanvas.offscreenView.height);
                        GameCanvas.offscreenView.tick();
                    }
                }
                else {
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                }
                break;
            }
            case 6: {
                if (this.buffered) {
                    ++this.delay;
                    if (this.delay % effectCycle < this.plainTicks) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        graphics.drawRegion(GameCanvas.maskImage(GameCanvas.frameImage, 16777215), 0, 0, GameCanvas.frameImage.getWidth(), GameCanvas.frameImage.getHeight(), 0, screenX - GameCanvas.frameImage.getWidth() / 2, screenY - GameCanvas.frameImage.getHeight(), 0);
                    }
                    else {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        GameCanvas.offscreenView.paint(graphics, GameCanvas.maskImage(GameCanvas.frameImage, 16777215), screenX - GameCanvas.offscreenView.width/2, screenY - GameCanvas.offscreenView.height);
                        GameCanvas.offscreenView.tick();
                    }
                }
                else {
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                }
                break;
            }
            case 116: {
                if (this.buffered) {
                    ++this.delay;
                    if (this.delay % effectCycle < this.plainTicks) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        graphics.drawRegion(GameCanvas.maskImage(GameCanvas.frameImage, 16777215), 0, 0, GameCanvas.frameImage.getWidth(), GameCanvas.frameImage.getHeight(), 0, screenX - GameCanvas.frameImage.getWidth() / 2, screenY - GameCanvas.frameImage.getHeight(), 0);
                    }
                    else {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        GameCanvas.offscreenView.paint(graphics, GameCanvas.maskImage(GameCanvas.frameImage, 16777215), screenX - GameCanvas.offscreenView.width/2, screenY - GameCanvas.offscreenView.height);
                        GameCanvas.offscreenView.tick();
                    }
                }
                else {
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                }
                // For kind 116 this effect runs only while flying is true.
                if (GameCanvas.flying) {
                    if (GameCanvas.pointerOn) {
                        graphics.setColor(255, 0, 0);
                        if (super.offsetX > GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 7) {
                            GameCanvas.pointerSprite.setState(7, true);
                        }
                        if (super.offsetX < GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 1) {
                            GameCanvas.pointerSprite.setState(1, true);
                        }
                        if (super.offsetX == GameCanvas.pointerX && super.offsetY > GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 0) {
                            GameCanvas.pointerSprite.setState(0, true);
                        }
                        if (super.offsetX > GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 5) {
                            GameCanvas.pointerSprite.setState(5, true);
                        }
                        if (super.offsetX < GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 3) {
                            GameCanvas.pointerSprite.setState(3, true);
                        }
                        if (super.offsetX == GameCanvas.pointerX && super.offsetY < GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 4) {
                            GameCanvas.pointerSprite.setState(4, true);
                        }
                        if (super.offsetX < GameCanvas.pointerX && super.offsetY == GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 2) {
                            GameCanvas.pointerSprite.setState(2, true);
                        }
                        if (super.offsetX > GameCanvas.pointerX && super.offsetY == GameCanvas.pointerY && GameCanvas.pointerSprite.getIndex() != 6) {
                            GameCanvas.pointerSprite.setState(6, true);
                        }
                        GameCanvas.pointerSprite.offsetX = screenX;
                        GameCanvas.pointerSprite.offsetY = screenY;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // All other kinds get only the buffered or normal drawing, with no effect overlay.
            default: {
                if (this.buffered) {
                    ++this.delay;
                    if (this.delay % effectCycle < this.plainTicks) {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        graphics.drawRegion(GameCanvas.maskImage(GameCanvas.frameImage, 16777215), 0, 0, GameCanvas.frameImage.getWidth(), GameCanvas.frameImage.getHeight(), 0, screenX - GameCanvas.frameImage.getWidth() / 2, screenY - GameCanvas.frameImage.getHeight(), 0);
                    }
                    else {
                        this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                        GameCanvas.offscreenView.paint(graphics, GameCanvas.maskImage(GameCanvas.frameImage, 16777215), screenX - GameCanvas.offscreenView.width/2, screenY - GameCanvas.offscreenView.height);
                        GameCanvas.offscreenView.tick();
                    }
                }
                else {
                    this.draw(graphics, screenX, screenY, this.hasFlag(1), this.hasFlag(2), this.buffered);
                }
                break;
            }
        }
    }
}
