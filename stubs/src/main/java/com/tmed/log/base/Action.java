/*
 * Stand-in for the archive library's log action, which no registry serves: the name of what is
 * being logged.
 */
package com.tmed.log.base;

public class Action {
	private final String name;

	public Action(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
