/*
 * Resolves a fight between an attacking fleet and a defending fleet or planet. execute pulls every
 * unit, and on a planet also every building and troop, out of their count maps into per-entity
 * lists, then repeats rounds until one side is empty or MAX_ROUNDS is reached. Each round both
 * lists are shuffled, each side fires through attackEntities, which uses pickEntity and
 * damageEntity, and pruneEntities removes the dead and repairs the survivors. returnEntities then
 * adds the survivors back to their origin maps, so the losses stay subtracted. One static log
 * list, shared by all battles, collects progress messages when set.
 */
package net.obvitro.games.sot.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.obvitro.utils.datastructure.DS;
import net.obvitro.utils.maths.Aggregation;

public class Battle
{
  /**
   * Caps the loop in execute, so a fight in which neither side can finish the other ends with
   * neither side winning.
   */
  public static final int MAX_ROUNDS=1000;

  /**
   * Shared by every Battle instance; while null, log discards all messages.
   */
  private static List<String> log=null;
  /**
   * Created fresh in execute and used for the shuffles and damage spread, so it is null until
   * execute runs.
   */
  protected transient Random rand;
  protected Fleet offence;
  protected FleetOrPlanet defence;

  public Battle(Fleet offence, FleetOrPlanet defence)
  {
    this.offence=offence;
    this.defence=defence;
  }

  /**
   * This method performs the battle sequence.
   * All entities are taken from the fleets/planet, fight in rounds until one side is
   * destroyed or the round limit is reached, and the survivors are returned afterwards.
   *
   * @return the result of the battle
   */
  public BattleResult execute()
  {
    BattleResult result=new BattleResult();
    // The ground flag is true only when the defender is a planet, and only then do troops and
    // buildings join the fight.
    List<Entity> off=fetchEntities(offence,defence.isPlanet());
    List<Entity> def=fetchEntities(defence,defence.isPlanet());
    rand=new Random();
    // perform rounds
    int round=0;
    int size=0;
    while(off.size()>0 && def.size()>0 && round<MAX_ROUNDS)
    {
      // Logs only when the combined count has changed since the last log, so rounds with no losses
      // add nothing to the log.
      if((off.size()+def.size())!=size)
      {
        log("Round "+round);
        log("off: "+off.size());
        log("def: "+def.size());
        size=off.size()+def.size();
      }
      Collections.shuffle(off,rand);
      Collections.shuffle(def,rand);
      // Both sides fire before either list is pruned, so an entity destroyed by the offence's
      // volley still fires back in the same round.
      attackEntities(off,def,offence.owner,defence.owner);
      attackEntities(def,off,defence.owner,offence.owner);
      off=pruneEntities(off,offence.owner,result.attackerCasualties);
      def=pruneEntities(def,defence.owner,result.defenderCasualties);
      round++;
    }
    // return all remaining entities to the fleet/planet
    returnEntities(off,defence.isPlanet());
    returnEntities(def,defence.isPlanet());
    // If both lists end empty, both flags are set; if the round limit stops the loop with both
    // sides alive, neither flag is set and isDraw reports true.
    result.defenderWon=(off.isEmpty());
    result.attackerWon=(def.isEmpty());
    // return result
    return result;
  }

