/*
 * Declares the operations every FEEL calendric value offers: joining with and testing inclusion of
 * another calendric value, reading date and time parts as numerics, whole-unit differences from
 * the receiver to an ending value, and adding days, months or years.
 */
package com.zenvolor.dmn.data.calendric;

import com.zenvolor.dmn.data.DmnComparable;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.numeric.DmnNumeric;

/**
 * A FEEL calendric value: supports date parts, differences and additions.
 */
public interface DmnCalendric extends DmnObject, DmnComparable<DmnCalendric> {
	public DmnCalendric join(DmnCalendric other);
	public boolean includes(DmnCalendric other);
	
	public DmnNumeric day();
	public DmnNumeric month();
	public DmnNumeric year();
	
	public DmnNumeric weekday();
	
	public DmnNumeric hour();
	public DmnNumeric minute();
	
	/**
	 * Each diff method measures from the receiver to ending, and each add method returns a
	 * calendric value rather than changing the receiver.
	 */
	public DmnNumeric dayDiffTo(DmnCalendric ending);
	public DmnCalendric dayAdd(DmnNumeric daysToAdd);
	
	public DmnNumeric monthDiffTo(DmnCalendric ending);
	public DmnCalendric monthAdd(DmnNumeric monthsToAdd);
	
	public DmnNumeric yearDiffTo(DmnCalendric ending);
	public DmnCalendric yearAdd(DmnNumeric yearsToAdd);
	
	public DmnNumeric hourDiffTo(DmnCalendric ending);
	public DmnNumeric minutesDiffTo(DmnCalendric ending);
}
