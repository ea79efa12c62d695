/*
 * Holds the decoded state of one RDS stream: sync flag, identification, texts, clock time,
 * programme type, country, alternative frequencies and per-group counters. Decoders in this
 * package write the package-private fields, and public getters let readers see them. The shown
 * decoder changes a field inside synchronized(data) and then reports the change through the
 * callback with an RDS_EVENT code. The group counters are reachable through two arrays: one kept
 * in fixed order and one that getValidGroupsSeenStatsSorted reorders by count.
 */
package lorvoro.sdr.javasdr.rds;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class RdsData
{
	/**
	 * 0xFF00 << 12 is 0xFF00000, or 267386880, and it is the initial PI value.
	 */
	public static final int PI_UNKNOWN = 0xFF00<<12;
	
	public static final int RDS_EVENT_RESET = 0;
	public static final int RDS_EVENT_STATUS_CHANGED = 1;
	public static final int RDS_EVENT_ERRS_PER_SEC = 2; 
	public static final int RDS_EVENT_PS_CHANGED = 3; 
	public static final int RDS_EVENT_RT_CHANGED = 4; 
	public static final int RDS_EVENT_CT_CHANGED = 5; 
	public static final int RDS_EVENT_AF_CHANGED = 6; 
	public static final int RDS_EVENT_PTY_CHANGED = 7; 
	public static final int RDS_EVENT_COUNTRY_CHANGED = 8; 
	public static final int RDS_EVENT_CONSTELLATION_DATAPOINT = 20; 
	
	/** is rds stream in sync */
	boolean inSync;
	/** Program identification */
	int PI = PI_UNKNOWN;
	/** radio text */
	String RT;
	/** service name */
	String PS;
	/** collected constellation data */
	final Constellation constellation;
	/** signal quality */
	int quality;
	/** date time information */
	Calendar CT;
	/** programme type, -1 if unknown */
	int pty = -1; 
	/** Alternative Frequency Info*/
	final RdsAf rdsAf;
	RdsCountry country = null;
	
	/**
	 * There are 32 entries for group types 0 to 15, each A then B, so the index is the type times
	 * two plus one for B; the second argument is a text id, and several groups share id 8.
	 */
	final RdsGroup RDS_GROUPS_STATS[] = new RdsGroup[] { 
        new RdsGroup("0A",  1),
        new RdsGroup("0B",  1),
        new RdsGroup("1A",  2),
        new RdsGroup("1B",  3),
        new RdsGroup("2A",  4),
        new RdsGroup("2B",  4),
        new RdsGroup("3A",  5),
        new RdsGroup("3B",  6),
        new RdsGroup("4A",  7),
        new RdsGroup("4B",  8),
        new RdsGroup("5A",  9),
        new RdsGroup("5B",  9),
        new RdsGroup("6A", 10),
        new RdsGroup("6B", 10),
        new RdsGroup("7A", 11),
        new RdsGroup("7B",  8),
        new RdsGroup("8A", 14),
        new RdsGroup("8B",  8),
        new RdsGroup("9A", 15),
        new RdsGroup("9B",  8),
        new RdsGroup("10A", 16),
        new RdsGroup("10B",  8),
        new RdsGroup("11A",  8),
        new RdsGroup("11B",  8),
        new RdsGroup("12A",  8),
        new RdsGroup("12B",  8),
        new RdsGroup("13A", 12),
        new RdsGroup("13B",  8),
        new RdsGroup("14A", 13),
        new RdsGroup("14B", 13),
        new RdsGroup("15A", 17),
        new RdsGroup("15B", 18),        
	};
	
	/**
	 * This array holds the same RdsGroup objects as RDS_GROUPS_STATS, so counts read through
	 * either array agree; only this array is reordered.
	 */
	final RdsGroup sortedGroups[] = new RdsGroup[ RDS_GROUPS_STATS.length ];
	
	/** total valid groups seen */
	int groups_seen;
	
	public static final class Constellation
	{
		int data[];
		int size;
		
		public int[] getData()
		{
			return data;
		}

		public int getSize()
		{
			return size;
		}
		
	}
	
	public static final class RdsGroup
	{
		public RdsGroup(String name, int descriptionMagicStringId)
		{
			this.name = name;
			this.descriptionMagicStringId = descriptionMagicStringId;
		}

		int occurances = 0;
		
		private final String name;
		private final int descriptionMagicStringId;
		

		public int getOccurances()
		{
			return occurances;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Id of the text describing this group.
		 */
		public int getDescriptionMagicStringId()
		{
			return descriptionMagicStringId;
		}
	}	
	
	private final static Comparator<RdsGroup> RDS_GROUP_OCCURANCES_SORTER = new Comparator<RdsData.RdsGroup>()
	{

		@Override
		public int compare(RdsGroup g1, RdsGroup g2)
		{
			// The comparator orders by descending count, and Arrays.sort on objects is stable, so
			// groups with equal counts keep their previous order.
			return g2.occurances - g1.occurances;
		}
	};
	
	/**
	 * The shared array is sorted in place and returned rather than copied, so a later call
	 * reorders an array a caller may still hold; the method locks this object, the same monitor
	 * the shown decoder takes with synchronized(data).
	 */
	public synchronized RdsGroup[] getValidGroupsSeenStatsSorted()
	{
		Arrays.sort(sortedGroups, RDS_GROUP_OCCURANCES_SORTER);
		return sortedGroups;
	}
	
	public int getTotalValidGroupsSeen()
	{
		return groups_seen;
	}
	
	
	
	RdsData()
	{
		this.rdsAf = new RdsAf();
		this.constellation = new Constellation();
		for (int x=0; x < RDS_GROUPS_STATS.length; ++x)
		{
			sortedGroups[x] = RDS_GROUPS_STATS[x];
		}
	}

	public boolean isInSync()
	{
		return inSync;
	}

	public int getPI()
	{
		return PI;
	}

	public String getRT()
	{
		return RT;
	}

	public String getPS()
	{
		return PS;
	}

	public Constellation getConstellation()
	{
		return constellation;
	}

	public int getQuality()
	{
		return quality;
	}

	public Calendar getCT()
	{
		return CT;
	}
	
	/**
	 * Get PTY, or null if it is unknown.
	 */
	public RdsPty getPTY(final boolean forceNorthAmericaRDBS)
	{
		final int pty = this.pty;
		// -1 marks an unknown programme type, so the method returns null instead of calling
		// RdsPty.
		if (pty == -1) return null;
		return RdsPty.of(pty, forceNorthAmericaRDBS);
	}

	public RdsCountry getCountry() {
		return country;
	}

	public RdsAf getAf()
	{
		return rdsAf;
	}

}
