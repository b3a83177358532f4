/*
 * Decodes a fixed-layout identity-card record into trimmed text fields and a raw public-key slice,
 * then lets callers read, overwrite and flatten those values. Call parseBytes (directly or through
 * the byte-array constructor) first: it fills every string field, the inherited name and identity
 * fields, publicKey and cardType in one pass. Setters can replace any value afterwards. toMap
 * turns the result into a string map keyed by enum constant names. The address and photo fields
 * are set only through their setters and are never written to the map.
 */
package com.talvivan.lib.smartcard.cc;

import android.util.Base64;

import com.talvivan.lib.smartcard.CardInfo;

import card.dnie.CardData;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CartaoInfo extends CardInfo implements Serializable {


    /**
     * Distinguished-name parts in attribute=value form; nothing in this class reads them.
     */
    public static String[] CA_PK_ISSUER = {"C=PT", "O=SCEE", "OU=ECEstado"};
    public static String[] CA_PK_SUBJECT = {"C=PT", "O=Cartão de Cidadão", "OU=subECEstado"};


    /**
     * Each of these stays null until parseBytes or its setter runs; parseBytes gives each one a
     * fixed byte slice of the record.
     */
    private String issuingEntity, country, documentType, documentNumberPAN, documentVersion, validityBeginDate, localofRequest, validityEndDate,
            surname, gender, nationality, dateOfBirth, height, civilianIdNumber,
            surnameMother, givenNameMother, surnameFather, givenNameFather, taxNo, socialSecurityNo, healthNo,
            accidentalIndications, mrz1, mrz2, mrz3;

    /**
     * Not filled by parseBytes and not included in toMap, so it is kept only through setAddress.
     */
    private CardData address;
    /**
     * Holds whatever array setPhoto was given, by reference; parseBytes never touches it.
     */
    private byte[] photo;
    /**
     * After parseBytes this always holds exactly 131 bytes, taken from offsets 1372 to 1502.
     */
    private byte[] publicKey;
    /**
     * Becomes true only once parseBytes has assigned every field; nothing in this class reads it.
     */
    private boolean parsed = false;


    public String getAccidentalIndications() {
        return accidentalIndications;
    }

    public CardData getAddress() {
        return address;
    }

    public String getCivilianIdNumber() {
        return civilianIdNumber;
    }

    public String getCountry() {
        return country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDocumentNumberPAN() {
        return documentNumberPAN;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getDocumentVersion() {
        return documentVersion;
    }

    public String getGender() {
        return gender;
    }

    public String getGivenNameFather() {
        return givenNameFather;
    }

    public String getGivenNameMother() {
        return givenNameMother;
    }

    public String getHealthNo() {
        return healthNo;
    }

    public String getHeight() {
        return height;
    }

    public String getIssuingEntity() {
        return issuingEntity;
    }

    public String getLocalofRequest() {
        return localofRequest;
    }

    public String getMrz1() {
        return mrz1;
    }

    public String getMrz2() {
        return mrz2;
    }

    public String getMrz3() {
        return mrz3;
    }

    public String getNationality() {
        return nationality;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getSocialSecurityNo() {
        return socialSecurityNo;
    }

    public String getSurname() {
        return surname;
    }

    public String getSurnameFather() {
        return surnameFather;
    }

    public String getSurnameMother() {
        return surnameMother;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getValidityBeginDate() {
        return validityBeginDate;
    }

    public String getValidityEndDate() {
        return validityEndDate;
    }

    /**
     * Fields lie back to back, each starting where the previous one ends (0+40=40 for country,
     * 40+80=120 for documentType, up to 1342+30=1372 for the key). The array must hold at least
     * 1372 bytes, otherwise a String constructor throws IndexOutOfBoundsException partway through.
     * In that case the earlier fields keep their new values and parsed stays false. Lengths count
     * bytes, not characters, so a multi-byte UTF-8 character cut at a field edge decodes as a
     * replacement character.
     */
    public void parseBytes(final byte[] cardDataBytes) {

        // trim drops every leading and trailing char at or below U+0020, so both space padding and
        // NUL padding inside the 40-byte slot disappear.
        issuingEntity = (new String(cardDataBytes, 0, 40, Charset.forName("UTF-8"))).trim();
        country = (new String(cardDataBytes, 40, 80, Charset.forName("UTF-8"))).trim();
        documentType = (new String(cardDataBytes, 120, 34, Charset.forName("UTF-8"))).trim();
        // identity is not declared here, so it is the field inherited from CardInfo; toMap stores
        // it under the CardInfo.CARD_FIELDS key.
        identity = (new String(cardDataBytes, 154, 28, Charset.forName("UTF-8"))).trim();
        documentNumberPAN = (new String(cardDataBytes, 182, 32, Charset.forName("UTF-8"))).trim();
        documentVersion = (new String(cardDataBytes, 214, 16, Charset.forName("UTF-8"))).trim();
        validityBeginDate = (new String(cardDataBytes, 230, 20, Charset.forName("UTF-8"))).trim();
        localofRequest = (new String(cardDataBytes, 250, 60, Charset.forName("UTF-8"))).trim();
        validityEndDate = (new String(cardDataBytes, 310, 20, Charset.forName("UTF-8"))).trim();
        surname = (new String(cardDataBytes, 330, 120, Charset.forName("UTF-8"))).trim();
        // name is likewise inherited and occupies bytes 450 to 569, directly after the 120-byte
        // surname slot.
        name = (new String(cardDataBytes, 450, 120, Charset.forName("UTF-8"))).trim();
        gender = (new String(cardDataBytes, 570, 2, Charset.forName("UTF-8"))).trim();
        nationality = (new String(cardDataBytes, 572, 6, Charset.forName("UTF-8"))).trim();
        dateOfBirth = (new String(cardDataBytes, 578, 20, Charset.forName("UTF-8"))).trim();
        height = (new String(cardDataBytes, 598, 8, Charset.forName("UTF-8"))).trim();
        civilianIdNumber = (new String(cardDataBytes, 606, 18, Charset.forName("UTF-8"))).trim();
        surnameMother = (new String(cardDataBytes, 624, 120, Charset.forName("UTF-8"))).trim();
        givenNameMother = (new String(cardDataBytes, 744, 120, Charset.forName("UTF-8"))).trim();
        surnameFather = (new String(cardDataBytes, 864, 120, Charset.forName("UTF-8"))).trim();
        givenNameFather = (new String(cardDataBytes, 984, 120, Charset.forName("UTF-8"))).trim();
        taxNo = (new String(cardDataBytes, 1104, 18, Charset.forName("UTF-8"))).trim();
        socialSecurityNo = (new String(cardDataBytes, 1122, 22, Charset.forName("UTF-8"))).trim();
        healthNo = (new String(cardDataBytes, 1144, 18, Charset.forName("UTF-8"))).trim();
        accidentalIndications = (new String(cardDataBytes, 1162, 120, Charset.forName("UTF-8"))).trim();
        mrz1 = (new String(cardDataBytes, 1282, 30, Charset.forName("UTF-8"))).trim();
        mrz2 = (new String(cardDataBytes, 1312, 30, Charset.forName("UTF-8"))).trim();
        mrz3 = (new String(cardDataBytes, 1342, 30, Charset.forName("UTF-8"))).trim();
        // copyOfRange's end index is exclusive, so 1503 - 1372 = 131 bytes. For a record between
        // 1372 and 1502 bytes long, the missing tail is filled with zero bytes rather than
        // throwing.
        publicKey = Arrays.copyOfRange(cardDataBytes, 1372, 1503);

        // parseBytes is the only place in this class that sets cardType, and toMap calls
        // cardType.name().
        cardType = CARD_TYPE.cartaoCidadao;
        // Set last so that it can be true only when every assignment above has succeeded.
        this.parsed = true;
    }

    public void setAccidentalIndications(String accidentalIndications) {
        this.accidentalIndications = accidentalIndications;
    }

    public void setAddress(CardData address) {
        this.address = address;
    }

    public void setCivilianIdNumber(String civilianIdNumber) {
        this.civilianIdNumber = civilianIdNumber;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDocumentNumberPAN(String documentNumberPAN) {
        this.documentNumberPAN = documentNumberPAN;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public void setDocumentVersion(String documentVersion) {
        this.documentVersion = documentVersion;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGivenNameFather(String givenNameFather) {
        this.givenNameFather = givenNameFather;
    }

    public void setGivenNameMother(String givenNameMother) {
        this.givenNameMother = givenNameMother;
    }

    public void setHealthNo(String healthNo) {
        this.healthNo = healthNo;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setIssuingEntity(String issuingEntity) {
        this.issuingEntity = issuingEntity;
    }

    public void setLocalofRequest(String localofRequest) {
        this.localofRequest = localofRequest;
    }

    public void setMrz1(String mrz1) {
        this.mrz1 = mrz1;
    }

    public void setMrz2(String mrz2) {
        this.mrz2 = mrz2;
    }

    public void setMrz3(String mrz3) {
        this.mrz3 = mrz3;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }


    /**
     * Stores the given array by reference. toMap Base64-encodes whatever is held here at the time
     * it is called.
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setSocialSecurityNo(String socialSecurityNo) {
        this.socialSecurityNo = socialSecurityNo;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setSurnameFather(String surnameFather) {
        this.surnameFather = surnameFather;
    }

    public void setSurnameMother(String surnameMother) {
        this.surnameMother = surnameMother;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public void setValidityBeginDate(String validityBeginDate) {
        this.validityBeginDate = validityBeginDate;
    }

    public void setValidityEndDate(String validityEndDate) {
        this.validityEndDate = validityEndDate;
    }

    /**
     * Builds a fresh HashMap on each call, so changing the returned map does not affect this
     * object.
     */
    @Override
    public Map<String, String> toMap() {
        Map<String, String> fields = new HashMap<>();
        // name and identity take their keys from the inherited CardInfo.CARD_FIELDS enum, not from
        // CARD_FIELDS_PT.
        fields.put(CardInfo.CARD_FIELDS.name.name(), name);
        fields.put(CardInfo.CARD_FIELDS.identity.name(), identity);
        // Each key is an enum constant's name() text, so renaming a constant changes the map key
        // callers must look up.
        fields.put(CARD_FIELDS_PT.issuingEntity.name(), issuingEntity);
        fields.put(CARD_FIELDS_PT.country.name(), country);
        fields.put(CARD_FIELDS_PT.documentType.name(), documentType);
        fields.put(CARD_FIELDS_PT.documentNumberPAN.name(), documentNumberPAN);
        fields.put(CARD_FIELDS_PT.documentVersion.name(), documentVersion);
        fields.put(CARD_FIELDS_PT.validityBeginDate.name(), validityBeginDate);
        fields.put(CARD_FIELDS_PT.localofRequest.name(), localofRequest);
        fields.put(CARD_FIELDS_PT.validityEndDate.name(), validityEndDate);
        fields.put(CARD_FIELDS_PT.surname.name(), surname);
        fields.put(CARD_FIELDS_PT.gender.name(), gender);
        fields.put(CARD_FIELDS_PT.nationality.name(), nationality);
        fields.put(CARD_FIELDS_PT.dateOfBirth.name(), dateOfBirth);
        fields.put(CARD_FIELDS_PT.height.name(), height);
        fields.put(CARD_FIELDS_PT.civilianIdNumber.name(), civilianIdNumber);
        fields.put(CARD_FIELDS_PT.surnameMother.name(), surnameMother);
        fields.put(CARD_FIELDS_PT.givenNameMother.name(), givenNameMother);
        fields.put(CARD_FIELDS_PT.surnameFather.name(), surnameFather);
        fields.put(CARD_FIELDS_PT.givenNameFather.name(), givenNameFather);
        fields.put(CARD_FIELDS_PT.taxNo.name(), taxNo);
        fields.put(CARD_FIELDS_PT.socialSecurityNo.name(), socialSecurityNo);
        fields.put(CARD_FIELDS_PT.healthNo.name(), healthNo);
        fields.put(CARD_FIELDS_PT.accidentalIndications.name(), accidentalIndications);
        fields.put(CARD_FIELDS_PT.mrz1.name(), mrz1);
        fields.put(CARD_FIELDS_PT.mrz2.name(), mrz2);
        fields.put(CARD_FIELDS_PT.mrz3.name(), mrz3);
        // Base64.DEFAULT inserts line breaks: 131 bytes become 44 groups of 4 = 176 characters,
        // split into lines of 76, 76 and 24.
        fields.put(CARD_FIELDS_PT.publicKey.name(), Base64.encodeToString(publicKey, Base64.DEFAULT));

        // The key is a literal string here, while DnieInfo takes its cardType key from an enum
        // constant.
        fields.put("cardType", cardType.name());
        return fields;

    }

    @Override
    public String toString() {
        // Prints only the inherited name and identity fields; none of the parsed record fields are
        // included.
        return "SMARTCARD DATA: Name - " + name + " ;; Identity - " + identity;
    }

    /**
     * Leaves every field at its default (null, or false for parsed) until parseBytes or the
     * setters fill them.
     */
    public CartaoInfo() {

    }

    /**
     * Parses at once, so a record shorter than 1372 bytes makes construction throw.
     */
    public CartaoInfo(byte[] cardData) {
        parseBytes(cardData);

    }

    /**
     * Returns a fixed long literal. No other member of this class reads it.
     */
    public static long getSerialVersionUID() {
        return 4097905887539467261L;
    }

    /**
     * toMap uses each constant's name() as a key, except name, identity and publicKeyCA, which it
     * never uses.
     */
    public enum CARD_FIELDS_PT {
        name,
        identity,
        issuingEntity,
        country,
        documentType,
        documentNumberPAN,
        documentVersion,
        validityBeginDate,
        localofRequest,
        validityEndDate,
        surname,
        gender,
        nationality,
        dateOfBirth,
        height,
        civilianIdNumber,
        surnameMother,
        givenNameMother,
        surnameFather,
        givenNameFather,
        taxNo,
        socialSecurityNo,
        healthNo,
        accidentalIndications,
        mrz1,
        mrz2,
        mrz3,
        publicKey,
        publicKeyCA
    }

}
