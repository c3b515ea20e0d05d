/*
 * Adds nothing to KeyTemplate; it marks a template as asymmetric, the only kind
 * SmartCard.createObject accepts.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

public class AsymmKeyTemplate extends KeyTemplate
{
    public AsymmKeyTemplate(String aLabel, String aAlgorithm, long aKeyClass, long aKeyType)
    {
        super(aLabel, aAlgorithm, aKeyClass, aKeyType);
    }
}
