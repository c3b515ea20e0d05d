/*
 * Lists the wrap algorithms a wrapper can be created for; getName returns each constant's own
 * declared name.
 */
package tr.gov.norverix.uekae.esya.api.crypto.alg;

public enum WrapAlg
{
    RSA_PKCS1,
    RSA_ECB_PKCS1,
    AES128,
    AES192,
    AES256,
    AES128_CBC,
    AES192_CBC,
    AES256_CBC;

    public String getName()
    {
        return name();
    }
}
