/*
 * Building type whose cost grows with how many copies a planet has or has queued. getNextLevel
 * counts existing copies on the planet plus copies in the construction queues of the planet and of
 * its fleets, and getCost(Planet) feeds that level into an exponential price. Maintenance and
 * taxes scale the money part of the base cost by level, and save/load add the orbital flag after
 * the superclass fields.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Buildings are extensions of the basic entity and describe all objects which
 * are stationary and require construction.
 */
public class Building extends BuildingOrUnit
{
  protected boolean orbital; // an orbital building

  public Building(Universe universe)
  {
    super(universe);
    iconId="buildings_";
  }

  public Building(int id)
  {
    super(id);
    iconId="buildings_";
  }

  public boolean isOrbital()
  {
    return orbital;
  }

  public void setOrbital(boolean orbital)
  {
    this.orbital=orbital;
  }

  @Override
  public boolean isBuilding()
  {
    return true;
  }

  @Override
  public boolean isUnit()
  {
    return false;
  }

  /**
   * Calculates the next level of this building on the planet, counting
   * existing buildings and those under construction.
   */
  public long getNextLevel(Planet planet)
  {
    Long level=0L;
    // Each collection is read under its own lock, one at a time, so the total is not a single
    // atomic snapshot.
    synchronized(planet.buildings)
    {
      level=planet.buildings.get(this);
    }
    if(level==null) level=0L;
    synchronized(planet.currentConstruction)
    {
      for(Building b:planet.currentConstruction)
      {
        if(b.equals(this)) level++;
      }
    }
    synchronized(planet.fleets)
    {
      for(Fleet fleet:planet.fleets)
      {
        synchronized(fleet.currentConstruction)
        {
          for(Building b:fleet.currentConstruction)
          {
            if(b.equals(this)) level++;
          }
        }
      }
    }
    // The next level is the total plus one. With 2 built and 1 queued, the result is 4.
    return level+1;
  }
  
  public Map<String,Long> getCost(Planet planet)
  {
     return getCost(getNextLevel(planet));
  }

  public Map<String,Long> getCost(long level)
  {
    Map<String,Long> result=new HashMap<String,Long>();
    for(String res:cost.keySet())
    {
      // cost*2^((level-1)/3)
      result.put(res, Math.round(cost.get(res)*Math.pow(2.0,(level-1)/3.0)));
    }
    return result;
  }
  
  public double getMaintenance(Resources resources, long level)
  {
   // Uses only the money entry of the base cost. With cost 100, level 1 gives 0 and level 10 gives
   // 100. Level 0, left in the map by battles and captures, gives 0 too.
   Long cost=getCost().get(resources.getMoneyId()); 
   if (cost!=null && level>0)
     return cost.longValue()*Math.log10(level);
   else
     return 0;
  }
  
  public double getTaxes(Resources resources, long level)
  {
    Long cost=getCost().get(resources.getMoneyId()); 
    // Linear in level: money cost 100 at level 3 gives 30.
    if (cost!=null)
      return ((double)cost.longValue())*level *0.1;
    else
      return 0;
  }

  @Override
  public void save(DataOutputStream out) throws IOException
  {
    super.save(out);
    // Written after the superclass fields, so load must read them in the same order.
    out.writeBoolean(orbital);
  }

  @Override
  public void load(DataInputStream in) throws IOException
  {
    super.load(in);
    orbital=in.readBoolean();
  }


  @Override
  public void finish(Universe universe, Game game)
  {
    super.finish(universe, game);
  }

  @Override
  public String toString() {
    return name.getValue()+" "+requirements.getRaces().toString();

  }


}
