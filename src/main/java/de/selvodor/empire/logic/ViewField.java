package de.selvodor.empire.logic;

import de.selvodor.tools.Bitfield32;
import de.selvodor.tools.I18NStringWithFillIns;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

import java.util.Collection;
import java.util.TreeSet;

/**
 * What one player's view remembers of a map field: its look (image key), and for a city the owner and the name,
 * as they were when the player last saw it.
 */
public class ViewField extends TileTemplate implements FieldAlike
{
	private static final long serialVersionUID = 1L;

	/** The real field of the game map this one remembers. */
	private final Field field;

	private final PlayfieldPosition position;

	/** The units the view map places on this field; kept up to date by GameMap.addUnit/removeUnit. */
	private final TreeSet<UnitAlike> units = new TreeSet<UnitAlike>();

	/** Remembered owner of a city, 15 for no owner and for any other field. */
	private int ownerId = Player.ID_NONE;

	/** Remembered name of a city, null for any other field. */
	private String cityName = null;

	private I18NStringWithFillIns i18nCityName = null;

	/**
	 * Remembers the field: unexplored while the rules hide unexplored land, otherwise the field as it is now.
	 */
	public ViewField(Field field, boolean isWithFogOfUncertainty)
	{
		this.field = field;
		this.position = new PlayfieldPosition(field.getPosition());
		if ( isWithFogOfUncertainty )
		{
			initImageKey(ImageKey.TType.Field, Templates.instance().UNEXPLORED.id);
		}
		else
		{
			update();
		}
	}

	private ViewField(Field field, int x, int y, int imageKey, int ownerId, String cityName)
	{
		this.field = field;
		this.position = new PlayfieldPosition(x, y);
		setImageKey(imageKey);
		this.ownerId = ownerId;
		this.cityName = cityName;
	}

	/**
	 * Reads what marshal() wrote: the image key, then for a city its owner and name. The real field comes from
	 * the game map of the view's game state, which must already be demarshalled.
	 */
	public static ViewField create(Marshaller m, GameView view, int x, int y)
	{
		int imageKey = m.readInt();
		int ownerId = Player.ID_NONE;
		String cityName = null;
		if ( Templates.instance().FIELD_CITY.id == Bitfield32.getBits(imageKey, ImageKey.BA_TEMPLATE) )
		{
			ownerId = m.readInt();
			cityName = m.readString();
		}
		Field field = view.getGameState().getMap().getAt(x, y).getField();
		return new ViewField(field, x, y, imageKey, ownerId, cityName);
	}

	public void marshal(Marshaller m)
	{
		m.writeInt(getImageKey());
		if ( isCity() )
		{
			m.writeInt(ownerId);
			m.writeString(cityName);
		}
	}

	public Marshallable demarshal(Marshaller m)
	{
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}

	/**
	 * Takes over the real field as it is now: template and look, and for a city its owner and name. The outdated
	 * bit is cleared, as the real field never has it.
	 */
	void update()
	{
		setImageKey(field.getImageKey());
		if ( field instanceof FieldCity )
		{
			FieldCity city = (FieldCity) field;
			ownerId = city.getPlayerId();
			String name = city.getNickName();
			if ( null == name ? null != cityName : !name.equals(cityName) )
			{
				i18nCityName = null;
			}
			cityName = name;
		}
		else
		{
			ownerId = Player.ID_NONE;
			cityName = null;
			i18nCityName = null;
		}
	}

	/**
	 * Sets the bits telling which neighbours are unexplored; unexplored fields themselves keep their plain look.
	 */
	void setUnexploredNeighborBits(int bits)
	{
		if ( !isUnexplored() )
		{
			setImageKey(Bitfield32.setBits(getImageKey(), ImageKey.BA_UNEXPLORED_MOD, bits));
		}
	}

