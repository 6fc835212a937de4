package de.selvodor.empire.logic;

import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.TextFormatter;
import de.selvodor.tools.log.Logger;

import java.util.ArrayList;

/**
 * A map of step ratings for all fields, used to find the paths a unit
 * can take from its position.<p>
 * The forward rating spreads out from the start position, the backward
 * rating spreads from the target seeds back towards the start position.
 */
public class StepRatingMap {
	public static final int MAX_RATING_STEPS = Integer.MAX_VALUE;

  private Logger logger;

  private final GameView gameView;
  private final Unit unit;
  private final PlayfieldPosition startPosition;
  private StepRatingPurpose stepRatingPurpose = StepRatingPurpose.NORMAL;

  // two-dimensional array of the rating matrix
  private StepRatingPosition[][] map;

  // fields to iterate over when doing forward ratings -
  // consisting of the fields rated in the last step
  // (exception: the start point is contained)
  private ArrayList<PlayfieldPosition> currentForwardRatings = new ArrayList<PlayfieldPosition>();

  //--------------------------------------------------------------------------------------------
  // constructor
  //--------------------------------------------------------------------------------------------

  /**
   * @param unit  [not null] the unit for configuring size limits and start position
   */
  public StepRatingMap(Unit unit) {
    super();
    this.unit = unit;
    this.gameView = unit.getGameView();
    this.startPosition = unit.getPosition();
    final GameProperties prop = gameView.getProperties();
    // Sized by the map memory size, which can differ from the logical size.
    final PlayfieldDimension memorySize = prop.calcMapMemorySize(prop.getSize());
    this.map = new StepRatingPosition[memorySize.getWidth()][memorySize.getHeight()];
    // The start gets its own copy of START, because later backward ratings change it and the
    // shared constant has to stay unchanged.
    setAt(startPosition, StepRatingPosition.START.clone());
    this.logger = Logger.getLogger(getClass());
  }


  public StepRatingMap(Unit[] units) {
    super();
    // Only the first unit sets the start, the limits and the game view; the array must not be
    // empty.
    this.unit = units[0];
    this.gameView = unit.getGameView();
    this.startPosition = unit.getPosition();
    // Sized by the map memory size, as in the other constructor.
    final PlayfieldDimension mysize = gameView.getProperties().calcMapMemorySize(gameView.getProperties().getSize());
    this.map = new StepRatingPosition[mysize.getWidth()][mysize.getHeight()];
    setAt(startPosition, StepRatingPosition.START.clone());
    this.logger = Logger.getLogger(getClass());
  }


  //--------------------------------------------------------------------------------------------
  // public functions
  //--------------------------------------------------------------------------------------------


  public void setStepRatingPurpose(StepRatingPurpose purpose) {
  	this.stepRatingPurpose = purpose;
  }

  /**
   * @param dimension 0 for the x dimension, 1 for the y dimension
   * @return Returns the size in the indicated dimension
   * @throws IllegalArgumentException when dimension not 0/1
   */
  public int getSize(int dimension) {
    int result;
    switch (dimension) {
    case 0:
      result = this.map.length;
      break;
    case 1:
      result = this.map[0].length;
      break;
    default:
      throw new IllegalArgumentException("Unknown dimension " + dimension);
    }
    return result;
  }


  public StepRatingPosition get(final int x, int y) {
    return this.map[x][y];
  }


  public StepRatingPosition get(PlayfieldPosition pos) {
    return this.map[pos.getX()][pos.getY()];
  }



  /**
   * Spreads the backward ratings step by step until the start position is
   * on a shortest path, no more changes are made, or the maximum number of
   * steps is reached.
   */
  public void  calculateBackwardRating() {
    // A path never needs more rounds than the map has fields, so this limits the loop even if
    // ratings keep changing.
    final int maxstep = this.map.length * this.map[0].length;
    final StepRatingPosition startRating = get(startPosition);
    // The loop stops early once the start receives a backward rating, because a shortest path then
    // reaches it.
    for (int step = 0; step < maxstep && (!startRating.isOnShortestPath()); step++) {
      // calculate backward ratings of positions adjacent to all positions that
      // already have a backward rating.
      if (!calculateBackwardStepRatings(step)) {
        break;
      }
    }
  }



  /**
   * Spreads the forward ratings from the start position step by step until
   * no position is left to expand or the maximum number of steps is reached.
   */
  public void  calculateForwardRating() {
    final int maxStep = Integer.MAX_VALUE;
    // A shortest path enters each field at most once, at a cost of at most two steps.
    final int maxPhysStep = 2 * this.map.length * this.map[0].length;
    int step;
    // The loop ends when the last step rated nothing new, or after twice as many steps as the map
    // has fields.
    for (step = 0; step < maxStep && step < maxPhysStep && (!currentForwardRatings.isEmpty()); step++) {
      calculateForwardStepRatings(step);
      if (logger.isEnabledFor(Logger.TRACE)) {
        logger.log(Logger.TRACE, "Step " + step + "; Current forward ratings size: " + currentForwardRatings.size());
        logger.log(Logger.TRACE, dump());
      }
    }
  }


