package com.zenrivio.core.csp;

/**
 * Enum CSPEventType for the type of events
 * 
 */
public enum CSPEventType {
	/**
	 * Constant for event null
	 */
	EVENT_NULL("event.null"),
	/**
	 * Constant for csp event p2p response
	 */
	EVENT_P2P_RESPONSE("XD1-P2PResponse"),
	/**
	 * Constant for csp event p2p push
	 */
	EVENT_P2P_PUSH("XD1-P2PPush"),
	/**
	 * Constant for csp event p2p pull
	 */
	EVENT_P2P_PULL("XD1-P2PPull"),
	/**
	 * Constant for csp event p2p request
	 */
	EVENT_P2P_REQUEST("XD1-P2PRequest"),
	/**
	 * Constant for csp event get tasks
	 */
	EVENT_GET_TASKS("XD1-GetTasks"),
	/**
	 * Constant for csp event call sync
	 */
	EVENT_CALL_SYNCH("XD1-CallSync"),
	/**
	 * Constant for csp event call sync complete
	 */
	EVENT_CALL_SYNC_COMPLETE("XD1-CallSyncComplete");

	/**
	 * Wire name of the event, matched case-insensitively by fromString.
	 */
	private String eventType;

	private CSPEventType(final String eventType) {
		this.eventType = eventType;
	}

	/**
	 * Method fromString
	 * 
	 * @param text
	 * 
	 * @return CSPEventType
	 */
	public static CSPEventType fromString(final String text) {
		// Never returns null. Null, empty or unmatched text all map to EVENT_NULL, so callers can
		// switch on the result directly. Example: "xd1-p2ppush" gives EVENT_P2P_PUSH.
		if (text != null && !text.equals("")) {
			for (final CSPEventType eventType : CSPEventType.values()) {
				if (eventType.eventType.equalsIgnoreCase(text)) {
					return eventType;
				}
			}
		} else {
			return CSPEventType.EVENT_NULL;
		}
		return CSPEventType.EVENT_NULL;
	}

	/**
	 * Returns the string representation of the csp eventtype
	 * 
	 * @return string
	 */
	public String getEventType() {
		return eventType;
	}
}
