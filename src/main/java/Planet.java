import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedReference;
import com.sun.sgs.app.PeriodicTaskHandle;
import com.sun.sgs.app.Task;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple class represents Planets
 */

public class Planet implements ZonedObject, Serializable, Task
{
    /**
      * The version of the serialized form of this class. 
      */
    private static final long serialVersionUID = 1;

    /**
     * The logger for this class.
     */
    private static final Logger logger =
            Logger.getLogger(Planet.class.getName());

    //////////////////////////////////////////////////////
    ////////////        PLANET CONSTANTS          ////////
    //////////////////////////////////////////////////////
    private static final int POP_GROWTH_TIME = 5000;
    /**
     * Each growth tick adds random.nextInt(30), so 0 to 29 people.
     */
    private static final int POP_GROWTH_INC = 30;
    /**
     * Once space is locked, only this fraction of a tick's increase is kept. With inc 20,
     * population gains 20 and then loses 18, for a net +2 after int truncation.
     */
    private static final float POP_OVERGROWTH_PEN = 0.1f;
    /**
     * Used with GRID_SIZE to turn grid coordinates into world positions in spawnNewPlanet.
     */
    public static final float GRID_REPEAT = 8.0f;
    public static final float GRID_SIZE = 3.0f;
    /**
     * A spawn point is rejected if its grid distance (|dx| + |dy|) to any connected planet is 4 or
     * less. Because of this, candidate rings start at distance 5.
     */
    public static final int NO_SPAWN_ZONE = 4;
    /**
     * Candidate spawn rings run from this distance down to NO_SPAWN_ZONE + 1, so distances 7, 6
     * and 5 are tried.
     */
    public static final int SPAWN_RANGE = 7;
    public static final String MESSAGE_CHARSET = "UTF-8";


    //////////////////////////////////////////////////////
    ////////////          PLANET DATA             ////////
    //////////////////////////////////////////////////////
    /** 
     * Players on this planet
     */
    private final Set<ManagedReference<DSPlayer>> players = new HashSet<ManagedReference<DSPlayer>>();

    /** 
     * Two HashMaps for the different games, one to map to the Minigame clusters,
     * another to the WaitingRooms
     */
    private final HashMap<String, ManagedReference<MinigameCluster>> mgc=new HashMap<String, ManagedReference<MinigameCluster>>();
    /**
     * Both maps always get the same key together in addGameType, so a type found in one is also in
     * the other.
     */
    private final HashMap<String, ManagedReference<WaitingRoomCluster>> wrc=new HashMap<String, ManagedReference<WaitingRoomCluster>>();
    
    /** 
     * Set of managed references of planets connected to this planet
     */
    private final Set<ManagedReference<Planet>> connections = new HashSet<ManagedReference<Planet>>();
    
    /** 
     * The manager that created this planet
     */
    private final ManagedReference<PlanetManager> managedBy;
    
    /** 
     * Pirate that is attacking this planet, or null if none are
     */
    private ManagedReference<Pirate> attackedBy = null;
    
    /** 
     * The planet name
     */
    private String name; 

    /** 
     * Corresponding point on the grid
     */
    private ManagedReference<Point> gridPoint; 

    /** 
     * Global coordinate position of the planet
     */
    private float x = 0;
    private float y = 0;

    /** 
     * The planet type is the minigame
     */
    private int type = -1;
    
    /** 
     * String version of the above
     */
    private String gametype;

    /** 
     * The planet's current population
     */
    private int population = 2;
    /**
     * Going above this value is what makes run try to spawn a child planet.
     */
    private int populationMax = 1000;

    /** 
     * Whether the planet can have anymore planets within range
     */
    private boolean spaceLocked = false;

    /** 
     * Whether the planet is being attacked
     */
    private boolean underAttack = false;

    /** 
     * Planet specific random number generator
     */
    private Random random = new Random();

    /** 
     * Timer task holder - it increases this planet's population
     */
    private PeriodicTaskHandle handle;