  /**
   * In this method, entities fire on their target.
   * An attacker stops firing once none of its target types is left.
   */
  protected void attackEntities(List<Entity> off, List<Entity> def, Player attacker, Player defender)
  {
    int t;
    Entity d;
    // Each weapon fires as many shots as its count in the weapons map, and any damage left after a
    // kill moves on to the next target.
    for (Entity o : off)
    {
      for(Weapon w : o.source.weapons.keySet())
      {
        for (t = 0; t< o.source.weapons.get(w); t++)
        {
          // Uniform spread in [-derivation, +derivation), so with damage 10 and derivation 2 a
          // shot's base lies between 8 and 12. It is rolled once per shot.
          double deriv=(rand.nextDouble()*w.derivation*2.0 - w.derivation);
          double damage=w.damage+deriv;
          d=pickEntity(def,o);
          o.target=d;
          while(damage >0.0 && d!=null)
          {
            // The first chain scales damage by the shooter's class, with buildings and ground
            // units counted as ground weapons, and the second by the target's type, all using the
            // attacker's modifiers.
            if(o.source.isBuilding() || o.source.asUnit().isGroundUnit()) damage*=attacker.getModifier(ModifierType.ground_weapon); else
            if(o.source.isUnit() && o.source.asUnit().isFighter()) damage*=attacker.getModifier(ModifierType.fighter_weapon); else
            if(o.source.isUnit() && o.source.asUnit().isShip()) damage*=attacker.getModifier(ModifierType.ship_weapon);
            // local modifiers
            if(d.source.type==BuildingOrUnitType.building) damage*=attacker.getModifier(ModifierType.building); else
            if(d.source.type==BuildingOrUnitType.orbital_building) damage*=attacker.getModifier(ModifierType.orbital_building); else
            if(d.source.type==BuildingOrUnitType.small_ship) damage*=attacker.getModifier(ModifierType.small_ship); else
            if(d.source.type==BuildingOrUnitType.medium_ship) damage*=attacker.getModifier(ModifierType.medium_ship); else
            if(d.source.type==BuildingOrUnitType.large_ship) damage*=attacker.getModifier(ModifierType.large_ship); else
            if(d.source.type==BuildingOrUnitType.fighter) damage*=attacker.getModifier(ModifierType.fighter); else
            if(d.source.type==BuildingOrUnitType.tank) damage*=attacker.getModifier(ModifierType.tank); else
            if(d.source.type==BuildingOrUnitType.troops) damage*=attacker.getModifier(ModifierType.troops);
            // Returns the raw damage left after the target is destroyed. When it is positive, the
            // loop applies it to the next target without a new roll of the spread.
            damage=damageEntity(d,damage,w.range,w,w.type,defender);
            d=pickEntity(def,o);
            o.target=d;
            // no targets left for this attacker; the others still fire
            if(d==null) break;
          }
        }
      }
    }
  }

  /**
   * This method picks the actual target for an attacking ship. It keeps the current target
   * while it is alive, otherwise it selects a random entity of the first type from the ordered
   * preference-list which still has at least one living entity.
   * If there is no suitable entity, it returns null.
   *
   * @param list Fleet to inspect
   * @param off Offending ship
   * @return TargetShip
   */
  private Entity pickEntity(List<Entity> list, Entity off) {
    // Fire stays on the current target until its hull reaches zero, even across weapons and shots.
    if (off.target != null && off.target.hull > 0) {
      return off.target;
    }
    else
    {
      List<BuildingOrUnitType> targets=off.source.targets;
      // Living enemies grouped by their type, so that the attacker's ordered targets list can be
      // checked type by type.
      Map<BuildingOrUnitType, List<Entity>> map=new HashMap<BuildingOrUnitType, List<Entity>>();
      for(Entity e:list)
      {
        if(e.hull>0.0)
        {
          List<Entity> ents=map.get(e.source.type);
          if(ents==null)
          {
            ents=new ArrayList<Entity>();
            map.put(e.source.type,ents);
          }
          // A building is left out when its source has a non-empty construction and a positive
          // construction speed and its planet's count for it is exactly 1. Its list may already
          // exist empty, which the size check below ignores.
          if(e.source.isBuilding() && !e.source.getConstruction().isEmpty() && e.source.getConstructionSpeed()>0)
          {
            if(e.origin.isPlanet())
            {
              if(e.origin.asPlanet().getBuildings().get(e.source)==1)
                continue;
            }
          }
          ents.add(e);
        }
      }
      for(BuildingOrUnitType type:targets)
      {
        List<Entity> ents=map.get(type);
        if(ents!=null && ents.size()>0)
        {
          // The shuffle uses Collections' default randomness, not rand, and the first entry
          // becomes the target.
          Collections.shuffle(ents);
          return ents.get(0);
        }
      }
      // Also reached when the enemy has living entities but none of a type in this attacker's
      // targets list.
      return null;
    }
  }

