/*
 * Maps sender names such as DefaultSender to their enum constants.
 */
package com.sensorsdata.logagent.sender;

import org.apache.commons.lang3.StringUtils;

public enum SenderType {
	BATCH("BatchSender"),
	CONSOLE("ConsoleSender"),
	DEBUG("DebugSender"),
	DEFAULT("DefaultSender"),
	UNKNOWN("unknown");

	private final String name;

	SenderType(String name) {
		this.name = name;
	}

	/**
	 * Matches the exact, case-sensitive name; null or any unmatched name yields UNKNOWN rather
	 * than an exception.
	 */
	public static SenderType getSenderTypeByName(String name) {
		for (SenderType typeEnum : SenderType.values()) {
			if (StringUtils.equals(typeEnum.getName(), name)) {
				return typeEnum;
			}
		}
		return SenderType.UNKNOWN;
	}

	public String getName() {
		return name;
	}
}
