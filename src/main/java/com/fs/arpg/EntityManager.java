/*
 * Tracks every map actor for the current scene and runs their per-frame work: updateEntities steps
 * logic, removes actors flagged in bit 7 of flags and returns parked actors after a timeout,
 * resolveHits and collectHits turn overlapping attack and body boxes into takeHit calls and a
 * spark batch, and resolveCollision clips a mover's target position against the nearest blocking
 * actor. Live actors sit densely at the front of entities, counted by entityByName.size(), and
 * removal moves the last one into the hole, so loops that remove step their index back. Parked
 * actors use the parallel parkedEntities and parkedTimes arrays, where a time of -1 means no
 * timeout. Roles and per-role item data are loaded once and cached by id, and save and load write
 * and read both actor sets in the same order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Singleton owning the role cache and two actor sets: live actors kept dense in
 * entities[0..entityByName.size()-1], and parked actors in parkedEntities with a time stamp each.
 */
public final class EntityManager
{
  public PackArchive archive;
  /**
   * Shared scratch rectangles, overwritten by most methods here; isClearOfProbe and collectHits
   * read probeRect as their caller left it.
   */
  private static Rect probeRect = new Rect();
  
  /**
   * Second scratch rectangle, usually holding the other actor's box in world coordinates while
   * probeRect holds the probe.
   */
  private static Rect tempRect = new Rect();
  
  private static EntityManager instance;
  
  /**
   * Cleared by clearAll; not read elsewhere in this class.
   */
  public Hashtable cache = new Hashtable();
  
  /**
   * Role cache indexed by role id and filled lazily by getRole, so ids must be 0 to 199.
   */
  private Role[] roles = new Role[200];
  
  /**
   * Live actors in slots 0 to entityByName.size()-1; with 99 slots, a 100th live actor makes
   * addEntity throw ArrayIndexOutOfBoundsException.
   */
  MapActor[] entities = new MapActor[99];
  /**
   * Name-to-actor map whose size is the live count; addEntity keeps the names unique.
   */
  Hashtable entityByName = new Hashtable(148);
  
  /**
   * Parked actors in slots 0 to parkedCount-1, each with its park tick at the same index of
   * parkedTimes, or -1 when it has no timeout.
   */
  private MapActor[] parkedEntities = new MapActor[99];
  private int[] parkedTimes = new int[99];
  
  /**
   * Name lookup for parked actors, updated by every path that parks or unparks.
   */
  private Hashtable parkedByName = new Hashtable();
  private int parkedCount;
  /**
   * Counts every recorded hit across calls; its parity sets hitFlags, so consecutive hits
   * alternate true and false.
   */
  private int hitCounter;
  
  /**
   * Number of hits in the current resolveHits batch, capped at 4 by collectHits.
   */
  private int hitCount;
  /**
   * All zeros, copied into hitPositions at the start of every resolveHits.
   */
  private int[] noHits = new int[5];
  /**
   * Packed hit spots: x in the high 16 bits, y in the low 16 bits, and the sign bit set when
   * takeHit returned false.
   */
  private int[] hitPositions = new int[5];
  /**
   * Per-hit flag from hitCounter parity; not cleared between batches.
   */
  private boolean[] hitFlags = new boolean[5];
  
  /**
   * Raw per-role item records indexed by role id, read from /roleItem by loadRoleItems.
   */
  ByteReader[] roleItems;
  
  private EntityManager()
  {
    this.archive = new PackArchive("/role.idx", "/role.pkg");
    
    loadRoleItems();
  }
  
  public static EntityManager getInstance()
  {
    // Created on first call; the constructor opens the role archive and reads /roleItem.
    if (instance == null)
    {
      instance = new EntityManager();
    }
    
    return instance;
  }
  
  public final Role getRoleByKey(String paramString)
  {
    // The role id is the integer after the first four characters, so a key whose text from index 4
    // is "12" returns role 12; a shorter key or non-digits throw.
    return getRole(Integer.parseInt(paramString.substring(4)));
  }
  
