package de.selvodor.empire.logic;

import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.TextFormatter;

/**
 * A single position rating in a {@link StepRatingMap}, with a direction
 * to step and a total rating.
 */
public class StepRatingPosition implements Comparable<StepRatingPosition>, Cloneable {

  /**
   * Start rating item.
   */
  public static final StepRatingPosition START = new StepRatingPosition(0, null, false, false, false);

  /**
   * The number of steps consumed on the way from the start position to this position.
   */
  public final int distanceFromStart;

  /**
   * The direction from which you got here.<p>
   * <code>null</code> for the start position.
   */
  public final DigitalJoystickDirection stepTaken;

  public final boolean isOwnedByEnemy;
  public final boolean isHomeBase;

  //--------------------------------------------------------------------------------------------
  // Backward
  //--------------------------------------------------------------------------------------------

  /**
   * The backward number of steps taken to the nearest goal.
   */
  private int distanceFromNearestTarget;

  /**
   * Backward rating factor for an orthogonal move.
   */
  static final double BACKWARD_RATING_4DIR_MOVE = 1.2;
  
  /**
   * Backward rating factor for a diagonal move.
   */
  static final double BACKWARD_RATING_DIAG_MOVE = 1.0;
  
  /**
   * The forward rating assigned to the start position.
   */
  static final double FORWARD_RATING_START  = 9.9;
  
  /**
   * The forward rating given to any move that is made orthogonally.
   */
  static final double FORWARD_RATING_4DIR_MOVE  = 1.2;
  
  /**
   * The forward rating given to any move that is made diagonally.
   */
  static final double FORWARD_RATING_DIAG_MOVE = 1.0;

  /**
   * The rating of the step that led here: start, diagonal or orthogonal move.
   */
  public  final double forwardRating;

  /**
   * The accumulated rating of the paths from this position to the targets.
   * It is 0 for all positions not on a shortest path to a target.
   */
  private double backwardRating;

  public StepRatingPosition(int distanceFromStart, DigitalJoystickDirection stepTaken,
  		boolean isDiagonalFromLast, boolean isOwnedByEnemy, boolean isHomeBase) {
    super();
    this.distanceFromStart = distanceFromStart;
    this.stepTaken = stepTaken;
    this.isOwnedByEnemy = isOwnedByEnemy;
    this.isHomeBase = isHomeBase;
    // START is the only rating with a null direction, and gets the larger start value 9.9.
    this.forwardRating = (null == stepTaken ? FORWARD_RATING_START
                      : isDiagonalFromLast ? FORWARD_RATING_DIAG_MOVE : FORWARD_RATING_4DIR_MOVE);
    // Each new position starts as a non-seed: backward rating 0 and target distance MAX_VALUE.
    setTargetSeed(false);
  }


