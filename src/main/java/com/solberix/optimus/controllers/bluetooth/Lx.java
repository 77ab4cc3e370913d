/*
 * Turns decoder operations into fixed-layout byte frames for one model family and decodes the
 * fields of its primary status reply. Each request method fills a buffer, sends it through
 * driver.write with the shared thread, waits for the reply and returns analizarResultadoComando's
 * verdict. getPrimaryStatus also hands back a copy of the reply bytes, which the parseStatus
 * methods then read at the STATUS_* offsets. LRxx extends this class and overrides every method
 * here except displayText and verificarModeloDeco.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Arrays;

/**
 * Command codes and status offsets for this model family. Frames start with 0xFA. Each request
 * blocks on the thread's monitor until notified or until Globales.TIMEOUT_BLUETOOTH passes (1.5 s for
 * openTransponder). The result comes only from analizarResultadoComando, and exceptions are
 * swallowed, so callers see false, null, "" or -1.
 */
public class Lx extends ModeloIrd {
	protected static final byte DisplayText 		= (byte) 0xaa;

	protected static final byte GetPrimaryStatus 	= (byte) 0x83;
	protected static final byte GetCurrentTime 		= (byte) 0x91;

	protected static final byte OpenTransponder 	= (byte) 0xa7;
	protected static final byte OpenUserChannel 	= (byte) 0xa6;

	/**
	 * Zero-based indexes into the getPrimaryStatus reply; the six CAM bytes and the six RX bytes
	 * are each read most significant first.
	 */
	protected static final int STATUS_NUM_TXP 		=	16;
	protected static final int STATUS_CAM_ID_0		=	33;
	protected static final int STATUS_CAM_ID_1		=	34;
	protected static final int STATUS_CAM_ID_2		=	35;
	protected static final int STATUS_CAM_ID_3		=	36;
	protected static final int STATUS_CAM_ID_4		=	37;
	protected static final int STATUS_CAM_ID_5		=	38;
	protected static final int STATUS_RX_ID_0		=	40;
	protected static final int STATUS_RX_ID_1		=	41;
	protected static final int STATUS_RX_ID_2		=	42;
	protected static final int STATUS_RX_ID_3		=	43;
	protected static final int STATUS_RX_ID_4		=	44;
	protected static final int STATUS_RX_ID_5		=	45;
	protected static final int STATUS_SIGNAL_QUALITY=	39;
	
	/**
	 * Set by the constructor; every request writes through driver and waits on thread's monitor.
	 */
	protected BtDriver driver;
	protected Thread thread, timeOutT;
	protected int cantidadBajadas;

	public Lx(BtDriver bt, Thread hilo) {
		driver = bt;
		thread = hilo;
	}

	@Override
	protected boolean displayText(String texto) {
		boolean respuesta = false;
		try {
			// The frame is 0xFA, DisplayText, a length byte, then one byte per character, so "HI"
			// gives FA AA 02 48 49. The length wraps past 255 characters, each char keeps only its
			// low 8 bits, and a null texto returns false.
			byte[] buffer 	= new byte[3 + texto.length()];
			buffer[0] 		= (byte) 0xFA;
			buffer[1] 		= DisplayText;
			buffer[2] 		= (byte) (texto.length());

			for (int i = 0; i < texto.length(); i++) {
				buffer[i + 3] = (byte) texto.charAt(i);
			}
			IrdComando comando = new IrdComando(buffer, 3, true);
			driver.write(comando, thread);

			try {
				// wait throws IllegalMonitorStateException unless the monitor is held, hence the
				// synchronized block.
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);// espero por la respuesta
				}
			} catch (Exception e) {
				// nada pero de todos modos chequeo qué recibí
			}

