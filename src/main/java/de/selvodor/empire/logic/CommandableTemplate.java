package de.selvodor.empire.logic;

import de.selvodor.tools.Assert;
import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.TextDocumentBuilder;

import java.util.LinkedList;
import java.util.List;

public class CommandableTemplate extends TileTemplate {
    
    /**
     * Base y-coordinate of the map icons.
     */
    static int MAP_ICONS_Y_BASE = 8;
    
    /**
     * Identity for this unit type, also used as index in {@link #findTemplateById(int)}.
     */
    public final int id;
    
    /**
     * The military branch this unit type belongs to.
     */
    public final MilitaryBranch militaryBranch;
    
    /**
     * Prefix of the message keys and the image name of this unit type.
     */
    public final String messageKeyPrefix;
    
    /**
     * The translatable name of this unit type.
     */
    private final I18NStringWithFillIns name;
        
    /**
     * Whether commandables of this type can be focused.
     */
    public final boolean isFocusable;
    
    /**
     * The amount of turns needed to produce a unit of this type.
     */
    public final int turnsToProduce;
    
    /**
     * The bitmask defining the visibility of this unit type.
     */
    public final int visibilityBitmask;
    
    /**
     * Values depending on the rules complexity, indexed by its ordinal.
     */
    private final RulesComplexityDependentValues[] rcdvs;

    /**
     * The filename of the image that represents this unit, or null if there is none.
     */
    public final String imageResourceName;
    
    /**
     * File-names for sounds played on special game-events related
     * to our unit type.
     */
    public final String promptSoundFileName, alertImpedimentSoundFileName, 
            alertSightingSoundFileName, moveSoundFileName, fightIntroSoundFileName, 
            fightHitSoundFileName, deathSoundFileName;
    
    /**
     * The filename of the repository of names suggested to users
     * for units of this type.
     */
    private final String nameSuggestionsFileName;
    
    /**
     * Default name suggestions handed to {@link NameSuggestion}.
     */
    private final String[] nameSuggestionsDefaults;
    
    /**
     * Created lazily in {@link #getNameSuggestion()}.
     */
    private NameSuggestion nameSuggestions;
    
    /**
     * The base combat values of this unit type.
     */
    public final int attack, defense, shotDamage, attackPriority;

    /**
     * Whether this unit type can be moved over.
     */
    public final boolean canMoveOver;
    
    public static List<CommandableTemplate> allRealUnitTypes(RulesComplexity rc) {
        List<CommandableTemplate> result = new LinkedList<CommandableTemplate>();
        for (CommandableTemplate iterator : Templates.instance().allCommandableTemplates) {
            // Only types that can move and take at least one turn to produce count as real units;
            // placeholder types fail one of these tests.
            if (0 < iterator.getMaximumStepsPerTurn(rc) 
                 && 0 < iterator.turnsToProduce) {
                result.add(iterator);
            }
        }
        return result;
    }
    
    public static List<CommandableTemplate> allUnitsCitiesCanProduce(
            RulesComplexity rc) {
        List<CommandableTemplate> result = allRealUnitTypes(rc);
        // Cities may also choose to produce nothing, so that template is appended after the real
        // types.
        result.add(Templates.instance().NOTHING);
        return result;
    }

    public static List<CommandableTemplate> allUnitsToShowStatsFor(
            RulesComplexity rc) {
        List<CommandableTemplate> result = allRealUnitTypes(rc);
        CommandableTemplate airbase = Templates.instance().AIRBASE;
        // The airbase is not a producible unit but is listed in the stats when it has a positive
        // step limit under these rules.
        if (0 < airbase.getStepsTillDeath(rc)) {
            result.add(airbase);
        }
        return result;
    }
    
