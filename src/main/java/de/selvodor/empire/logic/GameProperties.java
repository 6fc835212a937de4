/*
 * Holds the settings of one game (map size, land and city sliders, topology, border mode, players,
 * name, timestamp) and does the map geometry that depends on them. Positions are wrapped, bounded
 * and mapped to canvas pixels through the chosen topology, partly by delegating to PlayfieldTiling
 * and the zoom level's tiling. Air distances are found per topology, and the sets of offsets
 * within a distance are built once per key and cached in a static map shared by all instances. The
 * settings are saved and restored through marshal and demarshal, which must keep the same field
 * order, and clone gives an independent copy of size and players.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.BorderMode;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.PlayfieldTiling;
import de.selvodor.tools.SliderDef;
import de.selvodor.tools.TopologyMode;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GameProperties implements Marshallable, Cloneable {
	/**
	 * Shared slider definitions; the setters and the constructor pass values through their check
	 * method, so stored sizes and percentages follow what these definitions allow.
	 */
	public static final SliderDef SLIDERDEF_SIZE = new SliderDef(10,200,2);
	public static final SliderDef SLIDERDEF_CONTENT = new SliderDef(0,100,1);

	/**
	 * Cache for getAllVectorsToAirDistance, static and so shared by every GameProperties; the
	 * lists it holds are handed out directly, so callers must not change them.
	 */
	private static HashMap<VectorsToAirDistanceKey,ArrayList<PlayfieldDistance>> vectorsToAirDistanceHash = new HashMap<VectorsToAirDistanceKey,ArrayList<PlayfieldDistance>>();
	private static final GameProperties.PositionComparator POSITION_COMPARATOR = new GameProperties.PositionComparator();

	/**
	 * Built lazily by the getters below, one per instance; clone copies these references, so a
	 * clone shares the same map and list.
	 */
	private HashMap<DigitalJoystickDirection,DigitalJoystickDirection> HEXAGON_INPUT_TRANSLATION;
	private ArrayList<DigitalJoystickDirection> HEXAGON_NEIGHBOR_DIRECTIONS;

	/** Im folgenden also die Daten, die gespeichert werden müssen, damit ein
	 * Spiel vernünftig wiederhergestellt werden kann.
	 *   */

	private PlayfieldDimension size = new PlayfieldDimension();
	private RulesComplexity rulesComplexity;
	private  BorderMode borderMode;
	private TopologyMode topologyMode;
	private int cityDensity;
	private int landRatio;
	private int continentSize;
	private Player[] players;
	private int localeIndex;
	private String name = "";
	private long timestamp;
	private boolean isQuickstart = true;

	/**
	 * Defaults for a new game: beginner rules, 50 by 50 map, 10/30/70 for the content sliders,
	 * 8-neighbour square grid, borders on both axes and six players with ids 0 to 5.
	 */
	public GameProperties() {
	    rulesComplexity = RulesComplexity.BEGINNER;
	    size.setLocation(SLIDERDEF_SIZE.check(50),SLIDERDEF_SIZE.check(50));
	    setCityDensity(10);
	    setLandRatio(30);
	    setContinentSize(70);
	    topologyMode = TopologyMode.SQUARE8;
	    borderMode = BorderMode.ALL;

        players = new Player[6];
	    for (int i=0; i<players.length; i++) {
	    	players[i] = new Player(i);
	    }
	}

    /**
     * Forwards to every player in array order; the players array must already hold the final
     * players.
     */
    void initForGame(GameState gameState, boolean fillHistory) {
		for (int i=0; i<players.length; i++) {
	    	players[i].initForGame(gameState,fillHistory);
	    }
	}

	public PlayfieldDimension getSize() {
	    return size;
	}
	/**
	 * Axis 0 is the width and axis 1 the height, as hasBorder and calcAirDistanceCoordinate use
	 * them.
	 */
	public int getSize(int axis) {
	    return size.get(axis);
	}

	public Player[] getPlayers()  { 
	return players;
	}
	/**
	 * The value goes through the size slider check before it is stored, unlike setTopologyMode or
	 * setBorderMode, which store their argument as given.
	 */
	public void setSize(int axis, int value) {
	    size.set(axis,SLIDERDEF_SIZE.check(value));
	}
	public int getCityDensity() {
	    return cityDensity;
	}
	public void setCityDensity(int cityDensity) {
	    this.cityDensity = SLIDERDEF_CONTENT.check(cityDensity);
	}
	public int getLandRatio() {
	    return landRatio;
	}
	public void setLandRatio(int landRatio) {
	    this.landRatio = SLIDERDEF_CONTENT.check(landRatio);
	}
	public int getContinentSize() {
	    return continentSize;
	}
	public void setContinentSize(int continentSize) {
	    this.continentSize = SLIDERDEF_CONTENT.check(continentSize);
	}
	public TopologyMode getTopologyMode() {
	    return topologyMode;
	}
	public void setTopologyMode(TopologyMode topologyMode) {
	    this.topologyMode = topologyMode;
	}
	public BorderMode getBorderMode() {
	    return borderMode;
	}
	public void setBorderMode(BorderMode borderMode) {
	    this.borderMode = borderMode;
	}
	/**
	 * Axis 0 has a border only in mode ALL; axis 1 has one in every mode but NONE, so a mode with
	 * one border bounds the vertical axis only. Any other axis throws.
	 */
	public boolean hasBorder(int axis) {
	    boolean result;
	    switch (axis) {
	    	case 0: {
	    	    result = (BorderMode.ALL==borderMode) ;
	    	    break;
	    	}
	    	case 1: {
	    	    result = (BorderMode.NONE!=borderMode) ;
	    	    break;
	    	}
	    	default: {
	    	    throw new IllegalArgumentException("Unknown dimension " + axis);
	    	}
	    }
	    return result;
	}

	/** Get the rectangle describing the usable space of the map.
	 * */
	public Rectangle getUsableMapArea(int borderSize) {
	    int x = 0;
	    int width = size.getWidth();
	    if (hasBorder(0)) {
	    	x += borderSize;
	    	width -= borderSize;
	    }
	    int y = 0;
	    int height = size.getHeight();
	    if (hasBorder(1)) {
	    	y += borderSize;
	    	height -= borderSize;
	    }
	    return new Rectangle(x,y,width-x,height-y);
	}

	public boolean containsUsableMapArea(PlayfieldPosition position, int borderSize) {
	    Rectangle usableArea = getUsableMapArea(borderSize);
	    int x = position.getX();
	    // The y value is shifted by getYMin before the test so it matches the rectangle's
	    // coordinates; getYMin returns 0 in every topology, so y stays as it is.
	    int y = position.getY() - getYMin(x);
	    if (usableArea.contains(x,y)) {
	    	return true;
	    }
	    return false;
	}

	public RulesComplexity getRulesComplexity() {
	    return rulesComplexity;
	}
	public void setRulesComplexity(RulesComplexity rulesComplexity) {
	    this.rulesComplexity =  rulesComplexity;
	}

	/**
	 * Enums are stored by ordinal, so reordering their constants changes what saved data reads
	 * back as; the field order here must match demarshal exactly. localeIndex is neither written
	 * nor read.
	 */
	public void marshal(Marshaller marshaller) {
		marshaller.writeInt(rulesComplexity.ordinal());
		size.marshal(marshaller);
		marshaller.writeInt(topologyMode.ordinal());
		marshaller.writeInt(borderMode.ordinal());
		marshaller.writeInt(cityDensity);
		marshaller.writeInt(landRatio);
		marshaller.writeInt(continentSize);
		marshaller.writeLong(timestamp);
		marshaller.writeBoolean(isQuickstart);
		marshaller.writeString(name);
		marshaller.writeInt(players.length);
		for (int i=0; i<players.length; i++) {
			marshaller.writeMarshallable(players[i]);
		}
	}
	/**
	 * Reads fields in the same order marshal writes them and replaces the players array with a new
	 * one of the stored length; returns this instance.
	 */
	public Marshallable demarshal(Marshaller marshaller) {
	    rulesComplexity = RulesComplexity.values()[marshaller.readInt()];
	    size.demarshal(marshaller);
	    topologyMode = TopologyMode.values()[marshaller.readInt()];
	    borderMode = BorderMode.values()[marshaller.readInt()];
	    cityDensity = marshaller.readInt();
	    landRatio = marshaller.readInt();
	    continentSize = marshaller.readInt();
	    timestamp = marshaller.readLong();
	    isQuickstart = marshaller.readBoolean();
	    name = marshaller.readString();
	    players = new Player[marshaller.readInt()];
		for (int i=0; i<players.length; i++) {
			players[i] = new Player(marshaller);
		}
		return this;
	}

	/**
	 * super.clone copies all fields by reference, so size and each player are copied explicitly to
	 * keep the clone's changes away from this object. On CloneNotSupportedException it prints the
	 * trace and returns null.
	 */
	public GameProperties clone() {
	    GameProperties clone = null;
	    try {
			clone = (GameProperties) super.clone();
		    clone.size = new PlayfieldDimension(size);
		    clone.players = new Player[players.length];
		    for (int i=0; i<players.length; i++) {
		    	clone.players[i] = players[i].clone();
		    }
		} catch (CloneNotSupportedException e) {
	    	e.printStackTrace();
		}
	    return clone;
	}

	/**
	 * With a null direction the result is just a copy of position. Otherwise the direction's step
	 * is first renormalised for the position's type, then added and wrapped onto the map.
	 */
	public PlayfieldPosition wrap(PlayfieldPosition position,DigitalJoystickDirection direction) {
	    PlayfieldPosition result;
	    if (null==direction) {
	    	result = new PlayfieldPosition(position);
	    } else {
	    	result = position.add(renormDistanceVector(direction.getDistanceVector(),position));
	    	wrapInside(result);
	    }
	    return result;
	}

	public PlayfieldPosition wrap(PlayfieldPosition position) {
	    PlayfieldPosition result = new PlayfieldPosition(position);
	    wrapInside(result);
	    return result;
	}

	/**
	 * Changes position in place. In the hexagon case x is taken modulo the width, and y modulo the
	 * height with getYMin(x) as offset; every other topology reduces each axis modulo its size.
	 * Wrapping is done whatever the border mode.
	 */
	public void wrapInside(PlayfieldPosition position) {
	    int x,y;
	    switch (getTopologyMode()) {
	    	case HEXAGON: {
	    	    x = position.getX();
	    	    y = position.getY();
	    	    int width = size.getWidth();
	    	    if (x<0) {
	    	    	if (0==(x | 1)) {
	    	    	    y++;
	    	    	}
	    	    } else if (width<=x && 0==(x | 1)) {
	    	    	y++;
	    	    }
	    	    x = MathUtil.modulo(x,size.getWidth());
	    	    y = MathUtil.modulo(y,size.getHeight(),getYMin(x));
	    	    position.setLocation(x,y);
	    	    break;
	    	}
	    	default: {
	    	    for (int axis=0; axis<2; axis++) {
	    	    	position.set(axis,MathUtil.modulo(position.get(axis),size.get(axis)));
	    	    }
	    	}
	    }
	}
	/**
	 * True only when 0 <= x < width and getYMin(x) <= y < getYMax(x).
	 */
	public boolean isWithin(PlayfieldPosition position) {
	    int x = position.getX();
	    int y = position.getY();
	    return 0<=x && x<size.getWidth() && getYMin(x)<=y && y<getYMax(x);
	}
	/**
	 * Only the default branch exists, so the result is 0 in every topology.
	 */
	public int getYMin(int x) {
	    int result;
	    switch (getTopologyMode()) {
	    	default: {
	    	    result = 0;
	    	    break;
	    	}
	    }
	    return result;
	}
	/**
	 * As getYMin is 0, both branches give the map height.
	 */
	public int getYMax(int x) {
	    int result;
	    switch (getTopologyMode()) {
	    	case HEXAGON: {
	    	    result = size.getHeight() + getYMin(x);
	    	    break;
	    	}
	    	default: {
	    	    result = size.getHeight();
	    	    break;
	    	}
	    }
	    return result;
	}

	public Rectangle2D.Float getMapBoundary() {
	    return  PlayfieldTiling.getMapBoundary(topologyMode,size);
	}

	/**
	 * With considerMemory the boundary is reset to origin 0,0 and grown by memory size minus map
	 * size; as calcMapMemorySize copies size in every topology, the growth is zero.
	 */
	public Dimension getMapSizeInPixels(ZoomLevel zoomLevel, boolean considerMemory) {
	    Rectangle2D.Float mapBoundary = getMapBoundary();
	    if (considerMemory) {
	    	PlayfieldDimension memorySize = calcMapMemorySize(size);
	    	mapBoundary.setRect(0,0
	    	    ,mapBoundary.width +  memorySize.getWidth() - size.getWidth()
	    	    ,mapBoundary.height + memorySize.getHeight() - size.getHeight());
	    }
	    PlayfieldTiling tiling = zoomLevel.getPlayfieldTiling(topologyMode);
	    return tiling.getMapSizeInPixels(topologyMode,mapBoundary);
	}

	public void map2canvas(Point result, PlayfieldPosition position, Point mapEntry, ZoomLevel zoomLevel, boolean useCanvasOffset) {
	    zoomLevel.getPlayfieldTiling(topologyMode).map2canvas(result,position,mapEntry,useCanvasOffset);
	}

	/**
	 * Returns a new PlayfieldDimension with the same values as the argument in every branch.
	 */
	public PlayfieldDimension calcMapMemorySize(PlayfieldDimension size) {
		PlayfieldDimension result = new PlayfieldDimension();
	    switch (getTopologyMode()) {
	    	case HEXAGON: {
	    	    result.setLocation(size);
	    	    break;
	    	}
	    	case HEXAGON_H: {
	    	    result.setLocation(size);
	    	    break;
	    	}
	    	default: {
	    	    result.setLocation(size);
	    	}
	    }
	    return result;
	}

	public PlayfieldPosition canvas2map(int canvasX, int canvasY, Point insets, ZoomLevel zoomLevel) {
	    return zoomLevel.getPlayfieldTiling(topologyMode).canvas2map(canvasX, canvasY,insets);
	}

	/**
	 * Builds the list of offsets at exactly distance (isFilled false) or up to it (isFilled true)
	 * under the given topology, adjusted for the position's type. The result depends only on
	 * topology, position type, distance and filling, so it is cached under that key and the same
	 * list object is returned on later calls.
	 */
	public List<PlayfieldDistance> getAllVectorsToAirDistance(TopologyMode topologyMode1, PlayfieldPosition position, int distance, boolean isFilled) {
	    if (distance<0) {
	    	throw new IllegalArgumentException("Negative distance not allowed!");
	    }
	    int positionType = getPositionType(topologyMode1,position);
	    VectorsToAirDistanceKey key = new VectorsToAirDistanceKey(topologyMode1,positionType,distance,isFilled);
	    ArrayList<PlayfieldDistance> result = vectorsToAirDistanceHash.get(key);
	    if (null==result) {
	    	result = new ArrayList<PlayfieldDistance>();
		    // Distance 0 yields the single offset (0,0) whether filled or not.
		    if (0==distance) {
		    	result.add(new PlayfieldDistance(0,0));
		    } else if (0<distance) {
		    	PlayfieldDistance vector;
		    	switch (topologyMode1) {
			    	case SQUARE4: {
			    	    int x,y,space;
			    	    if (isFilled) {
			    	    	// Filled diamond |x|+|y| <= distance: row x holds 2*(distance-|x|)+1
			    	    	// cells, 2d²+2d+1 in all, so distance 1 gives 5 offsets.
			    	    	for (x=-distance; x<=distance; x++) {
			    	    	    space = Math.abs(x);
			    	    	    for (y=-distance+space; y<=distance-space; y++) {
			    	    	    	vector = new PlayfieldDistance(x,y);
			    	    	    	result.add(vector);
			    	    	    }
			    	    	}
			    	    } else {
				    	    // Each pass adds one cell on each of the four diamond edges,
				    	    // 4*distance in all; distance 1 gives (1,0), (0,-1), (0,1) and (-1,0).
				    	    for (int dist=0; dist<distance; dist++) {
				    	    	x = -dist+distance;
				    	    	y = -dist;
				    	    	vector = new PlayfieldDistance(x,y);
				    	    	result.add(vector);
				    	    	x = -dist;
				    	    	y = dist-distance;
				    	    	vector = new PlayfieldDistance(x,y);
				    	    	result.add(vector);
				    	    	x = dist;
				    	    	y = -dist+distance;
				    	    	vector = new PlayfieldDistance(x,y);
				    	    	result.add(vector);
				    	    	x = dist-distance;
				    	    	y = dist;
				    	    	vector = new PlayfieldDistance(x,y);
				    	    	result.add(vector);
				    	    }
			    	    }
			    	    break;
			    	}
					case SQUARE8: {
					    if (isFilled) {
							// Filled square of side 2*distance+1, so distance 1 gives 9 offsets
							// including (0,0).
							for (int x=-distance; x<=distance; x++) {
							    for (int y=-distance; y<=distance; y++) {
							    	vector = new PlayfieldDistance(x,y);
							    	result.add(vector);
							    }
							}
					    } else {
						    int x,y;
						    // dist runs from -distance to distance-1 and each pass adds one cell
						    // per side, 8*distance in all; distance 1 gives the four corners in
						    // the first pass and the four edge middles in the second.
						    for (int dist=-distance; dist<distance; dist++) {
						    	x = dist;
						    	y = -distance;
						    	vector = new PlayfieldDistance(x,y);
						    	result.add(vector);
						    	x = -distance;
						    	y = -dist;
						    	vector = new PlayfieldDistance(x,y);
						    	result.add(vector);
						    	x = distance;
						    	y = dist;
						    	vector = new PlayfieldDistance(x,y);
						    	result.add(vector);
						    	x = -dist;
						    	y = distance;
						    	vector = new PlayfieldDistance(x,y);
						    	result.add(vector);
						    }
					    }
	    	    	    break;
					}
					case HEXAGON: {
					    if (isFilled) {
							// Rows y<=0 run x from -distance to distance-|y|, rows y>0 from
							// -distance+|y| to distance, so each row holds 2*distance+1-|y| cells,
							// 3d²+3d+1 in all; distance 1 gives 7. Each offset is renormalised for
							// the position type before it is kept.
							for (int y=-distance; y<=distance; y++) {
							    int xMax = Math.abs(y);
							    if (y<=0) {
									for (int x=-distance; x<=distance-xMax; x++) {
										vector = new PlayfieldDistance(x,y);
										result.add(renormHex(vector,positionType));
							    	}
							    } else {
							    	for (int x=-distance+xMax; x<=distance; x++) {
										vector = new PlayfieldDistance(x,y);
										result.add(renormHex(vector,positionType));
							    	}
							    }
							}
					    } else {
							// Six cells per pass, 6*distance in all; distance 1 gives (-1,-1),
							// (0,-1), (0,1), (1,1), (-1,0) and (1,0) before renormalising.
							for (int i=0; i<distance; i++) {
							    int x,y;
							    x = i-distance;
							    y = -distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = i;
							    y = i-distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -i;
							    y = -i+distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -i+distance;
							    y = distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -distance;
							    y = -i;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = distance;
							    y = i;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							}
					    }
	    	    	    break;
					}
					// Builds the same offsets as HEXAGON; only the cache key differs through
					// topologyMode1 and the position type.
					case HEXAGON_H: {
					    if (isFilled) {
							for (int y=-distance; y<=distance; y++) {
							    int xMax = Math.abs(y);
							    if (y<=0) {
									for (int x=-distance; x<=distance-xMax; x++) {
										vector = new PlayfieldDistance(x,y);
										result.add(renormHex(vector,positionType));
							    	}
							    } else {
							    	for (int x=-distance+xMax; x<=distance; x++) {
										vector = new PlayfieldDistance(x,y);
										result.add(renormHex(vector,positionType));
							    	}
							    }
							}
					    } else {
							for (int i=0; i<distance; i++) {
							    int x,y;
							    x = i-distance;
							    y = -distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = i;
							    y = i-distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -i;
							    y = -i+distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -i+distance;
							    y = distance;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = -distance;
							    y = -i;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							    x = distance;
							    y = i;
							    vector = new PlayfieldDistance(x,y);
							    result.add(renormHex(vector,positionType));
							}
					    }
	    	    	    break;
					}
					default:
					    throw new IllegalStateException("Not implemented topology " + topologyMode1);
		    	}	// switch mode
		    }	// if distance
		    // Sorted by y ascending, then x descending (see PositionComparator), before caching,
		    // so every caller sees the same order.
		    Collections.sort(result,POSITION_COMPARATOR);
		    vectorsToAirDistanceHash.put(key,result);
	    }
	    return result;
	}	// getAllVectorsToAirDistance

	public List<PlayfieldDistance> getAllVectorsToAirDistance(PlayfieldPosition position, int distance, boolean isFilled) {
		return getAllVectorsToAirDistance(topologyMode,position,distance,isFilled);
	}

	/**
	 * Hexagon modes map to HEXAGON and both square modes to SQUARE4; any other mode gives null.
	 */
	public TopologyMode getTopologyModeForShores() {
	    TopologyMode result;
	    switch (topologyMode) {
	    	case HEXAGON:
	    	case HEXAGON_H: {
	    	    result = TopologyMode.HEXAGON;
	    	    break;
	    	}
	    	case SQUARE8:
	    	case SQUARE4: {
	    	    result = TopologyMode.SQUARE4;
	    	    break;
	    	}
	    	default: {
	    	    result = null;
	    	}
	    }
	    return result;
	}

	/**
	 * The vector is found first and its length is then measured from position1 with the topology's
	 * scalar rule.
	 */
	public int calcAirDistance(PlayfieldPosition position1, PlayfieldPosition position2) {
	    PlayfieldDistance distanceVector = calcAirDistanceVector(position1,position2);
	    return calcAirDistanceScalar(position1,distanceVector);
	}

	public PlayfieldDistance calcAirDistanceVector(PlayfieldPosition position1, PlayfieldPosition position2) {
	    PlayfieldDistance result = new PlayfieldDistance();
	    switch (topologyMode) {
	    	case HEXAGON:
	    	case HEXAGON_H: {
	    	    // An axis with a border is not wrapped, so its factor is 0 and only the unshifted
	    	    // copy is tried; an axis without one also tries the copies shifted one map size
	    	    // each way. With no borders that is 3×3 = 9 candidates.
	    	    boolean isOpenWidth = hasBorder(0);
	    	    boolean isOpenHeight = hasBorder(1);
	    	    int factorWidth;
	    	    if (isOpenWidth) {
	    	    	factorWidth = 0;
	    	    } else {
	    	    	factorWidth = 1;
	    	    }
	    	    int factorHeight;
	    	    if (isOpenHeight) {
	    	    	factorHeight = 0;
	    	    } else {
	    	    	factorHeight = 1;
	    	    }
	    	    int width = size.getWidth();
	    	    int height = size.getHeight();
	    	    int shiftPosition = 0;
	    	    int shiftTarget = 0;
	    	    PlayfieldDistance vector = PlayfieldPosition.distance(position1,position2);
	    	    PlayfieldDistance nearest = new PlayfieldDistance();
	    	    // Start value larger than any expected distance, so the first candidate always
	    	    // replaces it; on a tie the earlier candidate stays because the test is strict.
	    	    int minDistance = 100000;
	    	    for (int x=-factorWidth; x<=factorWidth; x++) {
	    	    	for (int y=-factorHeight; y<=factorHeight; y++) {
	    	    	    PlayfieldDistance test = new PlayfieldDistance(vector.get(0)+x*width+shiftTarget,vector.get(1)+y*height+shiftPosition);
	    	    	    int distance = calcAirDistanceScalar(position1,test);
	    	    	    if (distance<minDistance) {
	    	    	    	minDistance = distance;
	    	    	    	nearest.setLocation(test);
	    	    	    }
	    	    	}
	    	    }
	    	    result.setLocation(nearest);
	    	    break;
	    	}
	    	case SQUARE8:
	    	case SQUARE4: {
	    	    // Square topologies treat the axes separately through calcAirDistanceCoordinate.
	    	    result.setLocation(calcAirDistanceCoordinate(0,position1,position2),calcAirDistanceCoordinate(1,position1,position2));
	    	    break;
	    	}
	    	default: {
	    	    throw new IllegalStateException("Not implemented topology " + topologyMode);
	    	}
	    }
	    return result;
	}

	public int calcAirDistanceScalar(PlayfieldPosition position, PlayfieldPosition distanceVector) {
	    return PlayfieldTiling.calcAirDistanceScalar(getTopologyMode(),position,distanceVector);
	}

	/**
	 * Steps back from targetPos against the direction that was moved: the opposite direction's
	 * vector is renormalised for targetPos's type and added into result. The sum is not wrapped.
	 */
	public void calcSourcePositionOfMoveStep(PlayfieldPosition result, DigitalJoystickDirection backMovedDirection, PlayfieldPosition targetPos) {
	    DigitalJoystickDirection oppositeDirection = backMovedDirection.getOppositeDirection();
	    PlayfieldDistance distanceVector = oppositeDirection.getDistanceVector();
	    distanceVector = renormDistanceVector(distanceVector,targetPos);
	    result.addInplace(targetPos,distanceVector);
	}
	/**
	 * Changes result in place using factor +1, where renormHex uses -1, with the type taken from
	 * position.
	 */
	public PlayfieldPosition denormDistanceVectorInplace(PlayfieldPosition result,PlayfieldPosition position) {
	    result.setY(renormHexY(result.getX(),result.getY(),getPositionType(getTopologyMode(),position),+1));
	    return result;
	}
	/**
	 * Works on a new PlayfieldDistance built from the argument, so the vector passed in, such as a
	 * direction's own distance vector, is left as it was.
	 */
	public PlayfieldDistance renormDistanceVector(PlayfieldDistance result, PlayfieldPosition position) {
	    int positionType = getPositionType(getTopologyMode(),position);
	    return renormHex(new PlayfieldDistance(result),positionType);
	}
	private PlayfieldDistance renormHex(PlayfieldDistance result, int positionType) {
	    result.setY(renormHexY(result.getX(),result.getY(),positionType,-1));
	    return result;
	}

	private int renormHexY(int x, int y, int positionType, int factor) {
	    return PlayfieldTiling.renormHexY(x, y,positionType,factor);
	}

	/**
	 * Plain difference position2 - position1 on a bordered axis. On a wrapping axis the difference
	 * is reduced modulo the axis size with -(size/2) as third argument; for size 50 that argument
	 * is -25.
	 */
	private int calcAirDistanceCoordinate(int axis, PlayfieldPosition position1, PlayfieldPosition position2) {
	    int result = position2.get(axis) - position1.get(axis);
	    if (!hasBorder(axis)) {
	    	int size = getSize(axis);
	    	result = MathUtil.modulo(result,size,-(size/2));
	    }
	    return result;
	}

	private int getPositionType(TopologyMode topologyMode, PlayfieldPosition position) {
	    return PlayfieldTiling.getPositionType(topologyMode,position);
	}

	public boolean isWithHumanPlayer() {
	    return Player.ID_NONE != getLastHumanPlayerIndex();
	}
	// 15 is returned when no human player exists
	public int getLastHumanPlayerIndex() {
	    int result = Player.ID_NONE;
	    for (Player player : players) {
			if (player.isHumanPlayer()) {
			    result = player.getId();
			}
	    }
	    return result;
	}

	public int getLocaleIndex() {
	    return localeIndex;
	}

	public void setLocaleIndex(int localeIndex) {
	    this.localeIndex = localeIndex;
	}
	public String getName() {
	    return name;
	}
	public void setName(String name) {
	    this.name = name;
	}
	public long getTimestamp() {
	    return timestamp;
	}
	public void setTimestampEmpty() {
	    timestamp = 0l;
	}
	/**
	 * Milliseconds since the epoch; setTimestampEmpty stores 0 instead.
	 */
	public void setTimestampNow() {
	    timestamp = new Date().getTime();
	}
	public boolean isQuickstart() {
	    return isQuickstart;
	}
	public void setQuickstart(boolean isQuickstart) {
	    this.isQuickstart = isQuickstart;
	}
	public ArrayList<DigitalJoystickDirection> getNeighborDirections(PlayfieldPosition position) {
	    return getNeighborDirections(position,getTopologyMode());
	}

	public ArrayList<DigitalJoystickDirection> getShoreNeighborDirections(PlayfieldPosition position) {
	    return getNeighborDirections(position,getTopologyModeForShores());
	}

	/**
	 * Hexagon modes share one six-entry list; square modes use the 8 or 4 directions from
	 * DigitalJoystickDirection. A topology not listed throws.
	 */
	private ArrayList<DigitalJoystickDirection> getNeighborDirections(PlayfieldPosition position,TopologyMode topologyMode1) {
	    ArrayList<DigitalJoystickDirection> result;
	    switch (topologyMode1) {
	    	case HEXAGON:
	    	case HEXAGON_H: {
	    	    result = getHexagonNeighborDirections();
	    	    break;
	    	}
	    	case SQUARE8: {
	    	    result = DigitalJoystickDirection.getDirections8();
	    	    break;
	    	}
	    	case SQUARE4: {
	    	    result = DigitalJoystickDirection.getDirections4();
	    	    break;
	    	}
	    	default: {
	    	    throw new IllegalStateException("Not implemented topology " + topologyMode1);
	    	}
	    }
	    return result;
	}

	/**
	 * In hexagon mode UP_RIGHT becomes RIGHT and DOWN_LEFT becomes LEFT, four other directions
	 * pass unchanged, and anything not in the map gives null. SQUARE8 passes the input through,
	 * SQUARE4 keeps it only if it is a 4-direction, and any other topology yields null.
	 */
	public DigitalJoystickDirection translateUserInputDirection(TopologyMode topologyMode1, PlayfieldPosition previousPosition, DigitalJoystickDirection previousDirection) {
	    DigitalJoystickDirection result = null;
	    switch (topologyMode1) {
	    	case HEXAGON: {
	    	    result = getHexagonUserInputTranslation().get(previousDirection);
	    	    break;
	    	}
	    	case SQUARE8: {
	    	    result = previousDirection;
	    	    break;
	    	}
	    	case SQUARE4: {
	    	    if (null!=previousDirection && previousDirection.is4Direction()) {
	    	    	result = previousDirection;
	    	    }
	    	    break;
	    	}
	    }
	    return result;
	}

	/**
	 * Built on first use and kept in the instance field, so later calls return the same map.
	 */
	private HashMap<DigitalJoystickDirection, DigitalJoystickDirection> getHexagonUserInputTranslation() {
	    if (null==HEXAGON_INPUT_TRANSLATION) {
	    	HashMap<DigitalJoystickDirection, DigitalJoystickDirection> translation = new HashMap<DigitalJoystickDirection, DigitalJoystickDirection>(6);
	    	translation.put(DigitalJoystickDirection.UP,DigitalJoystickDirection.UP);
	    	translation.put(DigitalJoystickDirection.DOWN,DigitalJoystickDirection.DOWN);
	    	translation.put(DigitalJoystickDirection.UP_LEFT,DigitalJoystickDirection.UP_LEFT);
	    	translation.put(DigitalJoystickDirection.DOWN_RIGHT,DigitalJoystickDirection.DOWN_RIGHT);
	    	translation.put(DigitalJoystickDirection.UP_RIGHT,DigitalJoystickDirection.RIGHT);
	    	translation.put(DigitalJoystickDirection.DOWN_LEFT,DigitalJoystickDirection.LEFT);
	    	HEXAGON_INPUT_TRANSLATION = translation;
	    }
	    return HEXAGON_INPUT_TRANSLATION;
	}

	/**
	 * The six hexagon neighbours in a fixed order; the list is built once per instance and the
	 * same object is returned each time.
	 */
	private ArrayList<DigitalJoystickDirection> getHexagonNeighborDirections() {
	    if (null==HEXAGON_NEIGHBOR_DIRECTIONS) {
	    	ArrayList<DigitalJoystickDirection> result1 = new ArrayList<DigitalJoystickDirection>(6);
	    	result1.add(DigitalJoystickDirection.UP);
	    	result1.add(DigitalJoystickDirection.UP_LEFT);
	    	result1.add(DigitalJoystickDirection.LEFT);
	    	result1.add(DigitalJoystickDirection.DOWN);
	    	result1.add(DigitalJoystickDirection.DOWN_RIGHT);
	    	result1.add(DigitalJoystickDirection.RIGHT);
	    	HEXAGON_NEIGHBOR_DIRECTIONS = result1;
	    }
	    return HEXAGON_NEIGHBOR_DIRECTIONS;
	}

	/**
	 * Key for the static offset cache; two keys are equal when topology, position type, distance
	 * and filling all match, so positions of the same type reuse one list.
	 */
	private static class VectorsToAirDistanceKey {
	    public final TopologyMode mode;
	    public final int middlePositionType;
	    public final int distance;
	    public final boolean isWithFilling;

	    public VectorsToAirDistanceKey(TopologyMode mode, int middlePositionType, int distance, boolean withFilling) {
	    	this.mode = mode;
	    	this.middlePositionType = middlePositionType;
	    	this.distance = distance;
	    	isWithFilling = withFilling;
	    }

	    @Override
	    public int hashCode() {
	    	// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
	    	final int prime = 31;
	    	int result = 1;
	    	result = prime * result + distance;
	    	result = prime * result + (isWithFilling ? 1231 : 1237);
	    	result = prime * result + middlePositionType;
	    	result = prime * result + ((mode == null) ? 0 : mode.hashCode());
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
	    	VectorsToAirDistanceKey other = (VectorsToAirDistanceKey) obj;
	    	if (distance != other.distance) {
	    	    return false;
	    	}
	    	if (isWithFilling != other.isWithFilling) {
	    	    return false;
	    	}
	    	if (middlePositionType != other.middlePositionType) {
	    	    return false;
	    	}
	    	if (mode != other.mode) {
	    	    return false;
	    	}
	    	return true;
	    }
	}

	/**
	 * Orders positions by y ascending, then by x descending; null sorts after any position and two
	 * references to the same object compare equal.
	 */
	public static class PositionComparator implements Comparator<PlayfieldPosition> {

	    @Override
	    public int compare(PlayfieldPosition position1, PlayfieldPosition position2) {
	    	int result;
	    	if (position1==position2) {
	    	    result = 0;
	    	} else if (null==position1) {
	    	    result = +1;
	    	} else if (null==position2) {
	    	    result = -1;
	    	} else {
	    	    // Plain subtraction is used, so only the sign of the result is meaningful to
	    	    // callers.
	    	    result = position1.getY() - position2.getY();
	    	    if (0==result) {
	    	    	result = -(position1.getX() - position2.getX());
	    	    }
	    	    if (0==result) {
	    	    	result = 0;
	    	    }
	    	}
	    	return result;
	    }
	}

}
