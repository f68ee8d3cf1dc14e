package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class MapActor extends Sprite 
{
    public byte kind;
    protected int actorId;
    int homeX;
    int homeY;
    int armor;
    int posX;
    int posY;
    int level = 1;
    int timer;
    int frameDelay;
    int actionState;
    boolean visible2 = true;
    boolean expired;
    boolean busy;
    boolean locked;
    boolean blocked;
    String name;
    Rect hitBox = new Rect();
    Rect collisionBox = new Rect(-8, -8, 8, 0);
    boolean solid;
    int moveDirection = 3;
    boolean flipped = true;
    Action currentAction;
    int speed;
    static Image sharedImage;
    short actionStep;
    boolean swapLocked;
    boolean swapPending;
    boolean interactive;
    boolean stopped;
    Script animationListener;
    Script deathTrigger;
    Script lockedEntity;
    Script touchTrigger;
    boolean triggered;
    Effect effect;
    // bit 7: highlighted, bit 5: blocked, bit 4: selected
    int flags;
    boolean waiting;
    /** HP left, HP at full, and the attack. */
    int currentHp;
    int fullHealth;
    int damage;
    /** Hostile to the hero. */
    boolean hostile;
    /** Remembered by name when it dies, and hit from any distance. */
    boolean alive;
    /** A boss. */
    boolean isBoss;
    /** Path finding steps straight at the goal instead of searching. */
    boolean directMove;
    boolean followingPath;
    boolean slidingMove;
    int remainingDistance;
    Script pathListener;
    private int[] pathX;
    private int[] pathY;
    private int pathIndex;

    public MapActor()
    {
        super.typeId = 1;
    }

    public final void setDirection(int newDirection)
    {
        if(newDirection == 3)
            this.flipped = true;
        if(newDirection == 2)
            this.flipped = false;
        this.moveDirection = newDirection;
    }

    public final void setRemoved(boolean flag)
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

    public void bindAction()
    {
    }

    public void activate()
    {
        bindAction();
        relocate(true);
        reset();
        currentAction.apply(this);
    }

    final void deactivate()
    {
        relocate(false);
        currentAction.apply(this);
    }

    final void relocate(boolean flag)
    {
        if(flag)
        {
            AnimationCache animationcache = AnimationCache.getInstance();
            SpriteFrames mapframes = animationcache.getAnimation(currentAction.type);
            if(animation != mapframes)
            {
                active = false;
                animation = mapframes;
                animationcache.acquire(animation.groupCount);
                animationcache.prepareAnimation(this);
            }
        }
        actionStep = 0;
        direction = currentAction.valueFor(moveDirection, actionStep, flipped);
        resetAnimation();
    }

    public final void resetAnimation()
    {
        if(animationListener != null)
            animationListener.onAnimationReset(this);
        if(swapLocked)
            return;
        // switch over to the frames queued for this actor
        if(swapPending && pendingFrames != null)
        {
            AnimationCache.getInstance().acquire(pendingFrames.groupCount);
            AnimationCache.getInstance().release(animation.groupCount);
            if(animation.groupCount != pendingFrames.groupCount)
                ImageCache.getInstance().releaseRef(AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[animation.groupCount]]);
            if(animation.groupCount != pendingFrames.groupCount)
                active = false;
            animation = pendingFrames;
            direction = pendingDirection;
            pendingFrames = null;
            swapLocked = false;
            register();
            reset();
            activate();
        }
        super.resetAnimation();
    }

    public void placeAt(int pointerX, int pointerY)
    {
        GameData.groundLayer.place(this, pointerX, pointerY);
    }

    boolean takeHit(MapActor otherActor, int interactType)
    {
        return false;
    }

    void onHitLanded(MapActor mapactor)
    {
    }

    int getAttackDamage()
    {
        return 0;
    }

    int getArmor()
    {
        return armor;
    }

    void onEnter()
    {
    }

    void updateLogic()
    {
    }

    void removeFromLayer()
    {
        GameData.groundLayer.remove(this);
    }

    void onTick()
    {
    }

    public void moveTowards(MapActor mapactor, int idirection, int idist)
    {
        posX = x;
        posY = y;
        switch (idirection) {
            case 0:
                posY -= idist;
                break;

            case 1:
                posY += idist;
                break;

            case 2:
                posX -= idist;
                break;

            case 3:
                posX += idist;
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
            GameData.rangedLayer.place(mapactor, ix, iy);
            return;
        }
        if(secondary)
        {
            GameData.summonLayer.place(mapactor, ix, iy);
            return;
        } else
        {
            GameData.groundLayer.place(mapactor, ix, iy);
            return;
        }
    }

    public final void stepAlongRoute(boolean primary, boolean secondary)
    {
        if(remainingDistance == 0)
        {
            actionState = 2;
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
        if(moveDirection == 2)
            posX += step;
        if(moveDirection == 3)
            posX -= step;
        remainingDistance -= step;
        dispatchMove(this, posX, posY, primary, false);
    }

    public final void followPath(boolean primary, boolean secondary)
    {
        int dx = Math.abs(x - pathX[pathIndex]);
        int dy = Math.abs(y - pathY[pathIndex]);
        // snap to the waypoint once it is closer than one step
        if(dx < speed && dy < speed)
        {
            posX = pathX[pathIndex];
            posY = pathY[pathIndex];
            dx = 0;
            dy = 0;
        }
        if(dx == 0 && dy == 0 && pathIndex == pathX.length - 1)
        {
            dispatchMove(this, posX, posY, primary, false);
            pathListener.onPathEnd();
            followingPath = false;
            pathListener = null;
            pathX[pathIndex] = 0;
            pathY[pathIndex] = 0;
            actionState = 2;
            activate();
            return;
        }
        if(dx == 0 && dy == 0)
        {
            dispatchMove(this, posX, posY, primary, false);
            pathIndex++;
            dx = Math.abs(x - pathX[pathIndex]);
            dy = Math.abs(y - pathY[pathIndex]);
            if(dx == 0)
            {
                setDirection(y - pathY[pathIndex] < 0 ? 1 : 0);
                deactivate();
                return;
            } else
            {
                int newFacing = (x - pathX[pathIndex]) > 0 ? 2 : 3;
                setDirection(newFacing);
                deactivate();
                return;
            }
        }
        if(moveDirection == 2 || moveDirection == 3)
        {
            if(dx < speed)
            {
                posX = pathX[pathIndex];
                dispatchMove(this, posX, posY, primary, false);
                int newFacing = y > pathY[pathIndex] ? 0 : 1;
                setDirection(newFacing);
                deactivate();
                return;
            }
        } else
        if(dy < speed)
        {
            posY = pathY[pathIndex];
            dispatchMove(this, posX, posY, primary, false);
            int newFacing = x > pathX[pathIndex] ? 2 : 3;
            setDirection(newFacing);
            deactivate();
            return;
        }
        moveTowards(this, moveDirection, speed);
        dispatchMove(this, posX, posY, primary, false);
    }

    final void setPath(Script namedentity, int xs[], int ys[])
    {
        followingPath = true;
        pathListener = namedentity;
        pathX = xs;
        pathY = ys;
        pathIndex = 0;
        if(x == pathX[pathIndex])
        {
            int newFacing = y >= pathY[pathIndex] ? 0 : 1;
            setDirection(newFacing);
        } else
        {
            int newFacing = (x < pathX[pathIndex] ? 3 : 2);
            setDirection(newFacing);
        }
        actionState = 1;
        activate();
    }

    Script getTrigger(int index)
    {
        return null;
    }

    public void setTrigger(Script namedentity, int index)
    {
    }

    void applyLevelStats()
    {
    }

    public void save(DataOutputStream dataoutputstream) throws IOException
    {
        dataoutputstream.writeByte(kind);
    }

    public void load(DataInputStream datainputstream) throws IOException
    {
    }

    boolean causesKnockback()
    {
        return false;
    }
}
