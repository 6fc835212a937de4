package de.selvodor.tools;

/**
 * What an application offers its parts: its parameters, its resources and whether it may exit
 * or must be silent.
 */
public interface ApplicationEnvironment {

	/**
	 * A named parameter of the application; its value is null when the parameter was not given.
	 */
	class Parameter {
		private final String name;
		private volatile String value;

		/**
		 * Creates a parameter that is not given (value null).
		 */
		public Parameter(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** @return the value, or null when the parameter was not given */
		public String getValue() {
			return value;
		}

		/** @param value the given value, null for "not given" */
		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	/**
	 * @return the parameter of this name; callers dereference it without a null check, so a name
	 *         that was not given yields a parameter whose value is null
	 */
	Parameter findParameter(String name);

	/** @return true when the application may be exited by the user */
	boolean isExitable();

	/** @return true when the application must not play sounds */
	boolean isSilent();

	/** @return the finder of the application's resources */
	ResourceFinder resources();
}
