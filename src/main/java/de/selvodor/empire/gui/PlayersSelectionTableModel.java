/*
 * Table model for editing the players of a game's properties, one row per player, with columns for
 * number, type, colour, both handicaps and name. Reads map stored ids to enum or colour objects,
 * and writes map combo items back to ids on the shared Player objects. A colour change swaps
 * colours with the player who held the chosen colour, so no two players share one. Editing is
 * governed by the editable flag and by each player's type.
 */
package de.selvodor.empire.gui;

import de.selvodor.empire.logic.GameProperties;
import de.selvodor.empire.logic.Player;
import de.selvodor.empire.logic.PlayerHandicap;
import de.selvodor.empire.logic.PlayerType;
import de.selvodor.tools.Messages;
import de.selvodor.tools.PlayerColor;
import de.selvodor.tools.gui.TableCellComboBoxRenderer;
import de.selvodor.tools.gui.TableColumnModel;
import de.selvodor.tools.gui.TableModel;

/**
 * Input Table Model for players selection.
 */
public class PlayersSelectionTableModel extends TableModel {
	private static final long serialVersionUID = 1L;

	private static final TableColumnModel[] COLUMNS = new TableColumnModel[] {
		new TableColumnModel(
			"GameProperties.Players.Number.Heading", Integer.class, 5),
		new TableColumnModel(
			"GameProperties.Players.Type.Heading", PlayerType.class, 25),
		new TableColumnModel(
			"GameProperties.Players.Color.Heading", PlayerColor.class, 15),
		new TableColumnModel(
			"GameProperties.Players.HandicapFight.Heading", PlayerHandicap.class, 35),
		new TableColumnModel(
			"GameProperties.Players.HandicapProduction.Heading", PlayerHandicap.class, 35),
		new TableColumnModel(
			"GameProperties.Players.Name.Heading", String.class, 25)
	};
	
	/**
	 * These indices must match the positions in COLUMNS.
	 */
	private static final int COL_IDX_NUMBER = 0;
	private static final int COL_IDX_TYPE = 1;
	private static final int COL_IDX_COLOR = 2;
	private static final int COL_IDX_HANDICAP_FIGHT = 3;
	private static final int COL_IDX_HANDICAP_PRODUCTION = 4;
	private static final int COL_IDX_NAME = 5;

	/**
	 * Holds the array returned by the game properties, so edits change those Player objects
	 * directly.
	 */
	private final Player[] players;
	private final boolean isEditable; 
	
	public PlayersSelectionTableModel(
			GameProperties gameProperties, Messages messages, boolean isEditable) {
		super(messages);
		players = gameProperties.getPlayers();
		this.isEditable = isEditable;
	}

	/** @see de.selvodor.tools.gui.TableModel#getColumns() */
	@Override public TableColumnModel[] getColumns() {
		return COLUMNS;
	}

	/**
	 * Number of rows.
	 */
	@Override
	public int getRowCount() {
		// The row count is fixed at six, so the players array must hold at least six entries.
		return Player.MAX_NUMBER_OF_PLAYERS;
	}
	
	@Override
	public Object getValueAt(int row, int column) {
		logger.trace("getValueAt(" + row + "," + column + ")");
		Object resultObj;
		Player player = players[row];
		switch (column) {
		case COL_IDX_NUMBER:
			// The number column is 1-based, so row 0 shows 1.
			resultObj = new Integer(row + 1); break;
		case COL_IDX_TYPE:
			// Stored ids are used as enum ordinals, so each id must lie within the enum's range.
			resultObj = PlayerType.values()[player.getPlayerTypeId()]; break;
		case COL_IDX_COLOR:
			resultObj = PlayerColor.get(player.getPlayerColorId()); break;
		case COL_IDX_HANDICAP_FIGHT:
			resultObj = PlayerHandicap.values()[player.getHandicapFightId()]; break;
		case COL_IDX_HANDICAP_PRODUCTION:
			resultObj = PlayerHandicap.values()[player.getHandicapProductionId()]; break;
		case COL_IDX_NAME:
			resultObj = player.getName(); break;
		default:
			resultObj = "--"; break;
		}
		return resultObj;
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		logger.trace("setValueAt(" + row + "," + column + ")");
		Player player = players[row];
		switch (column) {
		case COL_IDX_TYPE:
			// getIdxOf turns the chosen combo item back into its list index, which is the type
			// ordinal.
			int typeId = TableCellComboBoxRenderer.getIdxOf(aValue);
			setPlayerTypeId(row, typeId);
			break;
		case COL_IDX_COLOR:
			int colorId = 15;
			// The colour arrives either as a PlayerColor or as a plain Integer id.
			if (aValue instanceof PlayerColor) {
				colorId = ((PlayerColor) aValue).getId();
			} else {
				colorId = (Integer) aValue;
			}
			setPlayerColorId(row, colorId); break;
		case COL_IDX_HANDICAP_FIGHT:
		// Both handicap columns share one conversion and differ only in which id they set.
		case COL_IDX_HANDICAP_PRODUCTION:
			int handicapId = TableCellComboBoxRenderer.getIdxOf(aValue);
			if (COL_IDX_HANDICAP_FIGHT == column) {
				player.setHandicapFightId(handicapId);
			} else {
				player.setHandicapProductionId(handicapId);
			}
			break;
		case COL_IDX_NAME:
			player.setName((String) aValue); break;
		}
	}

	/** Swaps colors with the player currently holding the requested color. */
	protected void setPlayerColorId(int playerIndex, int playerColorId) {
		logger.trace("setPlayerColorId(" + playerIndex + "," + playerColorId + ")");
		Player player = players[playerIndex];
		int otherIdx = -1;
		for (int i = 0; i < players.length; i++) {
			if (players[i].getPlayerColorId() == playerColorId) {
				otherIdx = i;
				break;
			}				
		}
		players[otherIdx].setPlayerColorId(player.getPlayerColorId());
		player.setPlayerColorId(playerColorId);
		// Only the other player's colour cell is announced as changed here.
		fireTableCellUpdated(otherIdx, COL_IDX_COLOR);
	}

	protected void setPlayerTypeId(int playerIndex, int playerTypeId) {
		players[playerIndex].setPlayerTypeId(playerTypeId);
		fireTableCellUpdated(playerIndex, COL_IDX_TYPE);
	}

	/**
	 * Column 0 is never editable, and the type column is editable whenever the model is. The other
	 * columns are editable only for players whose type is not NONE, so a NONE player can be given
	 * a type but no other values.
	 */
	@Override public boolean isCellEditable(int row, int column) {
		return isEditable
			&& COL_IDX_NUMBER != column
			&& (COL_IDX_TYPE == column || players[row].getPlayerTypeId() != PlayerType.NONE.ordinal());
	}
}
