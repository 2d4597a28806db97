/*
 * Plain holder of the field names and the flag that AvailibilityCheck resolves; each name is
 * optional and stays null when absent.
 */
package com.raltaRen.Werks.def;

public class AvailibilityCheckDefinition {

	String memorized;
	String compare_from;
	String compare_to;
	String check_against;
	String cost;
	String cost_value;
	
	boolean can_cast_up = false;

    @Override
	protected void finalize() throws Throwable {
    	memorized = null;
    	compare_from = null;
    	compare_to = null;
    	check_against = null;
    	cost = null;
    	cost_value = null;
    }
}
