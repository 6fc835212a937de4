/*
 * A player's routing order that sends units of selected military branches from a start position to
 * an end position. The branches are held as a bit set built from MilitaryBranch masks, and the bit
 * helpers let MovePaths merge, split and test paths that share a start. Marshalling writes player
 * id, mask, start and end in that order, and demarshal reads them back in the same order.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

public class MovePath implements Marshallable, Cloneable
	{
	private int playerId;
	private PlayfieldPosition startPos;
	private PlayfieldPosition endPos;
	private int militaryBranchesMask; // 1: land, 2: air, 4: sea

	/**
	 * Package-private blank path, used by MovePaths as the target that demarshalling fills in.
	 */
	MovePath()
		{
		this.playerId = Player.ID_NONE;
		this.militaryBranchesMask = 0;
		this.startPos = new PlayfieldPosition();
		this.endPos = new PlayfieldPosition();
		}

	public MovePath(int playerId, PlayfieldPosition from, int militaryBranches, PlayfieldPosition to)
		{
		this.playerId = playerId;
		this.militaryBranchesMask = militaryBranches;
		this.startPos = from;
		this.endPos = to;
		}

	@Override
	public void marshal(Marshaller marshaller)
		{
		marshaller.writeInt(playerId);
		marshaller.writeInt(militaryBranchesMask);
		startPos.marshal(marshaller);
		endPos.marshal(marshaller);
		}

	@Override
	public Marshallable demarshal(Marshaller marshaller)
		{
		this.playerId = marshaller.readInt();
		this.militaryBranchesMask = marshaller.readInt();
		this.startPos = new PlayfieldPosition();
		startPos.demarshal(marshaller);
		this.endPos = new PlayfieldPosition();
		endPos.demarshal(marshaller);
		return this;
		}

	public boolean isForMilitaryBranch(MilitaryBranch branch)
		{
		return (0 != (this.militaryBranchesMask & branch.mask));
		}

	public void setForMilitaryBranch(MilitaryBranch branch, boolean setEnable)
		{
		// Sets or clears only the given branch's bit, leaving the others, e.g. mask 5 with
		// AIR_UNIT enabled becomes 7.
		if (setEnable)
			militaryBranchesMask |= branch.mask;
		else
			militaryBranchesMask &= ~branch.mask;
		}

	boolean isEmpty()
		{
		return 0 == militaryBranchesMask;
		} // isEmpty

	boolean isSharingMilitaryBranch(MovePath otherMovePath)
		{
		return (0 != (this.militaryBranchesMask & otherMovePath.militaryBranchesMask));
		} // isSharingMilitaryBranch

	/**
	 * Clears every branch the other path covers, e.g. 7 minus another path's 2 leaves 5 (land and
	 * sea). A result of 0 makes isEmpty true.
	 */
	void removeMilitaryBranches(MovePath otherMovePath)
		{
		this.militaryBranchesMask &= ~otherMovePath.militaryBranchesMask;
		}

	void addMilitaryBranches(MovePath otherMovePath)
		{
		this.militaryBranchesMask |= otherMovePath.militaryBranchesMask;
		}

	public int getPlayerId()
		{
		return playerId;
		}

	public PlayfieldPosition getStartPos()
		{
		return startPos;
		} // getStartPos

	public PlayfieldPosition getEndPos()
		{
		return endPos;
		} // getEndPos

	/**
	 * Positions are copied, so changing the clone's start or end leaves this path's positions
	 * untouched. Player and mask are plain ints taken over by super.clone.
	 */
	public MovePath clone()
		{
		MovePath clone = null;
		try {
			clone = (MovePath) super.clone();
			clone.startPos = new PlayfieldPosition(this.startPos);
			clone.endPos = new PlayfieldPosition(this.endPos);
			}
		catch (final CloneNotSupportedException ex) {
			ex.printStackTrace();
			}
		return clone;
		}

	public String toString()
		{
		return "MovePath("
			+ "playerId=" + this.playerId
			+ ", startPos=" + this.startPos.toString()
			+ ", endPos=" + this.endPos.toString()
			+ ", mask=" + Integer.toBinaryString(this.militaryBranchesMask);
		
		} // toString
	} // class MovePath