  /**
   * Marks every captured kind 0 actor as blocked and selected; kind 0 actors are cast to Unit, so
   * they must be Unit instances.
   */
  public final void resetPending()
  {
    int i = this.entityByName.size();
    int j = 0;
    
    while (j < i)
    {
      MapActor localMapObject = this.entities[j];
      
      if (localMapObject.kind == 0)
      {
        Unit localUnit = (Unit)localMapObject;
        
        if (localUnit.isCaptured)
        {
          localUnit.blocked = true;
          localUnit.setSelected(true);
        }
      }
      j++;
    }
  }
  
  public final Role getRole(int paramInt)
  {
    Role localRole1;
    
    // Returns the cached role, or builds it, runs init and stores it so later calls share one
    // instance.
    if ((localRole1 = roles[paramInt]) != null)
    {
      return localRole1;
    }
    else
    {
      (localRole1 = new Role(paramInt)).init();
      Role localRole2 = localRole1;
      roles[paramInt] = localRole2;
      return localRole2;
    }
  }
  
  public final void addEntity(MapActor paramMapObject)
  {
    // Appends random numbers until the name is free, e.g. a second "guard" may become "guard4821";
    // the name field is changed in place, so callers must look the actor up by the new name.
    while (entityByName.containsKey(paramMapObject.name))
    {
      paramMapObject.name = (new StringBuffer()).append(paramMapObject.name).append(GameData.randomInRange(0, 10000)).toString();
    }
    // The new actor goes into the first free slot, which is the live count before the map grows.
    entities[entityByName.size()] = paramMapObject;
    entityByName.put(paramMapObject.name, paramMapObject);
  }
  
