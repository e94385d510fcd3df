package com.dorroro.baby.model;

/**
 * Auto answer: type 1 on, 0 off; time in seconds. Equal when both match.
 */
public class TerminalAutoAnswerCall {
	private int type;
	private int time;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TerminalAutoAnswerCall))
			return false;
		TerminalAutoAnswerCall info = (TerminalAutoAnswerCall) o;
		return type == info.type && time == info.time;
	}

	@Override
	public int hashCode() {
		return type * 31 + time;
	}
}