    CommandableTemplate(int id,
            MilitaryBranch militaryBranch, 
            boolean isFocusable,
            String messageKeyPrefix,
            int turnsToProduce,
            RulesComplexityDependentValues[] rcdvs,
            int visibilityBitmask,
            boolean canMoveOver,
            int attack, int defense, int shotDamage, int attackPriority,
            boolean hasImage,
            String promptSoundFileName,
            String alertImpedimentSoundFileName,
            String alertSightingSoundFileName,
            String moveSoundFileName,
            String fightIntroSoundFileName,
            String fightHitSoundFileName,
            String deathSoundFileName,
            String nameSuggestionsFileName,
            String[] nameSuggestionsDefaults) {
        // The image key is set up from the id before any field is assigned.
        initImageKey(ImageKey.TType.Unit, id);
        this.id = id;
        this.militaryBranch = militaryBranch;
        this.isFocusable = isFocusable;
        this.messageKeyPrefix = messageKeyPrefix;
        // The name is built from the key prefix, so messageKeyPrefix must be assigned before this
        // line.
        this.name = new I18NStringWithFillIns(getNameKey(), null, null);
        this.turnsToProduce = turnsToProduce;
        this.rcdvs = rcdvs;
        this.visibilityBitmask = visibilityBitmask;
        this.canMoveOver = canMoveOver;
        if (hasImage) {
            // The image file name is derived from the message key prefix, e.g. prefix "Army" gives
            // "Army.png".
            this.imageResourceName = messageKeyPrefix + ".png";
        } else {
            this.imageResourceName = null;
        }
        this.promptSoundFileName = promptSoundFileName;
        this.alertImpedimentSoundFileName = alertImpedimentSoundFileName;
        this.alertSightingSoundFileName = alertSightingSoundFileName;
        this.moveSoundFileName = moveSoundFileName;
        this.fightIntroSoundFileName = fightIntroSoundFileName;
        this.fightHitSoundFileName = fightHitSoundFileName;
        this.deathSoundFileName = deathSoundFileName;
        this.nameSuggestionsFileName = nameSuggestionsFileName;
        this.nameSuggestionsDefaults = nameSuggestionsDefaults;
        this.attack = attack;
        this.defense = defense;
        this.shotDamage = shotDamage;  
        this.attackPriority = attackPriority;
    }
    
    public int getHitsTillDeath(RulesComplexity rc) {
        Assert.assertNotNull(rc);
        RulesComplexityDependentValues rcdv = getRulesComplexityDependingValues(rc);
        int result = 0;
        // A null table means zero hits, i.e. the type is not defined for these rules.
        if (null != rcdv.hitConsequences) {
            result = rcdv.hitConsequences.length;
        }
        return result;
    }
    
    public int getStepsPerTurn(RulesComplexity rc, int hitsLeft) {
        return getHitsConsequencesValue(rc, hitsLeft, 0);
    }
    
    public int getCapacity(RulesComplexity rc, int hitsTaken) {
        return getHitsConsequencesValue(rc, hitsTaken, 1);
    }
    
    public int getMaximumStepsPerTurn(RulesComplexity rc) {
        int result = 0;
        int maxHits = getHitsTillDeath(rc);
        // Without hit consequences there is no row to read, so the type counts as immobile and
        // yields 0.
        if (0 < maxHits) {
            result = getStepsPerTurn(rc, maxHits);
        }
        return result;
    }
    
    public int getMaximumCapacity(RulesComplexity rc) {
        int maxHits = getHitsTillDeath(rc);
        // Passing the length selects the last row, which holds the full, undamaged capacity; an
        // empty or null table yields 0.
        return getCapacity(rc, maxHits);
    }
    
    private int getHitsConsequencesValue(RulesComplexity rc, 
            int hitsTaken, int valueIndex) {
        int result = 0;
        int[][] hitConsequences = getRulesComplexityDependingValues(rc).hitConsequences;
        if (null != hitConsequences && 0 < hitConsequences.length) {
            if (0 < hitsTaken) {
                // hitsTaken indexes hitConsequences[hitsTaken - 1], so 0 or less yields 0, and a
                // value above the array length throws; e.g. with 3 entries, hitsTaken 3 reads the
                // last, full-capability row.
                result = hitConsequences[hitsTaken - 1][valueIndex];
            }
        }
        return result;
    }
    
