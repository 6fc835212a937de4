package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

/**
 * A unit as one player's view knows it. A unit of another player seen under fog of war is a snapshot taken when
 * the player last saw it; any other unit (own ones, or all of them without fog of war) reads the real unit, only
 * its place on the view map is the one of the last update of the view.
 */
public class ViewUnit extends TileTemplate implements UnitAlike
{
	private static final long serialVersionUID = 1L;

	/** The real unit of the game state. */
	private final Unit unit;

	private final CommandableKey key;

	/** True for a remembered unit of another player, false for a unit read through to the real one. */
	private final boolean isSnapshot;

	/** Where the view map has put the unit. */
	private final PlayfieldPosition position;

	// snapshot data, only used when isSnapshot
	private int hitsTillDeath;
	private CommandableKey parentKey;
	private int turnOfSighting;

	/**
	 * Reads a remembered unit of another player as marshal() wrote it after the key.
	 */
	public ViewUnit(Marshaller m, GameState gameState, CommandableKey key)
	{
		this.key = key;
		this.unit = GameMap.findUnit(key, gameState.getAllUnits());
		this.isSnapshot = true;
		setImageKey(m.readInt());
		this.position = PlayfieldPosition.demarshalWithNull(m);
		this.parentKey = (CommandableKey) m.readNullOrMarshallable(CommandableKey.factory);
		this.hitsTillDeath = m.readInt();
		this.turnOfSighting = m.readInt();
	}

	/**
	 * @param isOtherView true to remember the unit as it is now, seen in the given turn; false to read through to
	 * the real unit
	 */
	public ViewUnit(Unit unit, int turn, boolean isOtherView)
	{
		this.unit = unit;
		this.key = unit.getKey();
		this.isSnapshot = isOtherView;
		this.position = new PlayfieldPosition(unit.getPosition());
		this.turnOfSighting = turn;
		if ( isOtherView )
		{
			setImageKey(unit.getImageKey());
			this.parentKey = unit.getParentKey();
			this.hitsTillDeath = unit.getHitsTillDeath();
		}
	}

	/**
	 * Writes image key, position, parent key, hits till death and the turn of sighting.
	 */
	public void marshal(Marshaller m)
	{
		m.writeInt(getImageKey());
		PlayfieldPosition.marshalWithNull(m, position);
		m.writeNullOrMarshallable(getParentKey());
		m.writeInt(getHitsTillDeath());
		m.writeInt(turnOfSighting);
	}

	public Marshallable demarshal(Marshaller m)
	{
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}

	private RulesComplexity getRulesComplexity()
	{
		return unit.getGameState().getProperties().getRulesComplexity();
	}

// UnitAlike
	public CommandableTemplate getUnitTemplate()
	{
		return CommandableTemplate.findTemplateById(key.getTemplateId());
	}

	public Unit getUnit()
	{
		return unit;
	}

	public CommandableKey getParentKey()
	{
		return isSnapshot ? parentKey : unit.getParentKey();
	}

	public int compareTo(UnitAlike other)
	{
		return key.compareTo(other.getKey());
	}

// Tileable
	@Override
	public int getImageKey()
	{
		return isSnapshot ? super.getImageKey() : unit.getImageKey();
	}

	/**
	 * Changes the remembered look only; the look of a unit read through to the real one stays the real one's.
	 */
	@Override
	public void setImageKey(int imageValueKey)
	{
		if ( isSnapshot )
		{
			super.setImageKey(imageValueKey);
		}
	}

	public int getPlayerId()
	{
		return key.getPlayerId();
	}

	public I18NStringWithFillIns getName()
	{
		return unit.getName();
	}

	/**
	 * A remembered unit shows its name and its owner only.
	 */
	public I18NStringWithFillIns getToolTip(GameView view)
	{
		I18NStringWithFillIns result;
		if ( isSnapshot )
		{
			result = new I18NStringWithFillIns(
					"Game.Unit.Other.ToolTip",
					"%0%1",
					new Object[] {getName(), new I18NStringWithFillIns("Game.City.Player.Text", null, new String[] {view.getPlayer(getPlayerId()).getName()})}
			);
		}
		else
		{
			result = unit.getToolTip(view);
		}
		return result;
	}

	@Override
	public char getLogRepresentation()
	{
		return getUnitTemplate().getLogRepresentation();
	}

	public PlayfieldPosition getPosition()
	{
		return position;
	}

// Commandable
	public CommandableKey getKey()
	{
		return key;
	}

	public String getNickName()
	{
		return unit.getNickName();
	}

	public void setNickName(String nickName)
	{
		if ( !isSnapshot )
		{
			unit.setNickName(nickName);
		}
	}

	public boolean needsNickName()
	{
		return isSnapshot ? false : unit.needsNickName();
	}

