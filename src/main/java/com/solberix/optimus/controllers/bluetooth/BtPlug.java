/*
 * Starts, monitors and stops a Bluetooth measurement run. startBluetooth parses the request array,
 * finds the paired device, creates a BtDriver and runs its accionMedir on a background thread.
 * While it runs, the driver reports through the static status object, the cancelled flag and the
 * terminal text buffer, which getPartialInfo, stopBluetooth and getResultadoMedicion read or
 * change from the caller's thread. startBluetooth must run first, because it creates status.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtPlug {

	private BluetoothAdapter mBtAdapter;
	 BtDriver bDriver = null;
	private BluetoothDevice fireFlyDevice = null;
	/**
	 * Terminal text appended by addLineToTerminal and drained by getPartialInfo.
	 */
	public static String buffer = "";
	/**
	 * Shared progress object. Its status key holds the step code set by BtDriver and this class: 3
	 * started, 6 connection failure, 4 cancelled, 5 or 7 model check failed, 8 error or invalid
	 * data, 1 success.
	 */
	private static JSONObject status;
	private static String deviceAddress = "";
	/**
	 * volatile so that the measuring thread sees the value written by stopBluetooth.
	 */
	private static volatile boolean cancelled;
	private volatile JSONObject ResultadoMedicionTxp =null;

	/**
	 * Protocol numbers passed as data[0] and switched on in BtDriver.accionMedir.
	 */
	public final static int  GLA2  = 1;
	public final static int  Lx    = 2;
	public final static int  LRxx  = 3;
	public final static int  LHRxx = 4;
	public final static int  LHx = 5;
	public final static int  LRx = 6;

	public static boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Throws NullPointerException if called before startBluetooth has created status, since only
	 * JSONException is caught.
	 */
	public static void updateStatus(int step)
	{

		try{
			status.put("status",step);

		}catch(JSONException jsonException){
			Logg.error( "Error: " + jsonException.getMessage(),"BtPlug.updateStatus");
		}
	}


	public BtPlug() {}

	public JSONArray getPairedDevices(Context context) {
		Log.d("Optimus", "BtPlug: ingresa a getPairedDevices");
		Set<BluetoothDevice> pairedDevices = null;
		JSONArray devices = null;

		try {
			Log.d("Optimus", "BtPlug: ingresa al try de getPairedDevices");

			// From API 31, reading bonded devices needs the BLUETOOTH_CONNECT runtime permission;
			// without it, null is returned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {   // Comprobar si la versión del SDK es 31 o superior
				BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				int bluePermiso = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT);
				if (bluePermiso != PackageManager.PERMISSION_GRANTED) {
					Logg.error("Permiso para acceso a bluetooth denegado.", "BtPlug.getPairedDevices");
					return null;
				}
				BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				pairedDevices = bluetoothAdapter.getBondedDevices();

			} else {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				pairedDevices = bluetoothAdapter.getBondedDevices();
			}

			Log.d("Optimus","BtPlug: pairedDevices = " + pairedDevices);

			JSONObject jDevice;
			BluetoothDevice device;
			devices = new JSONArray();
			// Builds an array of deviceName/deviceAddress objects; any failure yields null.
			for (Iterator<BluetoothDevice> bt = pairedDevices.iterator(); bt.hasNext();) {
				Log.d("Optimus", "BtPlug: pasa por el for de getPairedDevices");
				jDevice = new JSONObject();
				device = bt.next();
				jDevice.put("deviceName", device.getName());
				jDevice.put("deviceAddress", device.getAddress());

				devices.put(jDevice);

				Log.d("BTInfo",device.getName());
			}

			return devices;
		} catch (JSONException jsonException) {
			Logg.error( "Error creando json bluetooth","BtPlug.getPairedDevices");
			devices = null;
		}
		catch(Exception e){
			Logg.error( "Error bluetooth", "BtPlug.getPairedDevices");
			return null;
		}

		return null;
	}

	public JSONObject getPartialInfo()
	{
		try{
			// The class lock is the one addLineToTerminal holds, so no line lands between the copy
			// and the clear.
			synchronized (BtPlug.class) {
				if( status != null){
					status.put("buffer",buffer);
					Log.d("Contenido buffer: " + buffer,"BtPlug.getPartialInfo");
				}
				buffer = "";
			}
		}catch (JSONException jsonException) {
			Logg.error("Error: " + jsonException.getMessage(),"BtPlug.getPartialInfo");
			Log.d("Error: " + jsonException.getMessage(),"BtPlug.getPartialInfo");
		}

		// Returns the shared object itself, not a copy, and null before the first startBluetooth.
		return status;
	}

	public static synchronized void addLineToTerminal(String line) {
		Log.d("Adding line " + line,"addLineToTerminal");
		buffer += line + "\n";
	}

	public String stopBluetooth()
	{

		String response = "Error";

		try {
			// Setting cancelled first lets accionMedir stop at its next check. Ok is returned only
			// if a driver existed and close ran.
			cancelled = true;

			if (bDriver != null) {
				synchronized (bDriver) {
					bDriver.close();
					response = "Ok";
				}
			} else {
				Logg.error( "bDriver es NULL","BtPlug.stopBluetooth");
				Log.d("bDriver es NULL","BtPlug.stopBluetooth");
			}

		} catch (Exception e){
			Logg.error( "Error: " + e.getMessage(),"BtPlug.stopBluetooth");
			Log.d("Error: " + e.getMessage(),"BtPlug.stopBluetooth");
		}

		return response;
	}


	// Obtiene el resultado de la medicion Hecha
	public JSONObject getResultadoMedicion(){
		if(ResultadoMedicionTxp == null){
			Log.d("resultadoMedicion null","BtPlug.getResultadoMedicion");
			Logg.warn( "getResultadoMedicion: ResultadoMedicionTxp null","BtPlug.getResultadoMedicion");
		}

    	return ResultadoMedicionTxp;
	}

	/**
	 * Expects data as protocol at index 0, an optional MAC address at index 1 and the transponder
	 * list at index 5. Returns 0 for empty data or no device found, 9 once the measuring thread is
	 * started, and 6 on any exception, including a data array with fewer than six entries.
	 */
	public Integer startBluetooth(final JSONArray data) {
		cancelled = false;
		ResultadoMedicionTxp = null;
		status = new JSONObject();
		buffer = "";
		Integer nStatus = 0; //No hay operacion en curso.

		final int protocol;
		final JSONArray transponders;
		
		try {

			Logg.info("Entre al plugin","BtPlug.startBluetooth");
			Log.d("Entre al plugin","BtPlug.startBluetooth");

			if (data != null && data.length() > 0) {
				Log.d("Data no es null","BtPlug.startBluetooth");
				protocol = data.getInt(0);
				Log.d(String.valueOf(protocol),"BtPlug.protocol");

				if (data.length() > 1) { // como posicion 1 tengo la Mac address
					deviceAddress = data.getString(1);
					Log.d("Address: " + deviceAddress,"BtPlug.deviceAddress");
					fireFlyDevice = searchDevice(deviceAddress);
				} else {   // si no existe una Mac address,, buscar por defecto "Firefly"
					fireFlyDevice = searchFireFlyDevice();
				}

				if (fireFlyDevice != null) {
					bDriver = new BtDriver(fireFlyDevice);
					Logg.info("new bluetooth driver","BtPlug.startBluetooth");
					Log.d("Device valido","BtPlug.startBluetooth");
					buffer += "Address: "+ deviceAddress;
					Logg.info("Protocolo: " + protocol,"BtPlug.startBluetooth");
					Log.d("Usando Protocolo " + protocol,"BtPlug.startBluetooth");
					transponders = data.getJSONArray(5);  // Posicion 5 de la lista

					new Thread("Bluetooth_Thread") {

						// The thread passes itself as myThread, which accionMedir hands to the
						// model handler.
						public void run() {   // el that funciona para hacer el timeOut del deco

							ResultadoMedicionTxp = bDriver.accionMedir(protocol, transponders,this);

							// A null result leaves whatever status accionMedir last set.
							if(	ResultadoMedicionTxp != null) {
								BtPlug.updateStatus(1);
								Log.d("Termine update","BtPlug.resultadoMedicion");
								Logg.info("Se seteo la variable ResultadoMedicionTxp","BtPlug.startBluetooth");
 					   		}
						}

					}.start();

					nStatus = 9; //Para ejecutar correctamente la operaion.
				}

			} //Fin de IF

		} catch (JSONException jsonException) {
			Logg.error("JSONException: " + jsonException.getMessage(),"BtPlug.startBluetooth");
			Log.d("JsonException","BtPlug.startBluetooth");
			nStatus = 6;
		} catch (Exception e) {
			Logg.error("Excepción: " + e.getMessage(),"BtPlug.startBluetooth");
			Log.d("Exception Gral","BtPlug.startBluetooth");
			nStatus = 6;
		}

		return nStatus;
	}

	private BluetoothDevice searchDevice(String macAddress) {

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		// Exact, case-sensitive address match; returns null when nothing matches.
		if (pairedDevices.size() > 0) {
			for(BluetoothDevice device : pairedDevices){
				if (device.getAddress().equals(macAddress)) {
					return device;
				}
			}
		}
		
		return null;
	}

	private BluetoothDevice searchFireFlyDevice() {
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		
		if (pairedDevices.size() > 0) { 
			for (BluetoothDevice device : pairedDevices) {
				// Returns the first bonded device whose name contains firefly in any letter case.
				// With several matches, the Set's iteration order decides which one is returned.
				if (device.getName().toLowerCase().contains("firefly")) {
					return device;
				}
			}
	
		}
		
		return null;
	}
}
