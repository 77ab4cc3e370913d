/*
 * Sends commands to one decoder model over Bluetooth. Each sending method builds a frame of 0xFA,
 * a command code and any arguments, hands it to driver.write, waits on the thread object's
 * monitor, then asks analizarResultadoComando whether the reply is good. getPrimaryStatus returns
 * a copy of the raw status reply, and the parseStatus methods read fields from fixed offsets of
 * that array. Exceptions are caught inside each method, so failures come back as false, null, an
 * empty string or -1.
 */
package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

public final class GLA2 extends ModeloIrd {
	
	/**
	 * Command codes sent as the second frame byte, right after 0xFA.
	 */
	protected static final byte Standby 			= 0x01;
	protected static final byte Active 				= 0x02;
	protected static final byte GetPrimaryStatus 	= 0x03;
	protected static final byte GetCurrentTime 		= 0x11;
	protected static final byte GetSignalQuality 	= 0x10;
	protected static final byte OpenUserChannel 	= 0x46;
	protected static final byte OpenPTC			= 0x47;
	protected static final byte DisplayText 		= 0x4a;
	
	BtDriver driver;
	/**
	 * Each request waits on this object's monitor, and the object is also handed to driver.write
	 * with every command.
	 */
	private Thread thread;
	
	public GLA2(BtDriver driver, Thread thread){		
		this.driver 	= 	driver;
		this.thread 	= 	thread;
	}
	
	@Override
	protected boolean displayText(String texto) {
		boolean respuesta = 	false;
		try{
			// For example, "OK" gives FA 4A 02 4F 4B. The length byte wraps for text over 255
			// characters, and a null texto makes the method return false.
			byte[] data 				= 	new byte[texto.length()+3];
			data[0] 					= 	(byte)0xFA;
			data[1] 					= 	DisplayText;
			data[2]						=	(byte)texto.length();
			for (int i=0; i<texto.length();i++){
				// Only the low 8 bits of each char are sent.
				data[i+3]				=	(byte) texto.charAt(i);
			}
			IrdComando comando 			= 	new IrdComando(data, 3, true);			
			driver.write(comando, thread);
			
			try{
				// wait needs the monitor held, hence the synchronized block. The reply is checked
				// whether the wait ends by notify, by timeout or by an exception.
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada
			}
			respuesta 					= 	analizarResultadoComando(comando);
		}catch(Exception e){
			//algo pasó
		}	
		return respuesta;
	}
	
	@Override
	protected boolean openTransponder(byte canal, byte orbital) {
		boolean abierto			= false;
		try{
			byte[] buffer 			= new byte[3];
			buffer[0] 				= (byte)0xFA;
			buffer[1] 				= OpenPTC;
			buffer[2] 				= canal;
			
			IrdComando comando 		= new IrdComando(buffer, 3, true);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
			}
			abierto 				= analizarResultadoComando(comando);
		}catch(Exception e){
			//algo paso
		}
		return abierto;
	}
	
	@Override
	protected boolean openUserChannel(int idCanal){
		// The id is sent big-endian in two bytes: 300 (0x012C) goes out as 01 2C, and bits above
		// the lowest 16 are dropped.
		byte canalParteBaja		= (byte) (idCanal & 0xFF);
		byte canalParteAlta		= (byte) ((idCanal & 0xFF00)>>8);
		boolean seAbrio 		= false;
		try{
			byte[] buffer 			= new byte[4];
			buffer[0] 				= (byte)0xFA;
			buffer[1] 				= OpenUserChannel;
			buffer[2] 				= canalParteAlta;
			buffer[3] 				= canalParteBaja;
			
			IrdComando comando 		= new IrdComando(buffer, 3, true);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
			}
			seAbrio 				= analizarResultadoComando(comando);
		}catch(Exception e){
			//algo paso
		}
		return seAbrio;
	}
	
	@Override
	protected boolean verificarModeloDeco(){
		boolean verificado=false;
		try{
			byte[] buffer = new byte[2];
			buffer[0]=(byte)0xFA;
			buffer[1]=GetCurrentTime;
			
			IrdComando comando 		= new IrdComando(buffer, 9, false);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada
			}
			verificado = analizarResultadoComando(comando);
		}catch(Exception e){
			//algo pasó
		}
		return verificado;
	}
	
	@Override
	protected String parseStatusCAMid(byte[] respuesta){
		String cam_id = "";
		try{
			//debo convertir los bytes 29,30,31,32,33,34 a un número
			byte[] idbytes=new byte[6];
			idbytes[0]=respuesta[29];
			idbytes[1]=respuesta[30];
			idbytes[2]=respuesta[31];
			idbytes[3]=respuesta[32];
			idbytes[4]=respuesta[33];
			idbytes[5]=respuesta[34];
			// Joins the six bytes big-endian; the 0xffL mask stops sign extension, so 00 00 00 00
			// 01 02 gives "258". A null array, or one shorter than 35 bytes, yields "".
			long number=((idbytes[0] & 0xffL) << (8 * 5)) |
			                        ((idbytes[1] & 0xffL) << (8 * 4)) |
			                        ((idbytes[2] & 0xffL) << (8 * 3)) |
			                        ((idbytes[3] & 0xffL) << (8 * 2)) |
			                        ((idbytes[4] & 0xffL) << (8 * 1)) |
			                        ((idbytes[5] & 0xffL) << (8 * 0));
			cam_id=""+number;
		}catch(Exception e){
			//algo pasó
		}
		return cam_id;
	}
	
	@Override
	protected String parseStatusRXid(byte[] respuesta){
		String rx_id="";
		
		return rx_id;
	}
	
	@Override
	protected byte parseStatusSignalQuality(byte[] respuesta) {
		byte signal_quality=-1;
		try{
			// The byte is signed, so raw values over 127 come back negative, and -1 also marks a
			// null or short array.
			signal_quality=respuesta[35];
		}catch(Exception e){
			//algo pasó
		}
		return signal_quality;
	}
	
	@Override
	protected byte parseStatusTransponder(byte[] respuesta){
		byte transponder=-1;
		// Byte 12 is returned as is, whereas Lx and LRxx add one to their transponder byte.
		try{
			//primary_status_bytes[12]	//active tid (Todo 0 es ninguno)
			transponder 		= 	respuesta [12];
		}catch(Exception e){
			//algo pasó
		}
		return transponder;
	}
	
	@Override
	protected byte[] getPrimaryStatus() {
		byte[] respuesta=null;
		try{
			byte[] buffer = new byte[2];
			buffer[0]=(byte)0xFA;
			buffer[1]=GetPrimaryStatus;
			
			IrdComando comando 		= new IrdComando(buffer, 37, false);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada
			}
			
			// The reply is copied into a new array only if analizarResultadoComando accepts it and
			// it is non-null; otherwise the result is null.
			if(analizarResultadoComando(comando)){
				byte[] respuestaBytes = comando.getBytesRespuesta();
				if (respuestaBytes != null){
					respuesta = Arrays.copyOf(respuestaBytes, respuestaBytes.length);
				}			
			}
			
		}catch(Exception e){
			//algo pasó
		}
		return respuesta;
	}
}
