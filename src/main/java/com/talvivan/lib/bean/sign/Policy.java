/*
 * Describes a signature request as a sign type, a format type and a map of string parameters, and
 * serializes itself to JSON with Gson. A new instance defaults to ENVELOPED, an empty parameter
 * map and a null format. setParameters may install null, so addParameter rebuilds the map and
 * removeParameter guards against it. toJson registers the adapters supplied by TypeSign and
 * TypeFormatSign before building Gson, so those two fields are written in the form the adapters
 * give.
 */
package com.talvivan.lib.bean.sign;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Define una politica de firma electronica: tipo de firma, formato y parametros adicionales.
 */
public class Policy implements Serializable {
    private TypeSign typeSign = TypeSign.ENVELOPED;
    private List optionalRequest = new ArrayList();
    private Map parameters = new HashMap();

    private TypeFormatSign typeFormatSign;


    public Policy() {
    }

    public Policy(TypeFormatSign typeFormatSign, TypeSign typeSign) {
        this.typeSign = typeSign;
        this.typeFormatSign = typeFormatSign;
    }

    /**
     * Accepts only String values. addParameter("k", "v") stores the value and returns true, while
     * addParameter("k", 5) leaves the map unchanged and returns false. An existing key is
     * overwritten.
     */
    public boolean addParameter(String key, Object value) {
        if (parameters == null) {
            parameters = new HashMap();
        }


        // Only String values are accepted
        if (value instanceof String) {
            this.parameters.put(key, (String) value);
            return true;
        }
        return false;
    }

    @Deprecated
    public List<String> getOptionalRequest() {
        return this.optionalRequest;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public TypeFormatSign getTypeFormatSign() {
        return this.typeFormatSign;
    }


    public TypeSign getTypeSign() {
        return this.typeSign;
    }

    /**
     * Returns true whenever a map exists, even if the key was absent.
     */
    public boolean removeParameter(String key) {
        if (this.parameters == null) {
            return false;
        }
        this.parameters.remove(key);
        return true;
    }

    @Deprecated
    public void setOptionalRequest(List<String> optionalRequest) {
        this.optionalRequest = optionalRequest;
    }


    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setTypeFormatSign(TypeFormatSign typeFormatSign) {
        this.typeFormatSign = typeFormatSign;
    }

    public void setTypeSign(TypeSign typeSign) {
        this.typeSign = typeSign;
    }

    public String toJson() {
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(TypeSign.class, TypeSign.getJsonTypeAdapter());
        gson.registerTypeAdapter(TypeFormatSign.class, TypeFormatSign.getJsonTypeAdapter());
        return gson.create().toJson(this);

    }

    @Override
    public String toString() {
        return "Policy: " + "\n" +
                "\tType:" + this.typeSign + "\n" +
                "\tTypeFormatSign:" + this.typeFormatSign + "\n" +
                "\tOptionalRequest:" + this.optionalRequest + "\n" +
                "\tParameters" + this.parameters;
    }
}