  /**
   * This method does the actual damage-processing
   *
   * @param e Entity to damage
   * @param damage Damage
   * @return the damage left over after destroying the entity
   */
  protected double damageEntity(Entity e, Double damage, int range, Modifiable mod, ModifierType type, Player defender)
  {
    double factor=1.0;
    // The base factor of 1.0 is cut to 0.8 for ranges below 3, then divided by the target's speed.
    // With range 2 and speed 2, factor is 0.4.
    if(range<3) factor-=0.2;
    double speedFactor=e.speed;
    if(e.source.isUnit())
    {
      if(e.source.asUnit().isGroundUnit())
        speedFactor*=defender.getModifier(ModifierType.ground_drive);
      else
      if(e.source.asUnit().isFighter() || e.source.asUnit().isShip())
        speedFactor*=defender.getModifier(ModifierType.sublight_drive);
    }
    // Speed is never zero, because Entity.setSource turns zero into 1.
    factor/=speedFactor;
    Shield shield;
    // check shields
    for(int s=0;s<e.shields.size() && damage>0.0;s++)
    {
      shield=e.shieldRefs.get(s);
      // The defender's shield modifier, times the shield's entry for the weapon type, times each
      // weapon modifier whose name equals the target's type name.
      double localFactor=defender.getModifier(ModifierType.shield);
      // local modifiers
      if(shield.modifiers.containsKey(type))
      {
        localFactor*=shield.modifiers.get(type);
      }
      // global modifiers
      for(ModifierType t:mod.modifiers.keySet())
      {
        if(e.source.type.toString().equals(t.toString()))
          localFactor*=mod.modifiers.get(t);
      }
      // decrease shields, carry remaining damage over
      while(damage>0.0 && e.shields.get(s)>0.0)
      {
        double actualDamage=damage*factor*localFactor;
        if(actualDamage<=e.shields.get(s))
        {
          e.shields.set(s,e.shields.get(s)-actualDamage);
          damage=0.0;
        } else
        {
          damage=((actualDamage-e.shields.get(s)))/(factor*localFactor);
          e.shields.set(s,0.0);
        }
      }
    }
    // process damage on hull
    if(damage>0.0)
    {
      // Buildings and ground units use the defender's ground_hull modifier, and everything else
      // uses hull.
      double localFactor=1.0;
      // global modifier for hull
      if(e.source.isBuilding() || e.source.asUnit().isGroundUnit())
      {
        localFactor*=defender.getModifier(ModifierType.ground_hull);
      } else
      {
        localFactor*=defender.getModifier(ModifierType.hull);
      }
      // local modifier
      if(e.source.hull.modifiers.containsKey(type))
      {
        localFactor*=e.source.hull.modifiers.get(type);
      }
      for(ModifierType t:mod.modifiers.keySet())
      {
        if(e.source.type.toString().equals(t.toString()))
          localFactor*=mod.modifiers.get(t);
      }
      // decrease hull, carry remaining damage over
      while(damage>0.0 && e.hull>0.0)
      {
        // The same carry-over as for shields. A return value above zero means the hull has been
        // destroyed.
        double actualDamage=damage*factor*localFactor;
        if(actualDamage<=e.hull)
        {
          e.hull-=actualDamage;
          damage=0.0;
        } else
        {
          damage=((actualDamage-e.hull))/(factor*localFactor);
          e.hull=0.0;
        }
      }
    }
    return damage;
  }

