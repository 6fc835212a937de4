/*
 * Builds one shared set of game templates: fourteen CommandableTemplate objects for units, cities
 * and bases, and nine FieldTemplate objects for map terrain, all held in final fields. Callers get
 * the set through the synchronized lazy accessor instance(), which runs the private constructor on
 * its first call and returns the same object on every later call. The constructor first combines
 * Bitfield32 masks into named link sets. It then builds each template with an array of exactly
 * three RulesComplexityDependentValues entries, and many of those entries reuse the same local
 * arrays and value objects. Finally it collects twelve of the commandables and all nine field
 * templates into the two lookup arrays.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;

/**
 * A place for static copies of commandables used in empire
 */
public class Templates {

  /**
   * The field is public and not final, so code that reads it directly instead of calling
   * instance() sees null until the first instance() call has run the constructor.
   */
  public static Templates instance ;
  /**
   * Creates the single Templates object on the first call and returns that same object afterwards.
   * Because the method is static synchronized, concurrent first callers lock on the class, only
   * one of them runs the constructor, and all of them receive the same reference.
   */
  public static synchronized Templates instance() {
    if (null==instance) {
      instance = new Templates() ;
    }
    return(instance) ;
  }

  /**
   * UNDEFINED and NOTHING get identical constructor arguments, including the same message key, but
   * they are two distinct objects. Reference comparison tells them apart even though every value
   * passed to them is the same.
   */
  public final CommandableTemplate UNDEFINED ;
  public final CommandableTemplate NOTHING ;
  /**
   * This is the commandable side of a city. FIELD_CITY further down takes its message key from
   * this template's messageKeyPrefix.
   */
  public final CommandableTemplate CMDL_CITY ;
  public final CommandableTemplate ARMY ;
  public final CommandableTemplate TANK ;
  public final CommandableTemplate BOMBER ;
  public final CommandableTemplate FIGHTER ;
  public final CommandableTemplate TRANSPORTER ;
  public final CommandableTemplate DESTROYER ;
  public final CommandableTemplate SUBMARINE ;
  public final CommandableTemplate CRUISER ;
  public final CommandableTemplate BATTLESHIP ;
  public final CommandableTemplate CARRIER ;
  public final CommandableTemplate AIRBASE ;

  /**
   * Package-private array of twelve commandables, CMDL_CITY through AIRBASE, without UNDEFINED and
   * NOTHING. Each entry's position equals its template's first constructor argument (CMDL_CITY 0,
   * ARMY 1, through AIRBASE 11). That is why FIGHTER (3) comes before BOMBER (4) here, although
   * the field declarations list BOMBER first.
   */
  final CommandableTemplate[] allCommandableTemplates ;

  /**
   * Byte 0 among the field templates. It shares its value set object with FIELD_CITY.
   */
  public final FieldTemplate UNEXPLORED ;

  public final FieldTemplate BORDER ;
  public final FieldTemplate SEA ;
  public final FieldTemplate LAND ;
  public final FieldTemplate ROUGH ;
  public final FieldTemplate RIVER ;
  public final FieldTemplate FOREST ;
  public final FieldTemplate MOUNTAIN ;

  public final FieldTemplate FIELD_CITY ;
  /**
   * Holds all nine field templates, but not in byte order. UNEXPLORED through LAND (bytes 0 to 3)
   * sit at positions 0 to 3, FIELD_CITY (byte 8) sits at position 4, and ROUGH through MOUNTAIN
   * (bytes 4 to 7) sit at positions 5 to 8. A field's byte therefore cannot be used as its
   * position in this array.
   */
  public final FieldTemplate[] allGameMapFieldTemplates ;


