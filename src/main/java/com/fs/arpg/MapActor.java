package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class MapActor extends Sprite 
{
    public byte saveTag;
    protected int actorId;
    int homeX;
    int homeY;
    int maxHp;
    int targetX;
    int targetY;
    int level = 1;
    int timer;
    int frameDelay;
    int moveState;
    boolean visible = true;
    boolean dead;
    boolean busy;
    boolean locked;
    boolean hidden;
    String name;
    Rect bounds = new Rect();
    Rect collisionBox = new Rect(-8, -8, 8, 0);
    boolean solid;
    int facing = 3;
    boolean flipped = true;
    StatEffect statEffect;
    int speed;
    static Image sharedImage;
    short frameIndex;
    boolean swapLocked;
    boolean swapPending;
    boolean interactive;
    boolean passable;
    NamedEntity animationListener;
    NamedEntity script;
    NamedEntity talkScript;
    NamedEntity touchScript;
    boolean triggered;
    Effect effect;
    // bit 7: highlighted, bit 5: blocked, bit 4: selected
    int flags;
    boolean waiting;
    boolean followingPath;
    boolean slidingMove;
    int remainingDistance;
    NamedEntity pathListener;
    private int[] pathX;
    private int[] pathY;
    private int pathIndex;

    public MapActor()
    {
        super.typeId = 1;
    }

    public final void setDirection(int flip)
    {
        if(flip == 3)
            this.flipped = true;
        if(flip == 2)
            this.flipped = false;
        this.facing = flip;
    }

    public final void setHighlighted(boolean flag)
    {
        if(flag)
            flags |= 0x80;
        else
            flags &= 0x7f;
    }

    public final void setBlocked(boolean flag)
    {
        if(flag)
            flags |= 0x20;
        else
            flags &= 0xdf;
    }

    public final boolean isBlocked()
    {
        if((flags >> 5 & 1) == 1)
            return true;
        else
            return false;
    }

    public final void setSelected(boolean flag)
    {
        if(flag)
            flags |= 0x10;
        else
            flags &= 0xef;
    }

    public final boolean isSelected()
    {
        if((flags >> 4 & 1) == 1)
            return true;
        else
            return false;
    }

    public void updateFrameDelay()
    {
    }

    public void activate()
    {
        updateFrameDelay();
        relocate(true);
        reset();
        statEffect.apply(this);
    }

    final void deactivate()
    {
        relocate(false);
        statEffect.apply(this);
    }

    final void relocate(boolean flag)
    {
        if(flag)
        {
            AnimationCache animationcache = AnimationCache.getInstance();
            SpriteFrames mapframes = animationcache.getAnimation(statEffect.animationId);
            if(super.frames != mapframes)
            {
                super.framesReady = false;
                super.frames = mapframes;
                animationcache.acquire(super.frames.groupCount);
                animationcache.prepareAnimation(this);
            }
        }
        frameIndex = 0;
        super.direction = statEffect.valueFor(facing, frameIndex, flipped);
        resetAnimation();
    }

    public final void resetAnimation()
    {
        if(animationListener != null)
            animationListener.onAnimationReset(this);
        if(swapLocked)
            return;
        // switch over to the frames queued for this actor
        if(swapPending && super.pendingFrames != null)
        {
            AnimationCache.getInstance().acquire(super.pendingFrames.groupCount);
            AnimationCache.getInstance().release(super.frames.groupCount);
            if(super.frames.groupCount != super.pendingFrames.groupCount)
                ImageCache.getInstance().releaseRef(AnimationCache.getInstance().frameIndices[AnimationCache.getInstance().frameStarts[super.frames.groupCount]]);
            if(super.frames.groupCount != super.pendingFrames.groupCount)
                super.framesReady = false;
            super.frames = super.pendingFrames;
            super.direction = super.pendingDirection;
            super.pendingFrames = null;
            swapLocked = false;
            register();
            reset();
            activate();
        }
        super.resetAnimation();
    }

    public void onPointerPressed(int pointerX, int pointerY)
    {
        Movement.defaultMover.moveTowards(this, pointerX, pointerY);
    }

    boolean canInteract(MapActor otherActor, int interactType)
    {
        return false;
    }

    void onCollide(MapActor mapactor)
    {
    }

    int getPriority()
    {
        return 0;
    }

    int getMaxHp()
    {
        return maxHp;
    }

    void onEnter()
    {
    }

    void onExit()
    {
    }

    void notifyChanged()
    {
        Movement.defaultMover.onSpriteChanged(this);
    }

    void onTick()
    {
    }

    public void moveTowards(MapActor mapactor, int idirection, int idist)
    {
        targetX = super.posX;
        targetY = super.posY;
        switch (idirection) {
            case 0:
                targetY -= idist;
                break;

            case 1:
                targetY += idist;
                break;

            case 2:
                targetX -= idist;
                break;

            case 3:
                targetX += idist;
                break;
        }
    }

    public void onAction(int action)
    {
    }

    public void onRemove()
    {
    }

    private static void dispatchMove(MapActor mapactor, int ix, int iy, boolean primary, boolean secondary)
    {
        if(primary)
        {
            Movement.primaryMover.moveTowards(mapactor, ix, iy);
            return;
        }
        if(secondary)
        {
            Movement.secondaryMover.moveTowards(mapactor, ix, iy);
            return;
        } else
        {
            Movement.defaultMover.moveTowards(mapactor, ix, iy);
            return;
        }
    }

    public final void stepAlongRoute(boolean primary, boolean secondary)
    {
        if(remainingDistance == 0)
        {
            moveState = 2;
            activate();
            pathListener.onPathEnd();
            slidingMove = false;
            pathListener = null;
            return;
        }
        int step = speed;
        if(remainingDistance < 0)
            step = -step;
        if(Math.abs(remainingDistance) <= Math.abs(speed))
            step = remainingDistance;
        if(facing == 2)
            targetX += step;
        if(facing == 3)
            targetX -= step;
        remainingDistance -= step;
        dispatchMove(this, targetX, targetY, primary, false);
    }

    public final void followPath(boolean primary, boolean secondary)
    {
        int dx = Math.abs(super.posX - pathX[pathIndex]);
        int dy = Math.abs(super.posY - pathY[pathIndex]);
        // snap to the waypoint once it is closer than one step
        if(dx < speed && dy < speed)
        {
            targetX = pathX[pathIndex];
            targetY = pathY[pathIndex];
            dx = 0;
            dy = 0;
        }
        if(dx == 0 && dy == 0 && pathIndex == pathX.length - 1)
        {
            dispatchMove(this, targetX, targetY, primary, false);
            pathListener.onPathEnd();
            followingPath = false;
            pathListener = null;
            pathX[pathIndex] = 0;
            pathY[pathIndex] = 0;
            moveState = 2;
            activate();
            return;
        }
        if(dx == 0 && dy == 0)
        {
            dispatchMove(this, targetX, targetY, primary, false);
            pathIndex++;
            dx = Math.abs(super.posX - pathX[pathIndex]);
            dy = Math.abs(super.posY - pathY[pathIndex]);
            if(dx == 0)
            {
                setDirection(super.posY - pathY[pathIndex] < 0 ? 1 : 0);
                deactivate();
                return;
            } else
            {
                int newFacing = (super.posX - pathX[pathIndex]) > 0 ? 2 : 3;
                setDirection(newFacing);
                deactivate();
                return;
            }
        }
        if(facing == 2 || facing == 3)
        {
            if(dx < speed)
            {
                targetX = pathX[pathIndex];
                dispatchMove(this, targetX, targetY, primary, false);
                int newFacing = super.posY > pathY[pathIndex] ? 0 : 1;
                setDirection(newFacing);
                deactivate();
                return;
            }
        } else
        if(dy < speed)
        {
            dispatchMove(this, targetX, targetY, primary, false);
            targetY = pathY[pathIndex];
            int newFacing = super.posX > pathX[pathIndex] ? 2 : 3;
            setDirection(newFacing);
            deactivate();
            return;
        }
        moveTowards(this, facing, speed);
        dispatchMove(this, targetX, targetY, primary, false);
    }

    final void setPath(NamedEntity namedentity, int xs[], int ys[])
    {
        followingPath = true;
        pathListener = namedentity;
        pathX = xs;
        pathY = ys;
        pathIndex = 0;
        if(super.posX == pathX[pathIndex])
        {
            int newFacing = super.posY >= pathY[pathIndex] ? 0 : 1;
            setDirection(newFacing);
        } else
        {
            int newFacing = (super.posX < pathX[pathIndex] ? 3 : 2);
            setDirection(newFacing);
        }
        moveState = 1;
        activate();
    }

    NamedEntity getTrigger(int index)
    {
        return null;
    }

    public void onTrigger(NamedEntity namedentity, int index)
    {
    }

    void onReset()
    {
    }

    public void save(DataOutputStream dataoutputstream) throws IOException
    {
        dataoutputstream.writeByte(saveTag);
    }

    public void load(DataInputStream datainputstream) throws IOException
    {
    }

    boolean isBlocking()
    {
        return false;
    }
}
