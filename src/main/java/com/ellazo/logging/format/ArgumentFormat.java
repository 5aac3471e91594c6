/*
 * Renders the writer's parameter: name "id" and param "7" give "id=7", and a null or empty name
 * gives just "7".
 */
package com.ellazo.logging.format;

/** %A{name}: the parameter the writer is given with the line, as name=value (value alone without a name). */
class ArgumentFormat implements ParameterFormater {
	private final String name;

	ArgumentFormat(String name) {
		this.name = name;
	}

	public String format(String param) {
		return (name == null || name.length() == 0) ? param : name + "=" + param;
	}
}
