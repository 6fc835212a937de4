/*
 * Records one logbook line: a localized text with fill-ins, stamped with the turn, the acting
 * player and optionally an affected player, a position, a commandable and a move result. Three
 * constructors build entries in memory, from plain text, from explicit players and position, or
 * from a move result seen from one side. The fourth constructor rebuilds an entry from a
 * marshaller and reads the fields in exactly the order marshal writes them. It needs a GameView,
 * because the commandable is stored only as a key and is looked up again in the game state.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

public class LogbookEntry implements Marshallable
	{
	public final int turn;
	public final int currentPlayerId;
	public final int affectedPlayerId;
	public final PlayfieldPosition pos;
	public final Commandable commandable;
	public final MoveResult moveResult;
	protected final I18NStringWithFillIns entry;

	public LogbookEntry(int turn, int currentPlayerId, I18NStringWithFillIns entry)
		{
		this.turn = turn;
		this.currentPlayerId = currentPlayerId;
		this.affectedPlayerId = Player.ID_NONE;
		this.pos = null;
		this.commandable = null;
		this.entry = entry;
		this.moveResult = null;
		}

	public LogbookEntry(int turn, int currentPlayerId, int affectedPlayerId, PlayfieldPosition position,
		Commandable commandable, I18NStringWithFillIns entry)
		{
		this.turn = turn;
		this.currentPlayerId = currentPlayerId;
		this.affectedPlayerId = affectedPlayerId;
		this.pos = new PlayfieldPosition(position);
		this.commandable = commandable;
		this.entry = entry;
		this.moveResult = null;
		}

	/**
	 * The role picks which side of the move result this entry is written from. The commandable of
	 * that role becomes the current player and the opposite one becomes the affected player. A
	 * missing commandable yields Player.ID_NONE through getPlayerId.
	 */
	public LogbookEntry(int turn, MoveResult moveResult, MoveResult.Role role, I18NStringWithFillIns entry)
		{
		this.turn = turn;

		Commandable affectedCommandable;
		switch (role) {
		case Active:
			commandable = moveResult.getCommandable(MoveResult.Role.Active);
			affectedCommandable = moveResult.getCommandable(MoveResult.Role.Affected);
			break;
		case Affected:
			commandable = moveResult.getCommandable(MoveResult.Role.Affected);
			affectedCommandable = moveResult.getCommandable(MoveResult.Role.Active);
			break;
		default:
			throw new IllegalStateException("Unkown role " + role.name());
		} // switch

		currentPlayerId = getPlayerId(commandable);
		affectedPlayerId = getPlayerId(affectedCommandable);

		// If the chosen role has no commandable, the position falls back to the active
		// commandable. This means an active commandable must exist, or getPosition fails on null.
		Commandable cmdble = moveResult.getCommandable(role);
		if (null == cmdble) {
			cmdble = moveResult.getCommandable(MoveResult.Role.Active);
			}
		pos = new PlayfieldPosition(cmdble.getPosition());

		this.moveResult = moveResult;
		this.entry = entry;
		}

	private int getPlayerId(Commandable cmdable)
		{
		int id;
		if (null == cmdable)
			id = Player.ID_NONE;
		else
			id = cmdable.getPlayerId();
		return id;
		}

	/**
	 * Field order must mirror marshal: turn, the two player ids, text, nullable position,
	 * commandable key, move result.
	 */
	public LogbookEntry(GameView view, Marshaller marshaller)
		{
		this.turn = marshaller.readInt();
		this.currentPlayerId = marshaller.readInt();
		this.affectedPlayerId = marshaller.readInt();
		this.entry = new I18NStringWithFillIns(marshaller);

		this.pos = PlayfieldPosition.demarshalWithNull(marshaller);

		Commandable cmdble;
		// A leading flag byte that reads as true marks the commandable as absent. Otherwise a
		// CommandableKey follows and is resolved against the current game state.
		if (Marshaller.toBoolean(marshaller.readByte())) {
			cmdble = null;
			}
		else {
			CommandableKey cmdKey = (CommandableKey) marshaller.readMarshallable(CommandableKey.factory);
			cmdble = view.getGameState().findCommandable(cmdKey);
			} // if: commandable == null
		this.commandable = cmdble;

		if (Marshaller.toBoolean(marshaller.readByte())) {
			this.moveResult = null;
			}
		else {
			this.moveResult = new MoveResult(view, marshaller);
			} // if: moveResult

		}

	public void marshal(Marshaller marshaller)
		{
		marshaller.writeInt(turn);
		marshaller.writeInt(currentPlayerId);
		marshaller.writeInt(affectedPlayerId);
		marshaller.writeMarshallable(entry);

		PlayfieldPosition.marshalWithNull(marshaller, pos);

		// Only the commandable's key is written, not the object, so the reading side must be able
		// to find it again by key.
		marshaller.writeNullOrMarshallable(null == commandable ? commandable : commandable.getKey());
		marshaller.writeNullOrMarshallable(moveResult);
		}

	/**
	 * Entries have final fields and cannot be filled after construction, so reading goes only
	 * through the (GameView, Marshaller) constructor.
	 */
	public Marshallable demarshal(Marshaller marshaller)
		{
		throw new IllegalStateException("Please call the marshaller constructor instead.");
		}

	public I18NStringWithFillIns getEntry()
		{
		return entry;
		}

	} // class LogbookEntry
