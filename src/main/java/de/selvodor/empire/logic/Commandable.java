package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TopologyMode;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Something that orders can be given to.
 */
public interface Commandable extends PositionedTileable, Marshallable {
	
	/**
	 * Returns this Commandable's player.
	 */
	public int getPlayerId();

	/**
	 * Gets the position of this Commandable.
	 */
	public PlayfieldPosition getPosition();

	/**
	 * Something in a status message.
	 */
	public I18NStringWithFillIns getName();
	
	/**
	 * Something better when you hover this.
	 */
	public I18NStringWithFillIns getToolTip(GameView gameView);
	
	/**
	 * Something you can draw.
	 */
	public void paint(Graphics g, Point p, ZoomLevel zoomLevel, TopologyMode topologyMode);

	/**
	 * Get the key under which this gets stored.
	 */
	public CommandableKey getKey();
	
	/**
	 * The nickname.
	 */
	public String getNickName();
	
	/**
	 * Set the nickname.
	 */
	public void setNickName(String nickName);
	
	/**
	 * @return	true if this needs a nickname assigned.
	 */
	public boolean needsNickName();
	
	/**
	 * Make a suggestion for a nickname.
	 */
	public String getNickNameSuggestion();
	
	/**
	 * The range in which this Commandable can sight something.
	 * 
	 * @param militaryBranch	to get this for
	 * @return	how many tiles in all directions would be seen
	 */
	public int getSightingRange(MilitaryBranch militaryBranch);

	/**
	 * @return	true if we have seen enemies lately
	 */
	public boolean hasSeenEnemiesLately();
	
	/**
	 * Set if we have seen enemies lately.
	 */
	public void setSeenEnemiesLately(boolean seen);
	
	/**
	 * Set conditions for the start of this player's turn.
	 */
	public void startTurn();

	/**
	 * Set conditions for the end of this player's turn.
	 */
	public void finishTurn();

	/**
	 * @return	are we in a queue that can be iterated with the next command?
	 */
	boolean isNextable();

	/**
	 * @return	true if it was nexted in this turn
	 * @see	#resetNext()
	 */
	boolean wasNexted();

	 /**
	  * Reset the "next was pressed" state.
	  * 
	  * @see	#wasNexted()
	  */
	void resetNext();

	/**
	 * Focus is now in this thing.
	 */
	void nextFocusGained();

	/**
	 * Focus has left this thing.
	 */
	void nextFocusLost();

	/**
	 * The result of trying to attack something with this one.
	 */
	public static enum AttackMode {
		/**
		 * No attack possible.
		 */
		IMPOSSIBLE,
		/**
		 * Attack possible immediately.
		 */
		WITHOUT_MOVE,
		/**
		 * Attack possible after a move.
		 */
		INCLUDING_MOVE };

	/**
	 * @param other	to test the attack method against
	 * @return	the way an attack against the other is imaginable
	 * @see AttackMode
	 */
	public AttackMode getAttackModeAgainst(Commandable other);
	
	/**
	 * @param other to calculate against
	 * @param useAttacksLeft	whether to consider the attacks left
	 * @return	the fight strength
	 */
	float getFightStrength(Commandable other, boolean useAttacksLeft);

	/**
	 * @return	attacking value
	 */
	int getAttack();

	/**
	 * @return	defense value
	 */
	int getDefense();

	/**
	 * @return	Damage points that we can do in one shot.
	 */
	public int getShotDamage();
	
	/**
	 * @return	true if alive
	 */
	public boolean isAlive();

	/**
	 * @return	true if damaged
	 */
	public boolean isDamaged();
	
	/**
	 * @return	the number of hits left till death
	 */
	public int getHitsTillDeath();
	
	/**
	 * Let this unit receive the given number of incoming hits.
	 * 
	 * @param hits	number of incoming hits
	 */
	public void receiveHits(int hits);

	/**
	 * Did we move already this turn?
	 */
	public boolean hasMovedThisTurn();

	/**
	 * Set whether this skips this turn.
	 */
	public void setSkippingThisTurn(boolean sentrying);
	
	/**
	 * @return	the current order
	 * @see	Order
	 */
	public Order getOrder();

	/**
	 * Set the order, which may be NULL to clear.
	 * 
	 * @param order	to set, may be NULL to reset
	 * @see	#evaluateOrder(GameView, boolean)
	 */
	public void setOrder(Order order);
	
	/**
	 * Tries to evaluate an order.
	 *
	 * @param gameView	to actually do it in
	 * @param mustMove	true for actual order execution
	 * @return	the evaluation result
	 * @see AnimationPart
	 * @see de.selvodor.empire.logic.MoveResult.Role
	 */
	public MoveResult evaluateOrder(GameView gameView, boolean mustMove);

	/**
	 * Can we load this guy?
	 */
	public boolean canLoad(UnitAlike cargo, boolean immediately);
}
