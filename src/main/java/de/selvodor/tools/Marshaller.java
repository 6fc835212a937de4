package de.selvodor.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * In-memory binary stream (big endian) for saved games and network messages: written values are
 * appended to a growing byte buffer, read values are taken from the start of the data.
 * <p>
 * Format: boolean = 1 byte (0 false, 1 true); byte = 1 byte; int = 4 bytes; long = 8 bytes;
 * float = its int bits; null indicator = boolean (true = null); String = null indicator, then the
 * length of its UTF-8 bytes as int and those bytes.
 */
public class Marshaller {

	private static final int INITIAL_CAPACITY = 1024;

	private byte[] data;
	private int writePos;
	private int readPos;

	/**
	 * Creates an empty marshaller to write to.
	 */
	public Marshaller() {
		this.data = new byte[INITIAL_CAPACITY];
		this.writePos = 0;
		this.readPos = 0;
	}

	/**
	 * Creates a marshaller that reads the given bytes from position 0. The array is not changed:
	 * values written later are appended to a copy.
	 *
	 * @param bytes data written by another marshaller (see {@link #toByteArray()})
	 */
	public Marshaller(byte[] bytes) {
		this.data = null == bytes ? new byte[0] : bytes;
		this.writePos = this.data.length;
		this.readPos = 0;
	}

	/**
	 * @return a copy of all bytes written so far (or given to the constructor)
	 */
	public byte[] toByteArray() {
		return Arrays.copyOf(data, writePos);
	}

	/**
	 * Marshals root into a new marshaller and writes its bytes to the file (replacing it).
	 *
	 * @return the bytes written
	 */
	public static byte[] writeToFile(Marshallable root, File file) throws IOException {
		Marshaller m = new Marshaller();
		m.writeMarshallable(root);
		byte[] bytes = m.toByteArray();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	/**
	 * @return a marshaller holding all bytes of the file, positioned at 0 for reading
	 */
	public static Marshaller loadFromFile(File file) throws IOException {
		return new Marshaller(Files.readAllBytes(file.toPath()));
	}

	/**
	 * @return the exception to throw from demarshal(Marshaller) of a marshallable whose instances
	 *         are constant: they are rebuilt through a constructor taking a Marshaller instead.
	 */
	public static RuntimeException createConstantMarshallableDemarshallingException() {
		return new UnsupportedOperationException(
				"A constant marshallable must not be demarshalled; create it from the Marshaller instead.");
	}

	/**
	 * @return the boolean meaning of a byte written by {@link #writeBoolean(boolean)}: b != 0
	 */
	public static boolean toBoolean(byte b) {
		return b != 0;
	}

	/** @return the index of the next byte to read */
	public int getReadPos() {
		return readPos;
	}

	/** @return the index of the next byte to write, i.e. the number of bytes written */
	public int getWritePos() {
		return writePos;
	}

	// ------------------------------------------------------------------------

	public void writeBoolean(boolean b) {
		writeByte(b ? (byte) 1 : (byte) 0);
	}

	public void writeByte(byte b) {
		ensureCapacity(1);
		data[writePos++] = b;
	}

	public void writeInt(int i) {
		ensureCapacity(4);
		data[writePos++] = (byte) (i >>> 24);
		data[writePos++] = (byte) (i >>> 16);
		data[writePos++] = (byte) (i >>> 8);
		data[writePos++] = (byte) i;
	}

	public void writeLong(long l) {
		writeInt((int) (l >>> 32));
		writeInt((int) l);
	}

	public void writeFloat(float f) {
		writeInt(Float.floatToIntBits(f));
	}

	/**
	 * Writes a null-safe string: the null indicator, then (if not null) its UTF-8 bytes.
	 */
	public void writeString(String s) {
		if (!writeNullIndicator(s)) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			writeInt(bytes.length);
			ensureCapacity(bytes.length);
			System.arraycopy(bytes, 0, data, writePos, bytes.length);
			writePos += bytes.length;
		}
	}

	/**
	 * Writes whether o is null.
	 *
	 * @return true when o is null (the caller then writes nothing more for it)
	 */
	public boolean writeNullIndicator(Object o) {
		boolean isNull = null == o;
		writeBoolean(isNull);
		return isNull;
	}

	/**
	 * Writes the null indicator, then m itself unless it is null.
	 */
	public void writeNullOrMarshallable(Marshallable m) {
		if (!writeNullIndicator(m)) {
			m.marshal(this);
		}
	}

	/**
	 * Writes m (must not be null).
	 */
	public void writeMarshallable(Marshallable m) {
		m.marshal(this);
	}

	// ------------------------------------------------------------------------

	public boolean readBoolean() {
		return toBoolean(readByte());
	}

	public byte readByte() {
		checkAvailable(1);
		return data[readPos++];
	}

	public int readInt() {
		checkAvailable(4);
		int i = ((data[readPos] & 0xFF) << 24)
				| ((data[readPos + 1] & 0xFF) << 16)
				| ((data[readPos + 2] & 0xFF) << 8)
				| (data[readPos + 3] & 0xFF);
		readPos += 4;
		return i;
	}

	public long readLong() {
		long high = readInt();
		long low = readInt() & 0xFFFFFFFFL;
		return (high << 32) | low;
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * Reads a string written by {@link #writeString(String)}; may be null.
	 */
	public String readString() {
		if (readNullIndicator()) {
			return null;
		}
		int length = readInt();
		checkAvailable(length);
		String s = new String(data, readPos, length, StandardCharsets.UTF_8);
		readPos += length;
		return s;
	}

	/**
	 * @return true when the value that was written here is null
	 */
	public boolean readNullIndicator() {
		return readBoolean();
	}

	/**
	 * Reads the null indicator and then, unless it says null, the value through the factory.
	 *
	 * @return null or the result of factory.demarshal(this)
	 */
	public Marshallable readNullOrMarshallable(Marshallable factory) {
		if (readNullIndicator()) {
			return null;
		}
		return factory.demarshal(this);
	}

	/**
	 * @return the result of target.demarshal(this)
	 */
	public Marshallable readMarshallable(Marshallable target) {
		return target.demarshal(this);
	}

	@Override
	public String toString() {
		return "Marshaller[readPos=" + readPos + ", writePos=" + writePos + "]";
	}

	// ------------------------------------------------------------------------

	private void ensureCapacity(int additional) {
		int needed = writePos + additional;
		if (needed > data.length) {
			data = Arrays.copyOf(data, Math.max(needed, Math.max(INITIAL_CAPACITY, data.length * 2)));
		}
	}

	private void checkAvailable(int count) {
		if (count > writePos - readPos) {
			throw new IllegalStateException("Marshaller: cannot read " + count + " byte(s) at position "
					+ readPos + ", the data ends at " + writePos);
		}
	}
}
