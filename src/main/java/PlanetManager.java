import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Planet Manager manages simple Planets
 */

public class PlanetManager implements ManagedObject, Serializable 
{
    /**
     * The version of the serialized form of this class. 
     */
    private static final long serialVersionUID = 1;

    /**
     * The logger for this class.
     */
    private static final Logger logger =
            Logger.getLogger(PlanetManager.class.getName());

    ///////////////////////////////////////////////////
    ///////////     PLANETMANAGER DATA      ///////////
    ///////////////////////////////////////////////////

    /** HashMap for finding planets by their names 
        */
    private final HashMap<String, ManagedReference<Planet>> planets = new HashMap<String, ManagedReference<Planet>>();
    
    /** 
     * Score for pirates, count gained when one is defeated or razes a planet
     */
    private int pirateDeaths = 0;
    /**
     * Both counters are read-and-reset, so each read returns only what happened since the previous
     * read.
     */
    private int pirateKills = 0;
    
    /** 
    * The spawn counter is used to increment the number in order
    * to give spawns unique names; it starts at 1 because "Spawn #0" is the world's spawn planet
    */
    private int spawnCount = 1;

    /**
     * Returns and resets the number of pirate deaths
     */
    protected int getPirateDeaths()
    {
        // Returns the count since the last call, then resets it to 0.
        int temp = pirateDeaths;
        pirateDeaths = 0;
        return temp;
    }

    /**
     * Increases pirate deaths
     */
    protected void addPirateDeath()
    {
        pirateDeaths++;
    }

    /**
     * Returns and resets the number of pirate kills
     */
    protected int getPirateKills()
    {
        int temp = pirateKills;
        pirateKills = 0;
        return temp;
    }

    /**
     * Increases pirate kills
     */
    protected void addPirateKill()
    {
        pirateKills++;
    }

    //Creates, inits, and adds a new instance of Planet
    public boolean addPlanet(String pName)
    {
        DataManager dataManager = AppContext.getDataManager();

        // Returns false if planet name already exists
        if(planets.containsKey(pName)){
            // Duplicate names are rejected, and the existing planet is left as it is.
            return false;   
        }

        Planet planet = new Planet(pName, dataManager.createReference(this));
        planets.put(pName, dataManager.createReference(planet));

        // Links the new planet to every planet within grid distance 10.
        updateConnections(planet);
        return true;
    }
    
    /**
     * Causes a random planet to spawn another planet.
     */
    @SuppressWarnings("unchecked")
    protected String spawnPlanet()
    {
        // Picks a random existing planet as the parent. With no planets, nextInt(0) throws
        // IllegalArgumentException.
        return spawnPlanet(((ManagedReference<Planet>) planets.values().toArray()
                            [new Random().nextInt(planets.size())]
                            ).get().getName());
    }
    
    /**
     * Spawns a new planet given the name of a parent planet 
     */
    public String spawnPlanet(String spawner)
    {
        // spawnCount advances even when the spawn fails, so generated names can skip numbers.
        return spawnPlanet(spawner, "Spawn #" + Integer.toString(spawnCount++));
    }
    
    /**
     * Spawns a new planet given the name of a parent planet and the name
     * to give the new planet
     */
    public String spawnPlanet(String spawner, String name)
    {
        // Returns null if the parent name is unknown, the name is taken, or the parent finds no
        // legal spawn.
        if(planets.containsKey(spawner) && !planets.containsKey(name))
        {
            logger.log(Level.INFO, "Spawning planet '" + name
                    + "' from planet '" + spawner + "'");

            Planet p = getPlanet(spawner).spawnNewPlanet(name, AppContext.getDataManager().createReference(this));
            if(p != null)
            {
                // The child is registered before connections are updated, so the update loop sees
                // it.
                planets.put(name, AppContext.getDataManager().createReference(p));
                updateConnections(p);

                //Add to zone manager
                ZoneManager.get().addObjectToZone("Galaxy 1", p);

                //Returns the name of the newly spawned planet
                return p.getName();
            }

            return null;
        }

        return null;
    }

    //Removes a planet, and deletes connections to it
    //called by the planet when it is razed
    public void deletePlanet(String pName)
    {
        Planet p;
        if((p = getPlanet(pName)) == null)
        {
            logger.log(Level.WARNING, "Attempted to delete non-existant planet named '" + pName + "'");
            return;
        }

        // Connections are severed while the planet is still in the map.
        deleteConnections(p);
        planets.remove(pName);
        
        logger.log(Level.INFO, "Deleted planet named '" + pName + "'");
    }


    //Returns Planet for the name
    public Planet getPlanet(String pName)
    {
        if(planets.containsKey(pName))
            return planets.get(pName).get();

        return null;
    }

    //Return All Planets
    public String[] getPlanetNames()
    {
        // Returns a snapshot; later changes to the map do not affect the array.
        return planets.keySet().toArray(new String[planets.size()]);
    }

    //returns the number of Planets in the game
    public int getNumPlanets()
    {
        return planets.size();
    }

    //Players enter planets
    public boolean AddPlayerToPlanet(DSPlayer player, String planetName)
    {
        System.out.printf("--->>> Add [Player:%s] into [Planet:%s]\n", player.getName(), planetName );
        // An unknown planet name throws NullPointerException, because get returns null.
        return planets.get(planetName).get().addPlayer(player);
    }

    /////////////////////////////////////////////////////
    private void updateConnections(Planet p)
    {
        for(ManagedReference<Planet> m : planets.values())
        {
            p.checkForConnection(m);
        }
    }


    private void deleteConnections(Planet p)
    {
        for(ManagedReference<Planet> m : planets.values())
        {
            p.checkForDisconnection(m);
        }
    }


}
