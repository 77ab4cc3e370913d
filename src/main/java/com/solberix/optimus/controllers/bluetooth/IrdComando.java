package com.solberix.optimus.controllers.bluetooth;

/**
 * One command frame and what came back for it. BtDriver.dataReceived sets the flags on the link
 * thread while the model waits on its own thread, so they are volatile.
 */
public class IrdComando {

    /** Byte 0 of the reply was 0xF0 (command accepted). */
    public volatile boolean ACK_CMD;
    /** Byte 1 of the reply was 0xF2 (parameters accepted); checked only for commands with parameters. */
    public volatile boolean ACK_PARAM;
    /** The last byte of the expected reply (index tamRespuesta - 1) was 0xF4 (executed). */
    public volatile boolean ACK_FCNOK;
    /** Byte 0 of the reply was 0xFB (bad prefix). */
    public volatile boolean NACK_PREFIX;
    /** True until BtDriver.finRecepcionDatos takes the reply, so a command never answered stays true. */
    public volatile boolean timeout = true;
    /** Length of the full reply, acknowledgement bytes included. */
    public int tamRespuesta;

    private final byte[] bytes;
    private final boolean conParametros;
    private volatile byte[] respuesta;

    public IrdComando(byte[] bytes, int tamRespuesta, boolean conParametros) {
        this.bytes = bytes;
        this.tamRespuesta = tamRespuesta;
        this.conParametros = conParametros;
    }

    public byte[] getBytesComando() {
        return bytes;
    }

    public boolean isComandoConParametros() {
        return conParametros;
    }

    public void setRespuesta(byte[] respuesta) {
        this.respuesta = respuesta;
    }

    /** The bytes received for this command; null until a reply ended. */
    public byte[] getBytesRespuesta() {
        return respuesta;
    }
}
