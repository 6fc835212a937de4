package de.selvodor.empire.logic;

import de.selvodor.tools.CollectionUtil;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.log.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * The animation of one single action like a move or a fight.
 */
public class Animation implements Marshallable {
	public static final float NOT_DYING= .0f;
	private Logger logger= Logger.getLogger(this.getClass());
	private final GameView gameView;
	private MoveResult moveResultToShow;
	private List<AnimationPart> sequence;
	private int showStep;
	private FightOverlay[] fightOverlays;
	private boolean hasBeenShown;
	private boolean hasBegun;
	private PlayfieldDistance moveVector; // Slide relative to position, may be NULL 
	public static final float NOT_MOVING= .0f;
	private float moveProgress;  // 0..1
	private float dyingProgress;  // 0..1

	Animation(final GameView gameView, final MoveResult moveResult) {
		logger.setLogLevel(Logger.INFO);
		showStep= 0;
		fightOverlays= new FightOverlay[2];
		hasBeenShown= false;
		hasBegun= false;
		moveVector= null; // Slide relative to position, may be NULL
		moveProgress= NOT_MOVING;  // 0..1
		dyingProgress= NOT_DYING;  // 0..1
		this.gameView= gameView;
		setMoveResult(moveResult);
	}

	Animation(final GameView gameView, final Marshaller m) {
		logger.setLogLevel(Logger.INFO);
		showStep= 0;
		fightOverlays= new FightOverlay[2];
		hasBeenShown= false;
		hasBegun= false;
		moveVector= null; // Slide relative to position, may be NULL
		moveProgress= NOT_MOVING;  // 0..1
		dyingProgress= NOT_DYING;  // 0..1
		this.gameView= gameView;
		demarshal(m);
	}

