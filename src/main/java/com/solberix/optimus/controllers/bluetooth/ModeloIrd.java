package com.solberix.optimus.controllers.bluetooth;

public abstract class ModeloIrd {
    public int tunnerCount = 1;
    protected abstract boolean displayText(String texto);
    protected abstract boolean openTransponder(byte a, byte b);
    protected abstract boolean openUserChannel(int idCanal);
    protected abstract boolean verificarModeloDeco();
    protected abstract byte[] getPrimaryStatus();
    protected abstract String parseStatusCAMid(byte[] respuesta);
    protected abstract String parseStatusRXid(byte[] respuesta);
    protected abstract byte parseStatusSignalQuality(byte[] respuesta);
    protected abstract byte parseStatusTransponder(byte[] respuesta);
    public void setTunnerId(byte tunnerId) {}
    public void esperarSintoniaTransponder() {}
    public boolean getTimeOut() { return false; }
    protected boolean analizarResultadoComando(IrdComando comando) { return false; }
}
