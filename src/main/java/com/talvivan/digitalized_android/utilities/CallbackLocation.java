package com.talvivan.digitalized_android.utilities;

/**
 * Callback for a deferred geolocation request: success receives the location as a string, failure
 * an error object.
 */
public interface CallbackLocation {
    /**
     * Configuracion de la llamada satisfactoria en diferido a la geolocalizacion
     *
     * @param location (string cn la localziacion obtenida)
     */
    void success(String location);

    /**
     * Configuracion del error en la llamada en diferido a la geolocalizacion
     *
     * @param statusCode (objeto con el error)
     */
    void failure(Object statusCode);
}
