/*
 * Receives the newly selected tank number and its name.
 */
package com.talviza.flourflow;

public interface TankChangedListener
{
	void onTankChanged(int tank, String tankName);
}
