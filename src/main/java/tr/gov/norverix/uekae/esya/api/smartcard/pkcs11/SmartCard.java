/*
 * Runs PKCS#11 key operations through one PKCS11 handle, taking the session id on every call and
 * describing keys with KeyTemplate objects. Before a wrap or unwrap, getHandle turns each template
 * into an object handle: the id stored in the template if set, otherwise the first object whose
 * label matches. The calls that create objects, importKeyPair and unwrapKey, write the new handle
 * back into the template, so later calls on it skip the label search. PKCS11Exception from the
 * token passes straight through.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.AsymmKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;

/**
 * Does the PKCS#11 work on keys held on a token, each key described by a {@link KeyTemplate}.
 */
public class SmartCard
{
    private final PKCS11 pkcs11;

    public SmartCard(PKCS11 aPKCS11)
    {
        pkcs11 = aPKCS11;
    }

    public void importKeyPair(long aSessionId, RSAKeyPairTemplate aKeyPair)
            throws PKCS11Exception, SmartCardException
    {
        createObject(aSessionId, aKeyPair.getPublicKeyTemplate());
        // The private half is optional: a null private template imports only the public key.
        if (aKeyPair.getPrivateKeyTemplate() != null)
        {
            createObject(aSessionId, aKeyPair.getPrivateKeyTemplate());
        }
    }

    public byte[] wrapKey(long aSessionId, CK_MECHANISM aMechanism, KeyTemplate aWrapperKey, KeyTemplate aKey)
            throws PKCS11Exception, SmartCardException
    {
        // Both handles are resolved before the wrap, so a template with no stored id and no
        // matching label fails with SmartCardException first.
        return pkcs11.C_WrapKey(aSessionId, aMechanism, getHandle(aSessionId, aWrapperKey), getHandle(aSessionId, aKey));
    }

    public void unwrapKey(long aSessionId, CK_MECHANISM aMechanism, KeyTemplate aUnwrapperKey, byte[] aWrappedKey, KeyTemplate aNewKey)
            throws PKCS11Exception, SmartCardException
    {
        // The new key is created from the template's attributes: class, key type, label and any
        // extras a subclass added.
        long handle = pkcs11.C_UnwrapKey(aSessionId, aMechanism, getHandle(aSessionId, aUnwrapperKey), aWrappedKey, aNewKey.getAttributes());
        // Storing the handle lets later calls on this template skip the label search.
        aNewKey.setKeyId(handle);
    }

    public void getAttributeValue(long aSessionId, long aObjectId, CK_ATTRIBUTE[] aTemplate)
            throws PKCS11Exception
    {
        pkcs11.C_GetAttributeValue(aSessionId, aObjectId, aTemplate);
    }

    private void createObject(long aSessionId, AsymmKeyTemplate aKey)
            throws PKCS11Exception
    {
        aKey.setKeyId(pkcs11.C_CreateObject(aSessionId, aKey.getAttributes()));
    }

    private long getHandle(long aSessionId, KeyTemplate aKey)
            throws PKCS11Exception, SmartCardException
    {
        // A stored id is returned without querying the token.
        if (aKey.getKeyId() != KeyTemplate.NO_KEY_ID)
        {
            return aKey.getKeyId();
        }
        // The search matches on label only, so an object of any class with that label can be
        // returned.
        pkcs11.C_FindObjectsInit(aSessionId, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, aKey.getLabel().toCharArray())});
        long[] found;
        try
        {
            // At most one handle is asked for; with several matches the token decides which comes
            // back.
            found = pkcs11.C_FindObjects(aSessionId, 1);
        }
        finally
        {
            // Ending the search in finally keeps the session free for the next C_FindObjectsInit
            // even when C_FindObjects throws.
            pkcs11.C_FindObjectsFinal(aSessionId);
        }
        // No match ends in SmartCardException rather than a zero handle.
        if (found.length == 0)
        {
            throw new SmartCardException("No key labelled " + aKey.getLabel() + " on the card");
        }
        // The found handle is not stored in the template, so each call for that template searches
        // again.
        return found[0];
    }
}
