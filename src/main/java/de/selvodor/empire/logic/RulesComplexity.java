/*
 * Sets the rule toggles for the three complexity levels, each listed with its fixed flags and
 * production bonus.
 */
package de.selvodor.empire.logic;

public enum RulesComplexity {
    /**
     * Constructor order: fog of uncertainty, random productivity, troop support factor, production
     * repetition bonus, fight malus when damaged. BEGINNER disables all of them, STANDARD enables
     * only fog and the bonus, and ADVANCED enables everything.
     */
    BEGINNER  (false, false, false, 0.00f, false), // SUPPRESS CHECKSTYLE null productivity bonus
    /**
     * A factor of 0.16666667 on the documented 0.0 to 1.0 scale is about a one-sixth (16.7%) bonus
     * for each repeated production of the same item.
     */
    STANDARD  (true , false, false, 0.16666667f, false), // SUPPRESS CHECKSTYLE
    ADVANCED  (true , true , true, 0.16666667f, true ), // SUPPRESS CHECKSTYLE

    ;

    public static final String KEY = "GameProperties.RulesComplexity";

    private RulesComplexity(final boolean isWithFogOfUncertainty, final boolean isProductivityRandom, final boolean isWithTroopSupportFactor, final float productionRepetitionBonusFactor, final boolean isWithFightMalusWhenDamaged) {
        this.isWithFogOfUncertainty = isWithFogOfUncertainty;
        this.isProductivityRandom = isProductivityRandom;
        this.isWithTroopSupportFactor = isWithTroopSupportFactor;
        this.productionRepetitionBonusFactor = productionRepetitionBonusFactor;
        this.isWithFightMalusWhenDamaged = isWithFightMalusWhenDamaged;
    }

    /**
     * OrderTemplate offers the explore order only when this is true.
     */
    public final boolean isWithFogOfUncertainty;

    public final boolean isProductivityRandom;

    public final boolean isWithTroopSupportFactor;

    /**
     * 0.0 = no bonus, 1.0 = 100% bonus per repeated same production
     */
    public final float productionRepetitionBonusFactor;

    /**
     * Fight malus applies to units that are damaged
     */
    public final boolean isWithFightMalusWhenDamaged;
}
