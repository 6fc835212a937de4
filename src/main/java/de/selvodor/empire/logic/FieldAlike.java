/*
 * Common view of a map square: terrain, city status, capacity, template and units, with squares
 * ordered by comparison.
 */
package de.selvodor.empire.logic;

import java.util.Collection;

public interface FieldAlike extends MappedTileable, Comparable<FieldAlike>
{
public int compareTo(FieldAlike rhs);

public boolean isLand();

public boolean isUnexplored();

public boolean isCity();

public Field getField();

public int getCapacity(Unit passenger); 

public byte getTemplateId(); 

public FieldTemplate getTemplate(); 

public Collection<UnitAlike> getUnits();
}
