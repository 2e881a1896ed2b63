package app.io;

import java.util.StringTokenizer;

public class Report extends Vitals
{
	private Vitals savedVitals = new Vitals();
	
	public String label = "";
	public int energy, health2, flags, extra, slot = -1;
	public int[] slots = new int[8];
	// Journey state shown by the menus but not kept in the saved text.
	public int fatigue, injury, status, tier, cursorState, outfitId, index, mode, score, bossFight, levelKind;
	
	// ----------------------------------------------------------
	
	public void parse(String s, boolean withoutSaved)
	{
		int i;
		StringTokenizer st = new StringTokenizer(s, ",");
		
		// Fewer than 10 fields resets everything. Fields missing beyond the tenth read as 0
		// through parseInt.
		if (st.countTokens() >= 10)
		{
			// The leading tag is skipped; serialize writes it as "A".
			st.nextToken();
			label = st.nextToken();
			slot = parseInt(st);
			energy = parseInt(st);
			health2 = parseInt(st);
			
			readFrom(st);
			
			// The withoutSaved flag must match the serialize call that produced s, otherwise every
			// later field shifts by 13.
			if (!withoutSaved)
			{
				savedVitals.readFrom(st);
			}
			
			for (i = 0; i < 8; ++i)
			{
				slots[i] = parseInt(st);
			}
			
			flags = parseInt(st);
		}
		else
		{
			resetAll();
		}
	}
	
	// ----------------------------------------------------------
	
	public String serialize(boolean withoutSaved)
	{
		int i;
		StringBuffer ser = new StringBuffer("A,");
		
		ser.append(label).append(",").append(slot).append(",");
		ser.append(energy).append(",").append(health2).append(",");
		
		appendTo(ser);
		
		if (!withoutSaved)
		{
			savedVitals.appendTo(ser);
		}
		
		for (i = 0; i < 8; ++i)
		{
			ser.append(slots[i]).append(",");
		}
		
		ser.append(flags);
		
		return ser.toString();
	}
	
	// ----------------------------------------------------------
	
	/** The fighter's rating: the sum of its four stats, plus a tenth of its level if asked. */
	public int computeRating(boolean withLevel)
	{
		int rating = 0;
		for (int i = 0; i < 4; ++i)
		{
			rating += params[i];
		}
		return withLevel ? rating + health / 10 : rating;
	}
	// ----------------------------------------------------------
	
	public void loadVitals()
	{
		copyFrom(savedVitals);
	}
	
	// ----------------------------------------------------------
	
	public void saveVitals()
	{
		savedVitals.copyFrom(this);
	}
	
	// ----------------------------------------------------------
	
	public void resetAll()
	{
		label = "?";
		slot = -1;
		energy = 0;
		health2 = 0;
		flags = 0;
		extra = 0;
		
		resetVitals();
		savedVitals.resetVitals();
	}
	
	// ----------------------------------------------------------
}
