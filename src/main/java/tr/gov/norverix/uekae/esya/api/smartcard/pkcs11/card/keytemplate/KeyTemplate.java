package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Describes a key held on the card by the PKCS#11 attributes that it is made or found with;
 * the key material stays on the card.
 */
public class KeyTemplate implements Key
{
    /** The key id of a template whose key is not on the card yet (CK_INVALID_HANDLE). */
    public static final long NO_KEY_ID = 0;

    private final String label;
    private final String algorithm;
    private long keyId = NO_KEY_ID;
    protected final List<CK_ATTRIBUTE> attributes = new ArrayList<>();

    public KeyTemplate(String aLabel, String aAlgorithm, long aKeyClass, long aKeyType)
    {
        label = aLabel;
        algorithm = aAlgorithm;
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, aKeyClass));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, aKeyType));
        attributes.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, aLabel.toCharArray()));
    }

    public String getLabel()
    {
        return label;
    }

    public long getKeyId()
    {
        return keyId;
    }

    public void setKeyId(long aKeyId)
    {
        keyId = aKeyId;
    }

    public CK_ATTRIBUTE[] getAttributes()
    {
        return attributes.toArray(new CK_ATTRIBUTE[0]);
    }

    @Override
    public String getAlgorithm()
    {
        return algorithm;
    }

    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
    }
}
