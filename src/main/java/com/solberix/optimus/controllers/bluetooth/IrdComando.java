package com.solberix.optimus.controllers.bluetooth;

public class IrdComando {
    public boolean ACK_CMD, ACK_PARAM, ACK_FCNOK, NACK_PREFIX;
    public boolean timeout = true;
    public int tamRespuesta;
    private final byte[] bytes;
    private final boolean conParametros;
    private byte[] respuesta;

    public IrdComando(byte[] bytes, int tamRespuesta, boolean conParametros) {
        this.bytes = bytes;
        this.tamRespuesta = tamRespuesta;
        this.conParametros = conParametros;
    }
    public byte[] getBytesComando() { return bytes; }
    public boolean isComandoConParametros() { return conParametros; }
    public void setRespuesta(byte[] respuesta) { this.respuesta = respuesta; }
    public byte[] getBytesRespuesta() { return respuesta; }
}
