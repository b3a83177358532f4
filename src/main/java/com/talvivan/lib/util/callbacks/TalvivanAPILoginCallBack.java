package com.talvivan.lib.util.callbacks;

import com.talvivan.lib.bean.cert.CertificateEntity;

/**
 * Every method has an empty default body and askForPass returns null, so subclasses override only
 * the events they need.
 */
@Deprecated
public abstract class TalvivanAPILoginCallBack {
	
	/**
	 * Stage of the backend work reported through statusUpdate with the current page and page
	 * count.
	 */
	public enum Phase {
		/**
		 * These are the only two phases statusUpdate can report.
		 */
		PREPARING, SIGN
	};

	/**
	 * Cuando se autentica correctamente se llama a este método
	 */
	public void loginOk(CertificateEntity certificateEntity) {};

	/**
	 * Si ocurre un error en el login se llama a este metodo
	 * 
	 * @param error
	 */
	public void fail(String error) {};

	/**
	 * Se llamará a este método si la firma fue satisfactoria.
	 * @param resultJSON - objeto JSON con resultado
	 */
	public void signOk(CertificateEntity certificateEntity, String resultJSON) {};

	/**
	 * Se llamará a este método como status update para notificar el la
	 * actividad en curso en el backend
	 */
	public void statusUpdate(Phase phase, int currentPage, int pages) {};

	/**
	 * Se llamará a este método solo si se está realzando la conexión mediante intents. 
	 * Si se produce un error en el intent, se lanzará el método fail. 
	 * Solo ante coincidencia de request acabará ejecutándose este método (execute). 
	 * Devolverá como antes un resultado con los datos necesarios.
	 * 
	 * Reemplaza los 3 métodos (loginOk, signOk, statusUpdate) indicados para el caso del trabajo 
	 * a través de llamadas directas con Talvivan Mobile instalado
	 * @param result
	 */
	public void operationOkIntent(String result) {};
	
	/**
	 * Si la contraseña proporcionada para el certificado de login ha sido incorrecta, se llamará al método askForPass
	 * @return
	 */
	public String askForPass() { return null; }
	

}
