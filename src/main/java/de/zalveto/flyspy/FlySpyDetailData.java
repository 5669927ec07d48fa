package de.zalveto.flyspy;

import de.zalveto.utils.config.GenericConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class can hold detailed data, i.e. an array of double with signal 
 * strength values. 
 * It is the "raw data equivalent" of the (preparsed) {@link FlySpyAvgData}.
 */
public class FlySpyDetailData {
	
	GenericConfig myConfig = GenericConfig.getInstance();
	
	/** number of measured (ubertooth-one) channels, usually 79  */
	public final int SIGNAL_CNT = 79;
	/** number of signals values to be gathered in rotating history */
	public final int SIGNAL_ARRAY_SIZE = 1000;
	
	/** actual number of avg values used to smooth out the spectrum line*/
	public final int AVG_SIGNAL_CNT = 50;
	
	
	private static final Logger ourLogger = Logger.getLogger(FlySpyDetailData.class.getName());
	
	/** the signal threshold, above which a signal value is considered
	 *  to be "a signal" (or rather noise or whatever)
	 */
	static int ourSignalThreshold = -95;

	/** the number of signal values a channel is taken into account for determination
	 * of the signal threshold.  
	 */
	static int ourSignalCountNumber = 100;
	
	/** counter of the lines handed to parseLine */
	int myIndex;
	
	/** the most recent signal arrays, newest first */
	double[][] mySignals = new double[AVG_SIGNAL_CNT][];
	
	/**
	 *  the signal values of a rotating history. Can be used as data source
	 *  for a flyspy detailed chart (with more than 2 dimensions) 
	 */
	LinkedList<double[]> mySignalsHistory = new SignalHistoryList<double[]>(SIGNAL_ARRAY_SIZE);
	
	/** array for actual signal values */
	double[] myActSignals = new double[SIGNAL_CNT]; 
	/** array for avg signal values */
	double[] myAvgSignals = new double[SIGNAL_CNT];
	/** for the whole channel, a max value of the most recent values */
	double[] mySampleSignals = new double[SIGNAL_CNT];
	
	/** for Trunk diagram: data array of busy channels 
	 *  higher res avg value*/
	double[] myBusyChannels;
	/** preparsed busy channels using half second*/
	double[] myPreParsedBusyChannels;
	/** for avg dates associated with avg data */
	Date[] myBusyChannelsDates;
	
	/** system time in unix time, from FlySpy detailed log data */
	int mySysTime;
	/** gps time in unix time, from FlySpy spectools log data */
	int myGpsTime;
	/** relative time in milliseconds from the log source */
	int myRelTime;
	/** to compute time difference */
	int myLastRelTime = 0;
	/** marker count from the log data */
	int myMarkerCount;
	
	/** a position within the data array of avg values */
	int myAvgDataPosition = 0;
	
	/** the related avg data */
	FlySpyAvgData myAvgData;
	
	/** correction from relative time to system time, in milliseconds */
	long myTimeCorr = 0;
	
	/** raw busy channels   */
	int myBusyChannelCnt; 
	/** current avg busy channels, calculated from  last measured raw busy channels */
	int myBusyChannelAvgCnt; 
	/** for Trunk diagram: data array of busy channels 
	 *  higher res avg value*/
	List<Double> myBusyChannelCntList = new ArrayList<Double>();
	/** avg dates associated with avg data*/
	List<Date> myBusyChannelDateList = new ArrayList<Date>();
	/** an avg data map, keyed with relative time*/
	TreeMap<Integer, FlySpyAvgData> myAvgDataTimeMap= new TreeMap<Integer, FlySpyAvgData>();
	/** an avg data list in time ascending order, raw or average */
	List<FlySpyAvgData> myAvgDataList= new ArrayList<FlySpyAvgData>();
	/** when avg data changes time (to half seconds or greater time period)*/
	private int myLastAvgTime=-1;
	/** number of avg measures for one avg busy channel*/
	private int myCountedMeasures=1;
	/** sum of busy channels measured during counted measures */
	private int myNumBusyChannelsSum=0;
	/** index (in detailed data order, 0-based) within file*/
	protected int myDataSetNumber=0;
	/** line count for preparsing*/
	private int myPreParseLineCnt=0;
	/** avg value count, used as the array index of the next avg value */
	private int myAvgValCnt=0;
	