  @Override
  public StepRatingPosition clone() {
    StepRatingPosition result = null;
    try {
      // The fields are copied shallowly; stepTaken is shared, and only the primitive fields are
      // separate.
      result = (StepRatingPosition)super.clone();
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return result;
  }


  @Override
  public int hashCode() {
    // Hashing and equality cover only the ratings and distances, not the direction or the
    // ownership flags.
    final int prime = 31;
    int result = 1;
    result = prime * result + distanceFromStart;
    long temp;
    temp = Double.doubleToLongBits(forwardRating);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + distanceFromNearestTarget;
    temp = Double.doubleToLongBits(backwardRating);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final StepRatingPosition other = (StepRatingPosition) obj;
    if (this.distanceFromStart != other.distanceFromStart) {
      return false;
    }
    if (Double.doubleToLongBits(this.forwardRating) != Double.doubleToLongBits(other.forwardRating)) {
      return false;
    }
    if (this.distanceFromNearestTarget != other.distanceFromNearestTarget) {
      return false;
    }
    if (Double.doubleToLongBits(this.backwardRating) != Double.doubleToLongBits(other.backwardRating)) {
      return false;
    }
    return true;
  }


  /**
   * Returns a positive number if this position is better than other.
   * Returns a negative number if this position is worse than other.
   * Returns 0 if both positions are identical in rating.
   */
  @Override
  public int compareTo(StepRatingPosition o) {
    int result;
    // Both distances can be MAX_VALUE; a difference between MAX_VALUE and a small value stays
    // within the int range here because it is never negative beyond it.
    if (this.distanceFromNearestTarget != o.distanceFromNearestTarget) {
      // the smaller distance to the nearest target wins
      result = o.distanceFromNearestTarget - this.distanceFromNearestTarget;
    }
    else if (this.backwardRating != o.backwardRating) {
      // the higher backward rating wins
      result = MathUtil.sgn(this.backwardRating - o.backwardRating);
    }
    else if (this.distanceFromStart != o.distanceFromStart) {
      // the smaller distance from the start wins
      result = o.distanceFromStart - this.distanceFromStart;
    }
    else {
      // the higher forward rating wins
      result = MathUtil.sgn(this.forwardRating - o.forwardRating);
    }
    return result;
  }
  


  int  getDistanceFromNearestTarget() { return distanceFromNearestTarget; }

  /**
   * Determines whether this position has a backward rating and thus
   * is believed to be on a shortest path between the start and a target.
   */
  public boolean isOnShortestPath() {
    // The rating becomes positive only through a seed or addBackwardRating; setTargetSeed(false)
    // resets it to 0.
    return (0 < backwardRating);
  }


  /**
   * @return Returns the backwardRating
   */
  public double  getBackwardRating() {
    return backwardRating;
  }


  public void setTargetSeed(boolean value) {
    if (value) {
      this.backwardRating = 1;
      this.distanceFromNearestTarget = 0;
    }
    else {
      this.backwardRating = 0;
      this.distanceFromNearestTarget = Integer.MAX_VALUE;
    }
  }



  /**
   * Adds to this position's backward rating the source position rating and the steps
   * taken from the source's perspective.
   * @param base [not null] the source position by which this position rating shall be
   *        updated.
   * @param isDiagonalFromBase whether the step from the source position is diagonal
   */
  public void addBackwardRating(StepRatingPosition base, boolean isDiagonalFromBase) {
    // Using >= lets several neighbors at the same distance add up their ratings; for example two
    // orthogonal seeds give 1.2 + 1.2 = 2.4. A longer route adds nothing.
    if (distanceFromNearestTarget >= base.distanceFromNearestTarget + 1) {
      distanceFromNearestTarget = base.distanceFromNearestTarget + 1;
      this.backwardRating += base.getBackwardRating() * (isDiagonalFromBase ? BACKWARD_RATING_DIAG_MOVE : BACKWARD_RATING_4DIR_MOVE);
    }
  }




  /**
   * @return  A character indicating the direction given for this position rating
   */
  public char getStepTakenIndicator() {
    char result;
    final DigitalJoystickDirection s = this.stepTaken;
    // Both opposite directions share a single character, so only the axis is shown and not which
    // way the step went.
    if (DigitalJoystickDirection.getDirection( 1, 1) == s) result = '\\';
    else if (DigitalJoystickDirection.getDirection(-1,-1) == s) result = '\\';
    else if (DigitalJoystickDirection.getDirection( 1,-1) == s) result = '/';
    else if (DigitalJoystickDirection.getDirection(-1, 1) == s) result = '/';
    else if (DigitalJoystickDirection.getDirection( 1, 0) == s) result = '-';
    else if (DigitalJoystickDirection.getDirection(-1, 0) == s) result = '-';
    else if (DigitalJoystickDirection.getDirection( 0,-1) == s) result = '|';
    else if (DigitalJoystickDirection.getDirection( 0, 1) == s) result = '|';
    else result = 'o';
    return result;
  }



  @Override
  public String toString() {
    return "(b(" + (Integer.MAX_VALUE == this.distanceFromNearestTarget ? "---" : TextFormatter.format(this.distanceFromNearestTarget, 3)) + ","
               + TextFormatter.format(backwardRating, 3, 1) + "),f=("
               +  TextFormatter.format(distanceFromStart, 3) + ","
               +  TextFormatter.format(forwardRating, 3, 1)
               + "))";
  }
}