  /**
   * Private, so instance() is the only way to get an object. The order of steps matters: the masks
   * and shared value sets are local variables that later templates read, CMDL_CITY must be
   * assigned before FIELD_CITY reads it, and every final field must be assigned exactly once on
   * every path, or the class does not compile.
   */
  private Templates() {
    // An empty list of default name suggestions, shared by every template without its own names.
    String[] noNameSuggestions = new String[0] ;
    // Zero rows of ranges. Every slot that uses defaultExpensesAndValues_RS1 gets this empty
    // array.
    int[][] defaultRanges = new int[0][] ;

    // link bitmasks
    final int bit2 			= Bitfield32.bitmask(2) ;
    // bit0 is used only to strip index 0 out of allLinks, and as the first link mask in the third
    // value set of FIGHTER and BOMBER. bit2, declared just above, is used only as the first mask
    // in the third field value set of ROUGH, RIVER, FOREST and MOUNTAIN.
    final int bit0 			= Bitfield32.bitmask(0) ;

    // ORs the masks of indices 0 through 11, each exactly once; the listing is out of order, but
    // OR does not depend on order. UNDEFINED, NOTHING, the city, TRANSPORTER, DESTROYER, CRUISER,
    // BATTLESHIP and CARRIER pass this set just before their canMoveToLink flag.
    final int allLinks 			= Bitfield32.bitmask(2) | Bitfield32.bitmask(1) | Bitfield32.bitmask(3) | Bitfield32.bitmask(4) | Bitfield32.bitmask(5) | Bitfield32.bitmask(6) | Bitfield32.bitmask(7) | Bitfield32.bitmask(8) | Bitfield32.bitmask(9) | Bitfield32.bitmask(10) | Bitfield32.bitmask(0) | Bitfield32.bitmask(11) ;
    // Clears the bits of bitmask(0) from allLinks, leaving indices 1 through 11. FIGHTER and
    // BOMBER pass this as the second link mask of their specific value sets.
    final int allLinksButBit0 	= allLinks & ~bit0 ;
    // Covers indices 2 through 10. RIVER, FOREST and MOUNTAIN pass it as the second mask of their
    // third field value set.
    final int links2To10 		= Bitfield32.bitmask(2) | Bitfield32.bitmask(3) | Bitfield32.bitmask(4) | Bitfield32.bitmask(5) | Bitfield32.bitmask(6) | Bitfield32.bitmask(7) | Bitfield32.bitmask(8) | Bitfield32.bitmask(9) | Bitfield32.bitmask(10) ;
    // Index 6 appears twice, and the OR absorbs the repeat. The result covers indices 0, 1, 3, 4,
    // 5, 6, 8, 9, 10 and 11, leaving out 2 and 7. ARMY, TANK, FIGHTER, BOMBER and AIRBASE pass
    // this set before their canMoveToLink flag.
    final int marketLand 		= Bitfield32.bitmask(6) | Bitfield32.bitmask(1) | Bitfield32.bitmask(3) | Bitfield32.bitmask(4) | Bitfield32.bitmask(5) | Bitfield32.bitmask(6) | Bitfield32.bitmask(8) | Bitfield32.bitmask(9) | Bitfield32.bitmask(10) | Bitfield32.bitmask(0) | Bitfield32.bitmask(11) ;
    // Covers indices 0, 6, 7 and 8. Only SUBMARINE uses it, in the slot where the other templates
    // pass allLinks or marketLand.
    final int seaLinks1 		= Bitfield32.bitmask(6) | Bitfield32.bitmask(7) | Bitfield32.bitmask(8) | Bitfield32.bitmask(0) ;
    // Covers indices 1, 2 and 11. CRUISER and BATTLESHIP pass it as the first link mask in all
    // three value sets, paired with seaUnitLinks, so the pair together spans indices 1 through 11.
    final int warshipLinks 		= Bitfield32.bitmask(1) | Bitfield32.bitmask(2) | Bitfield32.bitmask(11) ;
    // armyLinks1 (indices 5, 6, 8, 9, 10) and armyLinks2 on the next line (indices 0 to 4 and 11)
    // share no index. Together they cover 0 through 11 except 7.
    final int armyLinks1 		= Bitfield32.bitmask(5) | Bitfield32.bitmask(6) | Bitfield32.bitmask(8) | Bitfield32.bitmask(9) | Bitfield32.bitmask(10) ;
    // ARMY's three value sets and TANK's third value set pass armyLinks1 and armyLinks2 as their
    // pair of link masks.
    final int armyLinks2 		= Bitfield32.bitmask(1) | Bitfield32.bitmask(2) | Bitfield32.bitmask(3) | Bitfield32.bitmask(4) | Bitfield32.bitmask(0) | Bitfield32.bitmask(11) ;
    // Covers indices 3 through 10. It is the second link mask of every sea-unit value set built
    // explicitly here: TRANSPORTER, DESTROYER, SUBMARINE, CRUISER, BATTLESHIP and CARRIER.
    final int seaUnitLinks 		= Bitfield32.bitmask(3) | Bitfield32.bitmask(4) | Bitfield32.bitmask(5) | Bitfield32.bitmask(6) | Bitfield32.bitmask(7) | Bitfield32.bitmask(8) | Bitfield32.bitmask(9) | Bitfield32.bitmask(10) ;

    // A single value set with no load, the empty defaultRanges, zero for all five int arguments
    // and 1.0f for the float. This one object fills slots in UNDEFINED, NOTHING, TANK, FIGHTER,
    // BOMBER, SUBMARINE, CARRIER and AIRBASE, so all of those slots share one instance.
    CommandableTemplate.RulesComplexityDependentValues defaultExpensesAndValues_RS1 = new CommandableTemplate.RulesComplexityDependentValues(
                LoadDefinition.NO_LOAD,
                defaultRanges,
                0, 0, 0,
                0, 0,
                1.0f) ;

    // Ten load definitions whose first arguments run from 1 to 10, the same numbers that ARMY
    // through CARRIER pass as their first constructor argument, each with 1 as the second
    // argument. The same array object goes to all three CMDL_CITY value sets, and later to the
    // field value set that UNEXPLORED and FIELD_CITY share.
    LoadDefinition[] cityLoadCapacities = new LoadDefinition[] {
        new LoadDefinition(1, 1),
        new LoadDefinition(2, 1),
        new LoadDefinition(3, 1),
        new LoadDefinition(4, 1),
        new LoadDefinition(5, 1),
        new LoadDefinition(6, 1),
        new LoadDefinition(7, 1),
        new LoadDefinition(8, 1),
        new LoadDefinition(9, 1),
        new LoadDefinition(10, 1)} ;

    // Has Integer.MAX_VALUE hitpoints, no sounds, an empty text key and no name suggestions. Its
    // first argument 15 lies outside the 0 to 11 used by the listed commandables, and it is not
    // placed in allCommandableTemplates.
    UNDEFINED = new CommandableTemplate(
                15,
                MilitaryBranch.NO_UNIT,
                false,
                "Game.Unit.Nothing",
                Integer.MAX_VALUE, // hitpoints
                // --- unit specifics ---
                new CommandableTemplate.RulesComplexityDependentValues[] {
                   defaultExpensesAndValues_RS1,
                   defaultExpensesAndValues_RS1,
                   defaultExpensesAndValues_RS1,
                },
                allLinks, false, // canMoveToLink
                0, 0, 0,
                9, false,
                null, // sound: prompt
                null, // sound: acceptOrder
                null, // sound: rejectOrder
                null, // sound: move
                null, // sound: attack
                null, // sound: defense
                null, // sound: dying
                "",
                noNameSuggestions
         );

    // Identical to UNDEFINED, argument for argument, but a separate object.
    NOTHING =  new CommandableTemplate(
                15,
                MilitaryBranch.NO_UNIT,
                false,
                "Game.Unit.Nothing",
                Integer.MAX_VALUE, // hitpoints
                // --- unit specifics ---
                new CommandableTemplate.RulesComplexityDependentValues[] {
                   defaultExpensesAndValues_RS1,
                   defaultExpensesAndValues_RS1,
                   defaultExpensesAndValues_RS1,
                   },
                allLinks, false, // canMoveToLink
                0, 0, 0,
                9, false,
                null, // sound: prompt
                null, // sound: acceptOrder
                null, // sound: rejectOrder
                null, // sound: move
                null, // sound: attack
                null, // sound: defense
                null, // sound: dying
                "",
                noNameSuggestions
         );

      // One row pairing 0 with Integer.MAX_VALUE. All three city value sets share this array.
      int[][] cityRanges = new int[][] {
                             {0, Integer.MAX_VALUE }
                             } ;

      // First argument 0 and zero hitpoints. Of its three value sets, only the third raises digit
      // and visibility to 2. Following the digit comments, d digits allow 10^d − 1 units: 1 digit
      // gives 9 and 2 digits give 99. Its last two arguments are a text key ending in .txt and the
      // list of city names.
      CMDL_CITY  = new CommandableTemplate(
                          0,
                          MilitaryBranch.LAND_UNIT,
                          true,
                          "Game.Field.City",
                          0, // hitpoints
                          // --- unit specifics ---
                          new CommandableTemplate.RulesComplexityDependentValues[] {
                             new CommandableTemplate.RulesComplexityDependentValues(
                                       cityLoadCapacities,
                                       cityRanges,
                                       Integer.MAX_VALUE, // TODO city spotter range 2
                                       1, 1, // 1 digit: 9 units, 1 visibility range
                                       0, 0,
                                       1.0f),
                             new CommandableTemplate.RulesComplexityDependentValues(
                                             cityLoadCapacities,
                                             cityRanges,
                                             Integer.MAX_VALUE, // TODO city spotter range 2
                                             1, 1, // 1 digit: 9 units, 1 visibility range
                                             0, 0,
                                             1.0f),
                             new CommandableTemplate.RulesComplexityDependentValues(
                                                cityLoadCapacities,
                                                cityRanges,
                                                Integer.MAX_VALUE, // TODO city spotter range 2
                                                2, 2, // 2 digits: 99 units, 2 visibility range
                                                0, 0,
                                                1.0f),
                             },
                          allLinks, false, // canMoveToLink
                          0, 2, 1,
                          0, true,
                          null, // sound: prompt
                          "AlertImp.wav", // sound: acceptOrder
                          "Alert.wav", // sound: rejectOrder
                          null, // sound: move
                          "Fire.wav", // sound: attack
                          "Fire.wav", // sound: defense
                          "Death_Army.wav", // sound: dying
                          "Game.Field.City.txt",
                          // list of city names ---
                          new String[] {  "Agincourt",
                             "Ashdown",
                             "Austerlitz",
                             "Bautzen",
                             "Berlin",
                             "Blore Heath",
                             "Bosworth",
                             "Breed's Hill",
                             "Bunker Hill",
                             "Cambrai",
                             "Cassino",
                             "Cawnpore",
                             "Chalons",
                             "Chancellorsville",
                             "Chickamauga Creek",
                             "Civitate",
                             "Coronel",
                             "Cross Lake",
                             "Denain",
                             "Dien Bien Phu",
                             "Dresden",
                             "Drepana",
                             "Edgehill",
                             "Eylau",
                             "Fehrbellin",
                             "Fleurus",
                             "Friedland",
                             "Fuentes de Onoro",
                             "Fullford",
                             "Gaza",
                             "Grantham",
                             "Golan Heights",
                             "Gorlice",
                             "Hampton Road",
                             "Hastings",
                             "Hiroshima",
                             "Hohenfriedburg",
                             "Ilipa",
                             "Issus",
                             "Jhelum River",
                             "Kablinu",
                             "Lech",
                             "Little big horn",
                             "Lissa",
                             "Maiwand",
                             "Majuba Hill",
                             "Marathon",
                             "Minden",
                             "Modder River",
                             "Nagasaki",
                             "Navarino",
                             "Novara",
                             "Paris",
                             "Pavia",
                             "Pharsalus",
                             "Pydna",
                             "Ridaneih",
                             "Rivoli",
                             "Rocroi",
                             "Rome",
                             "Saigon",
                             "Sedan",
                             "Shiloh",
                             "Sluys",
                             "Somme",
                             "Spion Kop",
                             "St Gotthard",
                             "Stalingrad",
                             "Thapsus",
                             "Tours",
                             "Tunisia",
                             "Ulundi",
                             "Verdun",
                             "Vimeiro",
                             "Wandewash",
                             "Waterloo",
                             "White Mountain","Wounded Knee"}
         );


      // One row {1, 0}. The same array backs all three ARMY value sets.
      int[][] armyRanges = new int[][] {
                         { 1, 0 }
                         } ;

      // 6 hitpoints. Its three value sets differ only in the third, which has visibility 2 instead
      // of 1. No text key (null) and no name suggestions.
      ARMY = new CommandableTemplate(
                1,
                MilitaryBranch.LAND_UNIT,
                true,
                "Game.Unit.Army",
                6, // 6 (5 +1) hitpoints
                // --- unit specifics ---
                new CommandableTemplate.RulesComplexityDependentValues[] {
                   new CommandableTemplate.RulesComplexityDependentValues(
                      LoadDefinition.NO_LOAD,
                      armyRanges,
                      Integer.MAX_VALUE,
                      1, 1, // 1 digit: 9 units, 1 visibility range
                      armyLinks1, armyLinks2,
                      1.0f),
                    new CommandableTemplate.RulesComplexityDependentValues(
                       LoadDefinition.NO_LOAD,
                       armyRanges,
                       Integer.MAX_VALUE,
                       1, 1, // 1 digit: 9 units, 1 visibility range
                       armyLinks1, armyLinks2,
                       1.0f),
                    new CommandableTemplate.RulesComplexityDependentValues(
                             LoadDefinition.NO_LOAD,
                             armyRanges,
                             Integer.MAX_VALUE, // TODO city spotter range 2
                             1, 2, // 1 digit: 9 units, 2 visibility range
                             armyLinks1, armyLinks2,
                             1.0f),
             },
                marketLand, false, // canMoveToLink
                2, 2, 1,
                2, true,
                "Prompt_Army.wav", // sound: prompt
                "AlertImp.wav", // sound: acceptOrder
                "Alert.wav", // sound: rejectOrder
                "Move_Army.wav", // sound: move
                "Fire.wav", // sound: attack
                "Fire.wav", // sound: defense
                "Death_Army.wav", // sound: dying
                null,
                noNameSuggestions
         );

         // Shares ARMY's movement set, trailing ints, sounds and link masks, but has 12 hitpoints.
         // Its first two value sets are the shared default, so only the third carries real values,
         // with two range rows {1,0} and {2,0}.
         TANK = new CommandableTemplate(
                   2,
                   MilitaryBranch.LAND_UNIT,
                   true,
                   "Game.Unit.Tank",
                   12, // hitpoints
                   // --- unit specifics ---
                   new CommandableTemplate.RulesComplexityDependentValues[] {
                      defaultExpensesAndValues_RS1,
                      defaultExpensesAndValues_RS1,
                      new CommandableTemplate.RulesComplexityDependentValues(
                         LoadDefinition.NO_LOAD,
                         new int[][] {
                            { 1, 0 } ,
                            { 2, 0 }
                            },
                         Integer.MAX_VALUE, // TODO city spotter range 2
                         1, 2, // 1 digit, visibility range 2
                         armyLinks1, armyLinks2,
                         1.0f),
                		},
                   marketLand, false, // canMoveToLink
                   2, 2, 1,
                   2, true,
                   "Prompt_Army.wav", // sound: prompt
                   "AlertImp.wav", // sound: acceptOrder
                   "Alert.wav", // sound: rejectOrder
                   "Move_Army.wav", // sound: move
                   "Fire.wav", // sound: attack
                   "Fire.wav", // sound: defense
                   "Death_Army.wav", // sound: dying
                   null,
                   noNameSuggestions
             );


       // The first value set is the shared default. The second has range {5,0}, radius 20, digit
       // and visibility 1, and first mask 0. The third has range {6,0}, radius 18, digit and
       // visibility 2, and first mask bit0. Only FIGHTER and BOMBER pass true for canMoveToLink.
       // The dying sound is null.
       FIGHTER = new CommandableTemplate(
                      3,
                      MilitaryBranch.AIR_UNIT,
                      true,
                      "Game.Unit.Fighter",
                      12, // hitpoints
                      // --- unit specifics ---
                      new CommandableTemplate.RulesComplexityDependentValues[] {
                    	 defaultExpensesAndValues_RS1,
                         new CommandableTemplate.RulesComplexityDependentValues(
                       		  LoadDefinition.NO_LOAD,
                       		  new int[][]{ { 5, 0 } },
                       		  20, // radius
                       		  1, 1, // digit, visibility
                       		  0, allLinksButBit0,
                       		  1.0f ),
                         new CommandableTemplate.RulesComplexityDependentValues(
                      		  LoadDefinition.NO_LOAD,
                      		  new int[][]{ { 6, 0 } },
                      		  18, // radius
                      		  2, 2, // digit, visibility
                      		  bit0, allLinksButBit0,
                      		  1.0f ),
                    },
                    marketLand, true, // canMoveToLink
                    2, 2, 1,
                    2, true,
                    "Prompt_Airplane.wav", // sound: prompt
                    "AlertImp.wav", // sound: acceptOrder
                    "Alert.wav", // sound: rejectOrder
                    "Move_Airplane.wav", // sound: move
                    "Fire.wav", // sound: attack
                    "Fire.wav", // sound: defense
                    null, // sound: dying
                    null,
                    noNameSuggestions
          );

          // The first two value sets are the shared default. The third has range {4,0}, radius 24,
          // digit and visibility 2, and the masks bit0 and allLinksButBit0. Its trailing ints 2,
          // 2, 2 differ from FIGHTER's 2, 2, 1 only in the last one.
          BOMBER = new CommandableTemplate(
                      4,
                      MilitaryBranch.AIR_UNIT,
                      true,
                      "Game.Unit.Bomber",
                      12, // hitpoints
                      // --- unit specifics ---
                      new CommandableTemplate.RulesComplexityDependentValues[] {
                    		  defaultExpensesAndValues_RS1,
                    		  defaultExpensesAndValues_RS1,
                    	      new CommandableTemplate.RulesComplexityDependentValues(
                             		  LoadDefinition.NO_LOAD,
                             		  new int[][]{ { 4, 0 } },
                             		  24, // radius
                             		  2, 2, // digit, visibility
                             		  bit0, allLinksButBit0,
                             		  1.0f ),
                   },
                   marketLand, true, // canMoveToLink
                   2, 2, 2,
                   2, true,
                   "Prompt_Airplane.wav", // sound: prompt
                   "AlertImp.wav", // sound: acceptOrder
                   "Alert.wav", // sound: rejectOrder
                   "Move_Airplane.wav", // sound: move
                   "Fire.wav", // sound: attack
                   "Fire.wav", // sound: defense
                   null, // sound: dying
                   null,
                   noNameSuggestions
         );

         // Three rows {1,2}, {2,4} and {2,6}. All three transporter value sets share this array.
         int[][] transporterRanges = new int[][]{ {1,2},{2,4},{2,6}  } ;
         // A single load entry (1,1), matching ARMY's first argument. The first two value sets use
         // this array, while the third builds its own array that adds (2,2).
         LoadDefinition[] transporterLoadCapacities = new LoadDefinition[] {
                           			  new LoadDefinition(1, 1) } ;

         // 30 hitpoints. The third value set differs from the first two by the extra load entry,
         // visibility 2, and 0.5f instead of 1.0f. The last two arguments are the text key and
         // twenty name suggestions.
         TRANSPORTER = new CommandableTemplate(
                   5,
                   MilitaryBranch.SEA_UNIT,
                   true,
                   "Game.Unit.Transporter",
                   30, // hitpoints
                   // --- unit specifics ---
                   new CommandableTemplate.RulesComplexityDependentValues[] {
                	   new CommandableTemplate.RulesComplexityDependentValues(
                         		  transporterLoadCapacities,
                           		  transporterRanges,
                           		  Integer.MAX_VALUE,
									  1, 1, // digit, visibility,
                           		  0, seaUnitLinks,
                           		  1.0f ),
                       		new CommandableTemplate.RulesComplexityDependentValues(
                            		  transporterLoadCapacities,
                              		  transporterRanges,
                              		  Integer.MAX_VALUE,
								  	  1, 1, // digit, visibility,
                              		  0, seaUnitLinks,
                              		  1.0f ),
                       		new CommandableTemplate.RulesComplexityDependentValues(
                            		  new LoadDefinition[] {
                              		  new LoadDefinition(1, 1),
                              		  new LoadDefinition(2, 2) },
                              		  transporterRanges,
                              		  Integer.MAX_VALUE,
								  	  1, 2, // digit, visibility,
                              		  0, seaUnitLinks,
                              		  0.5f ),
                  },
                   allLinks, false, // canMoveToLink
                   1, 1,
                   1, 1,
                   true,
                   "Prompt_Ship.wav", // sound: prompt
                   "AlertImp.wav", // sound: acceptOrder
                   "Alert.wav", // sound: rejectOrder
                   "Move_Ship.wav", // sound: move
                   "Fire.wav", // sound: attack
                   "Fire.wav", // sound: defense
                   "Death_Ship.wav", // sound: dying
                   "Game.Unit.Transporter.txt",
                   new String[] { "Aretha Franklyn",
                                  "Beluga",
                                  "Blue Whale",
                                  "Charlotte",
                                  "Courtney Love",
                                  "Friendship",
                                  "Gray Whale",
                                  "Humpback",
                                  "Kelly Osbourne",
                                  "Leviathan",
                                  "Moby Dick",
                                  "Montserrat Caball\u00e9",
                                  "Narwhal",
                                  "Orca",
                                  "Oprah Winfrey",
                                  "Queen Latifah",
                                  "Queen Mary",
                                  "Roseanne",
                                  "Sperm Whale",
                                  "Zaafaran" }
         );

         // Three rows {1,0}, {2,0} and {3,0}. All three destroyer value sets share this array.
         int[][] destroyerRanges = new int[][]{ {1,0},{2,0},{3,0} } ;

         // 24 hitpoints. It follows the same pattern as TRANSPORTER: the third value set raises
         // visibility to 2 and uses 0.5f. It has no load and a single name suggestion.
         DESTROYER = new CommandableTemplate(
                       6,
                       MilitaryBranch.SEA_UNIT,
                       true,
                       "Game.Unit.Destroyer",
                       24, // hitpoints
                       // --- unit specifics ---
                       new CommandableTemplate.RulesComplexityDependentValues[] {
                    	   new CommandableTemplate.RulesComplexityDependentValues(
                            		  LoadDefinition.NO_LOAD,
                            		  destroyerRanges,
                            		  Integer.MAX_VALUE, // Radius of action
									  1, 1, // digit, visibility,
                            		  0, seaUnitLinks,
                            		  1.0f ),
                           new CommandableTemplate.RulesComplexityDependentValues(
                                		  LoadDefinition.NO_LOAD,
                                		  destroyerRanges,
                                		  Integer.MAX_VALUE, // Radius of action
									  	  1, 1, // digit, visibility,
                                		  0, seaUnitLinks,
                                		  1.0f ),
                           new CommandableTemplate.RulesComplexityDependentValues(
                                		  LoadDefinition.NO_LOAD,
                                		  destroyerRanges,
                                		  Integer.MAX_VALUE, // Radius of action
									  	  1, 2, // digit, visibility,
                                		  0, seaUnitLinks,
                                		  0.5f ),
                       },
                       allLinks, false, // canMoveToLink
                       2, 2,
                       1, 2,
                       true,
                       "Prompt_Ship.wav", // sound: prompt
                       "AlertImp.wav", // sound: acceptOrder
                       "Alert.wav", // sound: rejectOrder
                       "Move_Ship.wav", // sound: move
                       "Fire.wav", // sound: attack
                       "Fire.wav", // sound: defense
                       "Death_Ship.wav", // sound: dying
                       "Game.Unit.Destroyer.txt",
                       new String[] { "Killer shark" }
            );

            // Two rows {1,0} and {2,0}, shared by the second and third submarine value sets.
            int[][] submarineRanges = new int[][]{ {1,0},{2,0} } ;

            // 24 hitpoints, and its movement set is seaLinks1. The first value set is the shared
            // default. The second and third differ only in the float, 1.0f against 0.5f;
            // visibility stays 1 in both.
            SUBMARINE = new CommandableTemplate(
                          7,
                          MilitaryBranch.SEA_UNIT,
                          true,
                          "Game.Unit.Submarine",
                          24, // hitpoints
                          // --- unit specifics ---
                          new CommandableTemplate.RulesComplexityDependentValues[] {
                        	  defaultExpensesAndValues_RS1,
                        	  new CommandableTemplate.RulesComplexityDependentValues(
                             		  LoadDefinition.NO_LOAD,
                             		  submarineRanges,
                             		  Integer.MAX_VALUE, // Radius of action
									  1, 1, // digit, visibility,
                             		  0, seaUnitLinks,
                             		  1.0f ),
                              new CommandableTemplate.RulesComplexityDependentValues(
                                   	  LoadDefinition.NO_LOAD,
                                   	  submarineRanges,
                                   	  Integer.MAX_VALUE, // Radius of action
									  1, 1, // digit, visibility,
                                   	  0, seaUnitLinks,
                                   	  0.5f ),
                          },
                          seaLinks1, false, // canMoveToLink
                          2, 1,
                          3, 2,
                          true,
                          "Prompt_Ship.wav", // sound: prompt
                          "AlertImp.wav", // sound: acceptOrder
                          "Alert.wav", // sound: rejectOrder
                          "Move_Ship.wav", // sound: move
                          "Fire.wav", // sound: attack
                          "Fire.wav", // sound: defense
                          "Death_Ship.wav", // sound: dying
                          "Game.Unit.Submarine.txt",
                          new String[] { "Nautilus", "Red October" }
             );

             // Eight rows: four {1,0} followed by four {2,0}. BATTLESHIP uses the same pattern
             // with six and six.
             int[][] cruiserRanges = new int[][]{ {1,0},{1,0},{1,0},{1,0}, {2,0},{2,0},{2,0},{2,0} } ;

             // 36 hitpoints. All three value sets use warshipLinks and seaUnitLinks, and the third
             // raises visibility to 2 with 0.5f.
             CRUISER = new CommandableTemplate(
                           8,
                           MilitaryBranch.SEA_UNIT,
                           true,
                           "Game.Unit.Cruiser",
                           36, // hitpoints
                           // --- unit specifics ---
                           new CommandableTemplate.RulesComplexityDependentValues[] {
                        	   new CommandableTemplate.RulesComplexityDependentValues(
                                		  LoadDefinition.NO_LOAD,
                                		  cruiserRanges,
                                		  Integer.MAX_VALUE, // Radius of action
									  	  1, 1, // digit, visibility,
                                		  warshipLinks, seaUnitLinks,
                                		  1.0f ),
                               new CommandableTemplate.RulesComplexityDependentValues(
                                    	  LoadDefinition.NO_LOAD,
                                    	  cruiserRanges,
                                    	  Integer.MAX_VALUE, // Radius of action
									  	  1, 1, // digit, visibility,
                                    	  warshipLinks, seaUnitLinks,
                                    	  1.0f ),
                               new CommandableTemplate.RulesComplexityDependentValues(
                                    	  LoadDefinition.NO_LOAD,
                                    	  cruiserRanges,
                                    	  Integer.MAX_VALUE, // Radius of action
									  	  1, 2, // digit, visibility,
                                    	  warshipLinks, seaUnitLinks,
                                    	  0.5f ),
                          },
                          allLinks, false, // canMoveToLink
                          2, 2,
                          2, 2,
                          true,
                          "Prompt_Ship.wav", // sound: prompt
                          "AlertImp.wav", // sound: acceptOrder
                          "Alert.wav", // sound: rejectOrder
                          "Move_Ship.wav", // sound: move
                          "Fire.wav", // sound: attack
                          "Fire.wav", // sound: defense
                          "Death_Ship.wav", // sound: dying
                          "Game.Unit.Cruiser.txt",
                          new String[] { "Nobility" } // also see battleship txt!
             );

             // Twelve rows: six {1,0} followed by six {2,0}.
             int[][] battleshipRanges = new int[][]{ {1,0},{1,0},{1,0},{1,0},{1,0},{1,0}, {2,0},{2,0},{2,0},{2,0},{2,0},{2,0} } ;

         	 // Matches CRUISER in masks, sounds and value set pattern. It differs in 60 hitpoints,
         	 // twelve range rows, and a third trailing int of 3 instead of 2.
         	 BATTLESHIP  = new CommandableTemplate(
                           9,
                           MilitaryBranch.SEA_UNIT,
                           true,
                           "Game.Unit.Battleship",
                           60, // hitpoints
                           // --- unit specifics ---
                           new CommandableTemplate.RulesComplexityDependentValues[] {
                        	   new CommandableTemplate.RulesComplexityDependentValues(
                                		  LoadDefinition.NO_LOAD,
                                		  battleshipRanges,
                                		  Integer.MAX_VALUE, // Radius of action
									  	  1, 1, // digit, visibility,
                                		  warshipLinks, seaUnitLinks,
                                		  1.0f ),
                               new CommandableTemplate.RulesComplexityDependentValues(
                                    	  LoadDefinition.NO_LOAD,
                                    	  battleshipRanges,
                                    	  Integer.MAX_VALUE, // Radius of action
									  	  1, 1, // digit, visibility,
                                    	  warshipLinks, seaUnitLinks,
                                    	  1.0f ),
                               new CommandableTemplate.RulesComplexityDependentValues(
                                    	  LoadDefinition.NO_LOAD,
                                    	  battleshipRanges,
                                    	  Integer.MAX_VALUE, // Radius of action
									  	  1, 2, // digit, visibility,
                                    	  warshipLinks, seaUnitLinks,
                                    	  0.5f ),
                          },
                          allLinks, false, // canMoveToLink
                          2, 2,
                          3, 2,
                          true,
                          "Prompt_Ship.wav", // sound: prompt
                          "AlertImp.wav", // sound: acceptOrder
                          "Alert.wav", // sound: rejectOrder
                          "Move_Ship.wav", // sound: move
                          "Fire.wav", // sound: attack
                          "Fire.wav", // sound: defense
                          "Death_Ship.wav", // sound: dying
                          "Game.Unit.Battleship.txt",
                          new String[] { "Noblesse oblige" } // also see cruiser txt!
                  );

          // Eight rows. The second values count from 1 to 8, and the first value is 1 for the
          // first four rows and 2 for the last four.
          int[][] carrierRanges = new int[][]{ {1,1},{1,2},{1,3},{1,4},{2,5},{2,6},{2,7},{2,8}  } ;
          // A single load entry (3,1); 3 is the first constructor argument of FIGHTER.
          LoadDefinition[] carrierLoadCapacities = new LoadDefinition[] {
                        					  new LoadDefinition(3, 1) } ;

          // 48 hitpoints. The first value set is the shared default. The second and third share
          // the load and range arrays and differ only in visibility. Both use 1.0f, whereas the
          // other five sea units use 0.5f in their third value set.
          CARRIER = new CommandableTemplate(
                        10,
                        MilitaryBranch.SEA_UNIT,
                        true,
                        "Game.Unit.Carrier",
                        48, // hitpoints
                        // --- unit specifics ---
                        new CommandableTemplate.RulesComplexityDependentValues[] {
                        	defaultExpensesAndValues_RS1,
                        	new CommandableTemplate.RulesComplexityDependentValues(
                        			carrierLoadCapacities,
                        			carrierRanges,
                        			Integer.MAX_VALUE,
                        			1,1, // digit, visibility,
                        			0, seaUnitLinks,
                        			1.0f ),
                        	new CommandableTemplate.RulesComplexityDependentValues(
                        			carrierLoadCapacities,
                        			carrierRanges,
                        			Integer.MAX_VALUE,
                        			1,2, // digit, visibility,
                        			0, seaUnitLinks,
                        			1.0f ),

                     },
                     allLinks, false, // canMoveToLink
                     1, 2,
                     1, 1,
                     true,
                     "Prompt_Ship.wav", // sound: prompt
                     "AlertImp.wav", // sound: acceptOrder
                     "Alert.wav", // sound: rejectOrder
                     "Move_Ship.wav", // sound: move
                     "Fire.wav", // sound: attack
                     "Fire.wav", // sound: defense
                     "Death_Ship.wav", // sound: dying
                     "Game.Unit.Carrier.txt",
                     new String[] { "Abraham Lincoln",
                                 "America",
                                 "Carl Vinson",
                                 "Constellation",
                                 "Coral Sea",
                                 "Dwight D. Eisenhower",
                                 "Forrestal",
                                 "Franklin D. Roosevelt",
                                 "George H. W. Bush",
                                 "George Washington",
                                 "Gerald R. Ford",
                                 "Harry S. Truman",
                                 "Independence",
                                 "Iwo Jima",
                                 "John C. Stennis",
                                 "John F. Kennedy",
                                 "Kitty Hawk",
                                 "Midway",
                                 "Nimitz",
                                 "Philippine Sea",
                                 "Ranger",
                                 "Ronald Reagan",
                                 "Saipan",
                                 "Saratoga",
                                 "Tarawa",
                                 "Theodore Roosevelt",
                                 "United States",
                                 "Valley Forge",
                                 "Wright" }
         );

         // Zero hitpoints, and its third argument is false, as in UNDEFINED and NOTHING. Only its
         // third value set is specific: loads (3,1) and (4,1), matching the FIGHTER and BOMBER
         // numbers, one range row {0,8}, and both link masks 0. The constructor then gathers the
         // twelve commandables into allCommandableTemplates, so a new commandable appears there
         // only if it is added to that list as well.
         AIRBASE = new CommandableTemplate(
                     11,
                     MilitaryBranch.LAND_UNIT,
                     false,
                     "Game.Unit.Airbase",
                     0, // hitpoints
                     // --- unit specifics ---
                     new CommandableTemplate.RulesComplexityDependentValues[] {
                    	 defaultExpensesAndValues_RS1,
                    	 defaultExpensesAndValues_RS1,
                    	 new CommandableTemplate.RulesComplexityDependentValues(
                        		 new LoadDefinition[] {
                      					  new LoadDefinition(3, 1),
                      					  new LoadDefinition(4, 1) },
                      			new int[][]{ { 0, 8 }  },
                      			Integer.MAX_VALUE,
                      			1,2, // digit, visibility,
                      			0, 0,
                      			1.0f ),
                     },
                     marketLand, false, // canMoveToLink
                     0, 2,
                     1, 0,
                     true,
                     null, // sound: prompt
                     "AlertImp.wav", // sound: acceptOrder
                     "Alert.wav", // sound: rejectOrder
                     null, // sound: move
                     "Fire.wav", // sound: attack
                     "Fire.wav", // sound: defense
                     "Death_Army.wav", // sound: dying
                     null,
                     noNameSuggestions
           );

		    // create a compressed list of all activeComandableTemplates...
			 allCommandableTemplates = new CommandableTemplate[] {
      	CMDL_CITY,
      	ARMY,
      	TANK,
      	FIGHTER,
      	BOMBER,
      	TRANSPORTER,
      	DESTROYER,
      	SUBMARINE,
      	CRUISER,
      	BATTLESHIP,
      	CARRIER,
      	AIRBASE
      };

			// ----------------------------------------------------------------------------------------------------
			// ---------- load capacities ---------------------------------------------------------------
			// ----------------------------------------------------------------------------------------------------

				LoadDefinition[] landLoadCapacities = new LoadDefinition[] {
						new LoadDefinition(1, 		1),
						new LoadDefinition(2, 		1),
						new LoadDefinition(4,	1),
						new LoadDefinition(3,   1)
			} ;

				// Built the same way as landLoadCapacities just above (first arguments 1, 2, 4,
				// 3), but without the (2,1) entry, leaving 1, 4, 3 in the same order.
				LoadDefinition[] mountainLoadCapacities = new LoadDefinition[] {
						new LoadDefinition(1, 		1),
						new LoadDefinition(4,	1),
						new LoadDefinition(3,   1)
			} ;



			// ---------------------------------------------------------------------------------------------------------------------------
		     //                                                                                VALUES at lowest
		    // ---------------------------------------------------------------------------------------------------------------------------
			FieldTemplate.RulesComplexityDependentValues defaultRS1Fields_lowestRS =
							new FieldTemplate.RulesComplexityDependentValues(
									cityLoadCapacities,
									 0,  0
									) ;

			// These are aliases, not copies. UNEXPLORED's three slots and FIELD_CITY's three slots
			// all point at the one defaultRS1Fields_lowestRS object, built from cityLoadCapacities
			// with both masks 0.
			final FieldTemplate.RulesComplexityDependentValues unexploredDefaultRS1Fields_lowestRS = defaultRS1Fields_lowestRS ;
			final FieldTemplate.RulesComplexityDependentValues fieldCityDefaultRS1Fields_lowestRS = defaultRS1Fields_lowestRS ;

      // Byte 0; the first boolean is true and the second false; one digit per template.
      UNEXPLORED = new FieldTemplate(
      		(byte) 0,
      		"Game.Field.Unexplored",
          	true,
        	false,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			unexploredDefaultRS1Fields_lowestRS,
          			unexploredDefaultRS1Fields_lowestRS,
          			unexploredDefaultRS1Fields_lowestRS } ) ;


