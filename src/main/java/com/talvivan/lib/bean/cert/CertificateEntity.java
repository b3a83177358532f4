/*
 * Holds the data of one certificate, filled in field by field through its setters, together with
 * the CertificateHandler passed to the constructor. Only the title and handler are set at
 * construction, and every other field stays null until its setter is called. The owner, issuer,
 * validity and CA fields are plain values with no checks or derivation between them.
 * isFromKeychain reads the handler to tell keychain-backed entries apart. toString returns the
 * title, so the entity shows as that text wherever it is turned into a string.
 */
package com.talvivan.lib.bean.cert;

import com.talvivan.lib.CertificateHandler;

import keychain.KeyChainProvider;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Contiene la informacion de un certificado y el handler que lo proporciona.
 */
public class CertificateEntity implements Serializable {
    //Certificate
    private CertificateCategory category;
    private String  type;
    /**
     * Nothing in this class links it to category or to the handler.
     */
    private String keychainAlias;
    private String p12;
    private String  description;

    //Handler provider
    public CertificateHandler handler;

    //01. Informacion del owner
    private String certificateFullName;
    private String certificateName;
    private String certificateSurnames;
    private String certificateNationalId;
    private String certificateCountry;
    private String certificateOrganization;
    private String certificateEmail;
    private String certificatePosition;

    //02. Propiedades del certificado y del emisor
    private Map properties;
    /**
     * Both property maps are declared raw. Their getters return them as Map<String, String>
     * through an unchecked conversion and hand back the stored map itself, so changes made through
     * a returned map show up here.
     */
    private Map issuerProperties;

    //03. Datos de vigencia
    private Date expirationDate;
    private Date creationDate;

    //04. Datos de la CA
    private String certificateCa;
    private String certificateCaShort;

    //05. UI
    private String title;
    private String icon;

    private String pemCertificate;

    /**
     * Only title and handler are taken here; category, dates and all owner fields start null.
     */
    public CertificateEntity(String title, CertificateHandler handler) {
        this.title = title;
        this.handler = handler;
    }

    public CertificateCategory getCategory() {
        return category;
    }

    public String getCertificateCa() {
        return certificateCa;
    }

    public String getCertificateCaShort() {
        return certificateCaShort;
    }

    public String getCertificateCountry() {
        return certificateCountry;
    }

    public String getCertificateEmail() {
        return certificateEmail;
    }

    public String getCertificateFullName() {
        return certificateFullName;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public String getCertificateNationalId() {
        return certificateNationalId;
    }

    public String getCertificateOrganization() {
        return certificateOrganization;
    }

    public String getCertificatePosition() {
        return certificatePosition;
    }

    public String getCertificateSurnames() {
        return certificateSurnames;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public CertificateHandler getHandler() {
        return handler;
    }

    public String getIcon() {
        return icon;
    }

    public Map<String, String> getIssuerProperties() {
        return issuerProperties;
    }

    public String getKeychainAlias() {
        return keychainAlias;
    }

    public String getP12() {
        return p12;
    }

    public String getPemCertificate() {
        return pemCertificate;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isFromKeychain() {
        // Compares the exact runtime class, so a handler whose class is KeyChainProvider itself
        // gives true. A subclass of KeyChainProvider gives false, and so does a null handler.
        return this.handler != null && this.handler.getClass() == KeyChainProvider.class;
    }

    /**
     * The category is independent of the handler: setting KEYCHAIN here does not change what
     * isFromKeychain returns.
     */
    public void setCategory(CertificateCategory category) {
        this.category = category;
    }

    public void setCertificateCa(String certificateCa) {
        this.certificateCa = certificateCa;
    }

    public void setCertificateCaShort(String certificateCaShort) {
        this.certificateCaShort = certificateCaShort;
    }

    public void setCertificateCountry(String certificateCountry) {
        this.certificateCountry = certificateCountry;
    }

    public void setCertificateEmail(String certificateEmail) {
        this.certificateEmail = certificateEmail;
    }

    public void setCertificateFullName(String certificateFullName) {
        this.certificateFullName = certificateFullName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public void setCertificateNationalId(String certificateNationalId) {
        this.certificateNationalId = certificateNationalId;
    }

    public void setCertificateOrganization(String certificateOrganization) {
        this.certificateOrganization = certificateOrganization;
    }

    public void setCertificatePosition(String certificatePosition) {
        this.certificatePosition = certificatePosition;
    }

    public void setCertificateSurnames(String certificateSurnames) {
        this.certificateSurnames = certificateSurnames;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the Date reference as given, with no check against creationDate.
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Keeps the given map reference without copying it, so later changes by the caller show
     * through getIssuerProperties.
     */
    public void setIssuerProperties(Map<String, String> issuerProperties) {
        this.issuerProperties = issuerProperties;
    }

    public void setKeychainAlias(String keychainAlias) {
        this.keychainAlias = keychainAlias;
    }

    public void setP12(String p12) {
        this.p12 = p12;
    }

    public void setPemCertificate(String pemCertificate) {
        this.pemCertificate = pemCertificate;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the title unchanged, which is null if the constructor got null.
     */
    @Override
    public String toString() {
        return title;
    }
}