	/**
	 * Creates a copy of the given data; the arrays are cloned, the avg data is shared.
	 */
	public FlySpyDetailData(FlySpyDetailData aData) {
		myIndex = aData.myIndex;
		myRelTime = aData.myRelTime;
		mySysTime = aData.mySysTime;
		myGpsTime = aData.myGpsTime;
		myAvgDataPosition = aData.myAvgDataPosition;
	    myDataSetNumber = aData.myDataSetNumber;
	    myMarkerCount = aData.myMarkerCount;

		myBusyChannelCnt = aData.myBusyChannelCnt;
		myBusyChannelAvgCnt = aData.myBusyChannelAvgCnt;
		if (aData.myBusyChannels!=null) 
			myBusyChannels = aData.myBusyChannels.clone();
		myActSignals = aData.myActSignals.clone();
		mySampleSignals = aData.mySampleSignals.clone();
		myAvgSignals =  aData.myAvgSignals.clone();
		if (aData.myBusyChannelsDates!=null) 
			myBusyChannelsDates = aData.myBusyChannelsDates.clone();
		myAvgData = aData.myAvgData;
	}

	public FlySpyDetailData() {
	}

	public static void setSignalThreshold(int aThreshold) {
		ourSignalThreshold = aThreshold;
	}
	
	public static void setNumSignalCountValues(int aNumber) {
		ourSignalCountNumber = aNumber;
	}

