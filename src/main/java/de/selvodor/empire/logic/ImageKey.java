package de.selvodor.empire.logic;

import de.selvodor.tools.BitArea;
import de.selvodor.tools.Bitfield32;

/**
 * The int key of a tile image: tile type and template id plus the flags that change the picture.
 * <p>
 * Bits 0-3 template id (unit templates 0..15, field templates 0..8, overlays 0..3), 4-5 tile type, 6-9 player
 * colour (0..15, 15 = no player), 10-11 look, 12-17 neighbour mod, 18-23 unexplored mod, 24 outdated, 25 sentried,
 * 26 non-empty. Bits 27-31 stay zero, so keys are never negative.
 * </p>
 */
public class ImageKey extends Bitfield32 {

	/**
	 * The kind of tile; stored by ordinal in BA_TTYPE.
	 */
	public enum TType {
		Unit, Field, Overlay
	}

	public static final BitArea BA_TEMPLATE = new BitArea(0, 4);
	public static final BitArea BA_TTYPE = new BitArea(4, 2);
	public static final BitArea BA_PLAYER_COLOR = new BitArea(6, 4);
	/** Alternative picture of the same tile (shifts the template row by TileTemplateData.iconModifier). */
	public static final BitArea BA_LOOK = new BitArea(10, 2);
	/** Neighbours of the same kind: bits 0..2 shift the template column, bits 3..5 the row. */
	public static final BitArea BA_NEIGHBOR_MOD = new BitArea(12, 6);
	/** Unexplored neighbours, coded like BA_NEIGHBOR_MOD. */
	public static final BitArea BA_UNEXPLORED_MOD = new BitArea(18, 6);
	public static final BitArea BA_OUTDATED = new BitArea(24, 1);
	public static final BitArea BA_SENTRIED = new BitArea(25, 1);
	public static final BitArea BA_NONEMPTY = new BitArea(26, 1);

	// Overlays; the template ids of CROSSHAIR and FIGHT are those of Crosshair and FightOverlay.
	public static final ImageKey CROSSHAIR = new ImageKey(TType.Overlay, 0);
	public static final ImageKey FIGHT = new ImageKey(TType.Overlay, 1);
	public static final ImageKey UNEXPLORED_NEIGHBOR = new ImageKey(TType.Overlay, 2);
	public static final ImageKey OUTDATED = new ImageKey(TType.Overlay, 3);

	// Fields; the template ids are the FieldTemplate ids of Templates.
	public static final ImageKey UNEXPLORED = new ImageKey(TType.Field, 0);
	public static final ImageKey BORDER = new ImageKey(TType.Field, 1);
	public static final ImageKey SEA = new ImageKey(TType.Field, 2);
	public static final ImageKey LAND = new ImageKey(TType.Field, 3);
	public static final ImageKey ROUGH = new ImageKey(TType.Field, 4);
	public static final ImageKey RIVER = new ImageKey(TType.Field, 5);
	public static final ImageKey FOREST = new ImageKey(TType.Field, 6);
	public static final ImageKey MOUNTAIN = new ImageKey(TType.Field, 7);
	public static final ImageKey CITY = new ImageKey(TType.Field, 8);

	// Units; the template ids are the CommandableTemplate ids of Templates.
	public static final ImageKey ARMY = new ImageKey(TType.Unit, 1);
	public static final ImageKey TANK = new ImageKey(TType.Unit, 2);
	public static final ImageKey FIGHTER = new ImageKey(TType.Unit, 3);
	public static final ImageKey BOMBER = new ImageKey(TType.Unit, 4);
	public static final ImageKey TRANSPORTER = new ImageKey(TType.Unit, 5);
	public static final ImageKey DESTROYER = new ImageKey(TType.Unit, 6);
	public static final ImageKey SUBMARINE = new ImageKey(TType.Unit, 7);
	public static final ImageKey CRUISER = new ImageKey(TType.Unit, 8);
	public static final ImageKey BATTLESHIP = new ImageKey(TType.Unit, 9);
	public static final ImageKey CARRIER = new ImageKey(TType.Unit, 10);
	public static final ImageKey AIRBASE = new ImageKey(TType.Unit, 11);
	public static final ImageKey UNDEFINED = new ImageKey(TType.Unit, 15);

	public ImageKey(int value) {
		super(value);
	}

	/**
	 * A key with the given tile type and template id; all flags are zero.
	 */
	public ImageKey(TType type, int templateId) {
		super();
		setBits(BA_TTYPE, type.ordinal());
		setBits(BA_TEMPLATE, templateId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImageKey && ((ImageKey) obj).getAll() == getAll();
	}

	@Override
	public int hashCode() {
		return getAll();
	}

	/**
	 * A readable form of an image key value for log messages, e.g. "0x41(Unit t=1 c=1 look=0 nb=0 unex=0 ...)".
	 */
	public static String toString(int imageKey) {
		int ttype = getBits(imageKey, BA_TTYPE);
		return "0x" + Integer.toHexString(imageKey)
				+ "(" + (ttype < TType.values().length ? TType.values()[ttype].name() : "TType" + ttype)
				+ " t=" + getBits(imageKey, BA_TEMPLATE)
				+ " c=" + getBits(imageKey, BA_PLAYER_COLOR)
				+ " look=" + getBits(imageKey, BA_LOOK)
				+ " nb=" + getBits(imageKey, BA_NEIGHBOR_MOD)
				+ " unex=" + getBits(imageKey, BA_UNEXPLORED_MOD)
				+ " outd=" + getBits(imageKey, BA_OUTDATED)
				+ " sent=" + getBits(imageKey, BA_SENTRIED)
				+ " nonempty=" + getBits(imageKey, BA_NONEMPTY) + ")";
	}
}