    ///////////////////////////////////////////////////////////
    //////////////        PLANET FUNCTIONS        /////////////
    ///////////////////////////////////////////////////////////
    /**
     * Constructs a <code>Planet</code> class from the
     * given PlanetManager reference (created by manager itself)
     */
    public Planet(String planetName, ManagedReference<PlanetManager> management)
    {
        name = planetName;
        managedBy = management;
        gridPoint = AppContext.getDataManager().createReference(new Point());   //Point(0,0)

        // Picks one of four types with equal chance. Each branch gives the same name typeToString
        // would give.
        type = random.nextInt(4);       
        if(type == 0) gametype = "FootRace";
        else if(type == 1) gametype = "StarCollector";
        else if(type == 2) gametype = "PocketfulStar";
        else if(type == 3) gametype = "WhacAMole";
        addGameType(gametype);
        // The period is 5000 ms. The first run comes after a random delay of 0 to 4999 ms, so
        // planets created together do not all grow on the same tick.
        handle = AppContext.getTaskManager().schedulePeriodicTask
                                 (this, random.nextInt(POP_GROWTH_TIME), POP_GROWTH_TIME);
    }

    /**
     * Creates a planet at the given world position x, y;
     * the grid position is derived from it
     */
    public Planet(String planetName, float x, float y, ManagedReference<PlanetManager> management)
    {
        name = planetName;
        managedBy = management;
        gridPoint = AppContext.getDataManager().createReference(new Point());   //Point(0,0)
        gridPoint.get().x = (int) (x * 0.2962963f);
        gridPoint.get().y = (int) (y * 0.2962963f);
        
        this.x = x;
        this.y = y;

        type = random.nextInt(4);
        gametype = typeToString(type);
        addGameType(gametype);
        handle = AppContext.getTaskManager().schedulePeriodicTask
                                 (this, random.nextInt(POP_GROWTH_TIME), POP_GROWTH_TIME);
    }

    
    /**
     * Converts the ID numbers to string names of the game
     */
    public String typeToString(int value)
    {   
        // Only 0 to 3 have names; any other value returns null.
        if(value == 0)
            return "FootRace";
        else if(value == 1)
            return "StarCollector";
        else if(value == 2)
            return "PocketfulStar";
        else if(value == 3)
            return "WhacAMole";
        return null;
    }


    /**
     * Creates a new legal spawn and a new instance of planet
     * and returns it to be inserted in to the HashMap
     */
    public Planet spawnNewPlanet(String name, ManagedReference<PlanetManager> management)
    {
        DataManager dataManager = AppContext.getDataManager();

        Point spawnPoint = getSpawnLocation();
        
        if(spawnPoint == null)    //No legal spawns
        {
            // Stops run from asking for more spawns until checkForDisconnection clears the flag.
            spaceLocked = true;
            logger.log(Level.INFO, "Planet failed to find legal spawn");
            return null;
        }
        // The child, with its growth task and game clusters, is built only for a legal spawn.
        Planet p = new Planet(name, management);
        // Replaces the origin point the child's constructor created with the chosen spawn.
        p.gridPoint = AppContext.getDataManager().createReference(spawnPoint);
        logger.log(Level.INFO, "Planet Grid X: " + Integer.toString(spawnPoint.x) + ", Y: " + Integer.toString(spawnPoint.y));
        
        //Decode grid position to x,y world position
        p.x = (spawnPoint.x + spawnPoint.y/Planet.GRID_REPEAT) * Planet.GRID_SIZE;
        // Each axis is skewed by an eighth of the other. Grid (5, 2) gives x = (5 + 2/8) * 3 =
        // 15.75 and y = (2 + 5/8) * 3 = 7.875.
        p.y = (spawnPoint.y + spawnPoint.x/Planet.GRID_REPEAT) * Planet.GRID_SIZE;
        
        // Links are added on both sides, so each planet's checkSpawns also keeps clear of the
        // other.
        p.connections.add(dataManager.createReference(this));   //Bidirectional connections
        connections.add(dataManager.createReference(p));

        logger.log(Level.INFO, "Planet spawned at location X: " + Float.toString(p.x) + ", Y: " + Float.toString(p.y));
        return p;
    }
    
