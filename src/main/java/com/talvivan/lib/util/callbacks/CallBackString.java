package com.talvivan.lib.util.callbacks;

/**
 * 
 *Interface creada para los callbacks Ok / Error que devolverán una cadena de
 *carácteres a las funciones que puedan invocarla.
 *
 */
@Deprecated
public abstract class CallBackString {

	/**
	 * Se llamará a este metodo si todo se ha procesado con éxito
	 */
	public void execute(String result) {
	}

	/**
	 * se llamará a este método si la operación se ha procesado con error.
	 * 
	 * @param error
	 */
	public void fail(String error) {
		// Empty by default, so subclasses override only the outcomes they handle.
		;
	}

	/**
	 * Se llamará a este método solo si se está realzando la conexión mediante
	 * intents. Si se produce un error en el intent, se lanzará el método fail.
	 * Solo ante coincidencia de request acabará ejecutándose este método
	 * (execute). Devolverá como antes un resultado con los datos necesarios.
	 * 
	 * @param result
	 */
	public void operationOkIntent(String result) {
		// Empty by default; needed only by subclasses that use the intent-based connection.
		;
	}
}
