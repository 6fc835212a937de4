package de.selvodor.tools;

/**
 * An object that can write itself to a {@link Marshaller} and read itself (or a new instance) back from one.
 */
public interface Marshallable {

	/**
	 * Writes the state of this object to the marshaller.
	 *
	 * @param marshaller the marshaller to write to
	 */
	void marshal(Marshaller marshaller);

	/**
	 * Reads a state written by {@link #marshal(Marshaller)} from the marshaller.
	 * Implementations either fill this object and return it, or (for factories) return a new instance.
	 *
	 * @param marshaller the marshaller to read from
	 * @return the demarshalled object
	 */
	Marshallable demarshal(Marshaller marshaller);
}
