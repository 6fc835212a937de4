package de.selvodor.empire.logic;

import de.selvodor.tools.BorderMode;
import de.selvodor.tools.TopologyMode;

/**
 * Builds the tutorial game: a small fixed world of two islands and an islet, a human player against one computer
 * player, each starting with one city and one army.
 */
public class Tutorial {

	/**
	 * The tutorial world, row by row (y), one character per column (x): # border, ~ sea, . land, : rough, * forest,
	 * ^ mountain, o neutral city, a city of player 0 (human), b city of player 1 (computer).
	 */
	private static final String[] WORLD = {
		"####################",
		"#~~~~~~~~~~~~~~~~~~#",
		"#~~...~~~~~~~~..~~~#",
		"#~.a..*~~~~~~.*:.~~#",
		"#~..:..~~~~~~..o..~#",
		"#~.*.o.~~~~~~.^..~~#",
		"#~~.^..~~~~~~.b..~~#",
		"#~~~..~~~~~~~~...~~#",
		"#~~~~~~~..~~~~~~~~~#",
		"#~~~~~~~.o~~~~~~~~~#",
		"#~~~~~~~~~~~~~~~~~~#",
		"####################",
	};

	/**
	 * Creates the tutorial map with its game properties; the map is not finished yet. The cities of the players are
	 * already owned, so GameState does not pick random starting cities.
	 *
	 * @param level the tutorial to build (there is only one)
	 */
	public GameMap createMap(TutorialLevel level) {
		GameProperties props = new GameProperties();
		props.setSize(0, WORLD[0].length());
		props.setSize(1, WORLD.length);
		props.setTopologyMode(TopologyMode.SQUARE8);
		props.setBorderMode(BorderMode.ALL);
		props.setRulesComplexity(RulesComplexity.BEGINNER);
		props.setQuickstart(false);
		props.setName("Tutorial");
		props.setTimestampNow();
		// Players 0 and 1 are human by default, the others take no part.
		props.getPlayers()[1].setPlayerTypeId(PlayerType.COMPUTER_SIMPLE.id);

		// The constructor lays the border and fills the rest with sea.
		GameMap map = new GameMap(props);
		Templates t = Templates.instance();
		int cityId = 0;
		for (int y = 0; y < WORLD.length; y++) {
			for (int x = 0; x < WORLD[y].length(); x++) {
				char c = WORLD[y].charAt(x);
				switch (c) {
				case '.':
					map.setField(new Field(x, y, t.LAND.id));
					break;
				case ':':
					map.setField(new Field(x, y, t.ROUGH.id));
					break;
				case '*':
					map.setField(new Field(x, y, t.FOREST.id));
					break;
				case '^':
					map.setField(new Field(x, y, t.MOUNTAIN.id));
					break;
				case 'o':
				case 'a':
				case 'b':
					FieldCity city = new FieldCity(cityId++, x, y);
					if ('o' != c) {
						city.setPlayerId(c - 'a');
					}
					map.setField(city);
					break;
				default:
					// border and sea are there already
				}
			}
		}
		return map;
	}

	/**
	 * Sets up the starting position: every city of a player produces armies and holds one army.
	 *
	 * @param gameState the game built from the map of createMap
	 * @param level the tutorial (there is only one)
	 */
	public void createTutorial(GameState gameState, TutorialLevel level) {
		Templates t = Templates.instance();
		for (Player player : gameState.getProperties().getPlayers()) {
			if (player.isPlayer()) {
				for (FieldCity city : gameState.getMap().findCities(player.getId())) {
					// As in GameState.initForQuickStart, the units are made in their player's context.
					gameState.getGameStateBasics().setPlayerAndTurn(player.getId(), 0);
					city.setProduction(t.ARMY);
					gameState.addUnit(city, new Unit(gameState, t.ARMY, player.getId(), city));
				}
			}
		}
	}
}
