package de.selvodor.tools;

import java.util.Arrays;

/**
 * A text to be translated later by {@link Messages}: a message key, a pattern used when the key
 * is missing (or null), and fill-ins for the markers %0..%9. A fill-in that is itself an
 * I18NStringWithFillIns is translated too; any other fill-in is shown as String.valueOf(it).
 */
public class I18NStringWithFillIns implements Marshallable {

	/** The empty text. */
	public static final I18NStringWithFillIns EMPTY = new I18NStringWithFillIns(null, "", (Object[]) null);

	// tags of the marshalled fill-ins
	private static final byte TAG_NULL = 0;
	private static final byte TAG_I18N = 1;
	private static final byte TAG_STRING = 2;
	private static final byte TAG_INTEGER = 3;
	private static final byte TAG_LONG = 4;
	private static final byte TAG_FLOAT = 5;
	private static final byte TAG_DOUBLE = 6;
	private static final byte TAG_BOOLEAN = 7;
	/** any other object, marshalled as its String.valueOf and read back as a String */
	private static final byte TAG_OTHER = 8;

	/** message key, may be null */
	public final String key;
	/** text used when the key is null or missing, may be null */
	public final String pattern;
	/** values for %0..%9, may be null */
	public final Object[] fillIns;

	public I18NStringWithFillIns(String key, String pattern, Object... fillIns) {
		this.key = key;
		this.pattern = pattern;
		this.fillIns = fillIns;
	}

	/**
	 * Reads a text written by {@link #marshal(Marshaller)}.
	 */
	public I18NStringWithFillIns(Marshaller m) {
		this.key = m.readString();
		this.pattern = m.readString();
		int count = m.readInt();
		if (count < 0) {
			this.fillIns = null;
		} else {
			Object[] values = new Object[count];
			for (int i = 0; i < count; i++) {
				values[i] = readFillIn(m);
			}
			this.fillIns = values;
		}
	}

	/**
	 * @return true for a text without key and with an empty (or no) pattern, like {@link #EMPTY}
	 */
	public boolean isEmpty() {
		return null == key && (null == pattern || pattern.isEmpty());
	}

	/**
	 * Writes key, pattern and the fill-ins (count, -1 for null; then a tag byte and the value
	 * for each).
	 */
	@Override
	public void marshal(Marshaller m) {
		m.writeString(key);
		m.writeString(pattern);
		if (null == fillIns) {
			m.writeInt(-1);
		} else {
			m.writeInt(fillIns.length);
			for (Object o : fillIns) {
				writeFillIn(m, o);
			}
		}
	}

	/**
	 * @return a new text read from the marshaller (instances are immutable)
	 */
	@Override
	public Marshallable demarshal(Marshaller m) {
		return new I18NStringWithFillIns(m);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		sb.append(key);
		if (null != pattern) {
			sb.append(" \"").append(pattern).append('"');
		}
		if (null != fillIns && fillIns.length > 0) {
			sb.append(' ').append(Arrays.toString(fillIns));
		}
		return sb.append(']').toString();
	}

	private static void writeFillIn(Marshaller m, Object o) {
		if (null == o) {
			m.writeByte(TAG_NULL);
		} else if (o instanceof I18NStringWithFillIns) {
			m.writeByte(TAG_I18N);
			((I18NStringWithFillIns) o).marshal(m);
		} else if (o instanceof String) {
			m.writeByte(TAG_STRING);
			m.writeString((String) o);
		} else if (o instanceof Integer) {
			m.writeByte(TAG_INTEGER);
			m.writeInt((Integer) o);
		} else if (o instanceof Long) {
			m.writeByte(TAG_LONG);
			m.writeLong((Long) o);
		} else if (o instanceof Float) {
			m.writeByte(TAG_FLOAT);
			m.writeFloat((Float) o);
		} else if (o instanceof Double) {
			m.writeByte(TAG_DOUBLE);
			m.writeLong(Double.doubleToLongBits((Double) o));
		} else if (o instanceof Boolean) {
			m.writeByte(TAG_BOOLEAN);
			m.writeBoolean((Boolean) o);
		} else {
			m.writeByte(TAG_OTHER);
			m.writeString(String.valueOf(o));
		}
	}

	private static Object readFillIn(Marshaller m) {
		byte tag = m.readByte();
		switch (tag) {
		case TAG_NULL:
			return null;
		case TAG_I18N:
			return new I18NStringWithFillIns(m);
		case TAG_STRING:
		case TAG_OTHER:
			return m.readString();
		case TAG_INTEGER:
			return m.readInt();
		case TAG_LONG:
			return m.readLong();
		case TAG_FLOAT:
			return m.readFloat();
		case TAG_DOUBLE:
			return Double.longBitsToDouble(m.readLong());
		case TAG_BOOLEAN:
			return m.readBoolean();
		default:
			throw new IllegalStateException("Unknown fill-in tag " + tag + " before position " + m.getReadPos());
		}
	}
}
