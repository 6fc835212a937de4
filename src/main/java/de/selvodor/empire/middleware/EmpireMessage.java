/*
 * Carries one game notification, produced-unit notice or step signal, and writes it to a
 * Marshaller in a fixed order: a type byte, then the notification, city and unit, each behind a
 * null indicator. The reading constructor consumes fields in that same order, so writer and reader
 * must change together. Messages are rebuilt only through that constructor, because demarshal
 * always throws.
 */
package de.selvodor.empire.middleware;

import de.selvodor.empire.logic.FieldCity;
import de.selvodor.empire.logic.GameNotification;
import de.selvodor.empire.logic.GameView;
import de.selvodor.empire.logic.Unit;
import de.selvodor.tools.Marshallable;
import de.selvodor.tools.Marshaller;
import de.selvodor.tools.PlayfieldPosition;

public class EmpireMessage implements Marshallable {

	public enum MSGTYPE {
		GAME_NOTIFICATION,
		UNIT_PRODUCED_NOTIFICATION,
		STEP_NOTIFICATION,
		RESERVED1
	}

	public final MSGTYPE msgType;
	public final GameNotification gameNotification;
	public final FieldCity city;
	public final Unit unit;

	public static EmpireMessage createGameNotification(final int playerId,
			GameNotification gameNotification) {
		return new EmpireMessage(MSGTYPE.GAME_NOTIFICATION, gameNotification,
				null, null);
	}

	public static EmpireMessage createUnitProducedNotification(
			final int playerId, FieldCity city, Unit unit) {
		return new EmpireMessage(MSGTYPE.UNIT_PRODUCED_NOTIFICATION, null,
				city, unit);
	}

	public static EmpireMessage createStepNotification() {
		return new EmpireMessage(MSGTYPE.STEP_NOTIFICATION, null, null, null);
	}

	public EmpireMessage(MSGTYPE msgType, GameNotification gameNotification,
			FieldCity city, Unit unit) {
		this.msgType = msgType;
		this.gameNotification = gameNotification;
		this.city = city;
		this.unit = unit;
	}

	public EmpireMessage(Marshaller m, GameView gameView) {
		// The type travels as its ordinal in one byte, so reordering MSGTYPE changes what received
		// bytes mean.
		this.msgType = MSGTYPE.values()[m.readByte()];
		if (m.readNullIndicator())
			this.gameNotification = null;
		else
			this.gameNotification = new GameNotification(m, gameView);
		if (m.readNullIndicator())
			this.city = null;
		else {
			PlayfieldPosition pos = new PlayfieldPosition();
			pos.demarshal(m);
			// Only the position is sent, so the city is the field found there in the receiver's
			// view, cast to FieldCity.
			this.city = (FieldCity) gameView.getAt(pos).getField();
		}
		if (m.readNullIndicator())
			this.unit = null;
		else
			this.unit = Unit.create(gameView.getGameState(), m);
	}

	@Override
	public void marshal(Marshaller m) {
		m.writeByte((byte) this.msgType.ordinal());
		m.writeNullOrMarshallable(this.gameNotification);
		// When the indicator reports the city as present, its position follows, matching the read
		// side.
		if (!m.writeNullIndicator(this.city))
			m.writeMarshallable(this.city.getField().getPosition());
		m.writeNullOrMarshallable(this.unit);
	}

	@Override
	public Marshallable demarshal(Marshaller m) {
		throw Marshaller.createConstantMarshallableDemarshallingException();
	}

}
