package de.selvodor.empire.logic;

/**
 * One entry of a capacity list: which unit type fits and how many holds one unit of it takes.
 */
public class LoadDefinition {

	/** The empty capacity list: nothing can be loaded. */
	public static final LoadDefinition[] NO_LOAD = new LoadDefinition[0];

	/** Id of the unit template; resolved only on use, because Templates builds these lists before its templates. */
	private final int unitTemplateId;

	public final int holdsTaken;

	public LoadDefinition(int unitTemplateId, int holdsTaken) {
		this.unitTemplateId = unitTemplateId;
		this.holdsTaken = holdsTaken;
	}

	public CommandableTemplate getUnitType() {
		return CommandableTemplate.findTemplateById(unitTemplateId);
	}
}