	/**
	 * @return true if it's over
	 */
	public synchronized boolean step(final ProcessorSpeedType processorSpeedType) {
		boolean ret= false;

		// only animate something if we have a move result
		if (null!=moveResultToShow) {
			// The game notification gets the move result only on the first showing; a replay after
			// reset() skips it. An empty status message is pushed so that END_ANIMATION can pop it
			// again.
			if (!hasBegun) {
				hasBegun= true;
				if (!hasBeenShown) {
					gameView.getGameNotification().setAnimationMoveResult(moveResultToShow);
				}
				gameView.pushStatusMessage(I18NStringWithFillIns.EMPTY);
			}
		
			// get the current part
			AnimationPart p= null;
			// An empty sequence is logged rather than thrown, so a finished animation stepped
			// again just returns false.
			try {
				p= sequence.get(0);
			} catch (IndexOutOfBoundsException e1) {
				logger.error("Trying to read animation part, but there isn't: step("+moveResultToShow.toString()+",step="+showStep+")");
			}
			
			if (null!=p) {
				final int currentshowStep= showStep;
				logger.debug("step("+moveResultToShow.toString()+",step="+showStep+"->("+p+","+currentshowStep+"))");
				// paint the part according to step, duration and other params
				int duration= p.duration[processorSpeedType.ordinal()][gameView.getGameViewProperties().getAnimationDelay(p.animationDelayType).ordinal()];
				switch (p) {
					case FIGHT_INTRO:
						// show both sides clashing and coming together
						if (duration<=4) {
							// With at most 4 steps, the step is doubled so both sides still pass
							// through the four overlay frames; side 1 is shifted by duration*2-4
							// so its frames end with the last step.
							calculateFightOverlay(0, currentshowStep*2, 0);
							calculateFightOverlay(1, currentshowStep*2, duration*2-4);
						} else {
							// overlap the undramatic parts
							final int sr= duration / 4;
							calculateFightOverlay(0, currentshowStep / sr, 0);
							calculateFightOverlay(1, currentshowStep / sr, duration/sr-4);
						}
						// Step 0 keeps the units apart; from step 1 on, they are shown a quarter
						// of the way toward each other.
						if (1<=currentshowStep) {
							// put the units closer together
							final PlayfieldDistance vTo= moveResultToShow.direction.getDistanceVector();
							moveVector= gameView.getGameState().getProperties().renormDistanceVector(vTo,moveResultToShow.getCommandableInfo(MoveResult.Role.Active).position);
							moveProgress= .25f;
						} else {
							// unmove them back to their original position
							moveVector= null;
							moveProgress= NOT_MOVING;
						}
						break;

					case DEATH_OWN:
						if (0==currentshowStep) {
							messageAndLogDeath();
						}
						// The progress runs from 1/(duration+1) up to duration/(duration+1), so it
						// never reaches 0 or 1; with 15 steps, step 0 gives 1/16 and step 14 gives
						// 15/16.
						dyingProgress= (currentshowStep+1f)/(duration+1f);
						moveVector= null;
						moveProgress= NOT_MOVING;
						// falls through to show the overlay
					case FIGHT_HIT_OWN:
						// shoot but only for our guy
						if (duration<4) {
							calculateFightOverlay(0, currentshowStep, 0);
						} else {
							final int sr= duration / 4;
							calculateFightOverlay(0, currentshowStep / sr, 0);
						}
						fightOverlays[1]= null;
						break;

					case DEATH_ENEMY:
						if (0==currentshowStep) {
							messageAndLogDeath();
						}
						dyingProgress= (currentshowStep+1f)/(duration+1f);
						moveVector= null;
						moveProgress= NOT_MOVING;
						// falls through to show the overlay
					case FIGHT_HIT_ENEMY:
						// shoot but only for enemy guy
						if (duration<4) {
							calculateFightOverlay(1, currentshowStep, 0);
						} else {
							final int sr= duration / 4;
							calculateFightOverlay(1, currentshowStep / sr, 0);
						}
						fightOverlays[0]= null;
						break;

					case MOVE:
						{
							fightOverlays[0]= null;
							fightOverlays[1]= null;
							PlayfieldDistance vTo;
							// always slide to final pos
							moveProgress= (currentshowStep+1f)/(duration+1f);
							vTo= moveResultToShow.direction.getDistanceVector();
							moveVector= gameView.getGameState().getProperties().renormDistanceVector(vTo,moveResultToShow.getCommandableInfo(MoveResult.Role.Active).position);
						}
						break;

					case DOCK:
						if (0==currentshowStep) {
							// display a message and log
							final String mt= moveResultToShow.getUnit()
												.getUnitTemplate().militaryBranch.messageKey+".EnteredCity";
							final I18NStringWithFillIns msg= new I18NStringWithFillIns(mt, null, moveResultToShow.getUnitName(MoveResult.Role.Active), moveResultToShow.getUnitName(MoveResult.Role.Affected));
							gameView.setStatusMessage(msg);
							logSinglePlayerMessage(msg);
						}
						break;

					case LOAD:
						if (0==currentshowStep) {
							// display a message, but don't log
							final String mt= "Game.Unit.EnteredUnit";
							final I18NStringWithFillIns msg= new I18NStringWithFillIns(mt, null, moveResultToShow.getUnitName(MoveResult.Role.Active), moveResultToShow.getUnitName(MoveResult.Role.Affected));
							gameView.setStatusMessage(msg);
						}
						break;

					case GARRISON:
						// nothing to display
						break;

					case FUEL_EMPTY:
						// short pause to show fuel empty message and log
						if (0==currentshowStep) {
							final I18NStringWithFillIns msg= new I18NStringWithFillIns("Game.Unit.FuelEmpty", null, moveResultToShow.getUnitName(MoveResult.Role.Active));
							gameView.setStatusMessage(msg);
							logSinglePlayerMessage(msg);
						}
						calculateFightOverlay(0, currentshowStep, 0);
						fightOverlays[1] = null;
						break;

					case SLOWED_DOWN:
						// short pause to show slow down
						break;

					case ALERT_IMPEDIMENT:
						// short pause to show impediment alert
						break;

					case ALERT_SIGHTING:
						// short pause to show sighting alert
						break;

					case END_ANIMATION:
						// finish, return true
						if (0==currentshowStep) {
							gameView.popStatusMessage();
						}
						fightOverlays[0]= null;
						fightOverlays[1]= null;
						ret= true;
						// Clearing showStep here means the increment below leaves it at 1, and
						// END_ANIMATION, with a duration of 1, is removed at once.
						showStep= 0;
						break;

					default:
						throw new IllegalStateException("Unknown move subsequence "+p);
				}

				// notify listener with part data
				if (AnimationPart.END_ANIMATION.equals(p)) {
					gameView.getGameNotification().setAnimationMoveResult(null);
				} else {
					gameView.getGameNotification().setAnimationPart(moveResultToShow, p, currentshowStep);
				}
					
				// count up for next
				if (null!=moveResultToShow) {
					showStep++;
					// A part stays current for exactly duration calls, then the next part starts
					// at step 0.
					if (duration<=showStep) {
						// go to the next part
						sequence.remove(0);
						showStep= 0;
					}
				}
			}
		}

		return ret;
	}