     /////////////////////////////////////////////
     //        TASK INTERFACE FUNCTION          //
     /////////////////////////////////////////////
    /**
     * Grows the population by a random amount each time this function is called
     * and handles the creation of new planets
     */
    public void run() throws Exception
    {
        //Pause during attack
        if(underAttack) return;
        
        int inc = random.nextInt(POP_GROWTH_INC);
        // Growth is skipped while under attack, because run returns early.
        population += inc;

        String spawnedName;
        if(population > populationMax)
        {
            if(!spaceLocked)
            {
                // Returns null when no legal spawn exists. In that case spawnNewPlanet has set
                // spaceLocked, and later ticks take the penalty branch.
                if((spawnedName = managedBy.get().spawnPlanet(name)) != null)
                {
                    managedBy.get().getPlanet(spawnedName).population = population / 2;
                    // The child is given half before the parent halves its own count; in the other
                    // order the child would get a quarter. With integer division, 1015 gives 507
                    // to each and drops 1.
                    population /= 2;
                }
            }
            else
            {
                //Increase population, but apply linear penalty on the increase
                population = (int) (population - inc * (1 - POP_OVERGROWTH_PEN));
            }
        }
        logger.log(Level.INFO, "Population of planet " + name + " is now: " + Integer.toString(population));
    }


    ///////////////////////////////////////////////////////////
    //////////////        PLANET INTERFACE        /////////////
    ///////////////////////////////////////////////////////////
    /**
     * Marks the planet as under attack by a pirate
     */
    protected void comeUnderAttack(Pirate p)
    {
        // While this holds, run stops population growth until attackersDefeated clears it.
        attackedBy = AppContext.getDataManager().createReference(p);
        underAttack = true;
    }


    /**
     * Add a new game according to the type
     * 
     * @param name game type
     */
    public void addGameType(String name)
    {
        // Calling this again for a type already present creates no second pair of clusters.
        if (mgc.containsKey(name)) 
        {
            return;
        }

        if (wrc.containsKey(name))
        {
            return;
        }

        DataManager dataManager = AppContext.getDataManager();
        
        logger.log(Level.INFO, "Game type: {0} added to planet {1}", new Object[]{name, this.name});
        mgc.put(name, dataManager.createReference(new MinigameCluster(this)));
        wrc.put(name, dataManager.createReference(new WaitingRoomCluster()));
    }

    /**
     * returns planet's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Determines whether or not this planet is in range
     */
    public boolean isInRange(int checkX, int checkY, int range)
    {
        // This is Manhattan distance of at most range. For example, (3, 4) away from this planet
        // is distance 7: in range for 7, out of range for 6.
        if((Math.abs(checkX - gridPoint.get().x) + Math.abs(checkY - gridPoint.get().y) < range + 1))
           return true;
        return false;
    }

    /**
     * Returns whether planet space is locked
     */
    public boolean isSpaceLocked()
    {
        return spaceLocked;
    }


    /**
     * Returns whether planet is under pirate attack
     */
    public boolean isUnderAttack()
    {
        return underAttack;
    }

    /**
     * Pirate attacks the planet with the given power
     */
    protected int attackPopulation(int power)
    {
        logger.log(Level.INFO, "Planet " + name + " has been hit for " + Integer.toString(power) + " damage");
        
        // If power exceeds the population, population is clamped to 0 and the negative overshoot
        // is returned. For example, 10 - 25 returns -15.
        population -= power;
        if(population < 0)
        {
            int temp = population;
            population = 0;
            return temp;
        }
        return power;
    }

    /**
     * Defenders of planet win over the attackers
     */
    public void attackersDefeated(int attackerStrength)
    {
        // Clearing the flag lets run resume growth on the next tick. The reward is 10 people per
        // point of attacker strength.
        underAttack = false;
        attackedBy = null;
        managedBy.get().addPirateDeath();
        population += attackerStrength * 10;
    }

    /**
     * Handles the result if the planet is under attack
     * Increases the population
     */
    protected void handleMinigameResult(int result)
    {
        // A positive result goes to the attacking pirate while under attack, and to the population
        // otherwise. Zero or negative results change nothing.
        if(result > 0 && underAttack)
        {
            //defending won
            attackedBy.get().planetDefended(result);
        }
        else if(result > 0)
            //Added back into the population
            population += result * 10;
    }