  public final MapActor findEntity(String paramString)
  {
    // Returns null when no live actor has this name; parked actors are not searched.
    Object localObject;
    
    if ((localObject = entityByName.get(paramString)) != null)
    {
      return (MapActor)localObject;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Counts live actors whose hostile flag is set.
   */
  public final int countHostile()
  {
    int i = 0;
    int j = entityByName.size();
    
    for (int k = 0; k < j; ++k)
    {
      if (entities[k].hostile)
      {
        ++i;
      }
    }
    return i;
  }
  
  public final MapActor getParkedEntity(String paramString)
  {
    // Looks only in the parked set and returns null when the name is absent.
    return (MapActor)parkedByName.get(paramString);
  }
  
  public final void removeEntity(MapActor paramMapObject)
  {
    // The count is read before the name is removed so removeFromArray scans every filled slot; the
    // actor's name must still match its key for the map entry to go.
    int i = entityByName.size();
    entityByName.remove(paramMapObject.name);
    removeFromArray(entities, i, paramMapObject);
  }
  
  /**
   * Skipped while paused or the settings screen is open. Runs updateLogic on the hero and every
   * non-player actor, then removes flagged actors, then returns timed-out parked actors.
   */
  public final void updateEntities()
  {
    if ((GameData.mainState.active) || (GameData.overlay.isActive()))
    {
      return;
    }
    
    if (GameData.hero != null)
    {
      GameData.hero.updateLogic();
    }
    
    int i = entityByName.size();
    
    for (int j = 0; j < i; ++j)
    {
      MapActor localMapObject1;
      
      if (((localMapObject1 = entities[j]) != null) && ((GameData.hero == null) || (GameData.hero != localMapObject1)))
      {
        localMapObject1.updateLogic();
        // updateLogic may add or remove actors, so the count is read again.
        i = entityByName.size();
      }
    }
    
    EntityManager localEntityManager = this;
    
    // The bound is read on every pass and k steps back after a removal, because removeEntity moved
    // the last actor into slot k.
    for (int k = 0; k < localEntityManager.entityByName.size(); ++k)
    {
      MapActor localMapObject3 = localEntityManager.entities[k];
      MapActor localMapObject2 = localMapObject3;
      
      // Bit 7 of flags marks an actor for removal in this pass.
      if ((localMapObject3.flags >> 7 & 1) == 1)
      {
        removeEntity(localMapObject2);
        localMapObject2.removeFromLayer();
        k -= 1;
        
        // Blocked actors are parked with the current tick instead of being released, so they can
        // return later.
        if (localMapObject2.isBlocked())
        {
          MapActor localMapObject4 = localMapObject2;
          EntityManager localEntityManager1 = localEntityManager;
          localEntityManager.parkedByName.put(localMapObject4.name, localMapObject4);
          localEntityManager1.parkedTimes[localEntityManager1.parkedCount] = MainCanvas.ticks;
          localEntityManager1.parkedEntities[localEntityManager1.parkedCount] = localMapObject4;
          ++localEntityManager1.parkedCount;
        }
        else
        {
          localMapObject2.release();
        }
        
        // GameData.mapData must not keep pointing at a removed actor.
        if (GameData.mapData == localMapObject2)
        {
          GameData.mapData = null;
        }
      }
    }
    
    localEntityManager = this;
    
    // Parked actors stay parked while a script is still running.
    if ((GameData.runningScript != null) && (!GameData.runningScript.isDone()))
    {
      return;
    }
    
    for (int l = 0; l < localEntityManager.parkedCount; ++l)
    {
      MapActor localMapObject5 = localEntityManager.parkedEntities[l];
      
      // Only timed entries return, after 600 ticks: one parked at tick 1000 comes back from tick
      // 1600, while entries with -1 stay until unparkAll.
      if ((localEntityManager.parkedTimes[l] >= 0) && (MainCanvas.ticks - localEntityManager.parkedTimes[l] >= 600))
      {
        localEntityManager.removeParked(localMapObject5, l);
        localMapObject5.onTick();
        // addEntity may rename the actor if its name was taken in the meantime.
        localEntityManager.addEntity(localMapObject5);
        // removeParked swapped the last parked entry into slot l, so it is checked again.
        --l;
      }
    }
  }
  
  /**
   * Collects up to five overlapping opponents and starts a battle. Does nothing without a battle
   * manager or hero, while paused, with settings open, or during an unfinished battle.
   */
  public final void resolveHits()
  {
    if (GameData.battleManager == null)
    {
      return;
    }
    else if ((GameData.mainState.active) || (GameData.overlay.isActive()))
    {
      return;
    }
    else if ((GameData.battleManager.sparksShowing) && (!GameData.battleManager.sparksEnded))
    {
      return;
    }
    else
    {
      if (GameData.hero == null)
      {
        return;
      }
      else
      {
        hitCount = 0;
        // Clears the previous batch's positions; hitFlags keep their old values.
        System.arraycopy(noHits, 0, hitPositions, 0, 5);
        
        GameData.hero.getAttackBox(probeRect);
        probeRect.translate(GameData.hero.x, GameData.hero.y);
        // The hero is probed first; each later entity overwrites probeRect with its own area
        // before collecting.
        collectHits(GameData.hero);
        
        int i = entityByName.size();
        
        for (int j = 0; j < i; ++j)
        {
          MapActor localMapObject;
          
          (localMapObject = entities[j]).getAttackBox(probeRect);
          probeRect.translate(localMapObject.x, localMapObject.y);
          
          // Only kind 3 and kind 0 actors with a non-empty attack box that are visible and not
          // blocked act as attackers.
          if (((localMapObject.kind == 3) || (localMapObject.kind == 0)) && (!probeRect.isEmpty()) && (localMapObject.visible2) && (!localMapObject.blocked))
          {
            collectHits(localMapObject);
          }
        }
        
        if (hitCount != 0)
        {
          // Only called when at least one hit was recorded; the count passed is hitCount +
          // 1.
          GameData.battleManager.showHitSparks(hitPositions, hitFlags, hitCount + 1);
        }
        return;
      }
    }
  }
  
  /**
   * Replaces every table and array. roleItems, the archive, hitCount and hitCounter are kept.
   */
  public final void clearAll()
  {
    parkedByName.clear();
    cache.clear();
    roles = new Role[200];
    parkedEntities = new MapActor[99];
    parkedTimes = new int[99];
    entityByName = new Hashtable(148);
    entities = new MapActor[99];
    parkedCount = 0;
  }
  
  /**
   * Tests whether the actor's world-space hit box misses probeRect; for actors in actionState 7 or
   * with waiting set, tempRect is reset before the test.
   */
  private static boolean isClearOfProbe(MapActor paramMapObject)
  {
    tempRect.copyFrom(paramMapObject.hitBox);
    tempRect.translate(paramMapObject.x, paramMapObject.y);
    
    if ((paramMapObject.actionState == 7) || (paramMapObject.waiting))
    {
      tempRect.reset();
    }
    
    if (probeRect.intersects(tempRect))
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  /**
   * Places the hero hit box at (x, y) and reports whether it avoids every unselected,
   * visible, non-stopped actor. Requires a non-null hero.
   */
  public final boolean isAreaFree(int paramInt1, int paramInt2)
  {
    probeRect.copyFrom(GameData.hero.hitBox);
    probeRect.translate(paramInt1, paramInt2);
    
    int i = entityByName.size();
    
    for (int j = 0; j < i; ++j)
    {
      MapActor localMapObject;
      
      if (!(localMapObject = entities[j]).isSelected())
      {
        if (localMapObject.visible2)
        {
          if (!localMapObject.stopped)
          {
            tempRect.copyFrom(localMapObject.hitBox);
            tempRect.translate(localMapObject.x, localMapObject.y);
            
            if (probeRect.intersects(tempRect))
            {
              return false;
            }
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Checks the mover's path from (x, y) to (posX, posY) and returns true when nothing is in the
   * way; posX and posY must hold the intended target while x and y still hold the current spot.
   * When blocked it returns false, and if the blocker is not the hero it also pulls posX and posY
   * back to touch the nearest blocker.
   */
  public final boolean resolveCollision(MapActor paramMapObject)
  {
    // probeRect gets the box at the current spot and tempRect the box at the target.
    probeRect.copyFrom(paramMapObject.hitBox);
    probeRect.translate(paramMapObject.x, paramMapObject.y);
    tempRect.copyFrom(paramMapObject.hitBox);
    tempRect.translate(paramMapObject.posX, paramMapObject.posY);
    Rect localRect1 = probeRect;
    Rect localRect2 = tempRect;
    Rect localObject = localRect1;
    
    // Integer.MIN_VALUE in x1 marks an empty box; otherwise both boxes merge into one swept area,
    // e.g. box x -8..8 moving from x 100 to 110 gives 92..108 and 102..118, merged to 92..118.
    if (localRect2.x1 != -2147483648)
    {
      if (localObject.x1 == -2147483648)
      {
        localObject.x1 = localRect2.x1;
        localObject.x2 = localRect2.x2;
        localObject.y1 = localRect2.y1;
        localObject.y2 = localRect2.y2;
      }
      else
      {
        localObject.x1 = Math.min(localObject.x1, localRect2.x1);
        localObject.x2 = Math.max(localObject.x2, localRect2.x2);
        localObject.y1 = Math.min(localObject.y1, localRect2.y1);
        localObject.y2 = Math.max(localObject.y2, localRect2.y2);
      }
    }
    int i = entityByName.size();
    
    // Actors other than the hero stop outright when their sweep overlaps the
    // hero, with no position adjustment.
    if ((paramMapObject != GameData.hero) && (!isClearOfProbe(GameData.hero)))
    {
      return false;
    }
    
    int k = 0;
    MapActor localMapObject = null;
    
    // Keeps the overlapping actor nearest along the axis of motion: vertical distance when x is
    // unchanged, otherwise horizontal.
    while (k < i)
    {
      MapActor localMapObject1;
      
      if ((localMapObject1 = entities[k]) != paramMapObject)
      {
        if ((paramMapObject != GameData.hero) || (localMapObject1 != GameData.hero))
        {
          // Two hostile actors pass through each other unless the other one is alive.
          if ((localMapObject1.alive) || (!paramMapObject.hostile) || (!localMapObject1.hostile))
          {
            if (!localMapObject1.isSelected())
            {
              if (localMapObject1.visible2)
              {
                if (!localMapObject1.stopped)
                {
                  if (!isClearOfProbe(localMapObject1))
                  {
                    if (localMapObject == null)
                    {
                      localMapObject = localMapObject1;
                    }
                    else
                    {
                      int l;
                      int m;
                      
                      l = paramMapObject.x == paramMapObject.posX ? Math.abs(paramMapObject.y - localMapObject1.y) : Math.abs(paramMapObject.x - localMapObject1.x);
                      m = paramMapObject.x == paramMapObject.posX ? Math.abs(paramMapObject.y - localMapObject.y) : Math.abs(paramMapObject.x - localMapObject.x);
                      
                      // For a horizontal move from x 100, blockers at x 130 and 115 give distances
                      // 30 and 15, so the one at 115 is kept.
                      if (l < m)
                      {
                        localMapObject = localMapObject1;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      k++;
    }
    if (localMapObject != null)
    {
      probeRect.copyFrom(localMapObject.hitBox);
      tempRect.copyFrom(paramMapObject.hitBox);
      
      if (paramMapObject.x != paramMapObject.posX)
      {
        // A mover to the right of the blocker is placed against its right edge: with blocker x 50
        // and box -10..10, and a mover with box -8..8 coming from x 80, posX becomes 50+10+8+1 =
        // 69, so the mover's left edge sits at 61, one pixel past the blocker's edge at 60.
        int i1 = paramMapObject.x > localMapObject.x ? localMapObject.x + probeRect.x2 - tempRect.x1 + 1 : localMapObject.x + probeRect.x1 - tempRect.x2 - 1;
        
        paramMapObject.posX = i1;
      }
      if (paramMapObject.y != paramMapObject.posY)
      {
        // Same rule vertically, using y1 and y2 of both boxes.
        int i1 = paramMapObject.y > localMapObject.y ? localMapObject.y + probeRect.y2 - tempRect.y1 + 1 : localMapObject.y + probeRect.y1 - tempRect.y2 - 1;
        
        paramMapObject.posY = i1;
      }
      return false;
    } else
    {
      return true;
    }
  }
  
  /**
   * Drops unmoved, visible hostile actors, then plays an effect and puts the hero into
   * actionState 2. battleManager and hero must be set.
   */
  final void removeRemainingEnemies()
  {
    TriggerRunner.reset();
    
    for (int i = 0; i < entityByName.size(); ++i)
    {
      MapActor localMapObject;
      
      // Bosses are kept; removed actors are neither released nor parked, only dropped from the
      // live set and the layer.
      if (!(localMapObject = entities[i]).isBoss)
      {
        if (localMapObject.hostile)
        {
          if (localMapObject.visible2)
          {
            removeEntity(localMapObject);
            localMapObject.removeFromLayer();
            // Step back, since removeEntity moved the last actor into slot i.
            i -= 1;
          }
        }
      }
    }
    GameData.battleManager.playEffect(0, 3);
    GameData.hero.actionState = 2;
    GameData.hero.activate();
  }
  
  /**
   * Returns every parked actor, timed or not, to the live set: each one gets onTick, is re-added
   * (renamed if its name is taken) and placed at its stored x and y. parkedTimes is left as is and
   * is overwritten by later parking.
   */
  public final void unparkAll()
  {
    for (int i = 0; i < parkedCount; ++i)
    {
      MapActor localMapObject = parkedEntities[i];
      parkedByName.remove(localMapObject.name);
      localMapObject.onTick();
      addEntity(localMapObject);
      localMapObject.placeAt(localMapObject.x, localMapObject.y);
      parkedEntities[i] = null;
    }
    
    parkedCount = 0;
  }
  
  /**
   * The last time and the last actor both move into the freed slot, which keeps the two arrays
   * aligned when the actor sat at slot paramInt; the count drops only when the actor was found.
   */
  private void removeParked(
    MapActor paramMapObject,
    int paramInt)
  {
    parkedByName.remove(paramMapObject.name);
    parkedTimes[paramInt] = parkedTimes[parkedCount - 1];
    parkedTimes[parkedCount - 1] = 0;
    boolean bool;
    
    if ((bool = removeFromArray(parkedEntities, parkedCount, paramMapObject)) && (parkedCount > 0))
    {
      --parkedCount;
    }
  }
  
  /**
   * Searches the first paramInt slots by identity and replaces the match with the last filled
   * slot, which is then nulled, e.g. [A, B, C] minus A gives [C, B, null]. A count of 1 clears
   * slot 0 without checking what it holds; a count of 0 or a missing object returns false, the
   * latter after printing a message.
   */
  private static boolean removeFromArray(
    Object[] paramArrayOfObject,
    int paramInt,
    Object paramObject)
  {
    if (paramInt == 0)
    {
      return false;
    }
    else if (paramInt == 1)
    {
      paramArrayOfObject[0] = null;
      return true;
    }
    else
    {
      int i = -1;
      
      for (int j = 0; j < paramInt; ++j)
      {
        if (paramObject == paramArrayOfObject[j])
        {
          i = j;
          break;
        }
      }
      
      if (i < 0)
      {
        System.out.println((new StringBuffer()).append("没找到要删除的").append(paramObject).append("，检查问题").toString());
        return false;
      }
      else
      {
        if (i == paramInt - 1)
        {
          paramArrayOfObject[i] = null;
        }
        paramArrayOfObject[i] = paramArrayOfObject[paramInt - 1];
        paramArrayOfObject[paramInt - 1] = null;
        return true;
      }
    }
  }
  
  /**
   * Scans the hero (j == -1) and then all live actors for kind 0 opponents overlapping
   * probeRect whose hostile differs from the source's. Non-alive pairs also need a vertical
   * gap of at most 32.
   */
  private void collectHits(MapActor paramMapObject)
  {
    int i = entityByName.size();
    
    // j starts at -1 so the hero is tested as a target before the live actors.
    for (int j = -1; j < i; ++j)
    {
      MapActor localMapObject;
      
      if (j < 0)
      {
        localMapObject = GameData.hero;
      }
      else
      {
        localMapObject = entities[j];
      }
      localMapObject.getBodyBox(tempRect);
      
      tempRect.translate(localMapObject.x, localMapObject.y);
      
      if (!tempRect.isEmpty())
      {
        if (localMapObject.visible2)
        {
          if (!localMapObject.blocked)
          {
            if (localMapObject.kind == 0)
            {
              if ((localMapObject.alive) || (paramMapObject.alive) || (Math.abs(paramMapObject.y - localMapObject.y) <= 32))
              {
                if (paramMapObject != localMapObject)
                {
                  if (paramMapObject.hostile != localMapObject.hostile)
                  {
                    if (probeRect.intersects(tempRect))
                    {
                      boolean bool;
                      
                      // takeHit applies the source's damage; when it returns true there is a 30 in
                      // 100 chance, by randomInRange(0, 100) < 30, of effect 3.
                      if ((bool = localMapObject.takeHit(
                        paramMapObject, 
                        paramMapObject.getAttackDamage())))
                      {
                        if (GameData.randomInRange(0, 100) < 30)
                        {
                          GameData.battleManager.playEffect(3, 0);
                        }
                      }
                      
                      Rect tempCopy = tempRect;
                      MapActor candidate = localMapObject;
                      Rect tempAlias = tempCopy;
                      
                      hitCounter += 1;
                      // Packs x into the high half and y minus half the body height into the low
                      // 16 bits, e.g. x 100, y 200 and height 40 give (100 << 16) | 180.
                      hitPositions[hitCount] = (candidate.x << 16 | candidate.y - (tempAlias.getHeight() >> 1) & 0xFFFF);
                      
                      if (!bool)
                      {
                        // A hit that takeHit rejected is marked with the sign bit.
                        hitPositions[hitCount] |= 0x80000000;
                      }
                      hitFlags[hitCount] = ((hitCounter & 1) == 1);
                      
                      hitCount += 1;
                      
                      // Caps hitCount at 4, so any further hits in the batch overwrite slot 4 and
                      // showHitSparks receives at most 5 entries.
                      if (hitCount >= hitPositions.length)
                      {
                        hitCount = (hitPositions.length - 1);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Parks dead hostile actors with no timeout and removes them from the live set, revisiting
   * the slot after each swap.
   */
  public final void parkDeadHostiles()
  {
    int i = entityByName.size();
    
    for (int j = 0; j < i; ++j)
    {
      MapActor localMapObject;
      
      if ((localMapObject = entities[j]).hostile)
      {
        if (!localMapObject.alive)
        {
          // The actor leaves the layer and is parked before removeEntity moves the last live actor
          // into slot j.
          localMapObject.removeFromLayer();
          parkWithoutTimeout(localMapObject);
          removeEntity(localMapObject);
          i = entityByName.size();
          j -= 1;
        }
      }
    }
  }
  
  /**
   * Parks with time -1, so the 600-tick check in updateEntities never returns the actor and only
   * unparkAll does; save writes the -1 and load parks the actor again.
   */
  private void parkWithoutTimeout(MapActor paramMapObject)
  {
    parkedByName.put(paramMapObject.name, paramMapObject);
    parkedTimes[parkedCount] = -1;
    parkedEntities[parkedCount] = paramMapObject;
    ++parkedCount;
  }
  
  /**
   * Takes every live actor off the layer and releases all except kind 3 actors; the tables and
   * arrays are left unchanged.
   */
  public final void releaseAll()
  {
    int j = entityByName.size();
    
    for (int i = 0; i < j; ++i)
    {
      MapActor localMapObject;
      
      (localMapObject = entities[i]).removeFromLayer();
      
      if (localMapObject.kind != 3)
      {
        localMapObject.release();
      }
    }
  }
  
  /**
   * Releases each parked actor but keeps it in the parked arrays and map.
   */
  public final void releaseParked()
  {
    for (int i = 0; i < parkedCount; ++i)
    {
      MapActor localMapObject;
      
      (localMapObject = parkedEntities[i]).release();
    }
  }
  
  /**
   * Finds the first friendly, visible actor whose hit box meets the hero box grown by 16 on each
   * axis and that lies on the side the hero faces, then runs its trigger 0 script and returns it,
   * or returns null. Needs hero, and on a match battleManager, to be set.
   */
  public final Script talkToFacedActor()
  {
    int i = entityByName.size();
    Hero localPlayer2 = GameData.hero;
    probeRect.copyFrom(localPlayer2.hitBox);
    probeRect.translate(localPlayer2.x, localPlayer2.y);
    probeRect.inflateX(16);
    probeRect.inflateY(16);
    int j = localPlayer2.x;
    
    for (int k = 0; k < i; ++k)
    {
      MapActor localMapObject = entities[k];
      
      tempRect.copyFrom(localMapObject.hitBox);
      
      tempRect.translate(localMapObject.x, localMapObject.y);
      
      if ((!localMapObject.hostile) && (localMapObject.visible2))
      {
        int l = localMapObject.x - j;
        Script localNamedEntity;
        
        // When not flipped, the actor's x must be at or left of the hero's (l <= 0); when flipped,
        // at or right of it (l >= 0). An actor at the same x matches either way.
        if (((!localPlayer2.flipped) && (probeRect.intersects(tempRect)) && (l <= 0)) || ((localPlayer2.flipped) && (probeRect.intersects(tempRect)) && (l >= 0)))
        {
          // Actors without trigger 0 are skipped and the search goes on.
          if ((localNamedEntity = localMapObject.getTrigger(0)) != null)
          {
            localNamedEntity.execute();
            localPlayer2.actionState = 2;
            localPlayer2.activate();
            // The partner and its direction are recorded before it is turned, so lastDirection
            // keeps its direction from before the talk.
            GameData.battleManager.lastTarget = localMapObject;
            GameData.battleManager.lastDirection = localMapObject.moveDirection;
            
            if (localPlayer2.flipped)
            {
              localMapObject.setDirection(2);
            }
            else
            {
              localMapObject.setDirection(3);
            }
            
            localMapObject.deactivate();
            return localNamedEntity;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Writes a short live count and each live actor, then a short parked count and each parked actor
   * followed by its int time; load reads them in the same order.
   */
  final void save(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeShort(entityByName.size());
    
    for (int i = 0; i < entityByName.size(); ++i)
    {
      MapActor localMapObject;
      
      (localMapObject = entities[i]).save(paramDataOutputStream);
    }
    paramDataOutputStream.writeShort(parkedCount);
    
    for (int j = 0; j < parkedCount; ++j)
    {
      MapActor localMapObject1;
      
      (localMapObject1 = parkedEntities[j]).save(paramDataOutputStream);
      paramDataOutputStream.writeInt(parkedTimes[j]);
    }
  }
  
  /**
   * An empty string means no script; any other name builds a new Script by that name.
   */
  public static Script readRef(DataInputStream paramDataInputStream)
    throws IOException
  {
    String str;
    
    if (((str = paramDataInputStream.readUTF()) == null) || (str.length() == 0))
    {
      return null;
    }
    else
    {
      return new Script(str);
    }
  }
  
  /**
   * Null is written as an empty string so that readRef returns null.
   */
  public static void writeRef(
    DataOutputStream paramDataOutputStream,
    Script paramNamedEntity)
    throws IOException
  {
    if (paramNamedEntity == null)
    {
      paramDataOutputStream.writeUTF("");
    }
    else
    {
      paramDataOutputStream.writeUTF(paramNamedEntity.name);
    }
  }
  
  /**
   * load expects each record to start with this type byte. Type 3 also becomes
   * GameData.activeHelper. Other bytes return null, and the following load call then throws
   * NullPointerException.
   */
  private static MapActor readEntity(
    DataInputStream paramDataInputStream)
    throws IOException
  {
    byte b;
    
    switch (b = paramDataInputStream.readByte())
    {
      case 0:
        return new Unit();
      case 3:
        GameData.activeHelper = new HiredHelper();
        return GameData.activeHelper;
      default:
        return null;
    }
  }
  
  /**
   * Adds to the current sets rather than replacing them; every live record is re-added through
   * addEntity, so names may change.
   */
  public final void load(DataInputStream paramDataInputStream)
    throws IOException
  {
    short s1 = paramDataInputStream.readShort();
    
    for (int i = 0; i < s1; ++i)
    {
      MapActor localMapObject;
      
      (localMapObject = readEntity(paramDataInputStream)).load(
        paramDataInputStream);
      addEntity(localMapObject);
      
      if (localMapObject.visible2)
      {
        // Only visible actors are placed back on the map.
        localMapObject.placeAt(localMapObject.x, localMapObject.y);
      }
    }
    short s2 = paramDataInputStream.readShort();
    
    for (int j = 0; j < s2; ++j)
    {
      MapActor localMapObject2;
      
      (localMapObject2 = readEntity(paramDataInputStream)).load(
        paramDataInputStream);
      
      int k;
      
      // a negative stored time marks an entity that waits without a timeout
      if ((k = paramDataInputStream.readInt()) < 0)
      {
        parkWithoutTimeout(localMapObject2);
      }
      else
      {
        // A non-negative stored time is dropped: the actor goes straight back into the live set
        // instead of being parked.
        addEntity(localMapObject2);
        
        if (localMapObject2.visible2)
        {
          localMapObject2.placeAt(localMapObject2.x, localMapObject2.y);
        }
      }
    }
  }
  
  /**
   * Reads /roleItem as a short record count, then for each record a short role id, a short byte
   * length and that many bytes wrapped in a ByteReader. Ids must fall in 0..199; any exception is
   * printed and ends the read, keeping the records read so far.
   */
  private void loadRoleItems()
  {
    try
    {
      if (roleItems != null)
      {
        return;
      }
      else
      {
        roleItems = new ByteReader[200];
        
        DataInputStream localDataInputStream;
        
        short i = (localDataInputStream = GameUtils.openDataStream("/roleItem")).readShort();
        
        for (int j = 0; j < i; ++j)
        {
          short s1 = localDataInputStream.readShort();
          short s2;
          
          byte[] arrayOfByte = new byte[s2 = localDataInputStream.readShort()];
          localDataInputStream.readFully(arrayOfByte);
          ByteReader localByteReader = new ByteReader(arrayOfByte);
          roleItems[s1] = localByteReader;
        }
        localDataInputStream.close();
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
