/*
 * Gathers one player's figures for a status report: one StatusReportUnitData per template, in list
 * order, then map, city and troop totals. Each unit entry counts the cities producing its
 * template, the fewest turns until one is ready, the player's units of that template in the field,
 * and the player's losses and kills. All figures are fixed once the constructors finish; only the
 * colour lookup reads the game view later.
 */
package de.selvodor.empire.logic;

import java.util.LinkedList;
import java.util.List;

/**
 * Section model for the status report.
 */
public class StatusReportPlayerData {

	  /**
	   * Units section model.
	   */
  public static class StatusReportUnitData {
    public final GameView gameView;
    public final int playerId;
    public final CommandableTemplate template;
    public final int cntInField;
    public final int cntLosses;
    public final int cntKills;
    public final int inProduction;
    public final int nextReadyIn;

    public StatusReportUnitData(GameView gameView, int playerId, CommandableTemplate template) {
      this.gameView = gameView;
      this.playerId = playerId;
      this.template = template;

      int cntInProduction = 0;
      // Stays Integer.MAX_VALUE when no city of the player produces this template.
      int minNextReadyIn = Integer.MAX_VALUE;
      // Reads the game state's full map, not the player's view map used for the totals further
      // down.
      final List<FieldCity> cities = gameView.getGameState().getMap().findCities(playerId);
      for (FieldCity city : cities) {
        // Compared by reference, whereas field units below are matched by template id.
        if (city.getUnitInProduction() == template) {
          cntInProduction++;
          final int producedIn = city.getTurnsToProduce();
          if (producedIn < minNextReadyIn) {
            minNextReadyIn = producedIn;
          }
        }
      }
      this.inProduction = cntInProduction;
      this.nextReadyIn = minNextReadyIn;

      int cntUnits = 0;
      for (UnitAlike unit : gameView.getUnits()) {
        if (  unit.getKey().getPlayerId() == playerId
            && unit.getKey().getTemplateId() == template.id) {
          cntUnits++;
        }
      }
      this.cntInField = cntUnits;

      final Player player = gameView.getPlayer(playerId);
      this.cntLosses = player.getCntUnitsLost(template);
      this.cntKills  = player.getCntUnitsKilled(template);
    }

    /**
     * Looked up on each call rather than stored at construction.
     */
    public int getPlayerColorId() {
      return gameView.getPlayer(playerId).getPlayerColorId();
    }
  }

  public final List<StatusReportUnitData> units = new LinkedList<StatusReportUnitData>();
  public final int mapTotal;
  public final int mapKnown;
  public final int citiesTotal;
  public final int citiesPlayer;
  public final int troopsPlayer;
  public final float troopsFactor;


  //--------------------------------------------------------------------------------------------

  public StatusReportPlayerData(GameView gameView, int playerId, List<CommandableTemplate> templates) {
    for (CommandableTemplate template : templates) {
      StatusReportUnitData unitData = new StatusReportUnitData(gameView, playerId, template);
      this.units.add(unitData);
    }

    final GameMap map = gameView.getPlayerMap();
    this.mapTotal = map.countAllFields();
    this.mapKnown = map.countKnownFields();
    this.citiesTotal = map.getAllCities().size();
    this.citiesPlayer = map.findCities(playerId).size();
    // Cities are subtracted from the commandables count, e.g. 7 commandables and 2 cities give 5
    // troops.
    this.troopsPlayer = gameView.getGameState().findCommandables(playerId).size()
        - this.citiesPlayer;

    this.troopsFactor = gameView.getGameState().getTroopsSupportFactor(playerId);
  }

}