      // No load and both masks 0. Only BORDER uses it, in all three slots.
      final FieldTemplate.RulesComplexityDependentValues borderDefaultRS1Fields_lowestRS =
    		  new FieldTemplate.RulesComplexityDependentValues(
		    		  LoadDefinition.NO_LOAD,
		    		  0,  0
		    		  ) ;

      // Byte 1 with both booleans false. It is the only field template with 0 digitsPerTemplate.
      BORDER = new FieldTemplate(
      		(byte) 1,
      		"Game.Field.Border",
          	false,
        	false,
          	0, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			borderDefaultRS1Fields_lowestRS,
          			borderDefaultRS1Fields_lowestRS,
          			borderDefaultRS1Fields_lowestRS } ) ;


      // Eight load entries with first arguments 3 to 10, listed in the order 4, 3, 5 to 10.
      // Numbers 1 and 2, which the land capacities include, are left out.
      final FieldTemplate.RulesComplexityDependentValues seaDefaultRS1Fields_lowestRS =
    		  new FieldTemplate.RulesComplexityDependentValues(
		    		  new LoadDefinition[] {
				                   			new LoadDefinition(4,    	1),
				                   			new LoadDefinition(3,    	1),
				                   			new LoadDefinition(5,	1),
				                   			new LoadDefinition(6,		1),
				                   			new LoadDefinition(7,		1),
				                   			new LoadDefinition(8,		1),
				                   			new LoadDefinition(9,	1),
				                   			new LoadDefinition(10,		1) },
		    		  0,  0
		    		  ) ;

      // Byte 2. Its booleans are false then true, the reverse of LAND's.
      SEA = new FieldTemplate(
      		(byte) 2,
      		"Game.Field.Sea",
          	false,
        	true,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			seaDefaultRS1Fields_lowestRS,
          			seaDefaultRS1Fields_lowestRS,
          			seaDefaultRS1Fields_lowestRS } ) ;


      // Wraps landLoadCapacities with both masks 0. This object fills all three LAND slots and the
      // first two slots of ROUGH, RIVER, FOREST and MOUNTAIN.
      final FieldTemplate.RulesComplexityDependentValues landDefaultRS1Fields_lowestRS =
    		  new FieldTemplate.RulesComplexityDependentValues(
				    		  landLoadCapacities,
				    		  0,  0
				    		  ) ;

      // Byte 3. All three slots point to the same value set object.
      LAND = new FieldTemplate(
      		(byte) 3,
      		"Game.Field.Land",
          	true,
        	false,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS } ) ;


      // Byte 4. Only the third slot differs from LAND: it has first mask bit2 and second mask 0.
      ROUGH = new FieldTemplate(
      		(byte) 4,
      		"Game.Field.Rough",
          	true,
        	false,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS,
          			new FieldTemplate.RulesComplexityDependentValues(
		    		  landLoadCapacities,
		    		  bit2,  0
		    		  ) } ) ;

      // Byte 5. Its second boolean is true, unlike ROUGH, FOREST and MOUNTAIN. Its third slot
      // pairs bit2 with links2To10.
      RIVER = new FieldTemplate(
      		(byte) 5,
      		"Game.Field.River",
          	true,
        	true,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS,
          			new FieldTemplate.RulesComplexityDependentValues(
		    		  landLoadCapacities,
		    		  bit2,  links2To10
		    		  ) } ) ;

      // Byte 6. Same values as RIVER except that the second boolean is false.
      FOREST = new FieldTemplate(
      		(byte) 6,
      		"Game.Field.Forest",
          	true,
        	false,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS,
          			new FieldTemplate.RulesComplexityDependentValues(
		    		  landLoadCapacities,
		    		  bit2,  links2To10
		    		  ) } ) ;

      // Byte 7. Same masks as FOREST, but its third slot uses mountainLoadCapacities.
      MOUNTAIN = new FieldTemplate(
      		(byte) 7,
      		"Game.Field.Mountain",
          	true,
        	false,
          	1, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			landDefaultRS1Fields_lowestRS,
          			landDefaultRS1Fields_lowestRS,
          			new FieldTemplate.RulesComplexityDependentValues(
		    		  mountainLoadCapacities,
		    		  bit2,  links2To10
		    		  ) } ) ;


	  // Byte 8. It reads CMDL_CITY.messageKeyPrefix, so CMDL_CITY must be assigned earlier; Java
	  // rejects reading a blank final field by simple name before it is definitely assigned. Both
	  // booleans are true, as in RIVER, and digitsPerTemplate is Integer.MAX_VALUE. The array
	  // built next places this template at position 4, not 8.
	  FIELD_CITY = new FieldTemplate(
      		(byte) 8,
      		CMDL_CITY.messageKeyPrefix,
          	true,
        	true,
          	Integer.MAX_VALUE, // digitsPerTemplate
          	new FieldTemplate.RulesComplexityDependentValues[] {
          			fieldCityDefaultRS1Fields_lowestRS,
          			fieldCityDefaultRS1Fields_lowestRS,
          			fieldCityDefaultRS1Fields_lowestRS } ) ;



      // create a compressed list of all Field Templates
      allGameMapFieldTemplates = new FieldTemplate[] {
      	UNEXPLORED,
      	BORDER,
      	SEA,
      	LAND,
      	FIELD_CITY,
      	ROUGH,
      	RIVER,
      	FOREST,
      	MOUNTAIN
      } ;
  }


}