	protected void calcMoveVector() {
		moveVector=
				gameView.getGameState().getProperties().renormDistanceVector(
						moveResultToShow.direction.getDistanceVector(),
						moveResultToShow.getCommandableInfo(MoveResult.Role.Active).position);
	}

	/**
	 * Shows the death message only to the player viewing this game who takes part in one of the
	 * roles, and writes logbook entries only on the first showing.
	 */
	private void messageAndLogDeath() {
		// killed unit counts
		final int[] h= moveResultToShow.getKilledUnits();
		
		// if the current player is affected, make a message for him
		MoveResult.Role msgRole= null;
		for (final MoveResult.Role r : MoveResult.Role.values()) {
			final MoveResult.CommandableInfo ci= moveResultToShow.getCommandableInfo(r);
			if (null!=ci && gameView.getPlayer().getId()==ci.getPlayerId()) {
				msgRole= r;
				break;
			}
		}
		
		// display message if he's affected
		if (null!=msgRole) {
			final I18NStringWithFillIns msg= moveResultToShow.getLogMessage(
					msgRole, h[0], h[1]);
			if (!msg.isEmpty()) {
				gameView.setStatusMessage(msg);
			}
		}

		final GameState gameState= gameView.getGameState();
		
		if (!hasBeenShown) {
			// log for the players of all roles
			for (final MoveResult.Role r : MoveResult.Role.values()) {
				final I18NStringWithFillIns msg=
						moveResultToShow.getLogMessage(r,h[0],h[1]);
				if (!msg.isEmpty()) {
					final LogbookEntry le= new LogbookEntry(
							gameState.getTurn(), moveResultToShow, r, msg);
					final int player=
							moveResultToShow.getCommandableInfo(r).getPlayerId();
					// Player id 15 gets no logbook entry; the same id is used by NULL_KEY and as
					// the second player of single player entries.
					if (Player.ID_NONE != player) {
						gameState.getGameView(player).onLogbookEntryWorthyEvent(le);
					}
				}
			}
		}
	}

	/**
	 * Log a message that is only interesting for one player.
	 */
	private void logSinglePlayerMessage(final I18NStringWithFillIns msg) {
		if (!hasBeenShown) {
			final LogbookEntry le= new LogbookEntry(
				gameView.getGameState().getTurn(), moveResultToShow.getUnit()
					.getPlayerId(), Player.ID_NONE, moveResultToShow.getUnit()
					.getPosition(), moveResultToShow.getUnit(), msg);
			gameView.getLogbook().add(le);
		}
	}

	/**
	 * Sets overlay frame sro-offset for side i while that value is in 0..3; outside that range the
	 * side shows no overlay.
	 */
	private void calculateFightOverlay(final int i, final int sro, final int offset) {
		if (sro>=offset && sro<offset+4) {
			fightOverlays[i]= FightOverlay.instance(sro-offset);
		} else {
			fightOverlays[i]= null;
		}
	}

	@Override
	public void marshal(final Marshaller m) {
		// Only the move result is stored; the animation is rebuilt from it on demarshal, and
		// reset() then marks it as already shown.
		if (null==moveResultToShow) {
			throw new IllegalStateException("An animation without move result?!");
		}
		m.writeMarshallable(moveResultToShow);
	}

	@Override
	public Marshallable demarshal(final Marshaller m) {
		moveResultToShow= new MoveResult(gameView, m);
		reset();
		return this;
	}

