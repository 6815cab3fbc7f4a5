package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Класс <code>BarcodeScannerImpl</code> получает события сканирования от 
 * активити. Передает обрабатываемые данные в Native. 
 * Вызывает методы аналогов из Java проекта.
 */
public class BarcodeScannerImpl extends BroadcastReceiver{
	
	private final String BROADCAST_ON_BARCODE_ACTION = "com.zxing.scanner.BARCODE_RECEIVED";
	private final String RECEIVED_BARCODE = "BARCODE_RECEIVED";
	private final String BROADCAST_ON_CLOSE_ACTION = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";
	
	/**
	 * Native BarcodeScaner pointer for the open scanner. 0 means no scanner, and broadcasts are
	 * then ignored.
	 */
	private static long sNativeObject = 0;
	
	/**
	 * Определяет, поддерживает ли текущее устройство камеру.
	 * 
	 * @return Возвращает true, если устройство поддерживает
	 * камеру, иначе false.
	 */
	public static boolean isSupported(){
		return Camera.getNumberOfCameras() > 0;		
	}

	public static void showScanner(long aNativeObject, String message, 
				int flags){
		// Only one scanner session is tracked. A new call overwrites the previous pointer.
		sNativeObject = aNativeObject;
		CaptureActivity.showScanner(UIThread.getCurActivity(), message, flags);		
	}
	
	public static void closeScanner(){		
		CaptureActivity.closeScanner();
	}
	
	public static void showResultMessage(boolean success, String message){		
		CaptureActivity.showResultMessage(success, message);
	}
	// Метод вызывается, когда приходит результат сканирования
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intent action is assumed non-null. Barcodes are forwarded repeatedly until the close
		// broadcast arrives.
		if ((intent.getAction().equals(BROADCAST_ON_BARCODE_ACTION))
				&& (sNativeObject != 0)) {
			NativeOnBarcodeReceive(sNativeObject,
					intent.getStringExtra(RECEIVED_BARCODE));
		} else if (intent.getAction().equals(BROADCAST_ON_CLOSE_ACTION) 
				&& (sNativeObject != 0)) {			
			NativeOnCloseScanner(sNativeObject);
			// Cleared after the close notification so later broadcasts are not sent to a freed
			// native object.
			sNativeObject = 0;
		}
	}
	/**
	 * Выполняет передачу результата сканирования обратно в 
	 * нативную часть.
	 * 
	 * @param  aNativeObject указатель на нативный объект BarcodeScaner.
	 * @param  barcode строка штрихкода.
	 */ 
	private static native void NativeOnBarcodeReceive(long aNativeObject,
			String barcode);
	/**
	 * Выполняет сигнали сканеру об том, что он закрыт.
	 * 
	 * @param  aNativeObject указатель на нативный объект BarcodeScaner.
	 */ 
	private static native void NativeOnCloseScanner(long aNativeObject);

}
