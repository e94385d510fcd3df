package com.dorroro.baby.model;

/**
 * One number with its optional name (family and allowed-call lists). Equal when both match.
 */
public class NumberInfoJson {
	private String name;
	private String number;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NumberInfoJson))
			return false;
		NumberInfoJson info = (NumberInfoJson) o;
		return eq(name, info.name) && eq(number, info.number);
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31
				+ (number == null ? 0 : number.hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