    public int getSightingRange(RulesComplexity rc, MilitaryBranch sightedBranch) {
        RulesComplexityDependentValues rcdv = getRulesComplexityDependingValues(rc);
        int result;
        switch (sightedBranch) {
        case AIR_UNIT:
            result = rcdv.sightingRangeOnAirUnits;
            break;
        default:
            result = rcdv.sightingRange;
            break;
        }
        return result;
    }
    
    public int getStepsTillDeath(RulesComplexity rc) {
        return getRulesComplexityDependingValues(rc).stepsTillDeath;
    }
    
    public boolean isDefinedFor(RulesComplexity rc) {
        RulesComplexityDependentValues rcdv = getRulesComplexityDependingValues(rc);
        // A complexity level counts as defined only when it has at least one hit consequence row.
        return !rcdv.isEmpty();
    }
    
    Commandable.AttackMode getAttackModeAgainst(RulesComplexity rc, 
            CommandableTemplate enemyTemplate) {
        RulesComplexityDependentValues rcdv = getRulesComplexityDependingValues(rc);
        Commandable.AttackMode result;
        // Attack including move is checked first, so a bit set in both masks yields
        // INCLUDING_MOVE; the enemy id is the bit position, so ids must stay below 32.
        if (Bitfield32.isBit(rcdv.bitmaskAttackIncludingMove, enemyTemplate.id)) {
            result = Commandable.AttackMode.INCLUDING_MOVE;
        } else if (Bitfield32.isBit(rcdv.bitmaskAttackWithoutMove, enemyTemplate.id)) {
            result = Commandable.AttackMode.WITHOUT_MOVE;
        } else {
            result = Commandable.AttackMode.IMPOSSIBLE;
        }
        return result;
    }
    
    /**
     * Whether this is a sea unit that can attack an army without moving.
     */
    public boolean canCoastalAttack(RulesComplexity rc) {
        boolean result;
        // Only sea units are checked, against the army template, for the WITHOUT_MOVE mode.
        if (militaryBranch.equals(MilitaryBranch.SEA_UNIT)) {
            Commandable.AttackMode am = getAttackModeAgainst(rc, 
                    Templates.instance().ARMY);
            result = (Commandable.AttackMode.WITHOUT_MOVE == am);
        } else {
            result = false;
        }
        return result;
    }
    
    public int getCargoHoldsFor(RulesComplexity rc, CommandableTemplate t) {
        // Integer.MAX_VALUE marks that the type cannot be carried at all; canHold relies on this
        // sentinel, so a real hold count must never equal it.
        int result = Integer.MAX_VALUE;
        LoadDefinition[] pLoadDefinitions = 
            getRulesComplexityDependingValues(rc).loadDefinitions;
        if (null != pLoadDefinitions) {
            for (LoadDefinition loadDefinition : pLoadDefinitions) {
                // The first matching definition wins; any later duplicates for the same type are
                // ignored.
                if (loadDefinition.getUnitType().equals(t)) {
                    result = loadDefinition.holdsTaken;
                    break;
                }
            }
        }
        return result;
    }
    
    public boolean canHold(RulesComplexity rc, CommandableTemplate t) {
        return Integer.MAX_VALUE != getCargoHoldsFor(rc, t);
    }
    
    public boolean canLoad(GameView g) {
        // Same lookup as getRulesComplexityDependingValues, reading the complexity from the game
        // properties.
        int index = g.getProperties().getRulesComplexity().ordinal();
        RulesComplexityDependentValues rcdv = rcdvs[index];
        LoadDefinition[] ld = rcdv.loadDefinitions;
        return (null != ld && 0 < ld.length);
    }
    
