/*
 * Runs one signal-quality measurement over a Bluetooth serial link and parses the framed replies
 * that come back. accionMedir opens an RFCOMM socket and starts a ConnectedThread that feeds
 * incoming bytes into dataReceived. It then picks a ModeloIrd for the protocol number and drives
 * it over every tuner and transponder, collecting the readings into JSON. Each command is sent
 * through write, which records the pending IrdComando and the thread to wake. dataReceived
 * collects bytes in dataBuffer until the acknowledgement bytes or the expected reply length settle
 * the outcome, and then finRecepcionDatos hands the bytes to the command and notifies that thread.
 * Progress and failures are reported through BtPlug's static status codes.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maneja la actividad con bluetooth
 */

public class BtDriver{

	 private BluetoothDevice  bDevice = null;
	 private BluetoothSocket bSocket = null;
	 private ConnectedThread cThread = null;
	 /**
	  * Holds a copy of the last chunk passed to dataReceived; only its first length bytes are
	  * moved into dataBuffer.
	  */
	 public byte[] _receiveBuffer = new byte[1024];
	 /**
	  * The command whose reply is being collected. write sets it and finRecepcionDatos clears it,
	  * so null means that arriving bytes belong to no command.
	  */
	 private IrdComando comando;
	/**
	 * Counts bytes appended since the last write or dataSent; it is compared with the
	 * acknowledgement positions and with the command's tamRespuesta.
	 */
	private int cantBytesRecibidos = 0;
	private ByteArray dataBuffer;
	/**
	 * The thread passed to write; it is notified under its own monitor when a reply is complete.
	 */
	Thread threadBT;
    boolean finRecepcion;
    /**
     * Decides at the end of accionMedir whether the collected JSON is returned or status 8 is
     * reported instead.
     */
    boolean datosValidos;

    public BtDriver(BluetoothDevice device) throws RuntimeException{

		try {
			Logg.info("create","BtDriver.BtDriver");
			bDevice = device;
		    dataBuffer = new ByteArray();
		}catch(Exception e){
			Logg.error( "Exception: " + e.getMessage(),"BtDriver.BtDriver");
			throw new RuntimeException(e.toString());
		}

   }

