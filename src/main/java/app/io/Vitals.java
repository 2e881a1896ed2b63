/*
 * Holds a set of numbers and moves them between objects and comma-separated text. appendTo writes
 * 13 values, each followed by a comma: power, shield, posX, posY, health, then the eight params.
 * readFrom must read them back in exactly that order.
 */
package app.io;

import java.util.StringTokenizer;

public class Vitals
{
	public int health, shield, power;
	public float posX, posY;
	public int[] params = new int[8];
	
	// ----------------------------------------------------------
	
	public Vitals()
	{
	}
	
	// ----------------------------------------------------------
	
	public static int parseInt(StringTokenizer st)
	{
		try
		{
			// A missing token, or one that is not a whole number, yields 0 instead of an
			// exception, so short or damaged text leaves zeros.
			return Integer.parseInt(st.nextToken());
		}
		catch (Exception e)
		{
			// ignore
		}
		
		return 0;
	}
	
	// ----------------------------------------------------------
	
	public void copyFrom(Vitals v)
	{
		int i;
		
		health = v.health;
		shield = v.shield;
		posX = v.posX;
		posY = v.posY;
		power = v.power;
		
		for (i = 0; i < 8; ++i)
		{
			params[i] = v.params[i];
		}
	}
	
	// ----------------------------------------------------------
	
	protected void appendTo(StringBuffer data)
	{
		int i;
		
		data.append(power).append(",").append(shield).append(",");
		// Positions are truncated to int, so 3.7 is written as 3 and reads back as 3.0.
		data.append((int) posX).append(",").append((int) posY).append(",");
		data.append(health).append(",");
		
		for (i = 0; i < 8; ++i)
		{
			data.append(params[i]).append(",");
		}
	}
	
	// ----------------------------------------------------------
	
	protected void readFrom(StringTokenizer data)
	{
		int i;
		
		power = parseInt(data);
		shield = parseInt(data);
		posX = parseInt(data);
		posY = parseInt(data);
		health = parseInt(data);
		
		for (i = 0; i < 8; ++i)
		{
			params[i] = parseInt(data);
		}
	}
	
	// ----------------------------------------------------------
	
	public void resetVitals()
	{
		int i;
		
		health = 0;
		shield = 0;
		posX = 0;
		posY = 0;
		power = 0;
		
		for (i = 0; i < 8; ++i)
		{
			params[i] = 0;
		}
	}
	
	// ----------------------------------------------------------
}