    public boolean canDock(GameView g) {
        RulesComplexity rc = g.getProperties().getRulesComplexity();
        // Docking is worthwhile for a type that can survive more than one hit, or whose steps are
        // limited, since Integer.MAX_VALUE steps means no limit.
        return (1 < getHitsTillDeath(rc)) 
                || (Integer.MAX_VALUE != getStepsTillDeath(rc));
    }
    
    public String getNameKey() {
        return messageKeyPrefix + ".Text";
    }

    public String getShortKey() {
        return messageKeyPrefix + ".Short";
    }    
    
    public String getMnemonicKey() {
        return messageKeyPrefix + ".Mnemonic";
    }
    
    @Override
    public I18NStringWithFillIns getName() {
        return name;
    }
    
    public I18NStringWithFillIns getCargoString(TextDocumentBuilder info,
            RulesComplexity rc) {
        I18NStringWithFillIns result;
        int totalCapacity = getMaximumCapacity(rc);
        if (0 < totalCapacity) {        
            result = new I18NStringWithFillIns("Game.Unit.Cargo.Hold", null, 
                    new Object[] { Integer.toString(totalCapacity), getCargoListString(info, rc) });
        } else {
            result = new I18NStringWithFillIns("Game.Unit.Cargo.None", null, null);
        }
        return result;
    }
    
    /**
     * Returns a comma separated list of placeholders, filled in with the
     * linked names of the loadable unit types and the holds each one takes.
     */
    private I18NStringWithFillIns getCargoListString(TextDocumentBuilder info, 
            RulesComplexity rc) {
        StringBuffer pattern = new StringBuffer();
        I18NStringWithFillIns[] fillIns = null;
        LoadDefinition[] ld = getRulesComplexityDependingValues(rc).loadDefinitions;
        if (null != ld && 0 < ld.length) {
            // Placeholders are numbered %0 to %9, so more than ten definitions would need
            // two-digit placeholder numbers.
            Assert.assertTrue(ld.length <= 10);
            fillIns = new I18NStringWithFillIns[ld.length];
            for (int index = 0; index < ld.length; index++) {
                LoadDefinition loadDefinition = ld[index];
                if (0 < index) {
                    pattern.append(", ");
                }
                // Each placeholder refers to the entry of fillIns with the same index, filled in
                // below.
                pattern.append("%" + index);
                CommandableTemplate template = loadDefinition.getUnitType();
                // Links to the anchor named after the cargo type's message key prefix, showing its
                // translated name.
                String htmlName = info.tf().href("#" + template.messageKeyPrefix, 
                        info.messages().getText(template.getName()));
                String holds = Integer.toString(loadDefinition.holdsTaken);
                // The non-breaking space keeps a name and its hold count, e.g. "Army (1)", on one
                // line.
                fillIns[index] = new I18NStringWithFillIns(
                        null, "%0&nbsp;(%1)", new Object[] { htmlName, holds });
            }
        }
        // With no load definitions this returns an empty text with null fill-ins.
        return new I18NStringWithFillIns(null, 
                pattern.toString(), fillIns);
    }
    
    RulesComplexityDependentValues getRulesComplexityDependingValues(RulesComplexity rc) {
        // The array must have one entry per RulesComplexity constant, in declaration order, or
        // this throws.
        return rcdvs[rc.ordinal()];
    }
    
    public String getNameSuggestion() {
        // The name repository is loaded only on first use and then reused for every later
        // suggestion.
        if (null == nameSuggestions) {
            nameSuggestions = new NameSuggestion(Resources.loader(),
                    nameSuggestionsFileName,
                    nameSuggestionsDefaults);
        }
        return nameSuggestions.getNameSuggestion();
    }
    
    public boolean isUndefinedOrNothing() {
        return MilitaryBranch.NO_UNIT == militaryBranch;
    }
    
    @Override
    public String toString() {
        return messageKeyPrefix;
    }
    
    private static CommandableTemplate[] cmdlTemplatesMap = null;
    
