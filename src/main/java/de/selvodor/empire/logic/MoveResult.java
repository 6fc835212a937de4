/*
 * Records the outcome of one move or attack as a snapshot that can be marshalled and later turned
 * into log messages. Two CommandableInfo slots, indexed by Role ordinal, capture the moving
 * commandable and the one it affected. Alongside them it keeps the optional direction, a bit mask
 * of result flags, per-role hit entries and killed-unit counts. The package-private setters
 * complete a result after construction. Readers then query it by role, test whether it touches a
 * given commandable or square, or ask getLogMessage for the text each side sees. The marshal
 * method and the reading constructor must keep the same field order.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

import java.util.ArrayList;
import java.util.List;

public class MoveResult implements Marshallable
/*
 * Describes the outcome of a move from A to B.
 */
{
    /**
     * The ordinal of each role is the index into cmdInfos: Active is 0 and Affected is 1.
     */
    public static enum Role
    {
        Active, Affected
    }

    /*
     * For bit flags -> move result mask
     */

    public final static int MOVE_MASK_NOTHING         = 0;

    /**
     * Flags are single bits combined with bitwise or and tested with bitwise and;
     * MOVE_MASK_NOTHING is the value with no bit set.
     */
    public final static int MOVE_MASK_MOVING          = 1 << 0;
    public final static int MOVE_MASK_FIGHTING        = 1 << 1;

    public final static int MOVE_MASK_LOSING_FIGHT    = 1 << 2;
    public final static int MOVE_MASK_WINNING_FIGHT   = 1 << 3;

    public final static int MOVE_MASK_DOCKING         = 1 << 6;
    public final static int MOVE_MASK_LOADING         = 1 << 7;

    public final static int MOVE_MASK_ALERT_IMPEDIMENT= 1 << 8;
    public final static int MOVE_MASK_ALERT_SIGHTING  = 1 << 9;
    public final static int MOVE_MASK_FUEL_EMPTY      = 1 << 10;
    public final static int MOVE_MASK_MOVE_OVER       = 1 << 11;
    public final static int MOVE_MASK_GARRISON        = 1 << 12;
    public final static int MOVE_MASK_SLOWED_DOWN     = 1 << 13;

    public final static int MOVE_MASK_LOSING_GAME     = 1 << 14;
    public final static int MOVE_MASK_WINNING_GAME    = 1 << 15;

    /*
     * The information is always about the two parties involved - they are either active or affected.
     */
    private CommandableInfo[] cmdInfos = new CommandableInfo[2];

    final DigitalJoystickDirection direction; // direction of the move, may be null

    private int resultMask; // bit flags, look above

    /**
     * Each entry stands for one hit taken by that role, so a role's count is the number of
     * matching entries rather than a stored total.
     */
    private List<Role> hits = new ArrayList<Role>(); // who receives how many hits?

    private int[] killedUnits = new int [] { 0, 0 }; // # of killed units, for Active / Affected

    private final GameView gameView; // game view this is created with / marshalled for

    /**
     * Snapshots the moving unit into the Active slot and starts with an empty Affected slot and no
     * flags. setAffectedCommandable, hit, setKilledUnits and setResultMask fill in the rest
     * afterwards.
     */
    public MoveResult(GameView gameView, // in which situation was that result generated?
                          Unit u,        // the moving unit
                   DigitalJoystickDirection d) // may be null
    {
        this.gameView = gameView;
        this.cmdInfos[Role.Active.ordinal()] = new CommandableInfo(this, gameView, u);
        this.cmdInfos[Role.Affected.ordinal()] = new CommandableInfo(this, gameView, (Commandable) null);
        this.direction = d;
        this.resultMask = MOVE_MASK_NOTHING;
    }

    /**
     * Writes both role snapshots, then a null indicator with the direction id only when a
     * direction is present, then the mask and the two killed counts. The reading constructor
     * consumes the same fields in exactly this order, so any change must be made to both.
     */
    public void marshal(Marshaller marshaller)
    {
        for (int i = 0; i < cmdInfos.length; i++)
        {
            marshaller.writeMarshallable(cmdInfos[i]);
        }

        if (!marshaller.writeNullIndicator(this.direction))
        {
            marshaller.writeInt(this.direction.getId());
        }
        marshaller.writeInt(this.resultMask);
        for (int k=0; k < killedUnits.length; k++)
        {
            marshaller.writeInt(this.killedUnits[k]);
        }
    }

    /**
     * Rebuilds a result in the view it is read for; each CommandableInfo reads its own fields from
     * the stream, and the hit list starts empty because nothing for it is read here.
     */
    public MoveResult(GameView gameView, Marshaller marshaller)
    {
        this.gameView = gameView;
        
        for (int i = 0; i < cmdInfos.length; i++)
        {
            cmdInfos[i] = new CommandableInfo(this, gameView, marshaller);  
        }

        // The indicator tells whether the direction was null when written; otherwise the stored id
        // is mapped back through DigitalJoystickDirection.getDirection.
        if (!marshaller.readNullIndicator())
        {
            this.direction = DigitalJoystickDirection.getDirection(marshaller.readInt());
        }
        else
        {
            this.direction = null;
        }
        this.resultMask = marshaller.readInt();
        for (int k=0; k < killedUnits.length; k++)
        {
            killedUnits[k] = marshaller.readInt();
        }

    }

    /**
     * Results are read only through the constructor that takes a Marshaller, so this entry point
     * always throws.
     */
    public Marshallable demarshal(Marshaller marshaller)
    {
        throw Marshaller.createConstantMarshallableDemarshallingException();
    }
    
    public int getResultMask()
    { return this.resultMask; }
    
    void setResultMask(int newResultMask)
    { 
    	resultMask = newResultMask;
    }

    public CommandableInfo getCommandableInfo(Role role)
    {
        return this.cmdInfos[role.ordinal()];
    }
    
    public Commandable getCommandable(Role role)
    { return getCommandableInfo(role).commandable; }
    
    /**
     * Returns null when the slot holds no commandable. Otherwise the name comes from the player
     * the view finds for the recorded player id, not from the commandable itself.
     */
    public String getPlayerName(Role role)
    {
    	String retval = null;
        CommandableInfo cmdInfo = getCommandableInfo(role);
    	if (null != cmdInfo.commandable)
    	{
    		Player player = this.gameView.getPlayer(cmdInfo.getPlayerId());
			retval = player.getName();
    	}
    	return retval;
    }
    
    /**
     * Null when the slot is empty, as the Affected slot is until setAffectedCommandable fills it.
     */
    public I18NStringWithFillIns getUnitName(Role role)
    {
    	I18NStringWithFillIns retval = null;
    	CommandableInfo cmdInfo = getCommandableInfo(role);
    	if (null != cmdInfo.commandable)
    	{
    		retval = cmdInfo.commandable.getName();
    	}
    	return retval;
    }
 
    /**
     * Replaces the Affected slot with a fresh snapshot. The assertion accepts only TileTemplate
     * instances; the snapshot constructor also casts the view's copy to TileTemplate to read its
     * image key.
     */
    void setAffectedCommandable(Commandable newAffected)
    {
    	Assert.assertTrue(newAffected instanceof TileTemplate);
    	this.cmdInfos[Role.Affected.ordinal()] = new CommandableInfo(this, gameView, newAffected);
    }

    /**
     * Counts matching entries in the hit list; after hit(Active, 2) and hit(Affected, 1) this
     * returns 2 for Active and 1 for Affected.
     */
    public int getHits(Role role)
    {
        int nHits = 0;
        for (Role curRole : this.hits)
        {
            if (role == curRole)
            {
                ++nHits;
            }
        }
        return nHits;
    }

    /**
     * Appends the role howMuch times, so zero or a negative amount records nothing.
     */
    void hit(Role role, int howMuch)
    {
        for (int i=0; i < howMuch; i++)
        {
            this.hits.add(role);
        }
    }

    /**
     * The attacker count goes to index 0 and the defender count to index 1, matching the Active
     * and Affected ordinals.
     */
    void setKilledUnits(int nAttacker, int nDefender)
    {
        killedUnits[0] = nAttacker;
        killedUnits[1] = nDefender;
    }

    int[] getKilledUnits()
    {
        return killedUnits;
    }
    
    List<Role> getHits()
    {
        return this.hits;
    }
    
    @Override
    public String toString()
    {
        // The mask is shown in hex: MOVING, FIGHTING and WINNING_FIGHT together give 1 + 2 + 8 =
        // 11, which prints as 0xb.
        return "MoveResult(mask=0x" + Integer.toHexString(resultMask) + ", unit=" + getCommandable(Role.Active) + ", dir=" + (null == direction ? "null" : direction.key ) + ")";
    }

    /**
     * Compares by identity against both slots. A null argument always gives false, so an empty
     * Affected slot never matches.
     */
    public boolean isWith(Commandable u)
    {
        boolean isWith = false;
        if (null != u)
        {
            for (CommandableInfo cmdInfo : this.cmdInfos)
            {
                if (u == cmdInfo.commandable)
                {
                    isWith = true;
                    break;
                }
            }
        }
        return isWith;
    }

    /**
     * True when pos equals the Active commandable's recorded square or, when a direction is set,
     * the square that getPositions derives from it.
     */
    public boolean isWith(PlayfieldPosition pos)
    {
        boolean isWith = false;
        if (null != pos)
        {
            for (PlayfieldPosition p2 : getPositions())
            {
                if (PlayfieldPosition.equals(pos, p2))
                {
                    isWith = true;
                    break;
                }
            }
        }
        return isWith;
    }

    public DigitalJoystickDirection getDirection()
    { return this.direction; }

    public Unit getUnit()
    {
        return this.getCommandableInfo(Role.Active).getUnit();
    }

    /**
     * The first entry is the recorded position of the Active commandable. When a direction is set,
     * a second entry is added: the neighbour computed by the game properties' wrap from that
     * position and direction. Without a direction the list holds one entry.
     */
    List<PlayfieldPosition> getPositions()
    {
    	List<PlayfieldPosition> retval = new ArrayList<PlayfieldPosition>(2);
    	PlayfieldPosition attackersPos = getCommandableInfo(Role.Active).position;
		retval.add(attackersPos);
    	if (null != this.direction) // moving
    	{
    		retval.add(gameView.getGameState().getProperties().wrap(attackersPos, this.direction));
    	}
    	return retval;
    }
    
    /**
     * Builds the message for the side named by whoami; the losses come from the arguments, not
     * from killedUnits. Every key gets the same eight fill-ins in this order: both player names,
     * both unit names, the hits on Active and Affected, then attacking and defending losses.
     */
    I18NStringWithFillIns getLogMessage(Role whoami, int lossesAttacking, int lossesDefending)
    {
    	I18NStringWithFillIns retval = null;
    	int resultMask = getResultMask();
    	Commandable affected = this.getCommandable(MoveResult.Role.Affected);
    	
        final Object params[] = new Object[]
		{
         this.getPlayerName(Role.Active),
         this.getPlayerName(Role.Affected),
         this.getUnitName(Role.Active),
         this.getUnitName(Role.Affected),
         Integer.toString(this.getHits(Role.Active)),
         Integer.toString(this.getHits(Role.Affected)),
         Integer.toString(lossesAttacking),
         Integer.toString(lossesDefending)
        };
        
        // The Affected side gets text only after a fight. For the Active side, a losing flag
        // without FIGHTING still yields the disbanded message. Every other case returns EMPTY.
        switch (whoami)
        {
        case Active:
        	if (0 != (resultMask & MoveResult.MOVE_MASK_FIGHTING))
        	{
        		if (0 != (resultMask & MoveResult.MOVE_MASK_LOSING_FIGHT))
        		{
        			// An Affected that is a FieldCity selects the .City variant; anything else,
        			// including null, selects .Unit.
        			String keyPrefix = "Game.AttackerLostAgainst" + ((affected instanceof FieldCity) ? ".City" : ".Unit");
        			retval = new I18NStringWithFillIns(keyPrefix + ".AttackerMsg", null, params);
        			if (0 < lossesAttacking)
        			{
        				I18NStringWithFillIns part2 = new I18NStringWithFillIns("Game.Unit.Attacker.LosingUnits.AttackerMsg", null, params);
        				// The composite has no key of its own; the pattern %0%1 joins the main
        				// text with the attacker-loss text.
        				retval = new I18NStringWithFillIns(null, "%0%1", new Object[] { retval, part2 });
        			}
        		}
        		else // winning
        		{
        			String keyPrefix = null;
        			if (affected instanceof FieldCity)
        			{
        				// Against a city, a set MOVING flag picks the plain city key; when the
        				// flag is clear, the .Production variant is used.
        				if (0 != (this.resultMask & MoveResult.MOVE_MASK_MOVING))
        				{
        					keyPrefix = "Game.AttackerWonAgainst.City";
        				}
        				else
        				{
        					keyPrefix = "Game.AttackerWonAgainst.City.Production";
        				}
        			}
        			else
        			{
        				keyPrefix = "Game.AttackerWonAgainst.Unit";
        			}
        			retval = new I18NStringWithFillIns(keyPrefix + ".AttackerMsg", null, params);
        			I18NStringWithFillIns part2 = I18NStringWithFillIns.EMPTY;
        			I18NStringWithFillIns part3 = I18NStringWithFillIns.EMPTY; 
        			I18NStringWithFillIns part4 = I18NStringWithFillIns.EMPTY; 
        			
        			if (0 < lossesDefending)
        			{
        				part2 = new I18NStringWithFillIns("Game.Unit.Defender.LosingUnits.AttackerMsg", null, params);
        			}
        			if (0 < lossesAttacking)
        			{
        				part3 = new I18NStringWithFillIns("Game.Unit.Attacker.LosingUnits.AttackerMsg", null, params);
        			}            	
        	        if (0 < getHits(whoami))
        	        {
        	        	part4 = new I18NStringWithFillIns("Game.Unit.Attacker.ReceivingHits", null, params);
        	        }

        	        // Parts are placed as main text, defender losses, hits received, then attacker
        	        // losses. For example, with 2 defending losses, no attacking losses and one
        	        // hit on Active, the result is main text, defender-loss text, hit text, then
        	        // EMPTY.
        	        retval = new I18NStringWithFillIns(null, "%0%1%2%3", new Object[] { retval, part2, part4, part3 });
        		}
        	}
        	else if (0 != (resultMask & MoveResult.MOVE_MASK_LOSING_FIGHT)) // lost without fight
        	{
        		retval = new I18NStringWithFillIns("Game.Unit.Disbanded", null, params);
        	}
			else
			{
				retval = I18NStringWithFillIns.EMPTY;
			}
        	break;
        case Affected:
        	if (0 != (resultMask & MoveResult.MOVE_MASK_FIGHTING))
        	{
        		if (0 != (resultMask & MoveResult.MOVE_MASK_LOSING_FIGHT))
        		{
        			String keyPrefix = "Game.AttackerLostAgainst" + ((affected instanceof FieldCity) ? ".City" : ".Unit");
        			retval = new I18NStringWithFillIns(keyPrefix + ".DefenderMsg", null, params);
        			I18NStringWithFillIns part1 = I18NStringWithFillIns.EMPTY;
        			I18NStringWithFillIns part2 = I18NStringWithFillIns.EMPTY; 
        			I18NStringWithFillIns part3 = I18NStringWithFillIns.EMPTY; 

        			if (0 < lossesDefending)
        			{
        				part1 = new I18NStringWithFillIns("Game.Unit.Defender.LosingUnits.DefenderMsg", null, params);
        			}
        			if (0 < lossesAttacking)
        			{
        				part3 = new I18NStringWithFillIns("Game.Unit.Attacker.LosingUnits.DefenderMsg", null, params);
        			}
        	        if (0 < getHits(whoami))
        	        {
        	        	part2 = new I18NStringWithFillIns("Game.Unit.Defender.ReceivingHits", null, params);
        	        }
         	        // The pattern reorders the array: %0%2%1%3 yields main text, hits received,
         	        // defender losses, then attacker losses.
         	        retval = new I18NStringWithFillIns(null, "%0%2%1%3", new Object[] { retval, part1, part2, part3 });
        		}
        		else // winning
        		{
        			String keyPrefix = null;
        			if (affected instanceof FieldCity)
        			{
        				if (0 != (this.resultMask & MoveResult.MOVE_MASK_MOVING))
        				{
        					keyPrefix = "Game.AttackerWonAgainst.City";
        				}
        				else
        				{
    						keyPrefix = "Game.AttackerWonAgainst.City.Production";
    					}
        			}
        			else
        			{
        				keyPrefix = "Game.AttackerWonAgainst.Unit";
        			}
        			retval = new I18NStringWithFillIns(keyPrefix + ".DefenderMsg", null, params);
        			if (0 < lossesDefending)
        			{
        				I18NStringWithFillIns part3 = new I18NStringWithFillIns("Game.Unit.Defender.LosingUnits.DefenderMsg", null, params);
        				retval = new I18NStringWithFillIns(null, "%0%1", new Object[] { retval, part3 });
        			}
        		}
        	}
        	else
        	{
        		retval = I18NStringWithFillIns.EMPTY;
        	}
			break;
        // Role has only the two values handled above, so this branch only keeps the result
        // non-null.
        default:
        	retval = I18NStringWithFillIns.EMPTY;
        	break;
        }
    	return retval;
    }

    /**
     * Snapshot of one party taken when the result is built: position, image key, player id and
     * cargo state are captured at creation. An empty slot keeps a null position, image key 0 and
     * Player.ID_NONE.
     */
    public static final class CommandableInfo implements Marshallable
    {
    	public final MoveResult moveResult;
        public final Commandable commandable;
        public final PlayfieldPosition position;
        public final int imageKey;
        private final int playerId;
        public final boolean isCargo; // is commandable on board of another commandable or in a city?
        
        /**
         * Reads the commandable key first. When it resolves to null, nothing else was written for
         * this slot, so the remaining fields take the empty defaults without consuming input.
         */
        public CommandableInfo(MoveResult moveResult, GameView context, Marshaller marshaller)
        {
        	this.moveResult = moveResult;
            this.commandable = context.getGameState().demarshalCommandableKey(marshaller, true);
            if (null == this.commandable)
            {
                this.position = null;
                this.imageKey = 0;
                playerId = Player.ID_NONE;
                this.isCargo = false;
            }
            else
            {
                this.position = PlayfieldPosition.demarshalWithNull(marshaller);
                this.imageKey = marshaller.readInt();
                playerId = marshaller.readInt();
                isCargo = marshaller.readBoolean();
            }
        }
        
        /*
         * null commandable indicates nonexistant commandable 
         */
    	public CommandableInfo(MoveResult moveResult, GameView context, Commandable u)
    	{ 
        	this.moveResult = moveResult;
    		this.commandable = u;
    		if (null == u)
    		{
    			this.position = null;
    			this.imageKey = 0;
    			playerId = Player.ID_NONE;
    			this.isCargo = false;
    		}
    		else
    		{
    			this.position = new PlayfieldPosition(u.getPosition());
	            // The image key is taken from the copy of the commandable that the given view
	            // holds; when the view does not know it, the key stays 0.
	            Commandable atContext = context.findCommandable(u.getKey());
	             
	    		if (null == atContext) // commandable not found in this view
	    		{
	    			this.imageKey = 0;
	    		}
	    		else
	    		{
		        	this.imageKey = ((TileTemplate)atContext).getImageKey();
	    		}
	    		playerId = u.getPlayerId();
    			
	            if (u instanceof Unit)
	            {
	            	Unit uu = (Unit)u;
	            	// A unit counts as cargo when it has a parent key or when the map field at its
	            	// position is a city.
	            	this.isCargo =      null != uu.getParentKey() || context.getGameState().getMap().getAt(uu.getPosition()).isCity();
	            }
	            else
	            {
	                this.isCargo = false; // only units can be cargo
	            }
    		}
    	}
    	
        /**
         * Mirrors the reading constructor: after the key, the four fields are written only when a
         * commandable is present.
         */
        public void marshal(Marshaller marshaller)
        {
        	GameState.marshalCommandableKey(marshaller, this.commandable, true);
        	if (null != this.commandable)
        	{
	            PlayfieldPosition.marshalWithNull(marshaller, this.position);
	            marshaller.writeInt(this.imageKey);
	            marshaller.writeInt(this.playerId);
	            marshaller.writeBoolean(this.isCargo);
        	}
        }

        public Marshallable demarshal(Marshaller marshaller)
        {
            throw Marshaller.createConstantMarshallableDemarshallingException();
        }

        public int getPlayerId()
    	{ return this.playerId; }

    	/**
    	 * Null for an empty slot or for a commandable that is not a Unit.
    	 */
    	public Unit getUnit()
    	{
    		Unit retval = null;
    		if (null != this.commandable)
    		{
	    		if (this.commandable instanceof Unit)
	    		{
	    			retval = (Unit)this.commandable;
	    		}
    		}
    		return retval;
    	}
    }
}
