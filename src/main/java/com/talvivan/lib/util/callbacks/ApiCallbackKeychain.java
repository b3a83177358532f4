/*
 * Callback that receives either the chosen certificate entity or an error code with its message.
 */
package com.talvivan.lib.util.callbacks;

import com.talvivan.lib.bean.cert.CertificateEntity;

public interface ApiCallbackKeychain {

	void selectCertificate(CertificateEntity certificateEntity);

	void fail(int errCode, String errMessage);
}