			respuesta = analizarResultadoComando(comando);
		} catch (Exception e) {
			// nada pasa
		}
		return respuesta;
	}
	
	@Override
	protected boolean openTransponder(byte orbital, byte canal) {
		// orbital arrives 1-based and is sent 0-based: 1 becomes 0, and 0 becomes 0xFF.
		byte orbitalBaseCero = (byte) (orbital - 1);
		boolean respuesta = false;
		try {
			// The frame is FA A7 00, canal, orbital-1; for example, canal 5 on orbital 2 gives FA
			// A7 00 05 01.
			byte[] buffer = new byte[5];
			buffer[0] = (byte) 0xFA;
			buffer[1] = OpenTransponder;
			buffer[2] = 0x00;
			buffer[3] = canal;
			buffer[4] = orbitalBaseCero;

			IrdComando comando = new IrdComando(buffer, 3, true);
			driver.write(comando, thread);

			
			try {
				synchronized (thread) {
					thread.wait(1500L);
				}
			} catch (Exception e) {
			}
			
			respuesta = analizarResultadoComando(comando);
		} catch (Exception e) {
		}
		return respuesta;
	}

	@Override
	protected boolean openUserChannel(int idCanal) {
		// Keeps the low 16 bits of the id, high byte first: 4660 (0x1234) is sent as 12 34,
		// followed by two 0xFF bytes.
		byte canalParteBaja = (byte) (idCanal & 0xFF);
		byte canalParteAlta = (byte) ((idCanal & 0xFF00) >> 8);
		boolean respuesta = false;
		try {
			byte[] buffer 	= new byte[6];
			buffer[0] 		= (byte) 0xFA;
			buffer[1] 		= OpenUserChannel;
			buffer[2] 		= canalParteAlta;
			buffer[3] 		= canalParteBaja;
			buffer[4] 		= (byte) 0xFF;
			buffer[5] 		= (byte) 0xFF;

			IrdComando comando = new IrdComando(buffer, 3, true);
			driver.write(comando, thread);

			try {
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			} catch (Exception e) {
				// nada
			}

			respuesta = analizarResultadoComando(comando);
		} catch (Exception e) {
		}
		return respuesta;
	}
	
	@Override
	protected String parseStatusCAMid(byte[] respuesta){
		String cam_id = "";
		try{
			//debo convertir los bytes 33,34,35,36,37,38 a un número
			byte[] idbytes=new byte[6];
			idbytes[0]=respuesta[STATUS_CAM_ID_0];
			idbytes[1]=respuesta[STATUS_CAM_ID_1];
			idbytes[2]=respuesta[STATUS_CAM_ID_2];
			idbytes[3]=respuesta[STATUS_CAM_ID_3];
			idbytes[4]=respuesta[STATUS_CAM_ID_4];
			idbytes[5]=respuesta[STATUS_CAM_ID_5];
			// Masking each byte with 0xffL before shifting stops sign extension, so the result is
			// the unsigned 48-bit value, up to 281474976710655. Bytes 00 00 00 01 00 00 give
			// "65536". A null reply, or one shorter than 39 bytes, yields "".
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
		try{
			//debo convertir los bytes 40,41,42,43,44,45 a un número
			byte[] idbytes=new byte[6];
			idbytes[0]=respuesta[STATUS_RX_ID_0];
			idbytes[1]=respuesta[STATUS_RX_ID_1];
			idbytes[2]=respuesta[STATUS_RX_ID_2];
			idbytes[3]=respuesta[STATUS_RX_ID_3];
			idbytes[4]=respuesta[STATUS_RX_ID_4];
			idbytes[5]=respuesta[STATUS_RX_ID_5];
			// Uses the same join for bytes 40 to 45, so the reply needs at least 46 bytes;
			// otherwise the result is "".
			long number=((idbytes[0] & 0xffL) << (8 * 5)) |
					((idbytes[1] & 0xffL) << (8 * 4)) |
					((idbytes[2] & 0xffL) << (8 * 3)) |
					((idbytes[3] & 0xffL) << (8 * 2)) |
					((idbytes[4] & 0xffL) << (8 * 1)) |
					((idbytes[5] & 0xffL) << (8 * 0));
			rx_id=""+number;
		}catch(Exception e){
			//algo pasó
		}
		return rx_id;
	}
	
	@Override
	protected byte parseStatusSignalQuality(byte[] respuesta){
		byte signal_quality=-1;
		try{
			// The value is returned signed: raw 0xC8 comes back as -56, and -1 is also what a null
			// or short array gives.
			signal_quality=respuesta[STATUS_SIGNAL_QUALITY];
		}catch(Exception e){
			//algo pasó
		}
		return signal_quality;
	}
	
	@Override
	protected byte parseStatusTransponder(byte[] respuesta){
		byte transponder=-1;
		try{
			//primary_status_bytes[16]	//active tid (Todo 0 es ninguno)
			transponder = respuesta[STATUS_NUM_TXP];
			// Shifts the raw transponder byte up by one, so 0 becomes 1 and 0xFF becomes 0. If the
			// read fails, this line is skipped and -1 is returned.
			transponder+=1;
		}catch(Exception e){
			//algo pasó
		}
		return transponder;
	}

	@Override
	protected boolean verificarModeloDeco() {
		boolean respuesta=false;
		try{
			byte[] buffer = new byte[2];
			buffer[0]=(byte)0xFA;
			// Uses the current-time query as a probe. The result is only whether
			// analizarResultadoComando accepts the reply; nothing from the reply is parsed.
			buffer[1]=GetCurrentTime;
			
			IrdComando comando = new IrdComando(buffer, 9, false);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				// algo pasa
			    Log.e("Bluetooth", e.getMessage(), e);
				Log.d("Error: "+e.getMessage(), "verificarModeloDeco");
			}
			
			respuesta = analizarResultadoComando(comando);
		}catch(Exception e){
			//algo pasó
			Logg.error(" - 3 - [L10.verificarModeloDeco] Exception: "+e.getMessage(), "Lx.verificarModeloDeco");
			Log.d("Error verificar: "+e.getMessage(), "Lx.verificarModeloDeco");
		}
		return respuesta;
	}

	@Override
	protected byte[] getPrimaryStatus() {
		byte[] respuesta = null;
		try{
			byte[] buffer = new byte[2];
			buffer[0] = (byte) 0xFA;
			buffer[1] = GetPrimaryStatus;
			
			// This request carries no tuner byte; LRxx's version adds one and passes 48 instead of
			// 47.
			IrdComando comando = new IrdComando(buffer, 47, false);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada
			}
			
			// A new array is returned only for an accepted, non-null reply; otherwise the result
			// is null.
			if(analizarResultadoComando(comando)){
				byte[] respuestaBytes = comando.getBytesRespuesta();
				if (respuestaBytes != null){
					respuesta = Arrays.copyOf(respuestaBytes, respuestaBytes.length);
				}
			}
			
		}catch(Exception e){
		}
		return respuesta;
	}
}
