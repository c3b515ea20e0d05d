/*
 * Pairs an RSA public-key template with an optional private-key template for
 * SmartCard.importKeyPair, which creates the public object first.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;

public class RSAKeyPairTemplate
{
    private final RSAPublicKeyTemplate publicKeyTemplate;
    private final AsymmKeyTemplate privateKeyTemplate;

    public RSAKeyPairTemplate(RSAPublicKeyTemplate aPublicKeyTemplate, AsymmKeyTemplate aPrivateKeyTemplate)
    {
        publicKeyTemplate = aPublicKeyTemplate;
        // May be null; importKeyPair then creates only the public key object.
        privateKeyTemplate = aPrivateKeyTemplate;
    }

    public RSAPublicKeyTemplate getPublicKeyTemplate()
    {
        return publicKeyTemplate;
    }

    public AsymmKeyTemplate getPrivateKeyTemplate()
    {
        return privateKeyTemplate;
    }
}