    /**
     * Removes this planet from all lists
     */
    protected boolean razePlanet()
    {
        // Razing only happens when no minigames of this planet's type exist. Returning false lets
        // the caller try again later.
        if(getMGC(gametype).getNumMinigames() == 0)
        {
            // The growth task is cancelled first, so run cannot fire on a planet being removed.
            handle.cancel();
            //Add pirate's kill points
            managedBy.get().addPirateKill();
            managedBy.get().deletePlanet(name);

            ZoneManager.get().removeObjectFromZone("Galaxy 1", this);

            // Removal comes last, because deletePlanet still reads this planet's grid point and
            // connections.
            AppContext.getDataManager().removeObject(this);   //remove from DataManager

            return true;
        }

        return false;
    }

    /**
     * Returns the planet's current population
     */
    public int getPopulation()
    {
        return population;
    }

    /**
     * Returns the planet's maximum population
     */
    public int getPopulationMax()
    {
        return populationMax;
    }

    /**
     * Returns the planet's type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns true if the player is already listed. Otherwise it passes this planet to the player
     * and returns false.
     */
    protected boolean addPlayer(DSPlayer p)
    {
        ManagedReference<DSPlayer> pRef = AppContext.getDataManager().createReference(p);
         
        if(players.contains(pRef)){
            return true;
        }

        System.out.printf("--->>> [Planet:%s] add [player:%s].\n", name, p.getName());
        p.enterPlanet(this);
        
        return false;
    }
      
    //ADD PLAYER TO GAME
    public boolean addPlayerToGame(DSPlayer p)
    {
        // Each call creates a new minigame and a new waiting room for this planet's type, seats
        // the player and binds the room to that game.
        ManagedReference<DSPlayer> pRef=AppContext.getDataManager().createReference(p);     
        if(players.contains(pRef))
            return true;
        
        //Adds the new minigame to the list
        Minigame game=getMGC(gametype).addMinigame(getMinigameInstance(gametype, gametype));
        WaitingRoom room=getWRC(gametype).addRoom(new WaitingRoom(gametype, getWRC(gametype)));
        room.addPlayer(p);
        room.setGame(game);
        
        return false;
    }
    
    protected void removePlayer(DSPlayer p)
    {
        // Lookup relies on references to the same managed object comparing equal.
        players.remove(AppContext.getDataManager().createReference(p));
    }

    protected void checkForConnection(ManagedReference<Planet> p)
    {
        // Planets within grid distance 10 are linked on both sides; pairs that are already linked
        // are left alone.
        if( isInRange(p.get().gridPoint.get().x, p.get().gridPoint.get().y, 10)
            && !connections.contains(p)
         ){

            logger.log(Level.INFO, "Creating connection between Planet '" + name + "' and Planet '" + p.get().name + "'"); 
            connections.add(p);
            p.get().connections.add(AppContext.getDataManager().createReference(this));
        }
    }

    protected void checkForDisconnection(ManagedReference<Planet> p)
    {
        if( isInRange(p.get().gridPoint.get().x, p.get().gridPoint.get().y, 10)
            && connections.contains(p)
          ){

            logger.log(Level.INFO, "Severing connection between Planet '" + name + "' and Planet '" + p.get().name + "'"); 
            connections.remove(p);
            p.get().connections.remove(AppContext.getDataManager().createReference(this));

            // A neighbour went away, so space may be free again and run can try spawning once
            // more.
            spaceLocked = false;
        }
    }


    /**
     * Returns the correct sub-class based on minigame type
     */
    private Minigame getMinigameInstance(String type, String name)
    {
        // An unknown type returns null.
        if(type.compareTo("FootRace") == 0)
            return new Game( name );
        else if(type.compareTo("StarCollector") == 0)
            return new StarCollector( name );
        else if(type.compareTo("PocketfulStar") == 0)
            return new PocketfulStar( name );
        else if(type.compareTo("WhacAMole") == 0)
            return new WhacAMole( name );
        else
            return null;
    }

    /**
     * Returns the MinigameCluster for this particular planet
     * 
     * parameters type game type parameter
     */
    private MinigameCluster getMGC(String type)
    {
        if(mgc.containsKey(type))
            return mgc.get(type).get();

        logger.log(Level.WARNING, "Game type: {0} not found in WaitingRoomCluster", new Object[]{type});

        return null;
    }