  /**
   * Cleans the set of backward seeds, so that a new rating can be calculated
   * from the field the unit proceeds to.
   */
  public void  cleanBackwardRating() {
    // Only the target flags are reset; the forward ratings stay and can be used again for the next
    // seeds.
    for (int x = 0; x < getSize(0); x++) {
      for (int y = 0; y < getSize(1); y++) {
        StepRatingPosition pos = get(x, y);
        if (null != pos) {
          pos.setTargetSeed(false);
        }
      }
    }
  }


  /**
   * Returns the full rating map.
   */
  public String dump() {
    String result = stepRatingPurpose.toString() + "\n";
    // first line with X coordinates
    result += TextFormatter.format("", 3);
    result += "|";
    for (int x = 0; x < map.length; x++) {
      result += TextFormatter.format(x, 24, 1);
      result += "|";
    }
    result += "\n";

    // next lines with data
    for (int y = 0; y < map[0].length; y++) {
      result += TextFormatter.format(y, 3).toString();
      result += "|";
      for (int x = 0; x < map.length; x++) {
        StepRatingPosition pos = map[x][y];
        result += (null == pos ? TextFormatter.format("null", 24, 1) : pos.toString())
					+ "|";
      }
      result += "\n";
    }
    return result;
  }

  //--------------------------------------------------------------------------------------------
  // internal helpers
  //--------------------------------------------------------------------------------------------

  /**
   * Internal routine. Expands all positions whose distance from the start
   * equals the given step to their neighbors, where the move is possible and
   * the new rating is better than an existing one.
   * @param step the distance from the start of the positions to expand
   */
  private void calculateForwardStepRatings(int step) {
    // Positions rated during this step go into a fresh list through setAt, so the list being
    // iterated is never changed while looping.
    ArrayList<PlayfieldPosition> lastray = currentForwardRatings;
    currentForwardRatings = new ArrayList<PlayfieldPosition>();
    final GameMap map = gameView.getPlayerMap();
    final int maxSteps = unit.getStepsLeftTillDeath();
    for (PlayfieldPosition basePos : lastray) {
      final StepRatingPosition rating = get(basePos);
      if (null != rating) {
        // omit and reiterate all positions that are younger than the current step
        if (rating.distanceFromStart == step) {
          // the current step is the one to process
          if (  (rating.distanceFromStart < maxSteps)
          	&& (!rating.isOwnedByEnemy)
          	&& (!rating.isHomeBase)) {
          	// the unit can still move on from here
						// iterate through each direction, pondering if the move could be done
						for (DigitalJoystickDirection dir : map.getProperties().getNeighborDirections(basePos)) {
							final PlayfieldPosition dirPos = map.getProperties().wrap(basePos, dir);
							// fields of template 1 are never entered
							if (Templates.instance().BORDER.id == gameView.getGameState().getMap().getAt(dirPos).getTemplateId()) {
								continue; // for
							}
							// calculate the step rating for a specific direction
							StepRatingPosition newrating = get(dirPos);
							// A neighbor is rated again only when its known distance is worse than
							// the current step, so positions already settled are left alone.
							if (  ((null == newrating) || (newrating.distanceFromStart > step))
								&& (gameView.isPossiblePlanAheadMove(unit, dirPos, true, stepRatingPurpose))) {
								// this may be a good move on the forward path
									newrating = createForwardRating(basePos, dir, step);
									// Even a shorter route replaces an existing rating only if
									// compareTo ranks it higher; equal ratings keep the first one
									// found.
									if (  (null == get(dirPos))
											|| (0 < newrating.compareTo(get(dirPos)))) {
										// take the new rating only if it is of better quality than
										// the old
										if (newrating.distanceFromStart < step + 1) {
											throw new IllegalStateException("Why the hell do I create a rating of distance "
												+ newrating.distanceFromStart + " in step " + step + ", winning over "
												+ get(dirPos).distanceFromStart + "?");
										}
										setAt(dirPos, newrating);
										logger.trace(dirPos.toString()
											+ "->("+ newrating.distanceFromStart + ","
											+ newrating.stepTaken.key
											+ "," + newrating.forwardRating
											+ ")");
									} // if new field is better than old
							} // if move possible
						} // foreach direction, append move to queue
          } // if no more than maxSteps steps taken
        } // if current row is the one to process
        else if (rating.distanceFromStart > step) {
        	// current field is younger than the step working on,
        	// reiterate for the next step
          currentForwardRatings.add(basePos);
        }
      } // if base position rating != null
    } // foreach row
  }

