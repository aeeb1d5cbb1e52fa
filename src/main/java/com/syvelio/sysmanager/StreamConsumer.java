/*
 * Thread that reads a process stream to its end and collects data from each line containing
 * "Bus#". It keeps the fourth space-separated token of each such line as an index, and the second
 * token of the first such line as the bus number. Callers should join the thread before calling
 * the getters, since mIdx stays null until run finishes.
 */
package com.syvelio.sysmanager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamConsumer extends Thread
{
    private static final String TAG = "StreamConsumer";
    private static boolean DEBUG = false;
    InputStream is;
    String type;
    String output;
    String mBusIdx;
    String[] mIdx;
    
    StreamConsumer(InputStream is, String type)
    {
        this.is = is;
        this.type = type;
        mBusIdx = null;
    }
    
    @Override
    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // Room for 16 matching lines.
            String tmpIdx[] = new String[16];
            String data[];
            int count = 0;
            while ( (output = br.readLine()) != null)
            	if (output.contains("Bus#"))
            	{
                    data = output.split(" ");
                    // Splitting is on single spaces, so "a b c d" yields index "d" and bus "b".
                    tmpIdx[count] = data[3];
                    count++;
                    if(null == mBusIdx){
                	mBusIdx = data[1];
                    }
                }
            mIdx = new String[count];
            for(int i = 0;i<count;i++) {
            	mIdx[i] = tmpIdx[i];
            }
            br.close();
        } catch (IOException ioe)
        {
        	if(DEBUG){
                Log.e(TAG, "Exception: ", ioe);    		
        	}else{
                Log.e(TAG, "Exception: " + ioe.toString());        		
        	}
        }
    }
     
    public String[] getIdx() {
    	return mIdx;
    }
    public int getBusIdx() {
    	
    	// Returns -1 when no "Bus#" line was seen. A non-numeric token throws
    	// NumberFormatException.
    	return mBusIdx == null ? -1 : Integer.parseInt(mBusIdx);
    }
        
}