	public JSONObject accionMedir(int protocolo, JSONArray listaTxp, Thread myThread){
		BtPlug.updateStatus(3);

		JSONObject jResultado = new JSONObject();
		datosValidos = false;

		try{
			// Opens an RFCOMM socket directly on channel 1 through reflection instead of looking
			// up a service UUID; connect blocks until the link is up or throws IOException.
			bSocket = (BluetoothSocket) bDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class}).invoke(bDevice,1);
			Logg.info("Se creó un bDevice","BtDriver.accionMedir");
			Log.d("Se creó un bDevice","BtDriver.accionMedir");
			bSocket.connect();
			Logg.info("Se conectó un bDevice","BtDriver.accionMedir");
			Log.d("Se conectó un bDevice","BtDriver.accionMedir");
  		    // The ConnectedThread must be running before any write, because write synchronizes on
  		    // cThread and sends through it.
  		    cThread = new ConnectedThread(bSocket,this);
			cThread.start();
		}catch (IOException e) {
			// Status 6 marks a connection failure; null is returned whether or not closing the
			// socket succeeds.
			BtPlug.updateStatus(6);
			Logg.error("Error 1: " + e.getMessage(),"BtDriver.accionMedir");
			Log.d("Error 1: " + e.getMessage(),"BtDriver.accionMedir");
			try{
				bSocket.close();

				if(cThread != null && cThread.isAlive()) {
					cThread.cancel();
				}
				return null;

			}catch(IOException e2){
				Logg.error("Error 2: " + e2.getMessage(),"BtDriver.accionMedir");
				Log.d("Error 2: " + e2.getMessage(),"BtDriver.accionMedir");
			}catch(Exception e3){
				Logg.error("Error 3: " + e3.getMessage(),"BtDriver.accionMedir");
				Log.d("Error 3: " + e3.getMessage(),"BtDriver.accionMedir");
			}

  			return null;
		}catch(Exception e){
			BtPlug.updateStatus(6);
			Logg.error("Error 4: " + e.getMessage(),"BtDriver.accionMedir");
			Log.d("Error 4: " + e.getMessage(),"BtDriver.accionMedir");
			return null;
		}

		ModeloIrd ird = null;

		// Maps BtPlug's protocol constants to a model handler. An unknown value leaves ird null,
		// which skips measuring; datosValidos then stays false, so the run ends with status 8 and
		// null.
		switch(protocolo){

			case BtPlug.GLA2:
				ird  = new GLA2(this, myThread);
				break;
			case BtPlug.Lx:
				ird  = new Lx(this, myThread);
				break;
			case BtPlug.LRxx:
			    ird = new LRxx(this, myThread);
			    break;

			case BtPlug.LHRxx:
				ird = new LHRxx(this, myThread);
				break;

			case BtPlug.LHx:
				ird = new LHx(this, myThread);
				break;

			case BtPlug.LRx:
				ird = new LRx(this, myThread);
				break;

		}

		if(!BtPlug.isCancelled() ){

			BtPlug.addLineToTerminal("Conectando...");
			if(ird != null) {
				try {
					// Waits ten seconds after connecting before the first exchange with the
					// device.
					Thread.sleep(10000);
					// A false result ends the run with status 7 if the model reports a timeout,
					// otherwise with status 5.
					if (ird.verificarModeloDeco()){
						int nBajadas = ird.tunnerCount ;
						String sbValorTxpSinDato = "999";
						// la posicion del tuner se conserva entre bajadas
						int iPosTXP = 0;

						// One pass per tuner. Each pass produces an entry keyed bajada0, bajada1
						// and so on, holding the readings list, camId and rxId.
						for (int bajadas = 0; bajadas < nBajadas; bajadas++) {

							if (BtPlug.isCancelled()) {
								Logg.warn("Se detuvo el bluetooth","BtDriver.accionMedir");
								Log.d("Se detuvo el bluetooth","BtDriver.accionMedir");
								BtPlug.updateStatus(4);
								return null;
							}

							BtPlug.addLineToTerminal("BAJADA: " + (bajadas+1));
							Log.d("Agregando linea BAJADA","Thread.10000");
							JSONObject jsonBajada = new JSONObject();
							JSONArray jTxps = new JSONArray();
							int nTxp = 0;

							int largo = 0;
							byte bTXP = 0;

							int contCanal = 0;

						    byte nScq = 0;
 							String category = "";
 							String rxIP = "";   // se asigna una direccion vacia por defecto

							// Switches tuner only for multi-tuner devices or for the LRx protocol,
							// which selects tuner 0 explicitly even when tunnerCount is 1.
							if( (ird.tunnerCount >  1) || protocolo == BtPlug.LRx) {
								ird.setTunnerId((byte)bajadas);    // cambio a la bajada 2
							}

							//recorrer los txp para esa bajada
							largo = listaTxp.length(); // Son la cantidad de canales

							for(int txps = 0 ; txps < largo ; txps++ ){

								JSONObject jsonTxp = listaTxp.getJSONObject(txps);

								nTxp = jsonTxp.getInt("nTxp");
								bTXP = (byte) nTxp;

								int plug = jsonTxp.getInt("region");

								// Region codes pick the tuner position: 1 and 3 give 0, 2 and 4
								// give 1, 5 and 6 give 4, 7 and 8 give 3. Any other region keeps
								// the position left by the previous transponder, or 0 at the
								// start.
								switch(plug){
									case 1:
									case 3:
										iPosTXP = 0;
										break;

									case 2:
									case 4:
										iPosTXP = 1;
										break;
									case 5:
									case 6:
										iPosTXP = 4;
										break;
									case 7:
									case 8:
										iPosTXP = 3;
										break;

									default:
										break;
								}

								JSONObject jsonChannelData = new JSONObject();
								jsonChannelData.put("nTxp",nTxp);

								if (BtPlug.isCancelled()) {
									BtPlug.updateStatus(4);
									return null;
								}

								// contCanal counts attempts on the current transponder and is
								// reset only once that transponder is finished, so the connecting
								// message and the user channel 100 call happen on the first
								// attempt only.
								if (contCanal == 0) {
									BtPlug.addLineToTerminal("Conectando TXP " + nTxp + "...");
									Log.d("Conectando TXP","BtPlug");
								}

								if (contCanal == 0 && (protocolo == BtPlug.LRxx || protocolo == BtPlug.LRx)) {
									ird.openUserChannel(100);
								}

								contCanal++;

								// A failed attempt decrements txps and continues without resetting
								// contCanal, so the same transponder is retried. Attempts run
								// while contCanal is 1 to 29; on the 30th pass the transponder is
								// recorded with value -1 and nScq becomes -1.
								if (contCanal < 30) {

									if (ird.openTransponder(bTXP,(byte)iPosTXP)) {

										ird.esperarSintoniaTransponder();

										byte[] datosTXP = ird.getPrimaryStatus();


										if (datosTXP != null) { // aqui para q se quede en el loop del txp que esta fallando

											// camId and rxId keep the values from the last
											// successful status read, and those are what the tuner
											// entry stores.
											category = ird.parseStatusCAMid(datosTXP);
											rxIP = ird.parseStatusRXid(datosTXP);

											byte txpRet = (byte) ird.parseStatusTransponder(datosTXP);
											nScq = ird.parseStatusSignalQuality(datosTXP);

											// A status that reports a different transponder from
											// the one requested counts as a failed attempt and is
											// retried.
											if (txpRet != bTXP) {
												Logg.error("Txp No Match txpRet:" + txpRet + "bTXP:" + bTXP,"BtDriver.accionMedir");
												txps--;
												continue;     // se resta un canal para q vuelva a darle 1 vuelta al For
											}

											if (sbValorTxpSinDato.equals(String.valueOf(nScq))) {
												jsonChannelData.put("value","-1");

											} else {
												jsonChannelData.put("value", String.valueOf(nScq));
											}


											jTxps.put(jsonChannelData);

										} else {

											txps--;
											continue;     // se resta un canal para q vuelva a darle 1 vuelta al For

										}
									} else {

										txps--;
										continue;     // se resta un canal para q vuelva a darle 1 vuelta al For

									}
								} else {
									Logg.error("TXP: " + nTxp + " TimeOUT","BtDriver.accionMedir");
									jsonChannelData.put("value","-1");
									jTxps.put(jsonChannelData);
									nScq = (byte) -1;

								}

								if (BtPlug.isCancelled()) {
									Logg.warn("Bluetooth cancelado 2","BtDriver.accionMedir");
									Log.d("Bluetooth cancelado 2","BtDriver.accionMedir");
									BtPlug.updateStatus(4);
									return null;
								}

								ird.displayText("TXP: " + nTxp + "  SQF: " + nScq );
								BtPlug.addLineToTerminal("TXP: " + nTxp + "  SQF: " + nScq);
								Logg.info("TUN: " + iPosTXP + "  TXP: " + nTxp + "  SQF: " + nScq,"BtDriver.accionMedir");
								Log.d("TUN: " + iPosTXP + " TXP: " + nTxp,"BtDriver.accionMedir");

								// txps never exceeds largo-1, so the inner test always holds. A
								// negative reading therefore clears the flag and a non-negative
								// one sets it, which means the flag follows the last transponder
								// measured.
								if (nScq > -1)
									datosValidos = true;
								else{
									if(largo != (txps-1))
										datosValidos = false;
								}

								contCanal = 0;
							}

							jsonBajada.put("listaSqf",jTxps);

							jsonBajada.put("camId",category);
							jsonBajada.put("rxId", rxIP);


							jResultado.put("bajada"+bajadas,jsonBajada);

						}

						ird.displayText("");
						// After all tuners, clears the display and tunes to Globales.CANAL_FINAL.
						ird.openUserChannel(Globales.CANAL_FINAL);


					} else {                        // aqui se verifica si dio el timeOut
						if(ird.getTimeOut()){
							BtPlug.updateStatus(7);
						}else{
							BtPlug.updateStatus(5);
						}

						return null;
					}

				} catch(JSONException e){
					Logg.error("Read catch: " + e.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch: " + e.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(8);
					return null;
				} catch(InterruptedException e){
					Logg.error("Read catch 2: " + e.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch 2: " + e.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(8);
					return null;
				}catch(Exception e){
					Logg.error("Read catch 3: " + e.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch 3: " + e.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(8);
					return null;
				}
			} else{
				Logg.error("Ird null","BtDriver.accionMedi");
				Log.d("Ird null","BtDriver.accionMedi");


			}
		} else{
    		BtPlug.updateStatus(4);
    		return null;
		}

		// Also reached when ird is null, since the flag was reset to false at the start.
		if(! datosValidos){
			BtPlug.updateStatus(8);
			return null;
		}

		return jResultado;

	}

	/**
	 * Writes comando.
	 * @param comando the comando
	 * @throws NullPointerException the null pointer exception
	 */
	public void write(IrdComando comando, Thread myThread) throws NullPointerException{

		   if( comando == null )
			   throw new NullPointerException("Se recibio un objeto comando que era null");

		   if( myThread == null )
			   throw new NullPointerException("Se recibio un thread que era null");

		   // Records the command and the waiting thread before sending, so that dataReceived,
		   // running on the ConnectedThread, matches the reply to this command. Clearing
		   // dataBuffer and the counter drops bytes left from earlier traffic. Send errors are
		   // only logged.
		   this.finRecepcion  =  false;
		   this.comando = comando;
   	       this.threadBT = myThread;

	   try{
 			  dataBuffer.clear();
			  cantBytesRecibidos = 0;
			  synchronized (cThread){ // write lo sincronizo
				  cThread.write(this.comando.getBytesComando());
			  }
		   }catch(Exception e){
			   Log.e("BluetoothDriver::write","error1", e);
		   }
	}


	/**
	 * Close.
	 */
	public void close(){
		// The fields are nulled even if close throws, so the driver cannot measure again
		// afterwards.
		try {
			bSocket.close();
			Log.d("Optimus","close: finalizo correctamente");
		}catch(Exception e){
			Log.d("Optimus","close: entro por el catch");
		}
		finally {
				bSocket = null;
				bDevice = null;
				dataBuffer = null;
		}
	}
	//**********************************************************************************************************

	// callback de bthandler
	
	
	/**
	 * Device connected.
	 *
	 * @param success the success
	 */
	public void deviceConnected(boolean success) {

	}


	/**
	 * Device disconnected.
	 */
	public void deviceDisconnected() {

	}

	/**
	 * Data received.
	 *
	 * @param data   the data
	 * @param length the length
	 */
	public synchronized void dataReceived(byte[] data, int length) {

		// Copies the whole chunk but appends only its first length bytes. Bytes are buffered even
		// when no command is pending, and the next write or dataSent discards them.
		_receiveBuffer = Arrays.copyOf(data,data.length);

		for (int k = 0; k < length; k++) {
			dataBuffer.addElement(_receiveBuffer[k]);
		}
		this.cantBytesRecibidos += length;
		

		if( this.comando  == null)  // si es null, significa q el comando finalizo la comunicacion anteriormente
			return;

		// Byte 0 acknowledges the command. 0xF0 accepts it and continues, 0xFB flags a prefix
		// error, and 0xF1 or any other value ends reception. Once ACK_CMD is true, this check is
		// skipped for later chunks of the same reply.
		if( !comando.ACK_CMD && cantBytesRecibidos >= 1 ) {

			byte aux = dataBuffer.elementAt(0).byteValue();
			switch(aux) {

				case (byte)0xFB:  // Se produjo un error en el prefijo del comando.
					this.comando.NACK_PREFIX = true ;
					finRecepcionDatos();
					return;
				case (byte) 0xF1:
					this.comando.ACK_CMD  = false;
					finRecepcionDatos();
					return;
				case (byte) 0xF0:
					this.comando.ACK_CMD =  true;
					break;
				default:
					finRecepcionDatos();
					return;
			}

		}

		// For commands with parameters, byte 1 acknowledges the parameters: 0xF2 continues, while
		// 0xF3 or any other value ends reception.
		if(this.comando.isComandoConParametros() && ! this.comando.ACK_PARAM && cantBytesRecibidos >= 2){

			byte aux = dataBuffer.elementAt(1).byteValue();

			switch(aux) {
				case (byte)0xF3:
					this.comando.ACK_PARAM = false;  // no conecto con el equipo
					finRecepcionDatos();
					return;
				case (byte)0xF2:
					this.comando.ACK_PARAM = true;   // conexion ok
					break;
				default:
					finRecepcionDatos();
					return;
			}

		}



			// Once tamRespuesta bytes have arrived, the last expected byte gives the function
			// result: 0xF4 sets ACK_FCNOK and 0xF5 clears it. Example: tamRespuesta 5, with F0 F2
			// x x F4 arriving in two chunks, sets all three flags and hands all five bytes to the
			// command.
			if( cantBytesRecibidos >=  this.comando.tamRespuesta){

				byte aux = dataBuffer.elementAt(this.comando.tamRespuesta -1 ).byteValue();

				switch(aux){
               		case (byte)0xF4:
						this.comando.ACK_FCNOK = true;
						break;

					case (byte)0xF5:
						this.comando.ACK_FCNOK = false;
						break;

					default: break;

				}

				finRecepcionDatos();  // termino de leer os datos por q llego el tamaño de la trama esperada
				return;

			}
		
	}


	/**
	 * Data sent.
	 */
	public void dataSent() {
		// Resets reception the same way write does, without touching the pending command.
		cantBytesRecibidos = 0;
		dataBuffer.removeAllElements();
	}
	//******************************************************************************************************
   // inner class

   
  /**
 * The Class ByteArray.
 */
private class ByteArray extends Vector<Byte>{
	

		   private static final long serialVersionUID = 1L;       
		   
		/**
		 * To byte array.
		 *
		 * @return the byte[]
		 */
		public synchronized byte[] toByteArray(){
		    
		       // Synchronized on the vector, so addElement from dataReceived waits until the copy
		       // is finished.
		       byte[] result = new byte[super.size()]; 
		       for( int i = 0;i<super.size();i++){
		    	   result[i] = super.elementAt(i);
		       }
		       return result;    
		    }   
		}

	  private final void finRecepcionDatos() {
      	try {
		  // Hands the full buffer, acknowledgement bytes included, to the command, then clears
		  // comando so later bytes are ignored until the next write. threadBT is notified while
		  // holding its monitor, as Object.notify requires. Any exception here is swallowed.
		  finRecepcion = true;
		  comando.setRespuesta(dataBuffer.toByteArray());
		  comando.timeout = false;
		  comando = null;
		  synchronized (this.threadBT){
		  	threadBT.notify();
		  }
		}catch(Exception e){

		}

	  }

	/**
	 * Dtr state change.
	 *
	 * @param on the on
	 */
	public void dtrStateChange(boolean on) {
		
	}



}