  /**
   * Checks if the direction is a diagonal move - this depends on the topology mode
   * @param direction the direction of the move
   * @return true only for non-orthogonal directions in the SQUARE8 topology
   */
  protected boolean isDiagMove(DigitalJoystickDirection direction) {
		// check the topology -
		boolean isDiagonal = false;
		switch (gameView.getPlayerMap().getProperties().getTopologyMode()) {
		case SQUARE8:
			// Only SQUARE8 has diagonals; in any other topology every move counts as orthogonal.
			isDiagonal = !direction.is4Direction();
			break;
		}
		return isDiagonal;
  }

  /**
   * Creates a new forward rating for the step from the given position
   * into the given direction.
   * @param base [not null] the position to step from
   * @param stepFrom [not null] the direction to step to
   * @param distFromStart the distance of the base position from the start
   * @return Returns a new {@link StepRatingPosition} for the destination of the step.
   */
  private StepRatingPosition createForwardRating(PlayfieldPosition base, DigitalJoystickDirection stepFrom, int distFromStart) {
  	final GameMap map = gameView.getPlayerMap();
  	// check the topology -
		boolean isDiagonal = isDiagMove(stepFrom);

		final PlayfieldPosition dest = map.getProperties().wrap(base, stepFrom);
		final boolean isOwnedByEnemy = gameView.isOwnedByEnemy(dest);
		final boolean isHomeBase = gameView.isHomeBase(unit, dest);
		// The destination's step cost depends on the unit's template and the field, and is added
		// to the distance already covered.
		final int stepsToConsume = gameView.getMap().calcStepsToConsume(this.unit.getKey().getTemplateId(), dest);
  	return new StepRatingPosition(distFromStart + stepsToConsume, stepFrom, isDiagonal, isOwnedByEnemy, isHomeBase);
  }


  /**
   * Internal routine. Passes the backward rating of every position on a
   * shortest path on to those neighbors from which the position is reached
   * by the forward rating.
   * @param step the current step (not used)
   * @return Returns true if made any change to the backward rating map
   */
  private boolean calculateBackwardStepRatings(int step) {
    boolean result = false;
    final GameMap map = gameView.getPlayerMap();
    // A single position object is reused and changed for every cell, so it must not be kept
    // anywhere.
    PlayfieldPosition basePos = new PlayfieldPosition();
    for (int x = 0; x < getSize(0); x++) {
      basePos.setX(x);
      for (int y = 0; y < getSize(1); y++) {
        basePos.setY(y);
        StepRatingPosition basePosRating = get(basePos);
        if (    (null != basePosRating)
             && (basePosRating.isOnShortestPath()) ) {
          // the position is on a shortest path
          // now get the number of steps to be consumed here
          int stepsToConsume = gameView.getMap().calcStepsToConsume(unit.getKey().getTemplateId(), basePos);
          // iterate over all adjacent steps
          for (DigitalJoystickDirection stepFrom : map.getProperties().getNeighborDirections(basePos)) {
            PlayfieldPosition stepfrompos = map.getProperties().wrap(basePos, stepFrom);
            StepRatingPosition stepfromRating = get(stepfrompos);
            if (   (null != stepfromRating)
                && (     ( !stepfromRating.isHomeBase )            // don't path through a home base
                      || ( 0 == stepfromRating.distanceFromStart ) // except you just go home
                   )
                && (stepfromRating.distanceFromStart + stepsToConsume == basePosRating.distanceFromStart)) {
              // the neighboring field is connected - add this to the backward rating
              // for this specific field
              result = true;
              stepfromRating.addBackwardRating(basePosRating, isDiagMove(stepFrom));
            }
          }
        }
      }
    }
    return result;
  }
  

  public String getLogDirections(int size, int offset) {
    StringBuffer b = new StringBuffer();
    for (int y = offset; y < offset + size; y++) {
        for (int x = offset; x < offset + size; x++) {
          StepRatingPosition pos = get(x, y);
          if (null == pos) {
            b.append('.');
          }
          else {
            b.append(pos.getStepTakenIndicator());
          }
        }
        b.append("  ");
        for (int x = offset; x < offset + size; x++) {
          StepRatingPosition pos = get(x, y);
          if (null == pos) {
            b.append(" null ");
          }
          else {
            b.append(TextFormatter.format(pos.forwardRating, 6, 1));
          }
        }
      	b.append("\n");
    }
    return b.toString();
  }
  
  
  private void setAt(PlayfieldPosition pos, StepRatingPosition rating) {
  	map[pos.getX()][pos.getY()] = rating;
  	// Every rated position, including the start, is queued for the next forward step.
  	currentForwardRatings.add(pos.clone());
  }


}