  /**
   * This method prunes entries from the list, which are already dead and adds
   * the number of lost units to the losses-list. Survivors get repaired.
   *
   * @return the surviving entities
   */
  protected List<Entity> pruneEntities(List<Entity> entities, Player player, Map<BuildingOrUnit,Long> casualties)
  {
    List<Entity> result=new ArrayList<Entity>();
    // The repair modifier multiplies the hull each round, capped at hullStrength: hull 40 with
    // repair 1.1 becomes 44. Shields regain regeneration×repair, capped at their starting value.
    double repair=player.getModifier(ModifierType.repair);
    for (Entity entity : entities)
    {
      if (entity.hull > 0)
      {
        entity.hull=Math.min(entity.hull * repair, entity.source.hullStrength);
        for (int r = 0; r < entity.shields.size(); r++)
        {
          Shield s = entity.shieldRefs.get(r);
          entity.shields.set(r, Math.min(entity.source.shields.get(s), entity.shields.get(r) + (s.regeneration * repair)));
        }
        // Survivors go into a new list, so the caller replaces its own list with the returned one.
        result.add(entity);
      } else
      {
        log(entity.source.name.getValue()+" killed");
        // Counts one loss per destroyed entity, keyed by its building or unit type, in the
        // BattleResult map passed in.
        Long count=casualties.get(entity.source);
        if(count==null) count=0L;
        count++;
        casualties.put(entity.source,count);
      }
    }
    return result;
  }