	/**
	 * The order in which parts are added is the order they are played: fight, hits in the recorded
	 * order, deaths, slow down, move, fuel, alerts, dock, load, garrison, and then always
	 * END_ANIMATION. A null move result gives an empty list.
	 */
	private static List<AnimationPart> createSequence(final MoveResult moveResult) {
		final List<AnimationPart> seq= new LinkedList<AnimationPart>();
		
		if (null!=moveResult) {
			
			final int mask= moveResult.getResultMask();

			// fight sequence
			if (0 != (mask & MoveResult.MOVE_MASK_FIGHTING)) {
				seq.add(AnimationPart.FIGHT_INTRO);
			}
			for (int j = 0; j<moveResult.getHits().size(); j++) {
				if (MoveResult.Role.Affected == moveResult.getHits().get(j)) {
					seq.add(AnimationPart.FIGHT_HIT_ENEMY);
				} else {
					seq.add(AnimationPart.FIGHT_HIT_OWN);
				}
			}
			if (0 != (mask & MoveResult.MOVE_MASK_WINNING_FIGHT)) {
				seq.add(AnimationPart.DEATH_ENEMY);
			}
			if (0 != (mask & MoveResult.MOVE_MASK_LOSING_FIGHT)) {
				seq.add(AnimationPart.DEATH_OWN);
			}
	
			// show slow down before the move
			if (0 != (mask & MoveResult.MOVE_MASK_SLOWED_DOWN)) {
				seq.add(AnimationPart.SLOWED_DOWN);
			}
	
			// move sequence
			if (0 != (mask & MoveResult.MOVE_MASK_MOVING)) {
				seq.add(AnimationPart.MOVE);
			}
	
			// deplete fuel
			if (0 != (mask & MoveResult.MOVE_MASK_FUEL_EMPTY)) {
				seq.add(AnimationPart.FUEL_EMPTY);
			}
			
			// attentions for impediments and sighting
			if (0 != (mask & MoveResult.MOVE_MASK_ALERT_IMPEDIMENT)) {
				seq.add(AnimationPart.ALERT_IMPEDIMENT);
			}
			if (0 != (mask & MoveResult.MOVE_MASK_ALERT_SIGHTING)) {
				seq.add(AnimationPart.ALERT_SIGHTING);
			}
	
			// docking
			if (0 != (mask & MoveResult.MOVE_MASK_DOCKING)) {
				seq.add(AnimationPart.DOCK);
			}
	
			// loading
			if (0 != (mask & MoveResult.MOVE_MASK_LOADING)) {
				seq.add(AnimationPart.LOAD);
			}
	
			// garrisoning
			if (0 != (mask & MoveResult.MOVE_MASK_GARRISON)) {
				seq.add(AnimationPart.GARRISON);
			}
	
			seq.add(AnimationPart.END_ANIMATION);
		}
		
		return seq;
	}
			
	/**
	 * Gives the fight overlays per side (0=active, 1=affected); entries may be NULL.
	 */
	public synchronized FightOverlay[] getFightOverlays() {
		return fightOverlays;
	}

	/**
	 * Vector of the unit movement animation in the direction it moves.
	 * May be NULL.
	 */
	public synchronized PlayfieldDistance getMoveVector() {
		return moveVector;
	}

	/**
	 * Progress of the movement, from 0f to 1f.
	 */
	public synchronized float getMoveProgress() {
		return moveProgress;
	}

	/**
	 * Progress of dying, from 0f, not dying, to 1f.
	 */
	public synchronized float getDyingProgress() {
		return dyingProgress;
	}

	/**
	 * Whatever move result is showing right now.
	 */
	synchronized public MoveResult getMoveResult() {
		return moveResultToShow;
	}

	/**
	 * The animation should now show all again.
	 */
	synchronized void reset() {
		hasBegun= false;
		hasBeenShown= true;
		moveVector= null;
		moveProgress= NOT_MOVING;
		dyingProgress= NOT_DYING;
		setMoveResult(moveResultToShow);
	}
	
	private void setMoveResult(MoveResult moveResult) {
		if (null==moveResult) {
			throw new IllegalArgumentException("Won't accept null for move result");
		}
		// This is true when a different result replaces the current one; doing so is logged as
		// fatal but still carried out.
		boolean duplicateSet= moveResult!=moveResultToShow;
		if (null!=moveResultToShow && duplicateSet) {
			logger.fatal("Setting move result: "+(null==moveResult?"null":moveResult.toString())+" on top of "+(null==moveResultToShow?"null":moveResultToShow.toString()));
		} else {
			logger.trace("Setting move result: "+(null==moveResult?"null":moveResult.toString()));
		}

		this.moveResultToShow= moveResult;
		this.sequence= createSequence(moveResult);
		// The list cannot be empty at this point, since a move result that is not null always gets
		// END_ANIMATION.
		if (this.sequence.isEmpty()) {
			throw new IllegalArgumentException("Empty sequence from move result "+moveResult.toString());
		}
		this.showStep= 0;
	}
	
	public String toString() {
		String s;
		if (null!=moveResultToShow) {
			s= moveResultToShow.toString();
		} else {
			s= "No move result";
		}
		if (!CollectionUtil.isNullOrEmpty(sequence)) {
			s+= " "+sequence.get(0);
		}
		s+= " "+showStep;
		return s;
	}
}
