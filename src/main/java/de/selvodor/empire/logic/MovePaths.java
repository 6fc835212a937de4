/*
 * Holds all move paths of the game and keeps each player's routing consistent. For a given player,
 * start position and branch, add leaves at most one path with that branch. It does this by merging
 * paths that have the same start and end, and by removing the new path's branches from other paths
 * that leave the same start. Before adding, it rejects paths whose chain of follow-up paths would
 * lead back to their own start. Paths left with no branches stay in the list until cleanup or
 * clean removes them. Public methods synchronize on the instance.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MovePaths implements Marshallable, Cloneable
	{
	private final ArrayList<MovePath> paths;

	public MovePaths()
		{
		this.paths = new ArrayList<MovePath>();
		}

	public synchronized void marshal(Marshaller marshaller)
		{
		marshaller.writeInt(this.paths.size());
		for (final MovePath path : this.paths) {
			marshaller.writeMarshallable(path);
			}
		}

	/**
	 * Replaces the whole content. It reads the count that marshal wrote first, then that many
	 * paths into fresh MovePath objects.
	 */
	public synchronized Marshallable demarshal(Marshaller marshaller)
		{
		this.paths.clear();

		final int count = marshaller.readInt();
		this.paths.ensureCapacity(count);
		for (int ii = 0; ii < count; ++ii) {
			final MovePath path = new MovePath();
			marshaller.readMarshallable(path);
			this.paths.add(path);
			}
		return this;
		}

	public synchronized Collection<MovePath> findMovePaths(int playerId)
		{
		final Collection<MovePath> colMovePaths = new ArrayList<MovePath>();
		for (final MovePath movePath : this.paths) {
			if (playerId == movePath.getPlayerId())
				colMovePaths.add(movePath);
			}
		return colMovePaths;
		} // findMovePaths

	public synchronized List<MovePath> findMovePaths(int playerId, PlayfieldPosition startPos)
		{
		final List<MovePath> listMovePaths = new ArrayList<MovePath>();
		for (final MovePath movePath : this.paths) {
			if (playerId == movePath.getPlayerId() && PlayfieldPosition.equals(startPos, movePath.getStartPos()))
				listMovePaths.add(movePath);
			}
		return listMovePaths;
		} // findMovePaths

	/**
	 * Returns the first match in list order, or null when no path from startPos carries the branch
	 * for that player.
	 */
	public synchronized MovePath findMovePath(int playerId, PlayfieldPosition startPos, MilitaryBranch branch)
		{
		MovePath res = null;
		for (final MovePath movePath : this.paths) {
			if (playerId == movePath.getPlayerId()) {
				if (PlayfieldPosition.equals(startPos, movePath.getStartPos())) {
					if (movePath.isForMilitaryBranch(branch)) {
						res = movePath;
						break;
						} // if: for unit
					} // if: startPos
				} // if: playerId
			} // for each MovePath
		return res;
		} // findMovePath

	/**
	 * Example: an existing path A→B with mask 3 (land and air) and a new path A→C with mask 2
	 * leave A→B with mask 1, and A→C is added. A new path A→B with mask 4 instead turns the
	 * existing one into mask 7, and nothing is added.
	 */
	public synchronized void add(MovePath newMovePath) throws CircularReferenceException
		{
		wouldCreateCircularReference(newMovePath);

		boolean shouldAdd = true;

		// The loop runs backwards over the list. Several existing paths from the same start may
		// each lose branches in one call.
		for (int ii = this.paths.size() - 1; 0 <= ii; --ii) {
			final MovePath existingMovePath = this.paths.get(ii);
			if (newMovePath.getPlayerId() == existingMovePath.getPlayerId()) {
				if (PlayfieldPosition.equals(newMovePath.getStartPos(), existingMovePath.getStartPos())) {
					if (PlayfieldPosition.equals(newMovePath.getEndPos(), existingMovePath.getEndPos())) {
						existingMovePath.addMilitaryBranches(newMovePath);
						shouldAdd = false;
						}
					else if (newMovePath.isSharingMilitaryBranch(existingMovePath)) {
						existingMovePath.removeMilitaryBranches(newMovePath);
						} // if: only modify if other paths share part of the unit group
					} // if: startPos
				} // if: playerId
			} // for each MovePath

		if (shouldAdd) this.paths.add(newMovePath);
		} // add

	/**
	 * For each branch of the new path, follows the chain of existing paths of that player from the
	 * new end onward and throws if the chain returns to the new start. Example: existing B→A for
	 * land plus new A→B for land: B leads to path B→A, whose end A equals the start, so it throws.
	 * NO_UNIT has mask 0 and is never followed.
	 */
	void wouldCreateCircularReference(MovePath newMovePath) throws CircularReferenceException
		{

		for (MilitaryBranch mb : MilitaryBranch.values()) {
			if (newMovePath.isForMilitaryBranch(mb)) {
				MovePath curMovePath = newMovePath;
				while(null != curMovePath) {
					final PlayfieldPosition stop = curMovePath.getEndPos();
					if (PlayfieldPosition.equals(stop, newMovePath.getStartPos())) {
						throw new CircularReferenceException("Move path would lead to circular path routing!");
						}

					// The lookup searches only existing paths, since the new one has not been
					// added yet.
					curMovePath = this.findMovePath(newMovePath.getPlayerId(), stop, mb);
					}
				}
			}

		} // wouldCreateCircularReference

	/**
	 * Not synchronized as a whole; if one path throws, the paths added before it stay in the list.
	 */
	public void addAll(Collection<MovePath> movePaths) throws CircularReferenceException
		{
		for (final MovePath movePath : movePaths) {
			this.add(movePath);
			}
		} // addAll

	/**
	 * Drops every path that earlier merges left with no branches, for all players.
	 */
	public synchronized void cleanup()
		{
		for (int ii = this.paths.size() - 1; 0 <= ii; --ii) {
			final MovePath existingMovePath = this.paths.get(ii);
			if (existingMovePath.isEmpty())
				this.paths.remove(ii);
			} // for each move path
		} // cleanup

	public synchronized void remove(MovePath pathToRemove)
		{
		this.paths.remove(pathToRemove);
		} // remove

	/**
	 * With removeAllStartAndStops set, paths that end at startPos are removed too, so no route of
	 * that player leads into the position any more.
	 */
	public synchronized void removeAll(int playerId, PlayfieldPosition startPos, boolean removeAllStartAndStops)
		{
		for (int ii = this.paths.size() - 1; 0 <= ii; --ii) {
			final MovePath movePath = this.paths.get(ii);
			if (playerId == movePath.getPlayerId()) {
				if (PlayfieldPosition.equals(startPos, movePath.getStartPos())
						|| (removeAllStartAndStops && PlayfieldPosition.equals(startPos, movePath.getEndPos()))) {
					this.paths.remove(ii);
					}
				} // if: playerId
			} // for each MovePath
		} // removeAll

	public synchronized void clean(int playerId, PlayfieldPosition startPos)
		{
		for (int ii = this.paths.size() - 1; 0 <= ii; --ii) {
			final MovePath movePath = this.paths.get(ii);
			if (playerId == movePath.getPlayerId()
					&& PlayfieldPosition.equals(startPos, movePath.getStartPos())
					&& movePath.isEmpty()) {
				this.paths.remove(ii);
				}
			} // for each MovePath
		} // clean

	@Override
	public synchronized MovePaths clone()
		{
		final MovePaths clone = new MovePaths();
		for (final MovePath path : this.paths)
			clone.paths.add(path.clone());
		return clone;
		}
	} // class MovePaths