  /**
   * This method prepares a fleet or planet and produces a list of entities for battle.
   * The counts at the location are set to zero.
   *
   * @return List<Entity>
   */
  protected List<Entity> fetchEntities(FleetOrPlanet location, boolean ground)
  {
    List<Entity> result=new ArrayList<Entity>();
    for(Unit u:location.fighters.keySet())
    {
      for(int i=0;i<location.fighters.get(u);i++)
      {
        // One Entity per counted unit, and the count is then set to 0 while the entity is in
        // battle.
        result.add(new Entity(u,location, ground));
      }
      location.fighters.put(u,0L);
    }
    if(location.isFleet())
    {
      Fleet fleet=location.asFleet();
      for (Unit u:fleet.ships.keySet())
      {
        for (int i = 0; i < fleet.ships.get(u); i++)
          result.add(new Entity(u, fleet, ground));
        fleet.ships.put(u,0L);
      }
    }
    if(ground)
    {
      for(Unit u:location.troops.keySet())
      {
        for(int i=0;i<location.troops.get(u);i++)
          result.add(new Entity(u,location, ground));
        location.troops.put(u,0L);
      }
      if(location.isPlanet())
      {
        Planet planet=location.asPlanet();
        for(Building b:planet.buildings.keySet())
        {
          for(int i=0;i<planet.buildings.get(b);i++)
            result.add(new Entity(b,planet, ground));
          planet.buildings.put(b,0L);
        }
        // On a planet, fighters from fleets owned by the planet's owner also defend. Their origin
        // stays the fleet, so they return to that fleet.
        for(Fleet fleet:location.asPlanet().getFleets())
        {
          if(fleet.owner==location.owner)
          {
            for(Unit u:fleet.fighters.keySet())
            {
              for(int i=0;i<fleet.fighters.get(u);i++)
                result.add(new Entity(u, fleet, ground));
              fleet.fighters.put(u,0L);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * This method returns all units to either planet/fleet
   */
  protected void returnEntities(List<Entity> entities, boolean ground)
  {
    for (Entity entity : entities)
    {
      // Logs hull as current/maximum and, if present, summed current and maximum shields.
      if(entity.shields.isEmpty())
        log(entity.source.getName()+": "+Math.round(entity.hull)+"/"+entity.source.hullStrength); else
      {
        double currentShields=Aggregation.sum(entity.shields);
        double maxShields=Aggregation.sum(entity.source.shields.values());
        log(entity.source.getName()+": "+Math.round(entity.hull)+"/"+entity.source.hullStrength+", "+Math.round(currentShields)+"/"+Math.round(maxShields));
      }
      // Routing depends on the source: buildings go back to the planet, fighters to
      // origin.fighters, ground units to troops, and other units to the fleet's ships only when
      // the origin is a fleet.
      if (entity.source.isBuilding() && entity.origin.isPlanet())
        DS.plus(entity.origin.asPlanet().buildings, entity.source.asBuilding(), 1L); else
      if(entity.source.asUnit().isFighter())
        DS.plus(entity.origin.fighters,entity.source.asUnit(),1L); else
      if(entity.source.asUnit().isGroundUnit())
        DS.plus(entity.origin.troops,entity.source.asUnit(),1L); else
      if(entity.origin.isFleet())
        DS.plus(entity.origin.asFleet().ships, entity.source.asUnit(), 1L);
    }
  }

  /**
   * Log message
   * @param msg
   */
  protected void log(String msg)
  {
    if (log!=null) log.add(msg);
  }

  public static void setLog(List<String> log)
  {
    Battle.log=log;
  }

  /**
   * One combatant with its own hull, shields and current target, built from a type's starting
   * values.
   */
  protected class Entity
  {
    protected double hull;
    /**
     * The fleet or planet the entity is returned to after the fight.
     */
    protected FleetOrPlanet origin; // org-entity
    protected BuildingOrUnit source; // building or unit type of this entity
    protected double speed;
    protected List<Double> shields=new ArrayList<Double>();
    /**
     * Kept index-aligned with shields, so that shields.get(i) is the current strength of
     * shieldRefs.get(i).
     */
    protected List<Shield> shieldRefs=new ArrayList<Shield>();
    /**
     * Persists across shots and rounds until the target's hull is zero, and pickEntity reuses it
     * until then.
     */
    protected Entity target=null;

    public Entity(BuildingOrUnit source, FleetOrPlanet origin, boolean ground)
    {
      setSource(source,ground);
      setOrigin(origin);
    }

    public BuildingOrUnit getSource()
    {
      return source;
    }

    /**
     * Resets hull and shields to the type's full values. In ground battles a unit uses the faster
     * of its sublight and ground drives, and otherwise its sublight speed.
     */
    public void setSource(BuildingOrUnit source, boolean ground)
    {
      this.source=source;
      hull=source.hullStrength;
      shields.clear();
      for(Shield shield:source.shields.keySet())
      {
        shields.add((double)source.shields.get(shield));
        shieldRefs.add(shield);
      }
      if(source.isUnit())
      {
        if(ground)
        {
          int sublightSpeed=0;
          if(source.asUnit().sublightDrive!=null) sublightSpeed=source.asUnit().sublightDrive.speed;
          int groundSpeed=0;
          if(source.asUnit().groundDrive!=null) groundSpeed=source.asUnit().groundDrive.speed;
          speed=Math.max(sublightSpeed,groundSpeed);
        } else
          speed=source.asUnit().sublightDrive.speed;
      }
      // Buildings never set speed, so they end at 1. A unit with zero speed also gets 1, which
      // keeps the division in damageEntity defined.
      if(speed==0.0) speed=1.0;
    }

    public FleetOrPlanet getOrigin()
    {
      return origin;
    }

    public void setOrigin(FleetOrPlanet origin)
    {
      this.origin=origin;
    }

    public double getHull()
    {
      return hull;
    }

    public void setHull(double hull)
    {
      this.hull=hull;
    }

    public List<Double> getShields()
    {
      return shields;
    }

    public double getSpeed()
    {
      return speed;
    }

    public void setSpeed(double speed)
    {
      this.speed=speed;
    }
  }


  /**
   * Filled in by execute: the casualty maps count destroyed entities per type for each side.
   */
  public static class BattleResult {
    private boolean attackerWon;
    private boolean defenderWon;
    private Map<BuildingOrUnit, Long> attackerCasualties = new HashMap<BuildingOrUnit, Long>();
    private Map<BuildingOrUnit, Long> defenderCasualties = new HashMap<BuildingOrUnit, Long>();

    public boolean isDraw() {
      return !this.attackerWon && !this.defenderWon;
    }

    public boolean isAttackerWon() {
      return attackerWon;
    }

    public void setAttackerWon(boolean attackerWon) {
      this.attackerWon = attackerWon;
    }

    public boolean isDefenderWon() {
      return defenderWon;
    }

    public void setDefenderWon(boolean defenderWon) {
      this.defenderWon = defenderWon;
    }

    public Map<BuildingOrUnit, Long> getAttackerCasualties() {
      return attackerCasualties;
    }

    public Map<BuildingOrUnit, Long> getDefenderCasualties() {
      return defenderCasualties;
    }
  }
}
