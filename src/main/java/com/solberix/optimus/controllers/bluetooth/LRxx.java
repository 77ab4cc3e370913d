/*
 * Adapts the Lx command set to a model with a selectable tuner. Requests that pick a tuner carry
 * tunnerId as their last byte, and the status reply is read at offsets one higher than Lx's.
 * displayText and verificarModeloDeco are inherited unchanged from Lx. openTransponder,
 * openUserChannel and getPrimaryStatus are replaced to use the MT command codes. tunnerId starts
 * at 1, and setTunnerId changes it for every later request, so it must be set before the call it
 * should affect.
 */
package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

public class LRxx extends Lx{
	
	protected static final byte GetPrimaryStatusMT		=	(byte) 0x8a;
	protected static final byte OpenTransponderMT	=	(byte) 0xa0;
	protected static final byte OpenUserChannelMT	=	(byte) 0x9f;
	
	/**
	 * These static fields hide Lx's fields of the same names, and static fields are bound at
	 * compile time, so Lx's own parse methods keep reading Lx's offsets. Dropping one of the
	 * overrides below would move that field's read one byte earlier.
	 */
	protected static final int STATUS_NUM_TXP 		=	17;
	protected static final int STATUS_CAM_ID_0		=	34;
	protected static final int STATUS_CAM_ID_1		=	35;
	protected static final int STATUS_CAM_ID_2		=	36;
	protected static final int STATUS_CAM_ID_3		=	37;
	protected static final int STATUS_CAM_ID_4		=	38;
	protected static final int STATUS_CAM_ID_5		=	39;
	protected static final int STATUS_RX_ID_0		=	41;
	protected static final int STATUS_RX_ID_1		=	42;
	protected static final int STATUS_RX_ID_2		=	43;
	protected static final int STATUS_RX_ID_3		=	44;
	protected static final int STATUS_RX_ID_4		=	45;
	protected static final int STATUS_RX_ID_5		=	46;
	protected static final int STATUS_SIGNAL_QUALITY=	40;
	
	/**
	 * Tuner byte appended to GetPrimaryStatusMT, OpenTransponderMT and OpenUserChannelMT frames.
	 */
	protected byte tunnerId;
	
	public LRxx(BtDriver bt, Thread hilo){
		super(bt,hilo);
		this.tunnerCount=2;
		this.tunnerId=(byte)0x01;
	}
	
	@Override
	public void setTunnerId(byte tunnerId){
		this.tunnerId=tunnerId;
	}
	
	@Override
	protected String parseStatusCAMid(byte[] respuesta){
		String cam_id = "";
		try{
			//debo convertir los bytes 34,35,36,37,38,39 a un número
			byte[] idbytes=new byte[6];
			idbytes[0]=respuesta[STATUS_CAM_ID_0];
			idbytes[1]=respuesta[STATUS_CAM_ID_1];
			idbytes[2]=respuesta[STATUS_CAM_ID_2];
			idbytes[3]=respuesta[STATUS_CAM_ID_3];
			idbytes[4]=respuesta[STATUS_CAM_ID_4];
			idbytes[5]=respuesta[STATUS_CAM_ID_5];
			// Uses the same 48-bit big-endian join as Lx, over bytes 34 to 39. A null reply, or
			// one shorter than 40 bytes, yields "".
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
			//debo convertir los bytes 41,42,43,44,45,46 a un número
			byte[] idbytes=new byte[6];
			idbytes[0]=respuesta[STATUS_RX_ID_0];
			idbytes[1]=respuesta[STATUS_RX_ID_1];
			idbytes[2]=respuesta[STATUS_RX_ID_2];
			idbytes[3]=respuesta[STATUS_RX_ID_3];
			idbytes[4]=respuesta[STATUS_RX_ID_4];
			idbytes[5]=respuesta[STATUS_RX_ID_5];
			// Reads bytes 41 to 46, so the reply needs at least 47 bytes; otherwise the result is
			// "".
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
			//primary_status_bytes[17]	//active tid (Todo 0 es ninguno)
			transponder = respuesta[STATUS_NUM_TXP];
			// Adds one to the raw byte: 0 becomes 1, 0xFF (-1) becomes 0, and 127 wraps to -128. A
			// short or null array throws before this line, leaving -1.
			transponder+=1;
		}catch(Exception e){
			//algo pasó
		}
		return transponder;
	}
	
	@Override
	protected boolean openTransponder(byte orbital, byte canal){
		// orbital arrives 1-based: 1 is sent as 0, and 0 is sent as 0xFF.
		byte orbitalBaseCero = (byte) (orbital-1);
		boolean abierto= false;
		try{
			// The frame is FA A0 00, canal, orbital-1, tunnerId. This command waits a fixed 1.5 s
			// instead of Globales.TIMEOUT_BLUETOOTH.
			byte[] buffer = new byte[6];
			buffer[0] = (byte) 0xFA;
			buffer[1] = OpenTransponderMT;
			buffer[2] = (byte) 0x00;
			buffer[3] = canal;
			buffer[4] = orbitalBaseCero;
			buffer[5] = tunnerId;
			IrdComando comando = new IrdComando(buffer,3,true);
			driver.write(comando, thread);
			
			try{
				synchronized (thread){
					thread.wait(1500L);//1,5 segundos
				}
			}catch(Exception e){
				//nada...
			}
			
			abierto = analizarResultadoComando(comando);
		}catch(Exception e){
			//algo...
		}
		return abierto;
	}
	
	@Override
	protected boolean openUserChannel(int idCanal){
		byte canalParteBaja = (byte) (idCanal & 0xFF);
		byte canalParteAlta = (byte) ((idCanal & 0xFF00)>>8);
		boolean abierto= false;
		try{
			// The frame is FA 9F, the channel id high byte then low byte, two 0xFF bytes, then
			// tunnerId; for example, id 300 on tuner 1 gives FA 9F 01 2C FF FF 01.
			byte[] buffer = new byte[7];
			buffer[0] = (byte) 0xFA;
			buffer[1] = OpenUserChannelMT;
			buffer[2] = canalParteAlta;
			buffer[3] = canalParteBaja;
			buffer[4] = (byte) 0xFF;
			buffer[5] = (byte) 0xFF;
			buffer[6] = tunnerId;
			IrdComando comando = new IrdComando(buffer,3,true);
			driver.write(comando, thread);
			
			try{
				synchronized (thread){
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada...
			}
			
			abierto = analizarResultadoComando(comando);
		}catch(Exception e){
			//algo...
		}
		return abierto;
	}
	
	@Override
	protected byte[] getPrimaryStatus() {
		byte[] respuesta = null;
		try{
			// Unlike Lx, the status request names the tuner, and 48 rather than 47 is passed to
			// IrdComando.
			byte[] buffer = new byte[3];
			buffer[0] = (byte) 0xFA;
			buffer[1] = GetPrimaryStatusMT;
			buffer[2] = tunnerId;
			
			IrdComando comando = new IrdComando(buffer, 48, true);
			driver.write(comando, thread);
			
			try{
				synchronized (thread) {
					thread.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}catch(Exception e){
				//nada
			}
			
			// The result is non-null only when the reply passes analizarResultadoComando, and the
			// caller then gets a new array.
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