    /**
     * Returns the WaitingRoomCluster for this particular planet
     */
    private WaitingRoomCluster getWRC(String type)
    {
        if(wrc.containsKey(type))
            return wrc.get(type).get();

        logger.log(Level.WARNING, "Game type: {0} not found in WaitingRoomCluster", new Object[]{type});
        return null;
    }

    /**
     * Returns a random legal spawn location, or null if there is none
     */
    private Point getSpawnLocation()
    {
        // Candidate ring points are gathered first, then filtered against connected planets.
        ArrayList<Point> spawns = new ArrayList<Point>(); //Empty list
        ArrayList<Point> legalSpawns;

        spawns = getPossibleSpawns(spawns, Planet.SPAWN_RANGE);
        legalSpawns = checkSpawns(spawns);

        if(legalSpawns.size() == 0) return null;
        return legalSpawns.get(random.nextInt(legalSpawns.size()));
    }

    /**
     * Filters the list in place. i only advances when nothing was removed, because removal shifts
     * the next point into slot i. Only connected planets are checked.
     */
    private ArrayList<Point> checkSpawns(ArrayList<Point> spawns)
    {
        for(ManagedReference<Planet> m : connections)
        {
            //Check if each spawn is a legal location
            int i = 0;
            int j = spawns.size();
            Planet p = m.get();
            while(i < j)
            {
                
                if(p.isInRange(spawns.get(i).x, spawns.get(i).y, Planet.NO_SPAWN_ZONE))
                {
                    //Not a legal location
                    spawns.remove(i);
                    --j;
                }
                else ++i;
            }
        }
        return spawns;
    }


    //Collects the grid points at each distance from range down to just outside the no-spawn zone
    private ArrayList<Point> getPossibleSpawns(ArrayList<Point> spawns, int range)
    {
        // For each radius r, dx walks from r down to 0 with dy = r - dx. The sign guards skip the
        // mirror copies on the axes, so each ring has 4r points: 28 + 24 + 20 = 72 candidates.
        int dx = range;
        int dy = 0;

        // Recursion ends at NO_SPAWN_ZONE, so rings at distance 4 or less are never generated.
        if(range <= Planet.NO_SPAWN_ZONE) return spawns;
        while(dx > -1)
        {
            //Get points
            spawns.add(new Point(gridPoint.get().x + dx, gridPoint.get().y + dy));
            if(dy > 0)
                spawns.add(new Point(gridPoint.get().x + dx, gridPoint.get().y - dy));

            if(dx > 0)
            {
                spawns.add(new Point(gridPoint.get().x - dx, gridPoint.get().y + dy));
                if(dy > 0)
                    spawns.add(new Point(gridPoint.get().x - dx, gridPoint.get().y - dy));
            }
            --dx;
            ++dy;
        }
        return getPossibleSpawns(spawns, range - 1);
    }


    //////////////////////////////////////////////////////
    ////////////    ZONEDOBJECT INTERFACE   //////////////
    /////////////////////////////////////////////////////
    @Override
    public ByteBuffer[] onZoneJoin(ZonedObject zo)
    {
        ByteBuffer[] commands = new ByteBuffer[1];
        // Fields are separated by (char)1. A name containing that character would shift the x, y
        // and type fields.
        commands[0] = encodeString("CP" + name + (char)1
                + Float.toString(x) + (char)1 + Float.toString(y) 
                + (char)1 + Integer.toString(type));
        return commands;
    }

    @Override
    public ByteBuffer[] onZoneLeave(ZonedObject zo)
    {
        ByteBuffer[] commands = new ByteBuffer[1];      
        // Only the name is sent, so clients must identify planets by name.
        commands[0] = encodeString("DP" + name); 
        return commands;
    } 

    @Override
    public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg)
    {
        // Zone messages are never handled here.
        return false;
    } 


    ////////////////////////////////////////////////////
    /////////////    EXTERNAL FUNCTIONS    /////////////
    ////////////////////////////////////////////////////
    protected static ByteBuffer encodeString(String s)
    {
        try 
        {
            // Java always supports UTF-8, so the Error below is not expected in practice.
            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
        }
    }
}
