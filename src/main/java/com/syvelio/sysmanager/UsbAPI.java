package com.syvelio.sysmanager;

import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Drives /sbin/usbhub to list attached devices and to switch hub port power.
 */
public class UsbAPI {
    private static final String TAG = "UsbAPI";
    public static final int USB_PORT_MIN = 1;
    public static final int USB_PORT_MAX = 4;
    public static final int ERR_USB_INVALID_PARAM = 0xE000;
    public static final int ERR_USB_RESET_FAIL = 0xE001;
    public static int[] mIdxArray = null;
    /**
     * Holds the stdout consumer of the last listing. Callers join it before reading its results.
     */
    private static StreamConsumer mOutputConsumer = null;
    
    /**
     * @brief This method is used to power off/on specific USB Host
     *        port. This API sleeps at least 100ms after power off the
     *        USB port.
     * 
     * @param device This paramter is the device idex attaching to host.
     * 
     * 
     * @param port This parameter is the USB port that will be
     *             powered off/on. The valid range is 1..4 USB ports.
     * 
     * @return The method return as following:
     *         0..... The operation is successful.
     *         0xE000.... The invalid parameter.
     *         0xE001.... Reset port failed.
     * 
     */
    public static int resetUsbPort(int device, int port)
    {
        int retcode;
        if(port > USB_PORT_MAX || port < USB_PORT_MIN)
            return ERR_USB_INVALID_PARAM;

        retcode = usbhub(device, port, false);
        if(retcode != 0){
            // An invalid-parameter result passes through unchanged. Any other failure is reported
            // as a reset failure.
            return retcode == ERR_USB_INVALID_PARAM ? retcode : ERR_USB_RESET_FAIL;
        }
        //Power off USB port for at least 100ms
        try {
            // If interrupted, the error is logged and power is turned on anyway, so the off time
            // may be under 100ms.
            Thread.sleep(100);
        }catch (InterruptedException e){
            Log.e(TAG, "Exception: " + e.toString());
        }
        retcode = usbhub(device, port, true);
        if(retcode != 0){
            return ERR_USB_RESET_FAIL;
        }
        return 0;
    }
    
    public static int[] getDeviceNum(){
        // The listing runs only while nothing is cached. Later calls parse the stored output
        // again.
        if(mIdxArray == null) {
        	usbhub();
        }
        //Wait for the output consumer to collect the indexes
        try {
            mOutputConsumer.join();
        }catch (InterruptedException e){
            Log.e(TAG, "Exception: " + e.toString());
        }
        String[] idx = mOutputConsumer.getIdx();
        mIdxArray = new int[idx.length];
        for(int i=0;i<idx.length;i++) {
            // Parsed as decimal, so "005" becomes 5.
            mIdxArray[i] = Integer.parseInt(idx[i]);
            Log.i("XXX", "index = "+mIdxArray[i]);
        }
        return mIdxArray;
    }
    
    private static int usbhub(){
        //list the attached devices
        try{
        	String cmds[] = new String[1];
        	cmds[0] = "/sbin/usbhub";
            StreamConsumer errorConsumer;
            StreamConsumer outputConsumer;
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(cmds);
            // any error message?
            errorConsumer = new StreamConsumer(proc.getErrorStream(), "error");
                        
            // any output?
            outputConsumer = new StreamConsumer(proc.getInputStream(), "output");
            mOutputConsumer = outputConsumer;
            // kick them off
            errorConsumer.start();
            outputConsumer.start();
                                
            // The exit code is ignored, and the consumers may still be reading when this returns.
            proc.waitFor();
        } catch (IOException e1){
                Log.e(TAG, "Exception: " + e1.toString());
                return ERR_USB_RESET_FAIL;	
        }
         catch (InterruptedException e){
                  Log.e(TAG, "Exception: " + e.toString());
         return ERR_USB_RESET_FAIL;
        }        
        return 0;
    }

	private static int usbhub(int device, int port, boolean on){
		
		if(mIdxArray == null) {
	    	usbhub();
	    }
	    try {
	        mOutputConsumer.join();
	    }catch (InterruptedException e){
	        Log.e(TAG, "Exception: " + e.toString());
	    }
		int bus = mOutputConsumer.getBusIdx();
		// The bus must be 0..100. A value of -1 means the listing had no "Bus#" line.
		if(bus < 0 || bus > 100){
			return ERR_USB_INVALID_PARAM;
		}
		try{
			String cmds[] = new String[5];
			cmds[0] = "/sbin/usbhub";
			int[] devices = getDeviceNum();
			boolean isDeviceExist = false;
			for(int i = 0; i < devices.length; i++){
				if(devices[i] == device)
					isDeviceExist = true;
			}
			Log.d(TAG, "[debug] Check device exist or not: " + isDeviceExist);			
			if(!isDeviceExist)
				return ERR_USB_INVALID_PARAM;
			// For example, bus 1, device 5 and port 2 give "/sbin/usbhub 001:005 power 02 off".
			// Negative values or values wider than the field fail the pattern check below.
			cmds[1] = String.format("%03d:%03d", bus, device);
			cmds[2] = "power";
			if(port > USB_PORT_MAX || port < USB_PORT_MIN)
			return ERR_USB_INVALID_PARAM;
			cmds[3] = String.format("%02d", port);
			if(on)
				cmds[4] = "on";
			else
				cmds[4] = "off";

			Log.d(TAG, "[debug] Do command: " + cmds[0] + " " + cmds[1] + " " + cmds[2] + " " + cmds[3] + " " + cmds[4]);
			// Pattern.matches must match the whole string, so only this exact command shape is
			// ever run.
			if(Pattern.matches("/sbin/usbhub", cmds[0]) && Pattern.matches("([0-9]{3}):([0-9]{3})", cmds[1]) && 
				Pattern.matches("power", cmds[2]) && Pattern.matches("([0-9]{2})", cmds[3]) &&
				Pattern.matches("on|off", cmds[4])) {
				Log.d(TAG, "[debug] Pattern.matches: passed!");
				StreamConsumer errorConsumer;
				StreamConsumer outputConsumer;
				Runtime rt = Runtime.getRuntime();
				// The argument array is passed directly, without a shell.
				Process proc = rt.exec(cmds);
				// any error message?
				errorConsumer = new StreamConsumer(proc.getErrorStream(), "error");
				                
				// any output?
				outputConsumer = new StreamConsumer(proc.getInputStream(), "output");
				                
				// kick them off
				errorConsumer.start();
				outputConsumer.start();
				                        
				// A nonzero exit status is reported as a reset failure.
				if(proc.waitFor() != 0)
					return ERR_USB_RESET_FAIL;
			} else{
				Log.d(TAG, "[debug] Pattern.matches: error!");
				return ERR_USB_INVALID_PARAM;
			}
		} catch (IOException e1){
		        e1.printStackTrace();
			return ERR_USB_RESET_FAIL;
		} catch (InterruptedException e){
			 e.printStackTrace();
			return ERR_USB_RESET_FAIL;
		}
		return 0;
	}	
}
