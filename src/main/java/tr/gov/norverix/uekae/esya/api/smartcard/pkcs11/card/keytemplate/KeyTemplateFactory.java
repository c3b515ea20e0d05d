/*
 * Maps a JCA key to a fresh KeyTemplate with the given label, taking the PKCS#11 key type from the
 * algorithm name and the object class from the key's kind.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

import sun.security.pkcs11.wrapper.PKCS11Constants;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class KeyTemplateFactory
{
    public static KeyTemplate getKeyTemplate(String aLabel, Key aKey)
    {
        long keyType;
        // Names are compared exactly, so only "RSA" and "AES" pass; any other algorithm throws
        // IllegalArgumentException.
        if ("RSA".equals(aKey.getAlgorithm()))
        {
            keyType = PKCS11Constants.CKK_RSA;
        }
        else if ("AES".equals(aKey.getAlgorithm()))
        {
            keyType = PKCS11Constants.CKK_AES;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported key algorithm: " + aKey.getAlgorithm());
        }
        // Private keys get an AsymmKeyTemplate of class CKO_PRIVATE_KEY; an RSA public key passes
        // the algorithm check but matches neither branch and ends in the exception below.
        if (aKey instanceof PrivateKey)
        {
            return new AsymmKeyTemplate(aLabel, aKey.getAlgorithm(), PKCS11Constants.CKO_PRIVATE_KEY, keyType);
        }
        if (aKey instanceof SecretKey)
        {
            return new KeyTemplate(aLabel, aKey.getAlgorithm(), PKCS11Constants.CKO_SECRET_KEY, keyType);
        }
        throw new IllegalArgumentException("Unsupported key kind: " + aKey.getClass().getName());
    }
}
