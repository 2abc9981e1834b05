// Stand-in for the native sky engine's object identifier: four numbers identify an object; all
// four zero, or no identifier at all, is the null identifier.
package com.norvelin.skysafari;

import java.util.Arrays;

public class SkyObjectID
{
	long[] numbers = new long[4];
	String name;
	int type;

	public SkyObjectID()
	{
	}

	public SkyObjectID(long n1, long n2, long n3, long n4, String name, int type)
	{
		numbers = new long[] { n1, n2, n3, n4 };
		this.name = name;
		this.type = type;
	}

	SkyObjectID copy()
	{
		return new SkyObjectID(numbers[0], numbers[1], numbers[2], numbers[3], name, type);
	}

	public static boolean isNullSkyObjectID(SkyObjectID id)
	{
		return id == null || Arrays.equals(id.numbers, new long[4]);
	}

	public static void setNullSkyObjectID(SkyObjectID id)
	{
		if (id != null)
			id.numbers = new long[4];
	}

	public static void setSunSkyObjectID(SkyObjectID id)
	{
		id.numbers = new long[] { 1, 0, 0, 0 };
	}

	public static boolean skyObjectIDsEqual(SkyObjectID id1, SkyObjectID id2)
	{
		if (isNullSkyObjectID(id1) || isNullSkyObjectID(id2))
			return isNullSkyObjectID(id1) && isNullSkyObjectID(id2);
		return Arrays.equals(id1.numbers, id2.numbers);
	}
}
