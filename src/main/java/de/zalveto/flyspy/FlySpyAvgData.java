/*
 * Holds one averaged sample of a flight log: its value, its time in several clocks, a marker and
 * the index of the detailed log line it belongs to. FileLogReader.setPosition searches these
 * entries for the first whose getTime is strictly later than the requested time, then jumps to
 * that entry's detailed index.
 */
package de.zalveto.flyspy;

public class FlySpyAvgData
{
	private int  myAvgValue;
	private int  myRelativeTime;

	private int  myDetailedDataIndex;

	/**
	 * time in unknown units (unknown source clock)
	 */
	private long mySysTime;
	
	/**
	 * gps time
	 */
	private long myGpsTime;
	
	/**
	 * time in mSec, same clock as in SysTime
	 */
	private long myTime;

	/**
	 * sound play of title or interval
	 */
	private int  myMarker;

	/**
	 * index for preParse in myDataList
	 */
	private int  myAvgDataIndex;

	/**
	 * Compared in mSec against the position requested in FileLogReader.setPosition.
	 */
	public long getTime()
	{
		return myTime;
	}

	public void setTime(long aTime)
	{
		myTime = aTime;
	}

	public long getGpsTime()
	{
		return myGpsTime;
	}

	public void setGpsTime(long aTime)
	{
		myGpsTime = aTime;
	}

	public long getSysTime()
	{
		return mySysTime;
	}

	public void setSysTime(long aTime)
	{
		mySysTime = aTime;
	}

	public int getMarker()
	{
		return myMarker;
	}

	public void setMarker(int aMarker)
	{
		this.myMarker = aMarker;
	}

	public int getAvgDataIndex()
	{
		return myAvgDataIndex;
	}

	public void setAvgDataIndex(int aAvgDataIndex)
	{
		this.myAvgDataIndex = aAvgDataIndex;
	}
	
	public int getAvgValue()
	{
		return myAvgValue;
	}

	public void setAvgValue(int aAvgValue)
	{
		this.myAvgValue = aAvgValue;
	}

	public int getRelativeTime()
	{
		return myRelativeTime;
	}

	public void setRelativeTime(int aTime)
	{
		this.myRelativeTime = aTime;
	}

	public int getDetailedDataIndex()
	{
		return myDetailedDataIndex;
	}

	public void setDetailedDataIndex(int aDetailedDataIndex)
	{
		this.myDetailedDataIndex = aDetailedDataIndex;
	}
}
