/*
 * Represents one map square. Its terrain template and display bits are packed into a 32-bit image
 * key inherited from TileTemplate, and its position is kept separately. The static create reads
 * that key from a Marshaller and uses the template bits to pick the class, so city squares load as
 * FieldCity. Most queries find the template from the key through getTemplate, and capacity checks
 * combine that template with the passenger's game state.
 */
package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

import java.util.Collection;
import java.util.TreeSet;

public class Field extends TileTemplate implements FieldAlike
{
	private static final long serialVersionUID = 1l;
	// DO NOT WRITE NON-TRANSIENT MEMBER WITHOUT FIXING SERIALIZATION
	
	private final transient PlayfieldPosition position;
	/**
	 * Units on this square; a TreeSet keeps them in their natural order and holds no duplicates.
	 */
	private TreeSet<UnitAlike> units = new TreeSet<UnitAlike>();
	

	
	public static Field create(Marshaller marshaller, int xPosition, int yPosition)
	{
		int fieldImageKey = marshaller.readInt();
		Field field;
		// Template ids 0 to 7 load as ordinary terrain and 8 loads as a city; any other value
		// stops loading with an exception that shows the key in hex.
		switch(new Bitfield32(fieldImageKey).getBits(ImageKey.BA_TEMPLATE))
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				field = new Field(marshaller, xPosition, yPosition, fieldImageKey);
				break;
			case 8:
				field = new FieldCity(marshaller, xPosition, yPosition, fieldImageKey);
				break;
			default:
				throw new IllegalArgumentException("Unknown map type " + Integer.toHexString(fieldImageKey));
		}
		return field;
	}
		
	public Field(int xPosition, int yPosition, byte templateId)
	{
		position = new PlayfieldPosition(xPosition, yPosition);
		initImageKey(ImageKey.TType.Field, templateId);
		// River squares get their neighbor-mod bits set to 15 right after the key is initialised.
		if ( Templates.instance().RIVER.id == templateId )
		{
			Bitfield32 bitfield = new Bitfield32(getImageKey());
			bitfield.setBits(ImageKey.BA_NEIGHBOR_MOD, 15);
			setImageKey(bitfield.getAll());
		}
	}

	protected Field(Marshaller marshaller, int xPosition, int yPosition, int fieldImageKey)
	{
		// create has already read the image key, and marshal writes only that key, so this
		// constructor reads nothing more.
		setImageKey(fieldImageKey);
		position = new PlayfieldPosition(xPosition, yPosition);
	}
	
	public void marshal(Marshaller marshaller)
	{
		marshaller.writeInt(getImageKey());
	}
	
	public Marshallable demarshal(Marshaller marshaller)
	{
		// Fields are rebuilt through create, never through demarshal.
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}
	
	public FieldTemplate getTemplate()
	{
		// Linear search over all map field templates; the result stays null when no template has
		// this id.
		FieldTemplate result = null;
		FieldTemplate[] allTemplates = Templates.instance().allGameMapFieldTemplates;
		byte templateId = getTemplateId();

		for (FieldTemplate u : allTemplates)
		{
			if ( u.id == templateId )
			{
				result = u;
				break;
			}
		}
		return result;
	}

// FieldAlike implementation
	public byte getTemplateId()
	{
		return (byte)Bitfield32.getBits(getImageKey(), ImageKey.BA_TEMPLATE);
	}

	public PlayfieldPosition getPosition()
	{
		return position;
	}

	public I18NStringWithFillIns getName()
	{
		return getTemplate().name;
	}

	public I18NStringWithFillIns getToolTip(GameView view)
	{
		return getName();
	}
	
	public boolean isLand()
	{
		return getTemplate().isLand;
	}
	
	public boolean isUnexplored()
	{
		return false;
	}
	
	public boolean isCity()
	{
		return ( Templates.instance().FIELD_CITY.id == getTemplate().id );
	}

	public boolean canLoad(UnitAlike passenger, boolean isResident)
	{
		int maxCapacity = getCapacity(passenger.getUnit());
		int numOfResidents;
		
		// A resident reserves one slot, but only when capacity is finite and positive and units
		// already stand here. Example: capacity 2 gives 2 - 1 = 1, so loading is allowed; capacity
		// 1 gives 0, so it is refused.
		if ( 	isResident
			&&	(0 < maxCapacity)
			&&	(maxCapacity < Integer.MAX_VALUE) 
			&& 	passenger.getUnit().getGameState().getMap().hasUnitsAtPosition(position) )
		{
			numOfResidents = 1;
		}
		else
		{
			numOfResidents = 0;
		}
		return ((maxCapacity - numOfResidents) >= 1);
	}
	
	public int getCapacity(Unit passenger)
	{
		return getTemplate().getCapacity(passenger.getGameState(), passenger.getUnitTemplate());
	}
	
	public Field getField()
	{
		return this;
	}

	@Override public int hashCode()
	{
		// Hashes by position alone, and gives 0 while no position exists.
		return null != position ? position.hashCode() : 0;
	}
	
	public int compareTo(FieldAlike rhs)
	{
		return position.compareTo(rhs.getPosition());
	}
	
// TileBase
	public String toString()
	{
		return position.toString() + getTemplate().messageKeyPrefix;
	}

	public Collection<UnitAlike> getUnits()
	{
		return units;
	}
}
