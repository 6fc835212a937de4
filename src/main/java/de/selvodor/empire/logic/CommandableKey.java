package de.selvodor.empire.logic;

import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;

/**
 * The key for a Commandable.
 */
public class CommandableKey implements Marshallable, Cloneable,
	Comparable<CommandableKey> {
	public static final Factory factory= new Factory();
	
	/**
	 * A placeholder key standing for no Commandable.
	 */
	public static CommandableKey NULL_KEY= new CommandableKey(15, Player.ID_NONE, 0);
	
	private final int templateAndPlayerId;
	private final int id;
	
	/**
	 * Construct a key for a given template, playerId and id.
	 */
	public CommandableKey(final int templateId, final int playerId, final int id) {
		// The template and player id are packed into one int by means of ImageKey bit areas, so
		// the player id must fit into the BA_PLAYER_COLOR bits.
		ImageKey k= new ImageKey(ImageKey.TType.Unit, templateId);
		k.setBits(ImageKey.BA_PLAYER_COLOR, playerId);
		templateAndPlayerId= k.getAll();
		this.id= id;
	}
	
	/**
	 * Unmarshal from input stream.
	 */
	public CommandableKey(Marshaller m) {
		templateAndPlayerId= m.readInt();
		id= m.readInt();
	}

	/**
	 * Marshal to output stream.
	 */
	public void marshal(Marshaller m) {
		m.writeInt(templateAndPlayerId);
		m.writeInt(id);
	}

	/**
	 * Not supported, keys are immutable.
	 * 
	 * @see	#factory
	 */
	public Marshallable demarshal(Marshaller m) {
		throw new IllegalStateException("Constant objects can't be "+
				"demarshalled after creation - use constructor instead.");
	}

	@Override
	public int hashCode() {
		final int prime= 31;
		int result= 1;
		// The player bits are left out, as compareTo leaves them out for template 0.
		result= prime * result + getTemplateId();
		result= prime * result + id;
		return result;
	}

	public int getTemplateId() {
		return ImageKey.getBits(templateAndPlayerId, ImageKey.BA_TEMPLATE);
	}
	
	public int getPlayerId() {
		return ImageKey.getBits(templateAndPlayerId, ImageKey.BA_PLAYER_COLOR);
	}
	
	public int getId() {
		return id;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this==obj) return true;
		if (obj==null) return false;
		if (getClass()!=obj.getClass()) return false;
		return 0==compareTo((CommandableKey) obj);
	}

	public int compareTo(CommandableKey other) {
		if (templateAndPlayerId != other.templateAndPlayerId) {
			int tt= ImageKey.getBits(templateAndPlayerId,ImageKey.BA_TEMPLATE);
			int ttOther= ImageKey.getBits(other.templateAndPlayerId,ImageKey.BA_TEMPLATE);
			// Two keys with template 0 (cities) and different player bits are told apart by
			// their ids alone, so a city keeps its key's identity when its owner changes.
			if (tt==ttOther && tt==Templates.instance().CMDL_CITY.id) {
				// both with template 0: compare the ids
				return id - other.id;
			} else {
				// The difference of two packed ints can overflow if the values are far apart,
				// which would give the wrong sign.
				return templateAndPlayerId - other.templateAndPlayerId;
			}
		} else {
			if (id != other.id) {
				return id - other.id;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Gives you a copy so you can store it. Note that this is a shallow copy as the keys are immutable.
	 * 
	 * @return	another shallow copy
	 */
	public CommandableKey clone() {
		try {
			return (CommandableKey) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Clone didn't work",e);
		}
	}

	/**
	 * Get a human readable string.
	 */
	@Override
	public String toString() {
		final int templateId= getTemplateId();
		// This assumes findTemplateById finds a template for every stored id.
		final CommandableTemplate template= CommandableTemplate.findTemplateById(templateId);
		return "(t="+templateId+" "+template.getLogRepresentation()+",p="+getPlayerId()+",id="+id+")";
	}

	/**
	 * Rebuilds keys from a stream through the constructor, since keys themselves cannot be
	 * demarshalled.
	 */
	public static class Factory implements Marshallable {
		public static CommandableKey create(Marshaller m) {
			return new CommandableKey(m);
		}
		public void marshal(Marshaller m) {
			throw new IllegalArgumentException(
					"Factory is never marshalled.");
		}
		public Marshallable demarshal(Marshaller m) {
			return create(m);
		}
	}
}