	public String getNickNameSuggestion()
	{
		return unit.getNickNameSuggestion();
	}

	public int getSightingRange(MilitaryBranch militaryBranch)
	{
		return getUnitTemplate().getSightingRange(getRulesComplexity(), militaryBranch);
	}

	public boolean hasSeenEnemiesLately()
	{
		return isSnapshot ? false : unit.hasSeenEnemiesLately();
	}

	public void setSeenEnemiesLately(boolean seen)
	{
		if ( !isSnapshot )
		{
			unit.setSeenEnemiesLately(seen);
		}
	}

	/**
	 * Nothing to do: the turn of the real unit is handled by the game state.
	 */
	public void startTurn()
	{
	}

	/**
	 * Nothing to do: the turn of the real unit is handled by the game state.
	 */
	public void finishTurn()
	{
	}

	public boolean isNextable()
	{
		return isSnapshot ? false : unit.isNextable();
	}

	public boolean wasNexted()
	{
		return isSnapshot ? false : unit.wasNexted();
	}

	public void resetNext()
	{
		if ( !isSnapshot )
		{
			unit.resetNext();
		}
	}

	public void nextFocusGained()
	{
		if ( !isSnapshot )
		{
			unit.nextFocusGained();
		}
	}

	public void nextFocusLost()
	{
		if ( !isSnapshot )
		{
			unit.nextFocusLost();
		}
	}

	/**
	 * Decided by the templates alone, so it works against real and remembered commandables alike.
	 */
	public AttackMode getAttackModeAgainst(Commandable other)
	{
		CommandableTemplate otherTemplate;
		if ( other instanceof FieldCity )
		{
			otherTemplate = Templates.instance().CMDL_CITY;
		}
		else if ( other instanceof UnitAlike )
		{
			otherTemplate = ((UnitAlike) other).getUnitTemplate();
		}
		else
		{
			otherTemplate = null;
		}
		AttackMode result;
		if ( null == otherTemplate )
		{
			result = AttackMode.IMPOSSIBLE;
		}
		else
		{
			result = getUnitTemplate().getAttackModeAgainst(getRulesComplexity(), otherTemplate);
		}
		return result;
	}

	/**
	 * The strength of the real unit against the real opponent.
	 */
	public float getFightStrength(Commandable other, boolean useAttacksLeft)
	{
		Commandable realOther = (other instanceof UnitAlike) ? ((UnitAlike) other).getUnit() : other;
		return unit.getFightStrength(realOther, useAttacksLeft);
	}

	public int getAttack()
	{
		return getUnitTemplate().attack;
	}

	public int getDefense()
	{
		return getUnitTemplate().defense;
	}

	public int getShotDamage()
	{
		return getUnitTemplate().shotDamage;
	}

	public boolean isAlive()
	{
		return 0 < getHitsTillDeath();
	}

	public boolean isDamaged()
	{
		return getHitsTillDeath() < getUnitTemplate().getHitsTillDeath(getRulesComplexity());
	}

	public int getHitsTillDeath()
	{
		return isSnapshot ? hitsTillDeath : unit.getHitsTillDeath();
	}

	/**
	 * Nothing to do: hits are dealt to the real unit by the game state.
	 */
	public void receiveHits(int hits)
	{
	}

	public boolean hasMovedThisTurn()
	{
		return isSnapshot ? false : unit.hasMovedThisTurn();
	}

	public void setSkippingThisTurn(boolean skipping)
	{
		if ( !isSnapshot )
		{
			unit.setSkippingThisTurn(skipping);
		}
	}

	/**
	 * The orders of a remembered unit are not known: null.
	 */
	public Order getOrder()
	{
		return isSnapshot ? null : unit.getOrder();
	}

	/**
	 * A remembered unit takes no orders; any other passes the order to the real unit.
	 */
	public void setOrder(Order order)
	{
		if ( !isSnapshot )
		{
			unit.setOrder(order);
		}
	}

	public MoveResult evaluateOrder(GameView gameView, boolean mustMove)
	{
		return isSnapshot ? null : unit.evaluateOrder(gameView, mustMove);
	}

	public boolean canLoad(UnitAlike cargo, boolean immediately)
	{
		return unit.canLoad(cargo, immediately);
	}

// Object
	@Override
	public int hashCode()
	{
		return key.hashCode();
	}

	/**
	 * Equal to any unit alike with the same key, as Unit is.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result;
		if ( this == obj )
		{
			result = true;
		}
		else if ( !(obj instanceof UnitAlike) )
		{
			result = false;
		}
		else
		{
			result = key.equals(((UnitAlike) obj).getKey());
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "View" + (isSnapshot ? "(seen in turn " + turnOfSighting + ")" : "") + ":" + unit.toString();
	}
}
