package com.talvivan.lib.bean.sign;

/**
 * Define las claves de los parametros que se pueden agregar dentro de la Policy
 * de firma.
 * @see com.talvivan.lib.bean.sign.Policy
 */
public enum PolicyParams {
    /**
     * Token usado durante la firma.
     */
    PREPARED_TOKEN("preparedToken"),
    /**
     * Mensaje de ayuda de la firma digitalizada.
     */
    DIGITALIZED_SIGN_HELP_TEXT("digitalizedSignHelpText"),


    /**
     * Alias de la clave usada durante la firma digitalizada.
     */
    DIGITALIZED_SIGN_ALIAS("alias"),
    /**
     * Password de la clave de firma digitalizada.
     */
    DIGITALIZED_SIGN_PASS("pass"),


    /**
     * Alias de la clave de firma asociada a la biometria.
     */
    DIGITALIZED_SIGN_BIOMETRIC_ALIAS("biometricAlias"),
    /**
     * Password de la clave de firma digitalizada asociada a la biometria.
     */
    DIGITALIZED_SIGN_BIOMETRIC_PASS("biometricPass"),

    /**
     * Clave en formato PEM usada en la firma biometrica.
     */
    DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM("biometricCryptoPEM"),
    ;
    /**
     * Mutable through setKey; enum constants are single shared instances, so a change affects
     * every later getKey caller.
     */
    private String key;

    PolicyParams(String value) {
        this.key = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the constant name, not the key: DIGITALIZED_SIGN_ALIAS gives
     * "DIGITALIZED_SIGN_ALIAS", while getKey gives "alias".
     */
    public String getName() {
        return name();
    }

    public void setKey(String key) {
        this.key = key;
    }
}