	/**
	 * Marks the field as seen long ago (true) or as seen now (false).
	 */
	void setOutdated(boolean isOutdated)
	{
		setImageKey(Bitfield32.setBits(getImageKey(), ImageKey.BA_OUTDATED, isOutdated ? 1 : 0));
	}

// FieldAlike
	public int compareTo(FieldAlike rhs)
	{
		return position.compareTo(rhs.getPosition());
	}

	public boolean isLand()
	{
		return getTemplate().isLand;
	}

	public boolean isUnexplored()
	{
		return Templates.instance().UNEXPLORED.id == getTemplateId();
	}

	public boolean isCity()
	{
		return Templates.instance().FIELD_CITY.id == getTemplateId();
	}

	/**
	 * The real field of the game map, whatever the view knows of it.
	 */
	public Field getField()
	{
		return field;
	}

	/**
	 * As far as the view knows: a foreign city takes no unit of another player, every other field what its
	 * template holds.
	 */
	public int getCapacity(Unit passenger)
	{
		int capacity;
		if ( isCity() && ownerId != passenger.getPlayerId() )
		{
			capacity = 0;
		}
		else
		{
			capacity = getTemplate().getCapacity(passenger.getGameState(), passenger.getUnitTemplate());
		}
		return capacity;
	}

	public byte getTemplateId()
	{
		return (byte) Bitfield32.getBits(getImageKey(), ImageKey.BA_TEMPLATE);
	}

	public FieldTemplate getTemplate()
	{
		FieldTemplate result = null;
		byte templateId = getTemplateId();
		for (FieldTemplate template : Templates.instance().allGameMapFieldTemplates)
		{
			if ( template.id == templateId )
			{
				result = template;
				break;
			}
		}
		return result;
	}

	public Collection<UnitAlike> getUnits()
	{
		return units;
	}

// MappedTileable
	/**
	 * A city always takes a unit in; any other field as long as its capacity, less a resident unit the view
	 * knows of, leaves room.
	 */
	public boolean canLoad(UnitAlike toBeLoaded, boolean withMoveCheck)
	{
		boolean result;
		if ( isCity() )
		{
			result = true;
		}
		else
		{
			int maxCapacity = getCapacity(toBeLoaded.getUnit());
			int residents = 0;
			if ( withMoveCheck && 0 < maxCapacity && maxCapacity < Integer.MAX_VALUE && !units.isEmpty() )
			{
				residents = 1;
			}
			result = (maxCapacity - residents) >= 1;
		}
		return result;
	}

// PositionedTileable
	public PlayfieldPosition getPosition()
	{
		return position;
	}

// Tileable
	/**
	 * The remembered owner of a city, 15 for any other field.
	 */
	public int getPlayerId()
	{
		return isCity() ? ownerId : Player.ID_NONE;
	}

	public I18NStringWithFillIns getName()
	{
		I18NStringWithFillIns name;
		if ( isCity() )
		{
			if ( null == i18nCityName )
			{
				i18nCityName = new I18NStringWithFillIns(null, null == cityName ? "" : cityName, (Object[]) null);
			}
			name = i18nCityName;
		}
		else
		{
			name = getTemplate().name;
		}
		return name;
	}

	/**
	 * An own city tells all about itself; a foreign city only its remembered name and owner; any other field its
	 * name.
	 */
	public I18NStringWithFillIns getToolTip(GameView view)
	{
		I18NStringWithFillIns toolTip;
		if ( isCity() )
		{
			if ( ownerId == view.getPlayer().getId() && field instanceof FieldCity && field.getPlayerId() == ownerId )
			{
				toolTip = field.getToolTip(view);
			}
			else
			{
				toolTip = FieldCity.getToolTip(view, this, ownerId, 0, Templates.instance().NOTHING, 0, false);
			}
		}
		else
		{
			toolTip = getName();
		}
		return toolTip;
	}

	@Override
	public int hashCode()
	{
		return position.hashCode();
	}

	@Override
	public String toString()
	{
		return position.toString() + getTemplate().messageKeyPrefix;
	}
}
