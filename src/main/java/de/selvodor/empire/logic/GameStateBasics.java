package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;

/**
 * The current player, the turn and whether (and by whom) the game has been won; 15 means no player.
 */
public class GameStateBasics implements Marshallable, Cloneable {

	/** Id of the player whose turn it is; 15 before the game starts. */
	private int playerId = Player.ID_NONE;

	/** Number of the current turn; 0 before the game starts. */
	private int turn = 0;

	/** True once the game is over. */
	private boolean hasGameEnded = false;

	/** Id of the winner, or 15 if nobody won outright. */
	private int winningPlayerId = Player.ID_NONE;

	public int getPlayerId() {
		return playerId;
	}

	public int getTurn() {
		return turn;
	}

	public void setPlayerAndTurn(int playerId, int turn) {
		this.playerId = playerId;
		this.turn = turn;
	}

	public boolean hasGameEnded() {
		return hasGameEnded;
	}

	public int getWinningPlayerId() {
		return winningPlayerId;
	}

	public void setGameEnding(boolean ending, int winningPlayerId) {
		this.hasGameEnded = ending;
		this.winningPlayerId = winningPlayerId;
	}

	/**
	 * Writes player, turn, end flag and winner; demarshal reads them in this order.
	 */
	@Override
	public void marshal(Marshaller marshaller) {
		marshaller.writeInt(playerId);
		marshaller.writeInt(turn);
		marshaller.writeBoolean(hasGameEnded);
		marshaller.writeInt(winningPlayerId);
	}

	@Override
	public Marshallable demarshal(Marshaller marshaller) {
		playerId = marshaller.readInt();
		turn = marshaller.readInt();
		hasGameEnded = marshaller.readBoolean();
		winningPlayerId = marshaller.readInt();
		return this;
	}

	@Override
	public GameStateBasics clone() {
		try {
			return (GameStateBasics) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Clone didn't work", e);
		}
	}
}