	public boolean preParse(String aLine) {
		
		boolean retVal = true;
		String[] token = null;
		try {
			token = aLine.split("\\s+");
			if (token[3].equals("log4c.spectool_raw.detailedDataLog-")) {
				if (token[4].equals("Ubertooth")) {
					myRelTime = Integer.valueOf(token[7]);
					Integer.valueOf(token[89]);
					int lbusyChannelCnt=0;
					// check the debugging output for raw spectrum data:
					// log4c.spectool_raw.detailedDataLog-      Ubertooth sys time: 1448489913 gps time: 1448489913 marker count:0 start:87a08200 end:87b94200 step:f4240 samples:79 UUType:1  DATA:  6     -73    -58     -59     -53     -57     -59     -56     -55     -54    -60     -56     -57     -59     -54    -54    -54     -48     -54     -51     -49     -55     -49     -48     -55     -56    -54     -55     -54     54     -52     -47     -52    -45    -49    -48    -46   -43    -52    -47    -43    -49    -39    -49    -46    -44    -46    -42    -44    -42     -45     -45     -46    -45    -45     -44    -45     -48    -44    -44    -43    -41 -37    -40    -41    -48    -54
					for (int i = 0; i<SIGNAL_CNT; i++) {				
						int signalStrength = Integer.valueOf(token[8+i]);
						if (signalStrength>ourSignalThreshold)
							lbusyChannelCnt++;
					}

					if (token.length>97)
						mySysTime = Integer.valueOf(token[97]);
					else 
						mySysTime =0;
					if (token.length>98)
						myGpsTime = Integer.valueOf(token[98]);
					else
						myGpsTime =0;
					
					if (token.length>99)
						myMarkerCount = Integer.valueOf(token[99]);
					else 
						myMarkerCount=0;

					int avgTime = myRelTime - myRelTime%500;
					if (myLastAvgTime != avgTime) {
						myLastAvgTime = avgTime;
						
						// the half second before is complete: its average goes to its own entry
						if (myAvgValCnt > 0)
							myAvgDataList.get(myAvgValCnt-1).setAvgValue(myNumBusyChannelsSum/myCountedMeasures);
						FlySpyAvgData avgData = new FlySpyAvgData() ;
						
						avgData.setRelativeTime(myLastAvgTime);
						avgData.setMarker(myMarkerCount);
						avgData.setSysTime(mySysTime);
						avgData.setGpsTime(myGpsTime);
						avgData.setDetailedDataIndex(myPreParseLineCnt);
						avgData.setAvgDataIndex(myAvgValCnt);
						
						myAvgDataTimeMap.put(myLastAvgTime, avgData);
						myAvgDataList.add(myAvgValCnt++, avgData);
						
						myCountedMeasures = 1;
						myNumBusyChannelsSum = lbusyChannelCnt;
					}
					else {
						myNumBusyChannelsSum += lbusyChannelCnt;
						myCountedMeasures++;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// lines that are too short are skipped
		}
		myPreParseLineCnt++;
		return retVal;

	}

	public void postPrepare() {
		// the last half second gets its average here
		if (!myAvgDataList.isEmpty())
			myAvgDataList.get(myAvgDataList.size()-1).setAvgValue(myNumBusyChannelsSum/myCountedMeasures);
		List<FlySpyAvgData> reverseAvgDataList = new ArrayList<FlySpyAvgData>(myAvgDataList);
		Collections.reverse(reverseAvgDataList);

		
		long timeDiffRel2Gps = 0;
		
		FlySpyAvgData avgData = null;
		FlySpyAvgData avgDataAfter = null;
		
		// find the last GPS time for time correction
		for (FlySpyAvgData data: reverseAvgDataList) {
			if (data.getGpsTime()!=0) {
				long gpsTime = data.getGpsTime();
				int relativeTime = data.getRelativeTime();
				timeDiffRel2Gps = gpsTime*1000-relativeTime;
				break;
			}
		}
		// without any GPS time the system time of the last entry is taken
		if (timeDiffRel2Gps==0 && !myAvgDataList.isEmpty()) {
			avgData = myAvgDataList.get(myAvgDataList.size()-1);
			long sysTime = avgData.getSysTime();
			int relativeTime = avgData.getRelativeTime();
			timeDiffRel2Gps = sysTime*1000-relativeTime;
		}
		myBusyChannelsDates = new Date[myAvgDataList.size()];
		myPreParsedBusyChannels = new double[myAvgDataList.size()];

		ourLogger.info("correcting time with:"+timeDiffRel2Gps);

		
		for (FlySpyAvgData data: reverseAvgDataList) {
			avgDataAfter = avgData;
			avgData = data;
			if (avgDataAfter!=null) {
				int tjump = avgDataAfter.getRelativeTime()-avgData.getRelativeTime();
				// correct time for discontinuity:
				if (tjump>600) {
					ourLogger.info("time jump detected: " + tjump + " at: " + avgData.getDetailedDataIndex());
					timeDiffRel2Gps+=tjump-500;
				}
			}
			// apply the rel time correction
			avgData.setTime(avgData.getRelativeTime()+timeDiffRel2Gps);

			myBusyChannelsDates[avgData.getAvgDataIndex()] = new Date(avgData.getTime());
			myPreParsedBusyChannels[avgData.getAvgDataIndex()] = avgData.getAvgValue();
			
		}
	
	}
	
	/**
	 * Parses one detailed data line and updates the actual, averaged and
	 * sampled signals as well as the busy channel averages.
	 * @param aLineNum the number of the line
	 * @param aLine the line
	 * @return true when a new avg value has been reached
	 */
	public boolean parseLine(int aLineNum, String aLine) {
		
		boolean retVal = false;
		myBusyChannels = null;
		myIndex++;
		String[] token = null;
		try {
			// log4c.spectool_raw.detailedDataLog-      Ubertooth sys time: 1448489913 gps time: 1448489913 marker count:0 start:87a08200 end:87b94200 step:f4240 samples:79 UUType:1  DATA:  6     -73    -58     -59     -53     -57     -59     -56     -55     -54    -60     -56     -57     -59     -54    -54    -54     -48     -54     -51     -49     -55     -49     -48     -55     -56    -54     -55     -54     54     -52     -47     -52    -45    -49    -48    -46   -43    -52    -47    -43    -49    -39    -49    -46    -44    -46    -42    -44    -42     -45     -45     -46    -45    -45     -44    -45     -48    -44    -44    -43    -41 -37    -40    -41    -48    -54
			token = aLine.split("\\s+");
			if ((token.length>=SIGNAL_CNT+6) && token[3].equals("log4c.spectool_raw.detailedDataLog-")) {
				if (token[4].equals("Ubertooth")) {
					myDataSetNumber  = aLineNum;
					myRelTime = Integer.valueOf(token[7]);
					myLastRelTime = myRelTime;
					
					if (token.length>97)
						mySysTime = Integer.valueOf(token[97]);
					else 
						mySysTime =0;
					if (token.length>98)
						myGpsTime = Integer.valueOf(token[98]);
					else
						myGpsTime =0;
					
					if (token.length>99)
						myMarkerCount = Integer.valueOf(token[99]);
					else 
						myMarkerCount=0;
					
					// check the debugging output for raw spectrum data:
					int lbusyChannelCnt=0;
					for (int i = AVG_SIGNAL_CNT-1; i>0; i--) {
						if (mySignals[i-1]!=null) 
							mySignals[i] = mySignals[i-1];
					}
					myActSignals = new double[SIGNAL_CNT];
					for (int i = 0; i<SIGNAL_CNT; i++) {				
						int signalStrength = Integer.valueOf(token[8+i]); 
						myActSignals[i] = signalStrength;
						if (signalStrength>ourSignalThreshold)  {
							lbusyChannelCnt++;
						}
					}
					mySignals[0] = myActSignals.clone();
					// add actual signals to rotating history:
					mySignalsHistory.addFirst(myActSignals);
					
					for (int j = 0; j<SIGNAL_CNT; j++) 
						myAvgSignals[j] = 0; 
					for (int j = 0; j<SIGNAL_CNT; j++) 
						mySampleSignals[j] = -500;
					
					Iterator<double[]> it = mySignalsHistory.iterator();
					int cnt = 0;
					while (it.hasNext() && (cnt++<AVG_SIGNAL_CNT)) {
						double[] signals = it.next();
						if (signals!=null) {
							for (int j = 0; j<SIGNAL_CNT; j++) {
								myAvgSignals[j] += signals[j]; 
							}
						}
					}
					
					// the after glow effect on the single values:
					it = mySignalsHistory.iterator();
					cnt = 0;
					while (it.hasNext() && (cnt++<myConfig.getIntValue(FlySpyViewer.CFG_CHART_SPECTRAL_AFTERGLOW_COUNT))) {
						double[] signals = it.next();
						if (signals!=null) {
							for (int j = 0; j<SIGNAL_CNT; j++) {
								mySampleSignals[j] = Math.max(mySampleSignals[j],signals[j]); 
							}
						}
					}
					
					for (int j = 0; j<SIGNAL_CNT; j++) 
						myAvgSignals[j] = myAvgSignals[j] / Math.min(mySignalsHistory.size(), AVG_SIGNAL_CNT); 
					 
					myBusyChannelCnt = lbusyChannelCnt;
					
					int avgLowTime = myRelTime - myRelTime%500;
					if (myAvgDataTimeMap.size()>0) {
						myAvgData = myAvgDataTimeMap.get(avgLowTime);
						myAvgDataPosition = myAvgData.getAvgDataIndex();
						myBusyChannelAvgCnt = myAvgData.getAvgValue();
						if (myLastAvgTime != avgLowTime) {
							myLastAvgTime = avgLowTime;
							myBusyChannels =myPreParsedBusyChannels; 
							retVal = true;
						}
						return retVal;
					}
					else {

						if (myLastAvgTime != avgLowTime) {
							myLastAvgTime = avgLowTime;
							myBusyChannelAvgCnt =myNumBusyChannelsSum/myCountedMeasures;
							myBusyChannelCntList.add((double)myBusyChannelAvgCnt);
							myBusyChannels = ArrayUtils.toPrimitive(myBusyChannelCntList.toArray(new Double[0]));
							myCountedMeasures = 1;
							myNumBusyChannelsSum = myBusyChannelCnt;
							
							
							FlySpyAvgData avgData = new FlySpyAvgData() ;
							
							avgData.setAvgValue(myBusyChannelAvgCnt);
							avgData.setRelativeTime(myLastAvgTime);
							avgData.setMarker(myMarkerCount);
							avgData.setSysTime(mySysTime);
							avgData.setGpsTime(myGpsTime);
							avgData.setDetailedDataIndex(myPreParseLineCnt);
							avgData.setAvgDataIndex(myAvgValCnt);
							if (0==myTimeCorr) {
								myTimeCorr = 1000*((long)mySysTime)-myRelTime;
							}
							avgData.setTime(myRelTime+myTimeCorr);
							myAvgData = avgData;
							
							myAvgDataList.add(myAvgValCnt++, avgData);
							myBusyChannelDateList.add(new Date(avgData.getTime()));
							
							myBusyChannelsDates = (Date[])ArrayUtils.toPrimitive(myBusyChannelDateList.toArray(new Date[0]));

							retVal = true;
							
						}
						else {
							myNumBusyChannelsSum += myBusyChannelCnt;
							myCountedMeasures++;
						}
					}
					myAvgDataPosition = myBusyChannelCntList.size()-1;
				} else {
					retVal = false;
				}
			} else {
				ourLogger.info("cannot parse line #"+aLineNum+", maybe end of file");
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// lines that are too short are skipped
		} catch (Exception e) {
			ourLogger.log( Level.SEVERE, String.format("error parsing line #%d:%s", aLineNum,aLine), e );
		}
		return retVal;

	}

	public void dispose() {
		myAvgDataList.clear();
		myAvgDataTimeMap.clear();
	
		myBusyChannelCntList.clear();
		myBusyChannelDateList .clear();
		
		myBusyChannels = null;
		myBusyChannelsDates = null;
	}
}
