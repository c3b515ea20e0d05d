/*
 * Builds the template for an RSA public key object from a JCA RSAPublicKey, adding its numbers to
 * the base class, type and label attributes.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import java.security.interfaces.RSAPublicKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class RSAPublicKeyTemplate extends AsymmKeyTemplate
{
    public RSAPublicKeyTemplate(String aLabel, RSAPublicKey aKey)
    {
        super(aLabel, aKey.getAlgorithm(), PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKK_RSA);
        // Modulus and public exponent follow the base attributes, so getAttributes returns five
        // entries.
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, aKey.getModulus()));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, aKey.getPublicExponent()));
    }
}
