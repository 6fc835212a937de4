/*
 * Holds the playfield as a two-dimensional array of fields indexed [x][y], where each column x
 * uses rows from props.getYMin(x) up to props.getYMax(x), plus a key-sorted table of living units.
 * A map is built in one of three ways: fresh from properties with borders and sea, as a per-player
 * copy of a server map that wraps every Field in a ViewField, or by reading fields from a
 * Marshaller in the same column order that marshal writes them. A generated server map goes
 * through the constructor, then addAtRandom (cities, land seeds, land growth, rivers), then finish
 * (neighbor bits in image keys), then initFor (starting cities and productivity). A null view
 * marks a server map holding Field objects, while a non-null view marks a player map holding
 * ViewField objects. addUnit and removeUnit keep livingUnits and each field's own unit collection
 * in step.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.DigitalJoystickDirection;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.MathUtil;
import de.selvodor.tools.PlayfieldDimension;
import de.selvodor.tools.PlayfieldDistance;
import de.selvodor.tools.PlayfieldPosition;
import de.selvodor.tools.log.Logger;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @invariant map != null
 */
public class GameMap implements Marshallable {

    private final static long serialVersionUID = 1L;
    
    public final static PlayfieldDimension DEFAULT_SIZE = new PlayfieldDimension(15, 10);

    /**
     * Each instance has its own logger, and every constructor sets it to INFO.
     */
    private Logger logger = Logger.getLogger(getClass());
    
    /**
     * Sized by props.calcMapMemorySize, so it can be larger than the logical map. Cells where no
     * field was added stay null, which is why several scans skip or report nulls.
     */
    private FieldAlike[][] map;
    private final GameProperties props;
    /**
     * Null for a server map with full knowledge. addField asserts that fields are Field objects
     * exactly when this is null.
     */
    private final GameView view;
    /**
     * Once true, setField recomputes all image keys. Generated maps set it in finish, and
     * demarshalled maps start with it true.
     */
    private boolean wasFinished;

    /**
     * Decides, for one neighbor field, whether its direction bit goes into an image key. When
     * isBorderRelevant is true and the field itself is a border field, addKeyBitsForField sets no
     * bits at all.
     */
    private interface ConditionChecker {
        boolean isToSetBit(FieldAlike a);
        boolean isBorderRelevant();
    }
    
    /**
     * Sets a bit for each neighbor whose template equals the given one, which lets areas such as
     * forest or mountain connect visually. Only the UNEXPLORED template is border-relevant.
     */
    private static class ConditionCheckerFor implements ConditionChecker {
        private final FieldTemplate fieldTemplate;

        private ConditionCheckerFor(FieldTemplate fieldTemplate) {
            this.fieldTemplate = fieldTemplate;
        }

        public boolean isBorderRelevant() {
            return Templates.instance().UNEXPLORED == fieldTemplate;
        }

        public boolean isToSetBit(FieldAlike a) {
            return a.getTemplate().equals(fieldTemplate);
        }
    }

    /**
     * Used for sea fields, so a bit marks a land neighbor and produces a shore edge.
     */
    private static class ConditionCheckerForSea implements ConditionChecker {
        public boolean isToSetBit(FieldAlike a) {
            // no border for NO knowledge in the sea!
            return a.isLand() && (Templates.instance().UNEXPLORED.id != a.getTemplate().id);
        }

        public boolean isBorderRelevant() {
            return false;
        }
    }

    /**
     * Sets a bit for each neighbor whose template has isRiverNeighbor set.
     */
    private static class ConditionCheckerForRiver implements ConditionChecker {

        public boolean isToSetBit(FieldAlike a) {
            return a.getTemplate().isRiverNeighbor;
        }

        public boolean isBorderRelevant() {
            return false;
        }
    }

    /**
     * Weights matched by index with LAND_IDS. createLand draws an index from these weights through
     * MathUtil.randomDistributed, so both arrays must keep the same length.
     */
    private static final int [] LAND_PROBS = {
        40, 10, 0, 10,  5
    };
    private static final byte [] LAND_IDS = {
        3, 4, 5, 6, 7
    };
    
    private static final boolean IS_USING_LOCAL_UNIT_DATA = false; 

    /**
     * Creates a brand new game map filled with sea fields, surrounded by border fields where configured.
     * @param gp a complete set of game properties. Must not be null.
     */
    public GameMap(GameProperties gp) {
        logger.setLogLevel(Logger.INFO);
        // livingUnits is declared without an initializer, so every constructor has to create it.
        livingUnits = new TreeMap<CommandableKey, UnitAlike>();
        this.props = gp;
        this.view = null;
        
        PlayfieldDimension size = props.getSize();
        
        createMap(size);

        // create borders
        if (gp.hasBorder(1)) {
            // For every column, the border goes into that column's first row and last row, which
            // follow the column's own offset.
            for (int i = 0; i < size.getWidth(); i++) {
                addField(new Field(i, props.getYMin(i), Templates.instance().BORDER.id));
                addField(new Field(i, props.getYMax(i) - 1, Templates.instance().BORDER.id));
            }
        }

        // Right-hand border cells are shifted down by the last column's first row. For example, if
        // getYMin(14) were 7 with height 10, that border would cover rows 7 to 16, while the left
        // border covers rows 0 to 9.
        int maxIndent = props.getYMin(size.getWidth() - 1);
        if (gp.hasBorder(0)) {
            for (int i = 0; i < size.getHeight(); i++) {
                addField(new Field(0, i, Templates.instance().BORDER.id));
                addField(new Field(size.getWidth() - 1, i + maxIndent, Templates.instance().BORDER.id));
            }
        }

        // fill the usable area with sea
        Rectangle usableMapArea = gp.getUsableMapArea(1);
        // Area 1 is the usable area inside the border, and each column's rows are shifted by its
        // own offset. For example, with area y=1, height 8 and getYMin(x)=3, sea is placed in rows
        // 4 to 11.
        for (int x = usableMapArea.x; x < usableMapArea.x + usableMapArea.width; x++) {
            int yStart = usableMapArea.y + props.getYMin(x);
            int yEnd = yStart + usableMapArea.height;
            for (int y = yStart; y < yEnd; y++) {
                addField(new Field(x, y, Templates.instance().SEA.id));
            }
        }
        // Kept false so that setField calls made during generation do not recompute image keys
        // before finish.
        wasFinished = false;
    }

