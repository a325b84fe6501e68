package com.zebra.zq110.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.connectivity.ConnectivityManager;
import com.zebra.zq110.utility.Command;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ServiceManager {

    public static final String TAG = "ServiceManager";			// the name of this class
    public static final boolean D = ZQ110.D;						// set true if you want to debug

	// printer model
	public static final int MODEL_ZQ110 = 110;
	public static final int MODEL_EM220 = 220;
	public static final int MODEL_EM220II = 2202;
    private static final String ZQ110_MODEL_NAME = "ZQ110";
    private static final String EM220_MODEL_NAME = "EM 220";
    private static final String EM220II_MODEL_NAME = "EM220II";
	
	// maximum printing width, do not change these constants
    static final int MAX_WIDTH_400DOT = 400;
	static final int MAX_WIDTH_2INCH = 384;
	static final int MAX_WIDTH_3INCH = 512;
	/**
	 * 512 + 64 = 576 dots.
	 */
	static final int MAX_WIDTH_3INCH_203DPI = MAX_WIDTH_3INCH + 64;
	static final int MAX_WIDTH_4INCH = 832;

	/**
	 * This is static, so every new ServiceManager replaces the context returned by getContext()
	 * for all instances.
	 */
	private static Context mContext = null;
	private int mPrinterModel;
    /**
     * -1 means undefined. Any other value means a code page is set.
     */
    private int mCodePage = -1; // -1 is undefined, other value means defined

	private PrinterHandler mPrinterHandler;
	private Handler mApplicationHandler;
    private ConnectivityManager mConnectivityManager;
	
	private final int mPrinterObjectHashCode;
	
	/**
	 * Returns the application context.
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Returns the hash code of printer object.
	 * <p> This is only used from other classes from the same package, SDK users
	 * should not use this method.
	 */
	int getPrinterObjectHashCode() {
		return mPrinterObjectHashCode;
	}

    public void connect(String macAddress) {
        mConnectivityManager.connect(macAddress);
    }

    public void connect(String ip, int port, int timeoutMilliSec) {
        mConnectivityManager.connect(ip, port, timeoutMilliSec);
    }

    public void connect() {
        mConnectivityManager.connect();
    }

    public void findUsbPrinters() {
        mConnectivityManager.findUsbPrinters();
    }

    public void connect(UsbDevice usbDevice) {
        mConnectivityManager.connect(usbDevice);
    }

	/**
	 * Find network printer.
	 * @param timeoutMilliSec
     */
    public void findNetworkPrinters(int timeoutMilliSec) {
        mConnectivityManager.findNetworkPrinters(timeoutMilliSec);
    }

    public String getMacAddress() {
        return mConnectivityManager.getMacAddress();
    }

    public void disconnect() {
        // Resets the code page to undefined before the handler is reset, so a new connection
        // starts with no code page assumed.
        mCodePage = -1;
        mPrinterHandler.initialize();
        mConnectivityManager.disconnect();
    }

	/**
	 * Find supported bluetooth printers.
	 */
    public void findBluetoothPrinters() {
        mConnectivityManager.findBluetoothPrinters();
    }

	public ServiceManager(int printerObjectHashCode, Context context, Handler handler, Looper looper) {
		mContext = context;
		mApplicationHandler = handler;
		mPrinterObjectHashCode = printerObjectHashCode;
		// initialize printer handler
		if (looper == null)
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler);
		else
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler, looper);
		
		// initialize connectivity manager, give PrinterHandler instance as a dependency
		mConnectivityManager = new ConnectivityManager(mContext, mPrinterHandler);
	}
    
    public int getPrinterModel() {
    	return mPrinterModel;
    }

	/**
	 * Matches a substring of the model name, checked in the order ZQ110, "EM 220", EM220II. When
	 * nothing matches, it returns false and the model stays unchanged, which is 0 until a first
	 * match. A null name throws.
	 */
	boolean setPrinterModel(String modelName) {
        if (modelName.indexOf(ZQ110_MODEL_NAME) >= 0) {
            mPrinterModel = MODEL_ZQ110;
            if (D) {
                Log.d(TAG, ZQ110_MODEL_NAME);
            }
            return true;
        }
        else if (modelName.indexOf(EM220_MODEL_NAME) >= 0) {
            mPrinterModel = MODEL_EM220;
            if (D) {
                Log.d(TAG, EM220_MODEL_NAME);
            }
            return true;
        }
        else if (modelName.indexOf(EM220II_MODEL_NAME) >= 0) {
            mPrinterModel = MODEL_EM220II;
            if (D) {
                Log.d(TAG, EM220II_MODEL_NAME);
            }
            return true;
        }
        else {
            return false;
        }
    }

	public void clearMsrData() {
		mPrinterHandler.clearMsrData();
    }
    
    public int getBitmapMode() {
    	return 24;
    }
    
	/**
	 * Always MAX_WIDTH_2INCH, whatever model is set.
	 */
	public int getMaxWidth() {
        return MAX_WIDTH_2INCH;
    }

    public int getCodePage() {
        if (D) {
            Log.d(TAG, "getCodePage(): " + mCodePage);
        }
        return mCodePage;
    }

    public void setCodePage(int codePage) {
        if (D) {
            // Logs the value held before the assignment below.
            Log.d(TAG, "setCodePage(" + mCodePage);
        }
        mCodePage = codePage;
    }

	/**
	 * @param waitingForMoreResponse waiting for printer ID (manufacturer) or not. If you send printer ID command,
	 * printer handler will request printer ID (manufacturer).
	 * @param data command to send
	 */
    public void executeCommand(byte[] data, boolean waitingForMoreResponse) {
    	if (data != null) {
    		// PROCESS_NONE is set before the write, so the reply to INITIALIZATION is handled as
    		// initialization.
    		if (Arrays.equals(data, Command.INITIALIZATION)) {
    			mPrinterHandler.setCurrentProcess(ZQ110.PROCESS_NONE); // initialization
    		}
    		
    		mConnectivityManager.write(data);
    		
    		// The manufacturer ID request is sent after the data, with PROCESS_RESPONSE already set to
    		// receive its reply.
    		if (waitingForMoreResponse) {
    			mPrinterHandler.setCurrentProcess(ZQ110.PROCESS_RESPONSE); // printer ID
    			mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
    		}
    	}
    }

	/**
	 * 
	 * @param process				Current process.
	 * @param commandOrFilePath		File path if process is printing from a file (PROCESS_UPDATE_FIRMWARE). Command otherwise.
	 */
    public void executeCommand(int process, byte[] commandOrFilePath) {
    	// Each case records the process in the printer handler and sends its bytes. Any other
    	// process value sends nothing.
    	switch (process) {
			case ZQ110.PROCESS_EXECUTE_DIRECT_IO:
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(commandOrFilePath);
				break;
			case ZQ110.PROCESS_DEFINE_NV_IMAGE:
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(commandOrFilePath);
	    		mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
				break;
			case ZQ110.PROCESS_REMOVE_NV_IMAGE:
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(commandOrFilePath);
	    		mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
				break;
			// Nothing happens unless the path ends in "bin" or "fls". The check is on the text
			// only, so a path ending in "xbin" also passes.
			case ZQ110.PROCESS_UPDATE_FIRMWARE: // print from file path
				String path = new String(commandOrFilePath);
				if (path.endsWith("bin") || path.endsWith("fls")) {
					File file = new File(path);
					InputStream is;
					try {
						is = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
	    				// MESSAGE_ERROR_INVALID_ARGUMENT tells the application that the file was not
	    				// found. A failure reading the size or the contents sends no message.
	    				mApplicationHandler.obtainMessage(ZQ110.MESSAGE_ERROR_INVALID_ARGUMENT).sendToTarget(); // file not found
						break;
					}
					// The buffer size comes from available(), and the read is a single call.
					int size = 0;
					try {
						size = is.available();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						break;
					}
					byte[] buffer = new byte[size];
					try {
						is.read(buffer);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					mConnectivityManager.write(buffer);
					// Unlike the other cases, the process is set only after the file bytes have
					// been written.
					mPrinterHandler.setCurrentProcess(ZQ110.PROCESS_UPDATE_FIRMWARE);
				}
				break;
			case ZQ110.PROCESS_CONNECTED:
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(commandOrFilePath);
				break;
		}
    }

	/**
	 * 
	 * @param process	Current process.
	 * @param codePage	Code page to set, or printer ID type when requesting printer ID.
	 */
    public void executeCommand(int process, int codePage) {
    	switch (process) {
    		case ZQ110.PROCESS_GET_STATUS1: // real time off line status
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(Command.REAL_TIME_OFF_LINE_STATUS);
    			break;
    		case ZQ110.PROCESS_GET_PRINTER_ID: // printer ID
    			// The PRINTER_ID_* codes select a printer ID command. Any other value sends this
    			// freshly allocated buffer unchanged.
    			ByteBuffer buffer = ByteBuffer.allocate(Command.PRINTER_ID_MODEL_ID.length);
        		switch (codePage) {
	    			case ZQ110.PRINTER_ID_FIRMWARE_VERSION: {
	    				buffer = ByteBuffer.wrap(Command.PRINTER_ID_FIRMWARE_VERSION);
	    				break;
	    			}
	    			case ZQ110.PRINTER_ID_MANUFACTURER: {
	    				buffer = ByteBuffer.wrap(Command.PRINTER_ID_MANUFACTURER);
	    				break;
	    			}
	    			case ZQ110.PRINTER_ID_PRINTER_MODEL: {
	    				buffer = ByteBuffer.wrap(Command.PRINTER_ID_PRINTER_MODEL);
	    				break;
	    			}
	    			case ZQ110.PRINTER_ID_CODE_PAGE: {
	    				buffer = ByteBuffer.wrap(Command.PRINTER_ID_CODE_PAGE);
	    				break;
	    			}
    			}
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(buffer.array());
    			break;
    		// No current process is set here, so no reply is tracked. The stored code page changes
    		// even if the write fails.
    		case ZQ110.PROCESS_SET_SINGLE_BYTE_FONT: // set code page
    			this.mCodePage = codePage;
				ByteBuffer byteBuffer = ByteBuffer.allocate(Command.CHARACTER_CODE_PAGE.length + 1);
				byteBuffer.put(Command.CHARACTER_CODE_PAGE);
				// Only the low 8 bits are sent. For example, 255 goes out as 0xFF and 256 as 0x00.
				// The buffer is the CHARACTER_CODE_PAGE bytes plus this one byte.
				byteBuffer.put((byte) this.mCodePage);
				mConnectivityManager.write(byteBuffer.array());
    			break;
    		case ZQ110.PROCESS_GET_NV_IMAGE_KEY_CODES: // NV image key codes
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(Command.NV_IMAGE_KEY_CODE_LIST);
    			break;
    		case ZQ110.PROCESS_GET_STATUS2: // real time paper roll sensor status
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
    			break;
			case ZQ110.PROCESS_GET_BATTERY_STATUS: // battery status
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(Command.BATTERY_STATUS);
    			break;
			case ZQ110.PROCESS_GET_MSR_MODE: // MSR setting value
				mPrinterHandler.setCurrentProcess(process);
    			mConnectivityManager.write(Command.MSR_SETTING_VALUE);
    			break;
    	}
    }
}