    public static CommandableTemplate findTemplateById(int id) {
        if (null == cmdlTemplatesMap) {
            // Ids must lie in 0..15; a larger id throws here while the table is built.
            CommandableTemplate[] templates = new CommandableTemplate[16];
            for (CommandableTemplate iterator : Templates.instance().allCommandableTemplates) {
                // A template with a duplicate id overwrites the earlier one.
                templates[iterator.id] = iterator;
            }
            // The field is assigned only once the table is complete, so no caller ever sees a
            // partly filled table.
            cmdlTemplatesMap = templates;
        }
        CommandableTemplate result = cmdlTemplatesMap[id];
        // Ids with no template fall back to NOTHING rather than returning null; an id outside
        // 0..15 still throws.
        if (null == result) {
            result = Templates.instance().NOTHING;
        }
        return result;
    }
    
    /**
     * @param c0 Current or probable next target.
     * @param c1 c0 gets compared to this and the better of both gets returned.
     * @return The one commandable with higher priority, null if both are null,
     *         not-null if only one is not-null.
     */
    Commandable getPreferredAttackTarget(Commandable c0, Commandable c1) {
        Commandable result;
        if (null == c0) {
            result = c1;
        } else if (null == c1) {
            result = c0;
        } else if (c0 instanceof FieldCity) {
            result = c0;
        } else if (c1 instanceof FieldCity) {
            result = c1;
        } else {
            /*
             * The priority/lower-prio relation is reverse to the value...
             */
            CommandableTemplate ct0 = ((Unit) c0).getUnitTemplate(),
                ct1 = ((Unit) c1).getUnitTemplate();
            // A lower attackPriority value means a higher priority, and ties keep the current
            // target c0.
            if (ct0.attackPriority <= ct1.attackPriority) {
                result = c0;
            } else {
                result = c1;
            }
        }
        return result;
    }
    
    /*
     * =====================================
     * class RulesComplexityDependentValues
     * =====================================
     */
    
    static class RulesComplexityDependentValues {
        
        /**
         * @see LoadDefinition
         */
        private final LoadDefinition[] loadDefinitions;
        
        /**
         * Consequences of hits, indexed by the hits left minus 1; the last
         * entry is the "full capabilities" case.
         * Values in the sub array are the steps per turn and the capacity
         * (for transport) left.
         */
        private final int[][] hitConsequences;
        
        /**
         * Steps a unit of this type can move before it dies.
         */
        final int stepsTillDeath;
        
        /**
         * The sighting range on units other than air units.
         */
        private final int sightingRange;
        
        /**
         * The sighting range on air units.
         */
        private final int sightingRangeOnAirUnits;
        
        /**
         * Bitmask of the template ids this unit type can attack without move-cost.
         */
        final int bitmaskAttackWithoutMove;
        
        /**
         * Bitmask of the template ids this unit type can attack including move-cost.
         */
        final int bitmaskAttackIncludingMove;
        
        /**
         * Factor used by rule E.
         */
        public final float factorRuleE;
        
        RulesComplexityDependentValues(
                LoadDefinition[] loadDefinitions,
                int[][] hitConsequences,
                int stepsTillDeath,
                int sightingRange, 
                int sightingRangeOnAirUnits,
                int bitmaskAttackWithoutMove, 
                int bitmaskAttackIncludingMove,
                float factorRuleE) {
            this.loadDefinitions = loadDefinitions;
            this.hitConsequences = hitConsequences;
            this.stepsTillDeath = stepsTillDeath;
            this.sightingRange = sightingRange;
            this.sightingRangeOnAirUnits = sightingRangeOnAirUnits;
            this.bitmaskAttackWithoutMove = bitmaskAttackWithoutMove;
            this.bitmaskAttackIncludingMove = bitmaskAttackIncludingMove;
            this.factorRuleE = factorRuleE;
        }
        
        /**
         * Other values such as sighting ranges are ignored; only the hit table decides emptiness.
         */
        boolean isEmpty() {
            return null == hitConsequences || 0 == hitConsequences.length;
        }
        
    }
    
}
