package com.solberix.optimus.controllers.bluetooth;

/**
 * Base of the decoder models that BtDriver.accionMedir drives. Each subclass builds its own frames
 * and reads its own status offsets; this class holds what they share: the tuner count, the pause
 * that lets a tuner lock, and the check of a command's reply.
 */
public abstract class ModeloIrd {

	/**
	 * Pause between opening a transponder and reading its status, so the tuner can lock and the
	 * signal quality in the status is the new transponder's.
	 */
	protected static final long ESPERA_SINTONIA = 1000L;

	/**
	 * Tuners ("bajadas") that accionMedir measures, each one pass over the transponder list.
	 */
	public int tunnerCount = 1;

	/**
	 * True when the last command checked by analizarResultadoComando got no reply in time.
	 */
	private volatile boolean timeOut = false;

	protected abstract boolean displayText(String texto);

	/**
	 * accionMedir passes the transponder number first and the tuner position (from the region)
	 * second.
	 */
	protected abstract boolean openTransponder(byte transponder, byte posicion);

	protected abstract boolean openUserChannel(int idCanal);

	/**
	 * The first command of a measurement: true when the decoder answers it as this model does.
	 */
	protected abstract boolean verificarModeloDeco();

	/**
	 * The whole status reply, acknowledgement bytes included, so the offsets count from its first
	 * byte; null when the command failed.
	 */
	protected abstract byte[] getPrimaryStatus();

	protected abstract String parseStatusCAMid(byte[] respuesta);

	protected abstract String parseStatusRXid(byte[] respuesta);

	protected abstract byte parseStatusSignalQuality(byte[] respuesta);

	protected abstract byte parseStatusTransponder(byte[] respuesta);

	/**
	 * Selects the tuner the following commands address. Models whose frames carry no tuner ignore
	 * it.
	 */
	public void setTunnerId(byte tunnerId) {
	}

	/**
	 * Waits ESPERA_SINTONIA. An interrupt ends the wait early and is kept on the thread.
	 */
	public void esperarSintoniaTransponder() {
		try {
			Thread.sleep(ESPERA_SINTONIA);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * True when the last checked command timed out: accionMedir then reports a failed model check
	 * as status 7 (no answer) rather than 5 (answered, but not as this model).
	 */
	public boolean getTimeOut() {
		return timeOut;
	}

	/**
	 * True when the reply came in time (timeout cleared by BtDriver.finRecepcionDatos), the decoder
	 * acknowledged the command (ACK_CMD, no NACK_PREFIX), its parameters when it has them
	 * (ACK_PARAM) and its execution (ACK_FCNOK). Remembers whether the reply timed out for
	 * getTimeOut.
	 */
	protected boolean analizarResultadoComando(IrdComando comando) {
		if (comando == null) {
			return false;
		}
		timeOut = comando.timeout;
		if (comando.timeout || comando.NACK_PREFIX || !comando.ACK_CMD) {
			return false;
		}
		if (comando.isComandoConParametros() && !comando.ACK_PARAM) {
			return false;
		}
		return comando.ACK_FCNOK;
	}
}