    /**
     * Use case: to be used by the server to create player-individual views from its main map.
     * 
     * @param map must not be null
     * @param view may be null in case of no fog-of-war etc
     */
    GameMap(GameMap map, GameView view) {
        logger.setLogLevel(Logger.INFO);
        livingUnits = new TreeMap<CommandableKey, UnitAlike>();
        this.props = map.props;
        this.view = view;
        
        // Read from the source map's rules and passed to every ViewField copy.
        boolean isWithFogOfUncertainty = map.getProperties().getRulesComplexity().isWithFogOfUncertainty;
        
        createMap(props.getSize());
        // Walks the whole memory array, including cells outside the logical area, and skips null
        // cells. The cast requires the source to be a server map holding Field objects. Units are
        // not copied: livingUnits starts empty.
        for (int i = 0; i < this.map.length; i++) {
            for (int j = 0; j < this.map[0].length; j++) {
                FieldAlike f = map.getAt(i, j);
                if (null != f) {
                    addField(new ViewField((Field)f, isWithFogOfUncertainty));
                }
            }
        }
        wasFinished = false;
    }

    /**
     * Demarshals a GameMap. Used by server and client.
     * 
     * @param marshaller stream to read from, advanced by this call
     * @param props global game properties, must not be null
     * @param view may be null in case of knowing everything
     */
    public GameMap(Marshaller marshaller, GameProperties props, GameView view) {
        logger.setLogLevel(Logger.INFO);
        livingUnits = new TreeMap<CommandableKey, UnitAlike>();
        this.props = props;
        this.view = view;
        
        PlayfieldDimension size = props.getSize();
        createMap(size);
        logger.trace("GameMap(" + view + "): stream index before reading = " + marshaller.getReadPos());
        // Read order must match marshal exactly: column by column, rows from getYMin(x) to
        // getYMax(x). Otherwise every later field would read misaligned data.
        for (int x = 0; x < size.getWidth(); x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                if (null == view) {
                    addField(Field.create(marshaller, x, y));
                } else {
                    addField(ViewField.create(marshaller, view, x, y));
                }
            }
        }
        logger.trace("GameMap(" + view + "): stream index after reading = " + marshaller.getReadPos());
        // Treated as finished, so later setField calls keep the image keys current.
        wasFinished = true;
    }

    private void createMap(PlayfieldDimension mapSize) {
        // The memory size is derived from the logical size by the properties and can differ from
        // it.
        PlayfieldDimension memSize = props.calcMapMemorySize(mapSize);
        map = new FieldAlike[memSize.getWidth()][memSize.getHeight()];
    }
    
    public void marshal(Marshaller marshaller) {
        PlayfieldDimension size = props.getSize();
        logger.debug("GameMap(" + view + "): : stream index before reading = " + marshaller.getWritePos());
        // Same traversal order as the demarshalling constructor. Every cell in the logical range
        // must be non-null, or the marshal call throws.
        for (int x = 0; x < size.getWidth(); x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                final FieldAlike field = getAt(x, y);
                field.marshal(marshaller);
            }
        }
        logger.debug("GameMap(" + view + "): : stream index after reading = " + marshaller.getWritePos());
    }
    
    /**
     * Ignores this map's fields and builds a new map from the stream, reusing this map's
     * properties and view.
     */
    public Marshallable demarshal(Marshaller marshaller) {
        return new GameMap(marshaller, props, view);
    }
    
    /**
     * Lets a reader build a GameMap when no map instance exists yet, by carrying the properties
     * and view needed by the demarshalling constructor. The factory itself never goes into a
     * stream.
     */
    public static class Factory implements Marshallable {
        private final GameProperties props;
        private final GameView view;
        
        public static GameMap create(Marshaller marshaller, GameProperties props, GameView view) {
            return new GameMap(marshaller, props, view);
        }
        
        public Factory(GameProperties props, GameView view) {
            this.props = props;
            this.view = view;
        }

        public void marshal(Marshaller data) {
            throw new IllegalArgumentException("Factory is never marshalled.");
        }

        public Marshallable demarshal(Marshaller data) {
            return GameMap.Factory.create(data, props, view);
        }
    }

    /**
     * Writes each unit's key. Only for a ViewUnit of another player under fog of war does the unit
     * body follow the key. A final NULL_KEY ends the list, and demarshalLivingUnits relies on both
     * that sentinel and the same body rule.
     */
    void marshalLivingUnits(Marshaller data) {
        Collection<UnitAlike> units = getUnits();
        for (UnitAlike unitAlike : units) {
            data.writeMarshallable(unitAlike.getKey());
            boolean doWrite = unitAlike instanceof ViewUnit;
            if (doWrite && isOtherView(unitAlike)) {
                unitAlike.marshal(data);
                // Only reached when isOtherView is true, which means view is non-null here.
                logger.debug("GameMap[" + view.getPlayer().getId() + "] marshals ViewUnit " + unitAlike.getKey().toString());
            }
        }
        data.writeMarshallable(CommandableKey.NULL_KEY);
    }
    
    /**
     * Reads keys until NULL_KEY, and every key must match a unit in gs.getAllUnits. A server map
     * stores the Unit itself. A player map reads a unit body only for another player's unit under
     * fog of war, and otherwise wraps the known unit. The reader's isOtherView result must match
     * the writer's, or the stream goes out of step.
     */
    void demarshalLivingUnits(Marshaller data, GameState gs) {
        for (;;) {
            CommandableKey ck = (CommandableKey)data.readMarshallable(CommandableKey.factory);
            if (CommandableKey.NULL_KEY.equals(ck)) {
                break;
            }
            Unit u = findUnit(ck, gs.getAllUnits());
            Assert.assertNotNull(u);
            UnitAlike unit;
            if (null == view) {
                unit = u;
            } else {
                if (isOtherView(u)) {
                    unit = new ViewUnit(data, gs, ck);
                    logger.debug("GameMap[" + view.getPlayer().getId() + "] demarshals ViewUnit " + ck.toString());
                } else {
                    unit = new ViewUnit(u, gs.getTurn(), isOtherView(u));
                }
            }
            addUnit(unit);
        }
    }
    
    /**
     * True only when a view exists, the view uses fog of war, and the commandable belongs to a
     * player other than the view's owner.
     */
    boolean isOtherView(Commandable c) {
        return null != view && view.isUsingFogOfWar() && view.getPlayer().getId() != c.getPlayerId(); 
    }

    
    /**
     * Called after the creation of a final map. Used for graphic access optimization (adding fake fields and such stuff).
     */
    public void finish() {
        // Must follow generation so that sea, river and terrain fields get neighbor bits that
        // match the final land layout.
        addGraphicalSugar();
        wasFinished = true;
    }
    
    /**
     * Adds land and cities to an existing game map.
     * 
     * @param gp a complete set of game properties. Must not be null.
     */
    public void addAtRandom(GameProperties gp) {
        Rectangle usableMapArea = gp.getUsableMapArea(2);
        // Worked example: a 13x8 area 2 gives 104 fields. With city density 50, (104-36)*50/600 =
        // 5, so 11 cities are placed. The long cast keeps the product from overflowing int.
        int maxFields = usableMapArea.width * usableMapArea.height;

        int minCityCount = 6;
        int cityCount = Math.max(minCityCount, minCityCount + (int)((long)Math.max(0, maxFields - 36) * gp.getCityDensity() / 600L));
        Collection<FieldAlike> landAndCities = new LinkedHashSet<FieldAlike>();
        logger.debug("Cities to place: " + cityCount);
        // City placement rejects any cell that is a city or touches a city, so each city lands on
        // its own position and addSeed never finds a duplicate.
        for (int i = 0; i < cityCount; i++) {
            FieldAlike city = createRandomCity(i);
            addSeed(landAndCities, city);
        }
        Assert.assertEquals(cityCount, landAndCities.size());
        Assert.assertEquals(cityCount, getAllCities().size());
        
        // Continuing the example: with land ratio 60, (104-11)*60/150 = 37 land fields. With
        // continent size 55, 37*55/110 = 18 of them are seeds, so 19 are grown. A larger continent
        // size gives fewer seeds and therefore bigger connected areas.
        int landCount = (int)((long)(maxFields - cityCount) * gp.getLandRatio() / 150L);
        int landSeedCount = (landCount * (110 - gp.getContinentSize()) / 110);
        logger.debug("Lands seed to place: " + landSeedCount);
        for (int i = 0; i < landSeedCount; i++) {
            FieldAlike land = createRandomLandSeed();
            addSeed(landAndCities, land);
        }
        Assert.assertEquals(cityCount + landSeedCount, landAndCities.size());
        Assert.assertEquals(cityCount, getAllCities().size());

        // now grow map!!!
        final int toPlace = landCount - landSeedCount;
        logger.debug("Lands to place: " + toPlace);
        LinkedList<FieldAlike> seeds = new LinkedList<FieldAlike>(landAndCities);
        // Each remaining land field gets up to 10 tries. A try picks a random seed and grows next
        // to it. On success the new land becomes a seed too. On failure that seed is dropped,
        // because it has no sea within distance 4. If all 10 tries fail, the field is not placed,
        // so the final land can be less than landCount.
        for (int i = landSeedCount; i < landCount; i++) {
            for (int j = 0; j < 10; j++) {
                int randomIndex = MathUtil.random(seeds.size());
                FieldAlike seed = seeds.get(randomIndex);
                FieldAlike land = growRandomLand(seed);
                if (null != land) {
                    addSeed(seeds, land);
                    break;
                } else {
                    seeds.remove(randomIndex);
                }
            }
        }
        Assert.assertEquals(cityCount, getAllCities().size());
        // The surrounding assertions check that rivers never replace a city, which setRiver
        // guarantees by skipping city fields.
        addRivers();
        Assert.assertEquals(cityCount, getAllCities().size());
        logMap();
    }
    
    /**
     * Linear duplicate check by position over the whole container. It throws IllegalStateException
     * on the first clash and does not add the field.
     */
    private void addSeed(Collection<FieldAlike> container, FieldAlike field) {
        for (FieldAlike other : container) {
            if (PlayfieldPosition.equals(other.getPosition(), field.getPosition())) {
                throw new IllegalStateException("Position " + other.getPosition().toString() + " already in use by " + other.toString() + " for " + field.toString());
            }
        }
        container.add(field);
    }
    
    /**
     * Shores are collected once, before any river exists. For each shore, a random neighbor
     * direction is picked. A river may start only if the field in that direction is land and the
     * opposite field is not, so rivers run inland from the sea. It starts only when
     * MathUtil.random(3) returns 0. The river then keeps extending while the next two fields ahead
     * are non-river land.
     */
    private void addRivers() {
        Collection<Field> availableShoreFields = findAllShores();
        for (Field shore : availableShoreFields) {
            PlayfieldPosition position = shore.getPosition();
            List<DigitalJoystickDirection> jds = props.getShoreNeighborDirections(position);
            int jdIndex;
            jdIndex = MathUtil.random(jds.size());
            DigitalJoystickDirection jd = jds.get(jdIndex);
            
            PlayfieldPosition p1 = props.wrap(position, jd);
            PlayfieldPosition p0 = props.wrap(position, jd.getOppositeDirection());

            boolean createRiver = getAt(p1).isLand() && !getAt(p0).isLand();

            if (createRiver && 0 == MathUtil.random(3)) {
                setRiver(position);
                setRiver(p1);
                for (;;) {
                    boolean isToGrow = false;
                    // Sometimes turns to the adjacent direction in the list. The index is clamped
                    // rather than wrapped, so turning past either end of the list keeps the end
                    // direction.
                    if (0 == MathUtil.random(4)) {
                        if (0 == MathUtil.random(2)) {
                            jdIndex++;
                        } else {
                            jdIndex--;
                        }
                        jdIndex = MathUtil.bound(jdIndex, 0, jds.size() - 1);
                        jd = jds.get(jdIndex);
                    }
                    // Steps one field forward, then checks that field and the one beyond it. If
                    // either is not land or is already river, isToGrow stays false and the river
                    // ends.
                    if (0 < MathUtil.random(4)) {
                        p1 = props.wrap(p1, jd);
                        PlayfieldPosition p2 = props.wrap(p1, jd);
                        FieldAlike f1 = getAt(p1);
                        FieldAlike f2 = getAt(p2);
                        // template id 5: river
                        if (f1.isLand() && f1.getTemplateId() != Templates.instance().RIVER.id &&
                                f2.isLand() && f2.getTemplateId() != Templates.instance().RIVER.id) {
                                    isToGrow = true;
                                    setRiver(p1);
                        }
                    }
                    if (!isToGrow) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the field object at the position rather than changing its template. City fields are
     * left as they are.
     */
    private void setRiver(PlayfieldPosition position) {
        FieldAlike field = getAt(position);
        if (!field.isCity()) {
            setAt(new Field(position.getX(), position.getY(), Templates.instance().RIVER.id));
        }
    }

    /**
     * Uses the shore topology mode, which may differ from the mode used by the public
     * getNeighborsOf. A land field counts as shore when any such neighbor is sea. The casts
     * require a server map.
     */
    private Collection<Field> findAllShores() {
        Collection<Field> ret = new ArrayList<Field>();
        PlayfieldDimension size = props.getSize();
        for (int i = 0; i < size.getWidth(); i++) {
            for (int j = props.getYMin(i); j < props.getYMax(i); j++) {
                Field f = (Field)getAt(i, j);
                if (!f.isLand()) {
                    continue;
                }
                List<PlayfieldDistance> allVectorsToAirDistance = props.getAllVectorsToAirDistance(props.getTopologyModeForShores(), f.getPosition(), 1, false);
                Collection<FieldAlike> neighbors = getNeighborsOf(f, allVectorsToAirDistance);
                boolean isShore = false;
                for (FieldAlike neighbor : neighbors) {
                    Field n = (Field)neighbor;
                    // template id 2: sea
                    if (n.getTemplateId() == Templates.instance().SEA.id) {
                        isShore = true;
                        break;
                    }
                }
                if (isShore) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }
    
    private void addField(FieldAlike f) {
        // The assertion ties field type to map type. Any exception from setAt, such as a position
        // outside the array, is logged and swallowed, leaving that cell unchanged.
        Assert.assertEquals(f instanceof Field, (null == view));
        try {
            setAt(f);
        } catch (Throwable ex) {
            logger.error("addField: ", ex);
        }
    }
    
    /**
     * Draws random cells from area 2, shifted by each column's offset, until it finds sea. The
     * loop only ends if at least one sea cell remains in that area.
     */
    public Field createRandomLandSeed() {
        boolean isOk = false;
        Rectangle usableMapArea = props.getUsableMapArea(2);
        int x = 0;
        int y = 0;
        while (!isOk) {
            x = usableMapArea.x + MathUtil.random(usableMapArea.width);
            y = usableMapArea.y + MathUtil.random(usableMapArea.height) + props.getYMin(x);
            isOk = true;

            Field seaField = (Field)getAt(x, y);
            if (seaField.getTemplateId() != Templates.instance().SEA.id) {
                logger.debug("Land at (" + x + "," + y + ") impossible, because of " + seaField.getTemplate().messageKeyPrefix);
                isOk = false;
            }
        }
        Field field = createLand(x, y);
        addField(field);
        return field;
    }

    
    /**
     * Adds a land field next to the given seed, searching up to four fields away.
     */
    public FieldAlike growRandomLand(FieldAlike seed) {
        FieldAlike ret = null;
        for (int distance = 1; distance < 5; distance++) {
            Collection<FieldAlike> candidates = getAllFieldsInAirDistance(seed, distance, false, 2);
            List<FieldAlike> c = new LinkedList<FieldAlike>();
            for (FieldAlike fieldAlike : candidates) {
                if (fieldAlike.getTemplateId() == Templates.instance().SEA.id) {
                    c.add(fieldAlike);
                }
            }
            if (!c.isEmpty()) {
                ret = c.get(MathUtil.random(c.size()));
                break;
            }
        }
        if (null != ret) {
            // create land field based on ret
            PlayfieldPosition position = ret.getPosition();
            FieldAlike land = createLand(position.getX(), position.getY());
            addField(land);
            ret = land;
        }
        return ret;
    }
    
    private Field createLand(int x, int y) {
        int index = MathUtil.randomDistributed(LAND_PROBS);
        return new Field(x, y, LAND_IDS[index]);
    }
    
    /**
     * Rejection sampling in area 2: a cell is refused if it is a city or any neighbor is a city,
     * which keeps cities at least two steps apart. The id is handed to the new FieldCity.
     */
    public Field createRandomCity(int id) {
        boolean isOk = false;
        Rectangle usableMapArea = props.getUsableMapArea(2);
        int x = 0;
        int y = 0;
        while (!isOk) {
            x = usableMapArea.x + MathUtil.random(usableMapArea.width);
            y = usableMapArea.y + MathUtil.random(usableMapArea.height) + props.getYMin(x);
            isOk = true;

            FieldAlike f = getAt(x, y);

            if (f.isCity()) {
                isOk = false;
            } else
                for (FieldAlike n : getNeighborsOf(f)) {
                    if (null == n) {
                        logger.error("Neighbor of " + f.getPosition().toString() + " was null!");
                    }
                    if (n.isCity()) {
                        isOk = false;
                        logger.debug("City at (" + x + "," + y + ") impossible, because of other city at " + n.getPosition().toString());
                    }
                }
        }
        FieldCity result = new FieldCity(id, x, y);
        addField(result);
        return result;
    }
    
    /**
     * For every logical field of a sea, river, rough, forest or mountain template, computes
     * neighbor bits with the matching checker and stores them in the BA_NEIGHBOR_MOD bits of the
     * image key. Other templates keep their neighbor bits unchanged.
     */
    private void addGraphicalSugar() {
        PlayfieldDimension size = props.getSize();
        
        Templates t = Templates.instance();
        
        final ConditionCheckerForSea ccfs = new ConditionCheckerForSea();
        final ConditionCheckerForRiver ccfr = new ConditionCheckerForRiver();
        final ConditionCheckerFor ccfhr = new ConditionCheckerFor(t.ROUGH);
        final ConditionCheckerFor ccff = new ConditionCheckerFor(t.FOREST);
        final ConditionCheckerFor ccfmn = new ConditionCheckerFor(t.MOUNTAIN);
        for (int x = 0; x < size.getWidth(); x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                Field field = (Field)getAt(x, y);
                FieldTemplate template = field.getTemplate();
                
                ConditionChecker checker = null;
                if (template.equals(t.SEA)) {
                    checker = ccfs;
                } else if (template.equals(t.RIVER)) {
                    checker = ccfr;
                } else if (template.equals(t.ROUGH)) {
                    checker = ccfhr;
                } else if (template.equals(t.FOREST)) {
                    checker = ccff;
                } else if (template.equals(t.MOUNTAIN)) {
                    checker = ccfmn;
                }
                
                int key = field.getImageKey();
                if (null != checker) {
                    int bitsForField = addKeyBitsForField(key, checker, field.getPosition());
                    key = Bitfield32.setBits(key, ImageKey.BA_NEIGHBOR_MOD, bitsForField);
                }
                // If the tile's normalization mask includes BA_LOOK, the look bits are set to 1
                // with a one-in-two draw. Since bits are only set here and never cleared, repeated
                // runs from setField can turn more fields to look 1 but never back.
                int ntd = TileTemplate.getTTD(key).normalizationMask;
                if (0 != (ntd & Bitfield32.bitmask(ImageKey.BA_LOOK)) && 0 != MathUtil.random(2)) {
                    key = Bitfield32.setBits(key, ImageKey.BA_LOOK, 1);
                }
                // A key of zero is never written back, so a field whose key stays zero keeps its
                // stored key.
                if (0 != key) {
                    field.setImageKey(key);
                }
            }
        }
    }
  
    /**
     * Builds only the neighbor bits for unexplored neighbors around p, starting from an empty key.
     * When p itself is a border field, the result is 0.
     */
    int addKeyBitsForUnexploredBorder(PlayfieldPosition p) {
        return addKeyBitsForField(0, new ConditionCheckerFor(Templates.instance().UNEXPLORED), p);
    }
    
    private int addKeyBitsForField(int currentKeyImageValue, ConditionChecker checker, PlayfieldPosition p) {
        int result = 0;
        
        // No bits are set only when the checker is border-relevant and the field at p is a border
        // field. In every other case each neighbor direction is tested.
        boolean doNotMarkBorder = checker.isBorderRelevant();
        if (doNotMarkBorder) {
            FieldAlike at = getAt(p);
            // template id 1: border field
            if (Templates.instance().BORDER.id != at.getTemplateId()) {
                doNotMarkBorder = false;
            }
        }
        if (!doNotMarkBorder) {
            ArrayList<DigitalJoystickDirection> shoreNeighborDirections = props.getShoreNeighborDirections(p);
            int[] bits = getBitsForShoreNeighborDirections();
            // Direction i of getShoreNeighborDirections maps to bit bits[i], so both lists must
            // have the same length and order. For example, in a square layout a match at index 1
            // sets 1 << 0 = 1, and a match at index 0 sets 1 << 2 = 4.
            for (int i = 0; i < shoreNeighborDirections.size(); i++) {
                DigitalJoystickDirection jd = shoreNeighborDirections.get(i);
                result |= addKeyBitForField(checker, p, jd, 1 << bits[i]);
            }
        }
        return result;
    }

    int[] getBitsForShoreNeighborDirections() {
        int[] bits;
        // Hexagon layouts use six directions mapped straight to bits 0 to 5. Every other topology
        // uses four directions with a fixed bit order.
        switch (props.getTopologyMode()) {
        case HEXAGON:
        case HEXAGON_H:
            bits = new int[] {0, 1, 2, 3, 4, 5};
            break;
        default:         
            bits = new int[] {2, 0, 3, 1};
        }
        return bits;
    }

    private int addKeyBitForField(
            ConditionChecker checker, PlayfieldPosition p, DigitalJoystickDirection jd,
            int bitMask) {
        int ret = 0;
        // The direction vector is renormalized for p, since its meaning can depend on the
        // position, and the result is then wrapped onto the map. A missing field throws with the
        // neighbor position in the message.
        PlayfieldPosition neighborPosition = p.add(props.renormDistanceVector(jd.getDistanceVector(), p));
        neighborPosition = props.wrap(neighborPosition);
        FieldAlike f = getAt(neighborPosition);
        if (null == f) {
            throw new NullPointerException(" at map position " + neighborPosition.toString());
        }
        boolean canSet = checker.isToSetBit(f);
        if (canSet) {
            ret = bitMask;
        }
        return ret;
    }
    
    /** 
     * Use {@link #getSize} instead, it is more performant due to calculation by the properties.
     */
    public GameProperties getProperties() {
        return props;
    }

    public PlayfieldDimension getSize() {
        return props.getSize();
    }
    
    /**
     * No bounds check. Indices outside the memory array throw ArrayIndexOutOfBoundsException, and
     * unused cells return null.
     */
    public FieldAlike getAt(int x, int y) {
        return map[x][y];
    }

    public FieldAlike getAt(PlayfieldPosition p) {
        return getAt(p.getX(), p.getY());
    }

    /**
     * The target cell comes from the field's own position, so a field always sits where it claims
     * to be.
     */
    private void setAt(FieldAlike f) {
        PlayfieldPosition position = f.getPosition();
        map[position.getX()][position.getY()] = f;
    }

    /**
     * Determines the starting position for every player.
     */
    public void initFor(GameState gameState) throws GameInitializationException {
        // Starting cities get owners first, and only afterwards is productivity set on every city,
        // including the newly owned ones.
        findStartingCitiesFor(gameState);
        for (FieldCity fc : getAllCities()) {
            fc.setProductivity();
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void findStartingCitiesFor(GameState gameState) throws GameInitializationException {

        ArrayList<Player> players = new ArrayList<Player>(Player.MAX_NUMBER_OF_PLAYERS);
        for (Player p : gameState.getProperties().getPlayers()) {
            if (p.isPlayer()) {
                players.add(p);
            }
        }
        
        // Starting cities are chosen among the unowned cities, those of Player.ID_NONE.
        List<FieldCity> allCities = findCities(Player.ID_NONE);
        List<FieldCity> coastalCities = new ArrayList<FieldCity>();
        List<FieldCity> inlandCities = new ArrayList<FieldCity>();
        for (FieldCity fc : allCities) {
            if (fc.isCoastal(this)) {
                coastalCities.add(fc);
            } else {
                inlandCities.add(fc);
            }
        }
        List<FieldCity> citiesToCheck;
        // Coastal cities are preferred when there are enough for every player. Otherwise all
        // cities are used, provided they suffice; else initialization fails.
        if (coastalCities.size() >= players.size()) {
            citiesToCheck = coastalCities;
        } else if (allCities.size() >= players.size()) {
            citiesToCheck = allCities;
        } else {
            throw new GameInitializationException();
        }

        // When there are more candidates than players, at least 30 random draws are made, and
        // drawing continues past 30 until some draw has been kept. The draw kept is the one whose
        // smallest pairwise air distance is largest. For example, with 3 players and 5 coastal
        // cities, each draw picks 3 cities and rates them by the minimum of their 3 pairwise
        // distances.
        int bestDistance = 0;
        List<FieldCity> bestCities = null;
        
        if (citiesToCheck.size() != players.size()) {
            for (int i = 0; i < 30 || null == bestCities; i++) {
                List<FieldCity> currentCities = new LinkedList<FieldCity>();
                LinkedList<FieldCity> possibleNextCities = new LinkedList<FieldCity>(citiesToCheck);
                for (int j = 0; j < players.size(); j++) {
                    int toBeRemoved = MathUtil.random(possibleNextCities.size());
                    FieldCity next = possibleNextCities.get(toBeRemoved);
                    currentCities.add(next);
                    possibleNextCities.remove(next);
                }
                // find minimum distance between two cities
                int currentDistance = Integer.MAX_VALUE;
                // With a single player there is no pair, so the rating stays Integer.MAX_VALUE and
                // the first draw is kept.
                for (int k = 1; k < currentCities.size(); k++) {
                    FieldCity fc1 = currentCities.get(k);
                    for (int k2 = 0; k2 < k; k2++) {
                        FieldCity fc2 = currentCities.get(k2);
                        currentDistance = Math.min(currentDistance, props.calcAirDistance(fc1.getPosition(), fc2.getPosition()));
                    }
                }

                if (bestDistance < currentDistance) {
                    bestDistance = currentDistance;
                    bestCities = currentCities;
                }
            }
        } else {
            // When candidates and players are equal in number, every candidate is used in shuffled
            // order, and bestDistance stays 0.
            bestCities = new ArrayList<FieldCity>(citiesToCheck);
            MathUtil.shuffle(bestCities, null);
        }

        int index = 0;
        for (int i = 0; i < players.size(); i++) {
            FieldCity startCity = bestCities.get(index++);
            Player player = players.get(i);
            startCity.setPlayerId(player.getId());
        }
        logger.debug("Final cities rating was " + bestDistance);
    }

    void setGameState(GameState gameState) {
        // Player maps are skipped because their cities are views, and only server cities receive
        // the game state.
        if (null == view) {
            // this is a server game - cities have to be aware of their state!
            for (FieldCity fc : getAllCities()) {
                fc.setGameState(gameState);
            }
        }
    }

    /**
     * Creates a {@link List} of all {@link FieldCity}s and their
     * current position and edifices.
     *
     * @return A {@link List} of cities (possibly empty).
     */
    public List<FieldCity> getAllCities() {
        // Scans every column of the memory array, each within its logical row range. The list is
        // rebuilt on every call.
        List<FieldCity> cities = new LinkedList<FieldCity>();
        for (int x = 0; x < map.length; x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                FieldAlike fieldAlike = getAt(x, y);
                if (null == fieldAlike) {
                    logger.warn("(" + x + "," + y + ")");  
                }
                if (fieldAlike.isCity()) {
                    FieldCity city = (FieldCity)fieldAlike.getField();
                    cities.add(city);
                }
            }
        }
        return cities;
    }

    /**
     * Finds all neighbors around the given field.
     */
    public Collection<FieldAlike> getNeighborsOf(FieldAlike f) {
        // Uses the general topology mode at air distance 1 without border wrapping. The list holds
        // one entry per neighbor vector and can contain nulls, which are logged.
        List<PlayfieldDistance> allVectorsToAirDistance = props.getAllVectorsToAirDistance(props.getTopologyMode(), f.getPosition(), 1, false);
        return getNeighborsOf(f, allVectorsToAirDistance);
    }

    private List<FieldAlike> getNeighborsOf(FieldAlike field, List<PlayfieldDistance> allVectorsToAirDistance) {
        List<FieldAlike> ret = new ArrayList<FieldAlike>(allVectorsToAirDistance.size());
        // A single position object is reused and overwritten for each vector. This is fine because
        // only the field looked up from it is stored.
        PlayfieldPosition np = new PlayfieldPosition();
        for (PlayfieldDistance av : allVectorsToAirDistance) {
            np.addInplace(field.getPosition(), av);
            props.wrapInside(np);

            FieldAlike f = getAt(np);
            if (null == f) {
                logger.error("Found no neighbor for " + field.getPosition().toString() + " at " + np.toString());
            }
            ret.add(f);
        }
        return ret;
    }

    /**
     * Returns all fields within airDistance of the middle field that lie inside the given usable map area.
     */
    public List<FieldAlike> getAllFieldsInAirDistance(
        FieldAlike middleField,
        final int airDistance, boolean borderWrap,
        int mapAreaId) {
        // Distance 0 yields only the middle field, whatever the map area. A negative distance
        // yields an empty list. A positive distance yields only the fields that pass the area,
        // bounds and null checks in addIfWithinRange.
        List<FieldAlike> allFields = new LinkedList<FieldAlike>();
        if (0 == airDistance) {
            allFields.add(middleField);
        } else if (0 < airDistance) {
            List<PlayfieldDistance> allVectors = props.getAllVectorsToAirDistance(middleField.getPosition(), airDistance, borderWrap);
            for (PlayfieldDistance d : allVectors) {
                addIfWithinRange(allFields, middleField, d, mapAreaId);
            }
        }
        return allFields;
    }

    private void addIfWithinRange(List<FieldAlike> list, FieldAlike middleField,
        PlayfieldDistance d, int mapAreaId) {
        final PlayfieldPosition position = middleField.getPosition();
        // The neighbor is wrapped first, then kept only if it lies in the given usable area,
        // inside the memory array and in a non-null cell.
        PlayfieldPosition next = position.add(d);
        next = props.wrap(next);
        if (props.containsUsableMapArea(next, mapAreaId)) {
            int x = next.getX();
            int y = next.getY();
            if (0 <= x && x < map.length && 0 <= y && y < map[0].length) {
                FieldAlike f = getAt(next);
                if (null != f) {
                    list.add(f);
                }
            }
        }
    }

    
    /** 
     * Searches linear for a {@link FieldCity} with a given id.
     */
    public FieldCity findCity(int cityId) {
        // Linear scan that returns the first city whose key id matches, or null if there is none.
        for (int x = 0; x < map.length; x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                FieldAlike f = getAt(x, y);
                if (f.isCity()) {
                    FieldCity fc = (FieldCity)f.getField();
                    if (fc.getKey().getId() == cityId){
                        return fc;
                    }
                }
            }
        }
        return null;
    }

    /**
     *  Returns a collection of cities owned by a certain player.
     *  A call to this is kind of costly!
     */
    public List<FieldCity> findCities(int playerId) {
        // Unlike getAllCities, a null cell throws immediately with its position. Unowned cities
        // can be found with Player.ID_NONE, as findStartingCitiesFor does.
        List<FieldCity> fcs = new LinkedList<FieldCity>();
        for (int x = 0; x < map.length; x++) {
            for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                FieldAlike f = getAt(x, y);
                if (null == f) {
                    throw new NullPointerException(" at map position (" + x + "," + y + ")");
                }
                if (f.isCity()){
                    if (f.getPlayerId() == playerId) {
                        fcs.add((FieldCity)f.getField());
                    }
                }
            }
        }
        return fcs;
    }

    
    /**
     * Unsynchronized set of the global {@link Field}.
     * @param field must not be null. 
     */
    public void setField(Field field) {
        // Server maps only. After finish, every call redoes the image keys of the whole map, so
        // each single change costs a full scan.
        Assert.assertNull(view);
        setAt(field);
        if (wasFinished) {
            addGraphicalSugar();
        }
    }

    public void logMap() {
        // Writes one log line per memory row, with columns left to right and a space for each null
        // cell.
        for (int y = 0; y < map[0].length; y++) {
            final StringBuffer sb = new StringBuffer();
            for (int x = 0; x < map.length; x++) {
                FieldAlike f = getAt(x, y);
                sb.append((null == f) ? ' ' : f.getLogRepresentation());
            }
            logger.info(sb.toString());
        }
    }
    
    boolean isLandNearby(FieldAlike fa) {
        boolean isLandNearby = false;
        Collection<FieldAlike> neighbors = getNeighborsOf(fa);
        for (FieldAlike n : neighbors) {
            if (n.isLand()) {
                isLandNearby = true;
                break;
            }
        }
        return isLandNearby;
    }
    
    /**
     * Any neighboring city whose owner differs from playerId counts, including unowned cities.
     */
    public boolean isCityToConquerNearby(FieldAlike fa, int playerId) {
        boolean isCityToConquerNearby = false;
        Collection<FieldAlike> neighbors = getNeighborsOf(fa);
        for (FieldAlike n : neighbors) {
            if (n.isCity()) {
                int otherPlayerId = n.getPlayerId();
                if (playerId != otherPlayerId) {
                    isCityToConquerNearby = true;
                    break;
                }
            }
        }
        return isCityToConquerNearby;
    }
    
    GameMap createViewMap(GameView view) {
        return new GameMap(this, view);
    }

    public int countAllFields() {
        // Counts the cells of usable area 1. For example, a 13x8 area gives 104, the same cells
        // that countKnownFields walks.
        Rectangle a = props.getUsableMapArea(1);
        return a.width * a.height;
    }
    
    public int countKnownFields() {
        int r = 0;
        Rectangle a = props.getUsableMapArea(1);
        for (int x = a.x; x < a.x + a.width; x++) {
            // Walks area 1 with each column's offset and counts cells whose template is not
            // UNEXPLORED.
            for (int y = a.y + props.getYMin(x); y < a.y + props.getYMin(x) + a.height; y++) {
                FieldAlike f = getAt(x, y);
                if (Templates.instance().UNEXPLORED.id != f.getTemplateId()) {
                    r++;
                }
            }
        }
        return r;
    }
    
    
    // == DEALING WITH COMMANDABLES ==========================================

    
    
    private Map<CommandableKey, UnitAlike> livingUnits;
    
    /**
     * Returns the live values view of the TreeMap, ordered by key, so later addUnit and removeUnit
     * calls show through it.
     */
    public Collection<UnitAlike> getUnits() {
        return livingUnits.values();
    }
    
    public Map<CommandableKey, UnitAlike> getUnitsMap() {
        return livingUnits;
    }
    
    /**
     * @param unit may be known by the player using this map!
     */
    void addUnit(UnitAlike unit) {
        // A unit already stored under the same key is first removed from the field at its old
        // position. This is what moves a unit: the same key re-added at a new position leaves its
        // old field and joins the new one.
        UnitAlike oldUnit = livingUnits.get(unit.getKey());
        if (null != oldUnit) {
            FieldAlike field = getAt(oldUnit.getPosition());
            field.getUnits().remove(oldUnit);
        }
        FieldAlike field = getAt(unit.getPosition());
        field.getUnits().add(unit);

        livingUnits.put(unit.getKey(), unit);
    }
    
    /**
     * @param unit may be known by the player using this map!
     */
    UnitAlike removeUnit(UnitAlike unit) {
        // The unit must still carry the position of the field it was added to, or it stays in that
        // field's unit collection. Returns the removed map entry, or null if the key was not
        // present.
        FieldAlike field = getAt(unit.getPosition());
        field.getUnits().remove(unit);
        return livingUnits.remove(unit.getKey());
    }

    /** 
     * Retrieves all units at given position, in undefined order. 
     */
    public Collection<UnitAlike> findUnitsAtPosition(PlayfieldPosition p) {
        // Returns null, not an empty collection, when no unit stands at p. Each call scans all
        // living units.
        Collection<UnitAlike> result = null;
        Collection<UnitAlike> units = getUnits();
        for (UnitAlike unitAlike : units) {
            if (p.equals(new PlayfieldPosition(unitAlike.getPosition()))) {
                if (null == result) {
                    result = new LinkedList<UnitAlike>();
                }
                result.add(unitAlike);
            }
        }
        return result;
    }

    public boolean hasUnitsAtPosition(PlayfieldPosition p) {
        Collection<UnitAlike> units = getUnits();
        boolean result = false;
        for (UnitAlike unitAlike : units) {
            if (p.equals(unitAlike.getPosition())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Not used in cases where the map is based on the {@link GameState} allUnits, because them the Unit is unique.
     */
    static Unit findUnit(CommandableKey cuk, Collection<Unit> allUnits) {
        // Linear scan that returns the first unit with an equal key, or null if none matches.
        Unit unit = null;
        for (Unit u : allUnits) {
            if (u.getKey().equals(cuk)) {
                unit = u;
                break;
            }
        }
        return unit;
    }

    List<Commandable> findAllCommandables() {
        // Cities come first, then units in key order.
        List<Commandable> r = new LinkedList<Commandable>();
        r.addAll(getAllCities());
        r.addAll(getUnits());
        return r;
    }
    
    /**
     * Marks all fields and all foreign units as outdated, if the view uses fog of war.
     */
    void outdate() {
        // Only meaningful for player maps. Every logical field gets the BA_OUTDATED bit, and so
        // does every unit of another player. The view owner's own units stay current.
        Assert.assertNotNull(view);
        
        if (view.isUsingFogOfWar()) {
            int xSize = props.getSize().getWidth();
            for (int x = 0; x < xSize; x++) {
                for (int y = props.getYMin(x); y < props.getYMax(x); y++) {
                    FieldAlike f = getAt(x, y);
                    f.setImageKey(f.getImageKey() | Bitfield32.bitmask(ImageKey.BA_OUTDATED));
                }
            }
            for (UnitAlike u : getUnits()) {
                if (u.getPlayerId() != view.getPlayer().getId()) {
                    u.setImageKey(
                            u.getImageKey() | Bitfield32.bitmask(ImageKey.BA_OUTDATED));
                }
            }
        }
    }
    
    int calcStepsToConsume(int unitTemplateId, PlayfieldPosition position) {
        // Moving onto the field costs 1 step, or 2 when the field template, under the current
        // rules complexity, marks this unit template as slowed. For example, if bit unitTemplateId
        // is set in unitsSlowedDown, the result is 2.
        int charge = 1;
        
        RulesComplexity rcdv = getProperties().getRulesComplexity();
        boolean isSlowedDown = Bitfield32.isBit(
            getAt(position).getTemplate().rcdvs[rcdv.ordinal()].unitsSlowedDown, unitTemplateId);  
        if (isSlowedDown) {
            charge += 1;
        }
        return charge;
    }
}
