/*
 * Three int settings compared by value. equals and hashCode both use poweronoff, lowpower and
 * energysaving, so equal objects always have equal hashes.
 */
package com.dorroro.baby.model;

public class TerminalConfCustomSMS {
	private int poweronoff;
	private int lowpower;
	private int energysaving;

	public int getPoweronoff() {
		return poweronoff;
	}

	public void setPoweronoff(int poweronoff) {
		this.poweronoff = poweronoff;
	}

	public int getLowpower() {
		return lowpower;
	}

	public void setLowpower(int lowpower) {
		this.lowpower = lowpower;
	}

	public int getEnergysaving() {
		return energysaving;
	}

	public void setEnergysaving(int energysaving) {
		this.energysaving = energysaving;
	}
	
	@Override
	public boolean equals(Object o){
		// Subclass instances also pass the instanceof test, so a subclass instance can equal a
		// base instance.
		if(o == null || !(o instanceof TerminalConfCustomSMS))
			return false;
		TerminalConfCustomSMS info = (TerminalConfCustomSMS)o;
		return (this.energysaving == info.getEnergysaving() 
		 && this.lowpower == info.getLowpower() && this.poweronoff == info.getPoweronoff());
	}

	@Override
	public int hashCode(){
		// Mixes the three fields with multiplier 31; for poweronoff 1, lowpower 0 and energysaving
		// 1 this gives (1*31+0)*31+1 = 962.
		return (poweronoff * 31 + lowpower) * 31 + energysaving;
	}
}
